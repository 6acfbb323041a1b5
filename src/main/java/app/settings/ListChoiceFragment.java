/*
 * Builds one radio button per status message from DownloadManager and saves the chosen index as
 * both download quality and speech speaker. Button ids are the list indices, so the checked id is
 * compared directly with DownloadManager.getSpeakerId(). A choice made while speech is playing or
 * paused is not saved here but sent to the parent ContainerDialogFragment as action 222, with the
 * index in the bundle, so the change can be confirmed first.
 */
package app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import jp.co.dalvozo.library.LayoutResourceIds;
import jp.co.dalvozo.library.ReaderSettings;
import jp.co.dalvozo.library.ViewResourceIds;

import download.DownloadManager;

public class ListChoiceFragment extends Fragment
{
    public static final String LIST_TAG = "g1";
    private RadioGroup optionGroup;

    public static ListChoiceFragment newInstance() {
        return new ListChoiceFragment();
    }

    /**
     * Acts only when the button with id i is checked and i differs from the current speaker id;
     * choosing the current speaker does nothing.
     */
    private void onOptionChecked(RadioGroup radioGroup, int i) {
        if (((RadioButton) radioGroup.findViewById(i)).isChecked()) {
            int speakerId = DownloadManager.getSpeakerId();
            if (i == speakerId) {
                return;
            }
            // While speech is playing or paused, the change waits for confirmation; the
            // delay lets the radio change settle before the alert opens.
            if (!DownloadManager.isPlaying() && !DownloadManager.isPaused()) {
                saveOption(i);
            } else {
                // Let the parent ask for confirmation first
                radioGroup.postDelayed(() -> sendIndexToParent(i), 200L);
            }
        }
    }

    /**
     * Does nothing unless the parent is a ContainerDialogFragment; the index rides in the bundle
     * under "index" so the confirmation result carries it back.
     */
    private void sendIndexToParent(int i) {
        if (getParentFragment() instanceof ContainerDialogFragment) {
            Bundle bundle = new Bundle();
            bundle.putInt("index", i);
            ((ContainerDialogFragment) getParentFragment()).showActionDialogWithArgs(222, bundle);
        }
    }

    /**
     * Re-checks the stored speaker; the listener then sees i equal to the speaker id and returns
     * without saving.
     */
    protected void restoreSelection() {
        this.optionGroup.check(DownloadManager.getSpeakerId());
    }

    /**
     * The list index is written as both the download quality and the speaker preference.
     */
    protected void saveOption(int i) {
        DownloadManager.setQuality(i);
        ReaderSettings.getInstance().getPreferences().setSpeechSpeaker(i, true);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(LayoutResourceIds.radioListLayout, viewGroup, false);
        this.optionGroup = (RadioGroup) inflate.findViewById(ViewResourceIds.radioGroup);
        int speakerId = DownloadManager.getSpeakerId();
        // A null list leaves the group with no buttons.
        ArrayList<String> statusMessages = DownloadManager.getStatusMessages(getContext());
        if (statusMessages != null) {
            for (int i = 0; i < statusMessages.size(); i++) {
                RadioButton radioButton = new RadioButton(getContext());
                radioButton.setLayoutParams(new RelativeLayout.LayoutParams(-1, -2));
                radioButton.setText(statusMessages.get(i));
                // Index used as id, e.g. the third message gets id 2 and is checked when the
                // speaker id is 2.
                radioButton.setId(i);
                if (i == speakerId) {
                    radioButton.setChecked(true);
                }
                this.optionGroup.addView(radioButton);
            }
        }
        this.optionGroup.invalidate();
        // Attached after the initial check so building the list does not trigger a save.
        this.optionGroup.setOnCheckedChangeListener((radioGroup, i) -> onOptionChecked(radioGroup, i));
        return inflate;
    }
}
