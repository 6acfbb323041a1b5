/*
 * Builds the about screen from the ReaderSettings singleton. It inflates the about layout and
 * fills four text views: a name taken from getBackgroundColor with surrounding whitespace trimmed,
 * a credit line, a fixed version string, and the value of getTextAlign passed through
 * MrswMeCLSupporter.encodeUID. The credit line is chosen by the integer from getPageDirection.
 * Values 1 and 3 each get their own one-line text, and every other value gets a two-line default.
 */
package app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.ReaderSettings;
import jp.co.dalvozo.library.ViewResourceIds;
import jp.co.dalvozo.mecl.MrswMeCLSupporter;

public class AboutFragment extends Fragment {
    public static final String TAG = "i0";

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    public AboutFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ReaderSettings settings = ReaderSettings.getInstance();

        View view = inflater.inflate(LayoutIds.fragmentAbout, container, false);

        String text;
        // Any value other than 1 or 3, including 0 or an unexpected number, falls to the two-line
        // default text.
        switch (settings.getPageDirection()) {
            case 1:
                text = "MCMagazine Viewer (by Example Corp.)";
                break;
            case 3:
                text = "MCCatalog+ Viewer (by Example Corp.)";
                break;
            default:
                text = "Example Viewer Library\nCopyright Example Corp. All rights reserved.";
                break;
        }

        ((TextView)view.findViewById(ViewResourceIds.aboutAppName)).setText(settings.getBackgroundColor().trim());
        ((TextView)view.findViewById(ViewResourceIds.aboutCopyright)).setText(text);
        ((TextView)view.findViewById(ViewResourceIds.aboutVersion)).setText("Viewer Version 3.7.0");
        ((TextView)view.findViewById(ViewResourceIds.aboutUid)).setText(MrswMeCLSupporter.encodeUID(settings.getTextAlign()));

        // The view was inflated with attachToRoot false, so the fragment manager, not this method,
        // adds it to the container.
        return view;
    }
}
