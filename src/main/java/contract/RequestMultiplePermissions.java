/*
 * Asks for several runtime permissions through the androidx request-permissions intent and turns
 * the reply into a map from permission name to granted flag. getSynchronousResult answers without
 * a launch when the input is empty or every permission is already granted. Otherwise it returns
 * null, and the caller launches the intent built by the companion. parseResult pairs the returned
 * names with their grant codes in order.
 */
package contract;

import kotlin.collections.ArraysKt;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.ranges.RangesKt;
import kotlin.Pair;
import kotlin.TuplesKt;

/**
 * An [ActivityResultContract] to request permissions.
 *
 * Produces a map showing whether any given permissions was granted or denied. If the permissions
 * have already been granted, it will return a completed map with all permissions granted without
 * launching a dialog.
 */
public final class RequestMultiplePermissions extends ActivityResultContract<String[], Map<String, Boolean>> {
    @Override
    public Intent createIntent(Context context, String[] input) {
        return RequestMultiplePermissions.Companion.createRequestIntent(input);
    }

    @Override
    public SynchronousResult<Map<String, Boolean>> getSynchronousResult(Context context, String[] input) {
        // An empty request gives an empty map at once, with no check and no launch.
        if (input.length == 0) {
            return new SynchronousResult<>(MapsKt.emptyMap());
        } else {
            boolean allGranted = true;

            for (String s : input) {
                // 0 is PackageManager.PERMISSION_GRANTED; the loop stops at the first permission
                // that is not granted.
                if (!(ContextCompat.checkSelfPermission(context, s) == 0)) {
                    allGranted = false;
                    break;
                }
            }

            if (allGranted) {
                // Capacity is Kotlin's map capacity for the input size, but at least 16; the
                // LinkedHashMap keeps input order, and a repeated name becomes a single key.
                int capacity = RangesKt.coerceAtLeast(MapsKt.mapCapacity(input.length), 16);
                Map<String, Boolean> granted = new LinkedHashMap<>(capacity);
                for (String permission : input) {
                    Pair<String, Boolean> pair = TuplesKt.to(permission, Boolean.TRUE);
                    granted.put(pair.getFirst(), pair.getSecond());
                }
                return new SynchronousResult<>(granted);
            }
            // Null tells the caller that a launch is needed.
            return null;
        }
    }

    @Override
    public Map<String, Boolean> parseResult(int resultCode, Intent intent) {
        // -1 is Activity.RESULT_OK; any other code, such as a cancel, gives an empty map.
        if (resultCode != -1) {
            return MapsKt.emptyMap();
        } else if (intent == null) {
            return MapsKt.emptyMap();
        } else {
            String[] permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
            int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
            if (grantResults != null && permissions != null) {
                Collection<Boolean> grantedStates = new ArrayList<>(grantResults.length);

                for (int i : grantResults) {
                    // Grant code 0 means granted, and any other value means denied.
                    grantedStates.add(i == 0);
                }
                // zip stops at the shorter list, so extra names or codes are dropped, and toMap
                // lets a later repeat of a name overwrite the earlier entry.
                return MapsKt.toMap(CollectionsKt.zip(ArraysKt.asList(permissions), grantedStates));
            } else {
                return MapsKt.emptyMap();
            }
        }
    }

    /**
     * Single companion instance holding the intent factory; the marker constructor only forwards
     * to the private one.
     */
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {}

        public final Intent createRequestIntent(String[] input) {
            // Only the permission names are sent; the reply is expected to return them with grant
            // results under the extras that parseResult reads.
            Intent intent = new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                    .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);
            return intent;
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
