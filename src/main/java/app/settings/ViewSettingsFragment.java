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
        // Progress 0..20 maps to zoom 80..100 by adding 80; a stored 95 shows as progress 15.
        offsetBar.setMax(20);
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
                // Saved only when the touch ends, not on every progress step.
                ReaderSettings.getInstance().getPreferences().setFloatAlpha(seekBar.getProgress() + 80, true);
            }
        });

        // layout type
        Spinner spinner = view.findViewById(ViewResourceIds.layoutTypeSpinner);
        ArrayAdapter adapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item);
        for(String mode : getResources().getStringArray(ArrayIds.layoutTypes))
            adapter.add(mode);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // The stored layout type is used directly as the adapter position, so it must follow the
        // order of the layoutTypes array.
        spinner.setSelection(settings.getPreferences().getFloatPosition());
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)  {
                // Also fires for the initial selection once the spinner lays out, writing back the
                // same value.
                ReaderSettings.getInstance().getPreferences().setFloatPosition(position, true);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        return view;
    }
}
