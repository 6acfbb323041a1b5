/*
 * Offers three radio buttons that set the reader's composition direction preference to 0, 1 or 2.
 * The buttons are built in code with fixed view ids from the resource table, and onViewCreated
 * checks the button matching the stored value before attaching the listener, so showing the
 * current value does not write it back. Each later change goes straight to the preferences, with
 * no confirmation.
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

import jp.co.dalvozo.library.LayoutResourceIds;
import jp.co.dalvozo.library.ReaderSettings;
import jp.co.dalvozo.library.ResourceIdTable;
import jp.co.dalvozo.library.ViewResourceIds;

public class ThemeFragment extends Fragment
{
    public static final String THEME_TAG = "d1";
    private RadioGroup themeGroup;

    public static ThemeFragment newInstance() {
        return new ThemeFragment();
    }

    /**
     * Maps the checked view id to a direction value; an id other than the three buttons saves
     * nothing. At most one branch matches, since each button has its own id.
     */
    private static void saveThemeChoice(RadioGroup radioGroup, int i) {
        ReaderSettings readerSettings = ReaderSettings.getInstance();
        if (i == ViewResourceIds.choiceButton0) {
            readerSettings.getPreferences().setCompositionDirection(0, true);
        }
        if (i == ViewResourceIds.choiceButton1) {
            readerSettings.getPreferences().setCompositionDirection(1, true);
        }
        if (i == ViewResourceIds.choiceButton2) {
            readerSettings.getPreferences().setCompositionDirection(2, true);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(LayoutResourceIds.radioListLayout, viewGroup, false);
        this.themeGroup = (RadioGroup) inflate.findViewById(ViewResourceIds.radioGroup);
        // Each button fills the width and wraps its height; labels come from string resources and
        // ids from view resource ids, so saveThemeChoice and onViewCreated can match them.
        RadioButton radioButton = new RadioButton(getContext());
        radioButton.setLayoutParams(new RelativeLayout.LayoutParams(-1, -2));
        radioButton.setText(ResourceIdTable.choiceLabel0);
        radioButton.setId(ViewResourceIds.choiceButton0);
        this.themeGroup.addView(radioButton);
        RadioButton radioButton2 = new RadioButton(getContext());
        radioButton2.setLayoutParams(new RelativeLayout.LayoutParams(-1, -2));
        radioButton2.setText(ResourceIdTable.choiceLabel1);
        radioButton2.setId(ViewResourceIds.choiceButton1);
        this.themeGroup.addView(radioButton2);
        RadioButton radioButton3 = new RadioButton(getContext());
        radioButton3.setLayoutParams(new RelativeLayout.LayoutParams(-1, -2));
        radioButton3.setText(ResourceIdTable.choiceLabel2);
        radioButton3.setId(ViewResourceIds.choiceButton2);
        this.themeGroup.addView(radioButton3);
        return inflate;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // A stored value other than 0, 1 or 2 leaves no button checked.
        switch (ReaderSettings.getInstance().getPreferences().getCompositionDirection()) {
            case 0:
                this.themeGroup.check(ViewResourceIds.choiceButton0);
                break;
            case 1:
                this.themeGroup.check(ViewResourceIds.choiceButton1);
                break;
            case 2:
                this.themeGroup.check(ViewResourceIds.choiceButton2);
                break;
        }
        // Attached last so the initial check above does not trigger a save.
        this.themeGroup.setOnCheckedChangeListener((radioGroup, i) -> saveThemeChoice(radioGroup, i));
    }
}
