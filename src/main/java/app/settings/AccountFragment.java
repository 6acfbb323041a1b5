/*
 * Shows the account page of a settings dialog. It has a switch for the tweet-enabled preference,
 * two buttons, and either a logged-in panel with the stored screen name or a logged-out panel.
 * onCreateView reads the initial state once from the ReaderSettings singleton. Later user changes
 * go to the parent fragment and are not written here. onLoggedOut is the one method that changes
 * stored preferences directly, and it flips the same two panels that onCreateView chooses between.
 */
package app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import jp.co.dalvozo.library.LayoutResourceIds;
import jp.co.dalvozo.library.ReaderSettings;
import jp.co.dalvozo.library.ResourceIdTable;
import jp.co.dalvozo.library.ViewResourceIds;

/**
 * Account page. Each action is forwarded to a ConfigDialogFragment parent and ignored under any
 * other parent.
 */
public class AccountFragment extends Fragment {
    public static final String TAG = "t1";

    /**
     * The bundle is attached as fragment arguments so it survives recreation, but nothing in this
     * class reads it.
     */
    public static AccountFragment newInstance(Bundle params) {
        AccountFragment fragment = new AccountFragment();
        fragment.setArguments(params);
        return fragment;
    }

    public AccountFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ReaderSettings settings = ReaderSettings.getInstance();

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(LayoutResourceIds.account, container, false);

        // 設定値の初期値を初期化
        boolean isEnabled = settings.getPreferences().isTweetEnabled();
        SwitchCompat enableSwitch = rootView.findViewById(ViewResourceIds.tweetEnabledSwitch);
        enableSwitch.setChecked(isEnabled);
        // The listener is attached after setChecked, so setting the initial value does not send a
        // settings action to the parent.
        enableSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onEnabledChanged(buttonView, isChecked));

        Button actionOne = rootView.findViewById(ViewResourceIds.closeButton);
        actionOne.setOnClickListener(v -> onActionOneClicked(v));

        Button actionTwo = rootView.findViewById(ViewResourceIds.accountActionButton);
        actionTwo.setOnClickListener((v) -> onActionTwoClicked(v));

        // Exactly one panel is visible. When logged in, the account image is also hidden and the
        // name gets a leading at sign, so a stored name "reader" shows as "@reader".
        if (settings.getPreferences().hasTweetScreenName()) {
            rootView.findViewById(ViewResourceIds.loggedInLayout).setVisibility(View.VISIBLE);
            rootView.findViewById(ViewResourceIds.loggedOutLayout).setVisibility(View.GONE);

            rootView.findViewById(ViewResourceIds.accountImage).setVisibility(View.GONE);
            TextView screenName = rootView.findViewById(ViewResourceIds.screenNameText);
            screenName.setText(String.format("@%s", settings.getPreferences().getTweetScreenName()));
        } else {
            rootView.findViewById(ViewResourceIds.loggedOutLayout).setVisibility(View.VISIBLE);
            rootView.findViewById(ViewResourceIds.loggedInLayout).setVisibility(View.GONE);
        }

        return rootView;
    }

    private void onEnabledChanged(CompoundButton buttonView, boolean isChecked) {
        if (getParentFragment() instanceof ConfigDialogFragment) {
            Bundle params = new Bundle();
            // The parent receives only the new state under the key "enabled", for example
            // enabled=false when the switch is turned off.
            params.putBoolean("enabled", isChecked);
            ((ConfigDialogFragment) getParentFragment()).sendSettingsAction(params);
        }
    }

    private void onActionOneClicked(View view) {
        if (getParentFragment() instanceof ConfigDialogFragment) {
            ((ConfigDialogFragment) getParentFragment()).sendCloseAction();
        }
    }

    private void onActionTwoClicked(View view) {
        if (getParentFragment() instanceof ConfigDialogFragment) {
            ((ConfigDialogFragment) getParentFragment()).showActionDialog(44);
        }
    }

    /**
     * Resets the tweet preferences through resetTweet(true) first, then swaps the panels, then
     * shows the sign-out toast.
     */
    protected void onLoggedOut() {
        ReaderSettings settings = ReaderSettings.getInstance();
        settings.getPreferences().resetTweet(true);
        // getView() is null before onCreateView or after the view is destroyed. In that case the
        // preference reset above still happens and only the panel swap is skipped.
        if (getView() != null) {
            getView().findViewById(ViewResourceIds.loggedInLayout).setVisibility(View.GONE);
            getView().findViewById(ViewResourceIds.loggedOutLayout).setVisibility(View.VISIBLE);
        }
        Toast.makeText(getContext(), ResourceIdTable.signOutMessage, Toast.LENGTH_SHORT).show();
    }
}
