/*
 * A settings page with a zoom seek bar and a layout-type spinner backed by the ReaderSettings
 * preferences. The bar shifts stored values by 80 and saves only when a drag ends. The spinner
 * lists the layoutTypes strings. When a pick differs from the stored vertical-scroll flag, it
 * sends action 1002 with the choice to the activity's SettingsDialogFragment instead of writing
 * the preference itself.
 */
package app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import jp.co.dalvozo.library.ArrayIds;
import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.ReaderSettings;
import jp.co.dalvozo.library.ViewResourceIds;

public class ViewSettingsFragment extends Fragment {

    public static ViewSettingsFragment newInstance() {
        return new ViewSettingsFragment();
    }

     public ViewSettingsFragment() {

     }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ReaderSettings settings = ReaderSettings.getInstance();

        View view = inflater.inflate(LayoutIds.fragmentViewSettings, container, false);

        // zoom: the bar covers 80 to 100
        SeekBar offsetBar = view.findViewById(ViewResourceIds.zoomSeekBar);
        offsetBar.setMax(20);
        // Example: a stored 92 gives progress 12. SeekBar clamps any result outside 0 to 20.
        offsetBar.setProgress(settings.getPreferences().getFloatAlpha() - 80);
        offsetBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Adds the 80 back, so progress 12 saves 92. Intermediate moves are never saved.
                ReaderSettings.getInstance().getPreferences().setFloatAlpha(seekBar.getProgress() + 80, true);
            }
        });

        // layout type
        Spinner spinner = view.findViewById(ViewResourceIds.layoutTypeSpinner);
        // A raw ArrayAdapter filled item by item from the string array, so item positions match
        // the array order that the position check relies on.
        ArrayAdapter adapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item);
        for(String mode : getResources().getStringArray(ArrayIds.layoutTypes))
            adapter.add(mode);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // The layout type is the adapter position in the order of the layoutTypes array:
        // 0 horizontal pages, 1 the vertical scroll the viewer opens in when it is set.
        spinner.setSelection(settings.getPreferences().isVerticalScrollEnabled() ? 1 : 0);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)  {
                // Also fires for the initial selection once the spinner lays out; only a change
                // goes to the viewer, which switches its layout (1002) and stores it.
                boolean vertical = position == 1;
                // requireActivity throws if the fragment is detached. The dialog is found by tag
                // in the activity, not through the parent.
                Fragment dialog = requireActivity().getSupportFragmentManager().findFragmentByTag(SettingsDialogFragment.TAG);
                // Comparing against the stored flag screens out the initial callback and repeated
                // picks, so an unchanged layout sends nothing. A missing dialog also sends
                // nothing.
                if (vertical != ReaderSettings.getInstance().getPreferences().isVerticalScrollEnabled()
                        && dialog instanceof SettingsDialogFragment) {
                    Bundle args = new Bundle();
                    args.putInt("action", 1002);
                    args.putBoolean("enabled", vertical);
                    ((SettingsDialogFragment) dialog).sendResult(args);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        return view;
    }
}
