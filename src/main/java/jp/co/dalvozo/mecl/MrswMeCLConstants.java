/*
 * Shared integer values for text direction and ruby visibility, with source-only annotations for
 * marking int parameters that take them.
 */
package jp.co.dalvozo.mecl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class MrswMeCLConstants {

	@Retention(RetentionPolicy.SOURCE)
	public @interface direction {};

	@Retention(RetentionPolicy.SOURCE)
	public @interface ruby {};

	public static final String MECL_VERSION = "mecl_20180907";

	public static final int DIRECTION_HORIZONTAL = 0;
	public static final int DIRECTION_VERTICAL = 1;

	public static final int RUBY_VISIBLE = 1;
	public static final int RUBY_INVISIBLE = 0;
}
