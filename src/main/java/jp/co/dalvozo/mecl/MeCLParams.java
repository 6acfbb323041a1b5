/*
 * Holds the text direction and ruby flag that decide layout, and reports through isReComposition
 * whether either differs from another set.
 */
package jp.co.dalvozo.mecl;

import java.util.Locale;

public class MeCLParams {

	private int ruby = 0;
	private int direction = MrswMeCLConstants.DIRECTION_HORIZONTAL;

	public MeCLParams() {}

	public MeCLParams(MeCLParams params) {
		set(params);
	}

	public int getDirection() {
		return direction;
	}

	public int getRuby() {
		return ruby;
	}

	/**
	 * Null counts as no change.
	 */
	public boolean isReComposition(MeCLParams params) {
		if (params == null) return false;
		return ((this.direction != params.direction) || (this.ruby != params.ruby));
	}

	/**
	 * params must be non-null; both fields are copied.
	 */
	public void set(MeCLParams params) {
		this.direction = params.direction;
		this.ruby = params.ruby;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public void setRuby(int ruby) {
		this.ruby = ruby;
	}

	@Override
	public String toString() {
		return String.format(Locale.JAPAN, "direction=%d;ruby=%d", this.direction, this.ruby);
	}
}
