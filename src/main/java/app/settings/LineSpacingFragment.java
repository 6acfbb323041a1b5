/*
 * Settings page that edits the stored character size with a seek bar, shows the current
 * composition color type name, and offers previous, next and help buttons. onCreateView inflates
 * the layout and hides the view-settings block when the engine's view settings are disabled.
 * onViewCreated sets the initial values and listeners. Previous and next reach the
 * SettingsDialogFragment by looking up its tag in the activity's fragment manager, while help goes
 * through the parent fragment. refreshStatus rereads the color type name into the label that
 * onViewCreated stored.
 */
package app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.book.BookMetadata;

import jp.co.dalvozo.library.LayoutResourceIds;
import jp.co.dalvozo.library.ReaderSettings;
import jp.co.dalvozo.library.ViewResourceIds;

public class LineSpacingFragment extends Fragment {
    protected static final String TAG = "p1";

    /**
     * Assigned in onViewCreated. refreshStatus dereferences it without a check, so refreshStatus
     * must only run after the view has been created.
     */
    private TextView statusText;

    public static LineSpacingFragment newInstance() {
        return new LineSpacingFragment();
    }

    public LineSpacingFragment() {
        statusText = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutResourceIds.lineSpacing, container, false);

        ReaderSettings settings = ReaderSettings.getInstance();
        BookMetadata.ViewSettings viewSettings = settings.getEngineSettingsOwner().getSettings();
        if (!viewSettings.isEnabled()) {
            rootView.findViewById(ViewResourceIds.viewSettingsLayout).setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ReaderSettings settings = ReaderSettings.getInstance();

        // 文字サイズは 6 からの差分で保持する
        SeekBar prefs = view.findViewById(ViewResourceIds.charSizeSeekBar);
        // Progress holds the size minus 6, so the range 0 to 8 covers sizes 6 through 14; a stored
        // size of 10 shows as progress 4. SeekBar clamps progress to 0..max, so a stored size
        // outside 6..14 displays at one end of the bar. The max must be set before the progress
        // for that reason.
        prefs.setMax(8);
        prefs.setProgress(settings.getPreferences().getCharSize() - 6);
        prefs.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // The value is saved only when a touch ends, so a drag causes one write rather than
            // one per step. Adding 6 restores the stored scale, so progress 4 saves size 10.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                ReaderSettings settings = ReaderSettings.getInstance();
                settings.getPreferences().setCharSize(seekBar.getProgress() + 6, true);
            }
        });

        View actionPrev = view.findViewById(ViewResourceIds.previousButton);
        actionPrev.setOnClickListener(v -> onPreviousClicked(v));

        View actionHelp = view.findViewById(ViewResourceIds.colorTypeButton);
        actionHelp.setOnClickListener(v -> onHelpClicked(v));

        statusText = view.findViewById(ViewResourceIds.colorTypeText);
        statusText.setText(settings.getPreferences().getCompositionColorTypeName(getContext()));

        View actionNext = view.findViewById(ViewResourceIds.nextButton);
        actionNext.setOnClickListener(v -> onNextClicked(v));
    }

    /**
     * Uses the activity's fragment manager and the dialog's tag rather than getParentFragment.
     * Nothing happens if the fragment found under that tag is not a SettingsDialogFragment.
     */
    private void onPreviousClicked(View view) {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        Fragment fragment = manager.findFragmentByTag(SettingsDialogFragment.TAG);
        if (fragment instanceof SettingsDialogFragment) {
            ((SettingsDialogFragment) fragment).showInfoPage();
        }
    }

    private void onHelpClicked(View view) {
        if (getParentFragment() instanceof SettingsDialogFragment) {
            ((SettingsDialogFragment) getParentFragment()).showTypeDialog(612);
        }
    }

    private void onNextClicked(View view) {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        Fragment fragment = manager.findFragmentByTag(SettingsDialogFragment.TAG);
        if (fragment instanceof SettingsDialogFragment) {
            ((SettingsDialogFragment) fragment).showSettingsPage();
        }
    }

    /**
     * Rereads the color type name from the preferences into the label after it has been changed
     * elsewhere.
     */
    protected void refreshStatus() {
        ReaderSettings settings = ReaderSettings.getInstance();
        statusText.setText(settings.getPreferences().getCompositionColorTypeName(getContext()));
    }
}
