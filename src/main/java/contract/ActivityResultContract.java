package contract;

import android.content.Context;
import android.content.Intent;

/**
 * Defines how to build the launch intent for an input and how to parse the returned result.
 *
 * @param I type of the input required to launch.
 * @param O type of the parsed result.
 */
public abstract class ActivityResultContract<I, O> {
    /**
     * Create an intent used to launch an activity with the given [input].
     *
     * @param context Context to be used to create the intent.
     * @param input   input used to create the intent
     * @return new intent to be used to launch an activity.
     */
    public abstract Intent createIntent(Context context, I input);

    /**
     * Optional method that may provide a result without launching an activity.
     *
     * @param context Context to be used to ascertain if a synchronous result is possible
     * @param input   input used to create the intent
     * @return `null` if a result is not possible or a wrapper for the synchronous result
     */
    public SynchronousResult<O> getSynchronousResult(Context context, I input) {
        // Returning null means the caller must launch the intent from createIntent. Subclasses
        // override this to answer without a launch.
        return null;
    }

    /**
     * Convert the result code and intent delivered back to the caller to [O].
     *
     * @param resultCode result code of the finished activity
     * @param intent     result data of the finished activity
     * @return parsed output
     */
    public abstract O parseResult(int resultCode, Intent intent);

    /**
     * A wrapper class to hold a result that does not require launching a separate Activity.
     *
     * @param value result of the [ActivityResultContract]
     */
    public static final class SynchronousResult<T> {
        /**
         * Fixed at construction. A null value is accepted and held as is, so a null result is
         * distinct from no synchronous result.
         */
        private final T value;

        /**
         * A wrapper class to hold a result that does not require launching a separate Activity.
         *
         * @param value result of the [ActivityResultContract]
         */
        public SynchronousResult(T value) {
            this.value = value;
        }

        public final T getValue() {
            return value;
        }
    }
}
