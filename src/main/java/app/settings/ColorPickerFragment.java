/*
 * Lets the user pick the reader's text and background colors, either as one of two fixed schemes
 * or from custom palettes. onCreateView builds the three mode radio buttons at runtime and a touch
 * overlay that swallows taps. onViewCreated fills both palettes from one color array, wires their
 * listeners and then checks the button for the saved mode, which runs onColorModeChanged. Choosing
 * a mode or a color writes to the shared ReaderSettings preferences, and each color pick rechecks
 * contrast and shows or cancels a warning toast.
 */
package app.settings;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.util.DrawableUtils;

import jp.co.dalvozo.common.widgets.colorpicker.MrswColorPalette;
import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.Layouts;
import jp.co.dalvozo.library.ReaderSettings;
import jp.co.dalvozo.library.ResourceIdTable;
import jp.co.dalvozo.library.ViewResourceIds;

public class ColorPickerFragment extends Fragment {
    public static final String TAG = "b1";

    private RadioGroup colorModeGroup;
    private MrswColorPalette textColorPalette;
    private MrswColorPalette backgroundColorPalette;
    private View touchOverlay;
    /**
     * Holds the latest warning toast so a later pick with enough contrast can cancel it; a new
     * warning replaces this reference without cancelling the previous toast.
     */
    private Toast toast;

    public static ColorPickerFragment newInstance() {
        return new ColorPickerFragment();
    }

    /**
     * Returning true consumes every touch, so views behind the overlay get no input while it is
     * visible.
     */
    private static boolean consumeTouch(View view, MotionEvent event) {
        return true; // consume.
    }

    private void onTextColorSelected(int color) {
        ReaderSettings settings = ReaderSettings.getInstance();
        settings.getPreferences().setCompositionCharColor(color, true);

        textColorPalette.setSelectedColor(color);
        updateColorMismatchToast();
    }

    private void onBackgroundColorSelected(int color) {
        ReaderSettings settings = ReaderSettings.getInstance();
        settings.getPreferences().setCompositionBackColor(color, true);

        backgroundColorPalette.setSelectedColor(color);
        updateColorMismatchToast();
    }

    private void onColorModeChanged(RadioGroup group, int checkedId) {
        ReaderSettings settings = ReaderSettings.getInstance();

        // Mode 0 shows black text on white and mode 1 white on black, both with the overlay
        // visible; mode 2 reloads the saved custom colors and hides the overlay. An id matching
        // none of the three leaves settings and overlay unchanged.
        if (checkedId == ViewResourceIds.colorModeDefault) {
            settings.getPreferences().setCompositionColorType(0, true);
            if (textColorPalette != null) textColorPalette.setSelectedColor(Color.BLACK);
            if (backgroundColorPalette != null) backgroundColorPalette.setSelectedColor(Color.WHITE);
            touchOverlay.setVisibility(View.VISIBLE);
        }
        if (checkedId == ViewResourceIds.colorModeInverted) {
            settings.getPreferences().setCompositionColorType(1, true);
            if (textColorPalette != null) textColorPalette.setSelectedColor(Color.WHITE);
            if (backgroundColorPalette != null) backgroundColorPalette.setSelectedColor(Color.BLACK);
            touchOverlay.setVisibility(View.VISIBLE);
        }
        if (checkedId == ViewResourceIds.colorModeCustom) {
            settings.getPreferences().setCompositionColorType(2, true);
            if (textColorPalette != null) textColorPalette.setSelectedColor(settings.getPreferences().getCompositionCharColor());
            if (backgroundColorPalette != null) backgroundColorPalette.setSelectedColor(settings.getPreferences().getCompositionBackColor());
            touchOverlay.setVisibility(View.GONE);
        }
    }

    private void updateColorMismatchToast() {
        // The warning depends only on the two colors the palettes currently show, whichever of
        // them just changed.
        int textColor = textColorPalette.getSelectedColor();
        int bkgColor = backgroundColorPalette.getSelectedColor();
        if (DrawableUtils.hasGoodContrast(textColor, bkgColor)) {
            if (toast != null) {
                toast.cancel();
            }
        } else {
            toast = Toast.makeText(getContext(), ResourceIdTable.colorWarning, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int resId = Layouts.colorPicker;
        // Inflated with attachToRoot false, since the fragment manager attaches the returned view
        // itself.
        View view = inflater.inflate(resId, container, false);
        colorModeGroup = view.findViewById(ViewResourceIds.colorModeGroup);

        // The mode buttons exist only in code; their ids are what onColorModeChanged and
        // onViewCreated compare against, so each must keep its ViewResourceIds value.
        RadioButton radio1 = new RadioButton(getContext());
        radio1.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        radio1.setText(ResourceIdTable.colorModeDefault);
        radio1.setId(ViewResourceIds.colorModeDefault);
        colorModeGroup.addView(radio1);

        RadioButton radio2 = new RadioButton(getContext());
        radio2.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        radio2.setText(ResourceIdTable.colorModeInverted);
        radio2.setId(ViewResourceIds.colorModeInverted);
        colorModeGroup.addView(radio2);

        RadioButton radio3 = new RadioButton(getContext());
        radio3.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        radio3.setText(ResourceIdTable.colorModeCustom);
        radio3.setId(ViewResourceIds.colorModeCustom);
        colorModeGroup.addView(radio3);

        touchOverlay = view.findViewById(ViewResourceIds.paletteOverlay);
        // The listener only swallows touches, and the lint suppression covers not forwarding them
        // to performClick.
        touchOverlay.setOnTouchListener((view1, event) -> consumeTouch(view1, event));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ReaderSettings settings = ReaderSettings.getInstance();

        Resources res = getResources();
        // Both palettes get the same color array, so text and background offer identical choices.
        int[] colors = res.getIntArray(LayoutIds.paletteColors);

        textColorPalette = view.findViewById(ViewResourceIds.textColorPalette);
        if (textColorPalette != null) {
            textColorPalette.setColors(colors);
            textColorPalette.setOnColorSelectedListener(color -> onTextColorSelected(color));
        }

        backgroundColorPalette = view.findViewById(ViewResourceIds.backgroundColorPalette);
        if (backgroundColorPalette != null) {
            backgroundColorPalette.setColors(colors);
            backgroundColorPalette.setOnColorSelectedListener(color -> onBackgroundColorSelected(color));
        }

        // The listener is set before the check below, so restoring the saved mode also runs
        // onColorModeChanged and syncs palettes and overlay with that mode.
        colorModeGroup.setOnCheckedChangeListener((group, checkedId) -> onColorModeChanged(group, checkedId));

        int selectedColorMode = settings.getPreferences().getCompositionColorType();
        // A saved value other than 0, 1 or 2 checks no button and leaves the overlay as inflated.
        switch (selectedColorMode) {
            case 0:
                colorModeGroup.check(ViewResourceIds.colorModeDefault);
                break;
            case 1:
                colorModeGroup.check(ViewResourceIds.colorModeInverted);
                break;
            case 2:
                colorModeGroup.check(ViewResourceIds.colorModeCustom);
                break;
        }
    }
}
