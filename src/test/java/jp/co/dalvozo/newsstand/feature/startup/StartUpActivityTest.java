/*
 * Walks the start-up screen through agreement to the login page and checks both ways out of it.
 * Pressing back leaves with RESULT_CANCELED. A successful sign-in result returned to the screen
 * leaves with RESULT_OK and the agree extra set to true. Each path builds its own activity, the
 * first one being left by pressing back.
 */
package jp.co.dalvozo.newsstand.feature.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import jp.co.dalvozo.newsstand.main.ShelfScreensTest;
import jp.ractive.lesnouvellesesthetiques.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartUpActivityTest {

    @Test
    public void agreeingLeadsToTheLoginPageWhereStartWithLoginAsksGoogleSignInAndBackLeavesWithoutAResultWhileASuccessfulSignInLeavesAgreed() throws Exception {
        StartUpActivity startUp = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        startUp.findViewById(R.id.button_agree).performClick();
        // Each click is followed by an idle, so the page change it posts is shown before the next
        // button is looked up by id.
        ShelfScreensTest.idle();
        startUp.findViewById(R.id.button_start_with_login).performClick();
        ShelfScreensTest.idle();
        // Only the request code of the launched sign-in is checked here. The intent itself is
        // answered in the second half of the test.
        assertEquals("the sign-in screen is asked for", 9001, shadowOf(startUp).getNextStartedActivityForResult().requestCode);

        // Two back presses, with an idle between them, are needed before the result reads
        // RESULT_CANCELED.
        startUp.onBackPressed();
        ShelfScreensTest.idle();
        startUp.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(startUp).getResultCode());

        StartUpActivity signedIn = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        signedIn.findViewById(R.id.button_agree).performClick();
        ShelfScreensTest.idle();
        signedIn.findViewById(R.id.button_start_with_login).performClick();
        ShelfScreensTest.idle();
        // The intent that was actually started is answered, so the result matches the pending
        // request. Its extras carry a default account and a success status.
        shadowOf(signedIn).receiveResult(shadowOf(signedIn).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.createDefault()).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        assertEquals("a successful sign-in ends the flow agreed", Activity.RESULT_OK, shadowOf(signedIn).getResultCode());
        assertTrue(shadowOf(signedIn).getResultIntent().getBooleanExtra("agree", false));
    }
}
