package contract;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * An [ActivityResultContract] to start an Activity for result and return the [ActivityResult].
 *
 * The given [Intent] is used as is to launch the activity.
 */
public final class StartActivityForResult extends ActivityResultContract<Intent, ActivityResult> {
    public StartActivityForResult() {
    }

    @Override
    public Intent createIntent(Context context, Intent input) {
        // The caller's intent is handed back as is, with no extras added.
        return input;
    }

    @Override
    public ActivityResult parseResult(int resultCode, Intent intent) {
        // The code and data are wrapped without parsing, and a null intent is passed through.
        return new ActivityResult(resultCode, intent);
    }

    public static final StartActivityForResult.Companion Companion = new StartActivityForResult.Companion((DefaultConstructorMarker) null);

    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
