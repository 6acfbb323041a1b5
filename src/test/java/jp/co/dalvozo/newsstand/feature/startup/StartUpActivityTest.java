package jp.co.dalvozo.newsstand.feature.startup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import jp.co.dalvozo.newsstand.main.ShelfScreensTest;
import jp.ractive.lesnouvellesesthetiques.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartUpActivityTest {

    @Test
    public void agreeingLeadsToTheLoginPageWhereStartWithLoginAsksGoogleSignInAndBackLeavesWithoutAResult() throws Exception {
        StartUpActivity startUp = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        startUp.findViewById(R.id.button_agree).performClick();
        ShelfScreensTest.idle();
        startUp.findViewById(R.id.button_start_with_login).performClick();
        ShelfScreensTest.idle();
        assertEquals("the sign-in screen is asked for", 9001, shadowOf(startUp).getNextStartedActivityForResult().requestCode);

        startUp.onBackPressed();
        ShelfScreensTest.idle();
        startUp.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(startUp).getResultCode());
    }
}
