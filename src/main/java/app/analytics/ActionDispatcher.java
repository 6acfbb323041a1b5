/*
 * Turns reader interactions into analytics records written through PageStore.addLog, each tagged
 * with an integer code that screenName and edgeName turn into labels such as "page" plus "start"
 * or "end". A static actionToSend value pairs start and end calls. prepareState moves it from -1
 * to 0, then a start claims it with its own code (11 for page, 12 for menu). The matching end call
 * must see that same code before it logs and sets the value back to 0, or on to -1 through
 * resetState. Every send method does nothing while readerSettings.isAnimated() is false.
 */
package app.analytics;

import android.content.Context;

import cache.PageStore;

import java.util.Locale;

import jp.co.dalvozo.library.ReaderSettings;

import app.zoom.ZoomAnchor;

public class ActionDispatcher {
    /**
     * Static pairing state shared by all callers: -1 before prepareState, 0 when free, otherwise
     * the code of the start whose end is still awaited (end methods test 11, 12, 13 and 14). A
     * start claims it only from 0, so one open pair blocks other starts.
     */
    private static int actionToSend = -1;
    private static ReaderSettings readerSettings = ReaderSettings.getInstance();

    /**
     * Maps a log code to its screen label; codes come in groups sharing a label, e.g. 33 and 41
     * both give "page" and 48, 49 and 57 give "menu"; any unlisted code gives null.
     */
    public static String screenName(int screen) {
        if (screen != 112) {
            if (screen == 64) {
                return "tap";
            }
            switch (screen) {
                case 17:
                case 25: {
                    return "viewer";
                }
                case 33:
                case 41: {
                    return "page";
                }
                case 48:
                case 49:
                case 57: {
                    return "menu";
                }
                case 81:
                case 89: {
                    return "edit";
                }
                case 97:
                case 105: {
                    return "crop";
                }
                default: {
                    return null;
                }
            }
        } else {
            return "open";
        }
    }

    private static String directionName(boolean horizontal) {
        if(horizontal){
            return "horizontal";
        }else {
            return "vertical";
        }
    }
    public static int boolToInt(boolean horizontal){
        if(horizontal){
            return 1;
        }else {
            return 0;
        }
    }

    /**
     * Gives the phase of a code: 17, 33, 49, 81 and 97 give "start", while 25, 41, 57, 89 and 105
     * reach "end"; anything else, including 48, 64 and 112, gives null. Example: 41 fails the
     * screen != 41 test, skips the inner checks and returns "end".
     */
    public static String edgeName(int screen) {
        if (screen != 17) {
            if (screen != 25) {
                if (screen == 33) {
                    return "start";
                }
                if (screen != 41) {
                    if (screen == 49) {
                        return "start";
                    }
                    if (screen != 57) {
                        if (screen == 81) {
                            return "start";
                        }
                        if (screen != 89) {
                            if (screen == 97) {
                                return "start";
                            }
                            if (screen != 105) {
                                return null;
                            }
                        }
                    }
                }
            }

            return "end";

        } else {
            return "start";
        }
    }


    /**
     * Names a tap or tool target; 65 is the target sendTapEvent records and 89 is the flag
     * sendClipArea passes, giving "search" and "clip".
     */
    public static String eventName(int target) {
        switch (target) {
            case 65: {
                return "search";
            }
            case 49: {
                return "select_page";
            }
            case 50: {
                return "select_toc";
            }
            case 81: {
                return "text";
            }
            case 82: {
                return "slideshow";
            }
            case 83: {
                return "movie";
            }
            case 84: {
                return "sound";
            }
            case 85: {
                return "html";
            }
            case 86: {
                return "link";
            }
            case 87: {
                return "mag";
            }
            case 88: {
                return "jump";
            }
            case 89: {
                return "clip";
            }
            default: {
                return null;
            }
        }
    }

    public static String sideMenuName(int menuFlag) {
        switch (menuFlag) {
            case 0: {
                return "thumbnail";
            }
            case 1: {
                return "toc";
            }
            case 2: {
                return "bookmark";
            }
            case 3: {
                return "note";
            }
            default: {
                return null;
            }
        }
    }
    public static String penToolName(int actionFlag) {
        switch (actionFlag) {
            case 0: {
                return "pen";
            }
            case 1: {
                return "note";
            }
            case 2: {
                return "highlight";
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Logs code 105 (crop "end") only when the pending pair is 14; otherwise the call is dropped.
     */
    public static void sendCropEnd(Context ctx, boolean animated) {

        if (readerSettings.isAnimated() == false || actionToSend != 14) {
            return;
        }
        // Cleared before logging, so a repeated end call fails the guard above and logs nothing.
        actionToSend = 0;

        PageStore.addLog(ctx, 105, 0, null, null);

        // With animated true the state goes on to -1 through resetState; with false it stays 0 for
        // the next start.
        if (animated) {
            resetState(ctx);
        }
        return;
    }

    public static void onCropStart(Context ctx) {

        readerSettings.isAnimated();
    }

    public static void sendEditEnd(Context ctx, String eventFlag, boolean animated) {

        if (readerSettings.isAnimated() == false || actionToSend != 13) {
            return;
        }
        actionToSend = 0;

        // 89 reads as "edit" in screenName and "end" in edgeName; eventFlag is logged as the
        // value.
        int eventAction = 89;
        PageStore.addLog(ctx, eventAction, 0, null, eventFlag);

        if (animated) {
            resetState(ctx);
        }
    }

    public static void onEditStart(Context ctx, String viewType) {

        readerSettings.isAnimated();
    }

    public static void sendMenuEnd(Context ctx, String menuFlag, boolean animated) {

        if (readerSettings.isAnimated() == false || actionToSend != 12) {
            return;
        }
        actionToSend = 0;
        PageStore.addLog(ctx, 57, 0, null, menuFlag);

        if (animated) {
            resetState(ctx);
        }
    }

    public static void sendTapEvent(Context ctx, int targetFlag, String value) {

        if (readerSettings.isAnimated() == false) {
            return;
        }

        // 検索のみ記録する
        if (targetFlag == 65) {
            // Logged under code 48 with target 65 (eventName "search") and the value as the last
            // argument.
            PageStore.addLog(ctx, 48, targetFlag, null, value);
        }

    }

    public static void sendMenuStart(Context ctx, String menuFlag) {

        if (readerSettings.isAnimated() == false) {
            return;
        }

        // Moves -1 to 0 first, so a start made before any end call can still claim the state.
        prepareState(ctx);

        // Another pair is open (e.g. 11 from a page start), so this start is ignored. Trace from
        // idle: -1 becomes 0, then 12, and code 49 (menu "start") is logged.
        if (actionToSend != 0) {
            return;
        }
        actionToSend = 12;
        PageStore.addLog(ctx, 49, 0, null, menuFlag);
    }

    public static void sendOpenEvent(Context ctx) {
        if (readerSettings.isAnimated() == false) {
            return;
        }
        PageStore.addLog(ctx, 112, 0, null, null);
    }

    public static void sendPageEnd(Context ctx, int page, boolean horizontal, boolean animated) {

        if (readerSettings.isAnimated() == false || actionToSend != 11) {
            return;
        }
        actionToSend = 0;
        // Logs code 41 with the page label from the engine settings owner, passing "-" as its last
        // argument; no value is attached.
        PageStore.addLog(ctx, 41, 0, readerSettings.getEngineSettingsOwner().getPageLabel(ctx, page, horizontal, "-"), null);

        if (animated) {
            resetState(ctx);
        }
    }

    public static void sendPageStart(Context ctx, int page, boolean horizontal) {

        if (readerSettings.isAnimated() == false) {
            return;
        }
        prepareState(ctx);

        if (actionToSend != 0) {
            return;
        }

        actionToSend = 11;
        // Claims 11 and logs code 33 with the page label and "horizontal" or "vertical" as the
        // value.
        PageStore.addLog(ctx, 33, 0, readerSettings.getEngineSettingsOwner().getPageLabel(ctx, page, horizontal, "-"), directionName(horizontal));
    }

    public static void sendToolEvent(Context ctx, int toolFlag, int page, boolean horizontal, String value) {

        if (readerSettings.isAnimated() == false) {
            return;
        }
        // Code 64 ("tap") with the tool flag and page label; there is no pairing check, so tool
        // events log whenever isAnimated() is true.
        PageStore.addLog(ctx, 64, toolFlag, readerSettings.getEngineSettingsOwner().getPageLabel(ctx, page, horizontal, "-"), value);
    }
    public static void sendClipArea(Context ctx, ZoomAnchor anchor, int page, boolean horizontal) {

        // Four fixed decimals joined by underscores, with Locale.JAPAN keeping '.' as separator;
        // origin (0.5, 0.25) and size 0.1 by 0.2 give "0.5000_0.2500_0.1000_0.2000".
        String clipValue = String.format(Locale.JAPAN,
                "%.4f_%.4f_%.4f_%.4f",
                anchor.getOrigin().x, anchor.getOrigin().y, anchor.getWidth(), anchor.getHeight());
        sendToolEvent(ctx, 89, page, horizontal, clipValue);
    }

    private static void resetState(Context ctx) {
        // Only a free state (0) returns to -1; an open pair is left intact.
        if (ReaderSettings.getInstance().isAnimated() && actionToSend == 0) {
            actionToSend = -1;
        }
    }

    private static void prepareState(Context ctx) {

        // Only the initial -1 becomes 0; a free or open state is left untouched.
        if(readerSettings.isAnimated()&&actionToSend==-1){
            actionToSend=0;
        }
    }


}
