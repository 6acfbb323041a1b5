/*
 * Groups three fixed integer resource id constants.
 */
package app.resid;

public final class IdRes {

    public static final int firstId  = 2131296505;
    public static final int secondId = 2131296986;
    public static final int thirdId  = 2131297116;
}
