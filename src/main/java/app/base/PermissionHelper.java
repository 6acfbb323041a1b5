/*
 * Maps small integer codes to groups of Android runtime permissions, checks whether they are
 * granted, and requests the missing ones, using the code as the request code as well. The groups
 * depend on API level: write-storage applies only below 29 and notification posting only from 33,
 * with empty lists otherwise. Terms display and the pre-runtime account check come from stored
 * Preferences instead of the system.
 */
package app.base;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import app.core.Preferences;

public class PermissionHelper {
    /**
     * Returns true only when a request dialog was launched; false means getMissingPermissions had
     * nothing to ask for.
     */
    public static boolean requestPermissions(Activity activity, int i) {
        String[] missing = PermissionHelper.getMissingPermissions(activity, i);
        if (missing != null) {
            ActivityCompat.requestPermissions(activity, missing, i);
            return true;
        }
        return false;
    }

    /**
     * Codes 2 and 3 share the storage group; any code not handled yields a one-element array
     * holding the string "Nothing".
     */
    private static String[] getPermissions(int i) {
        if (i == 1) {
            return new String[]{"android.permission.GET_ACCOUNTS"};
        } else if (i != 2 && i != 3) {
            if (i == 4) {
                return new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};
            } else if (i != 6) {
                return new String[]{"Nothing"};
            } else {
                if (Build.VERSION.SDK_INT >= 33) {
                    return new String[]{"android.permission.POST_NOTIFICATIONS"};
                }
                return new String[0];
            }
        } else if (Build.VERSION.SDK_INT < 29) {
            return new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
        } else {
            return new String[0];
        }
    }

    // Returns the permissions to request, or null when there is nothing to ask for
    private static String[] getMissingPermissions(Activity activity, int i) {
        // Only code 1 checks current grant state; codes 2, 3, 4 and 6 return their list without
        // checking, so the request is issued even if already granted.
        if (i != 1) {
            if (i != 2 && i != 3) {
                if (i == 4) {
                    return PermissionHelper.getPermissions(i);
                } else if (i == 6 && Build.VERSION.SDK_INT >= 33) {
                    return new String[]{"android.permission.POST_NOTIFICATIONS"};
                }
            } else if (Build.VERSION.SDK_INT < 29) {
                return new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
            }
        } else {
            ArrayList arrayList = new ArrayList();
            if (!PermissionHelper.hasPermission(activity, "android.permission.GET_ACCOUNTS")) {
                arrayList.add("android.permission.GET_ACCOUNTS");
            }
            if (arrayList.size() > 0) {
                return (String[]) arrayList.toArray(new String[arrayList.size()]);
            }
        }
        return null;
    }

    /**
     * Stops at the first permission that is not granted (0 is PERMISSION_GRANTED); an empty group
     * leaves the result true.
     */
    public static boolean hasPermissions(Context context, int i) {
        boolean z = true;
        for (String str : PermissionHelper.getPermissions(i)) {
            z = ContextCompat.checkSelfPermission(context, str) == 0;
            if (!z) {
                return z;
            }
        }
        return z;
    }

    public static boolean hasPermission(Context context, String str) {
        return ContextCompat.checkSelfPermission(context, str) == 0;
    }

    /** The terms are shown until the user has accepted them once. */
    public static boolean shouldShowTerms(Context context) {
        return !Preferences.getInstance().isTermsAccepted();
    }

    public static boolean isAccountsPermissionDenied(Context context) {
        // Above API 23 the system grant is checked; at 23 and below, the stored preference
        // decides.
        if (Build.VERSION.SDK_INT > 23) {
            return context.checkSelfPermission("android.permission.GET_ACCOUNTS") == PackageManager.PERMISSION_DENIED;
        }
        return !Preferences.getInstance().isAccountAccessAllowed();
    }
}
