/*
 * A settings screen with one switch. The switch starts from the beacon permission kept in the
 * shared Preferences instance and writes each change straight back, so there is no save step and
 * leaving the screen keeps the last position.
 */
package jp.co.dalvozo.newsstand.feature.beacon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import app.core.Preferences;
import jp.ractive.lesnouvellesesthetiques.R;

/**
 * The beacon screen: whether the app may tell the reader about nearby beacons.
 */
public class BeaconActivity extends AppCompatActivity {

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, BeaconActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The switch is the whole content view, and no layout resource is inflated.
        SwitchCompat allowed = new SwitchCompat(this);
        allowed.setText(R.string.beacon_allowed);
        // The stored value is set before the listener is attached, so loading it does not write
        // the preference back.
        allowed.setChecked(Preferences.getInstance().isBeaconAllowed());
        allowed.setOnCheckedChangeListener((view, checked) -> Preferences.getInstance().setBeaconAllowed(checked));
        setContentView(allowed);
        setTitle(R.string.beacon_title);
    }
}
