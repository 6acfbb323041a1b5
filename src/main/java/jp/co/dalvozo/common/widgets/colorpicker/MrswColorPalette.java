/*
 * Shows one swatch per colour and redraws them all whenever the colours or the selection change. A
 * tap on a swatch goes through setSelectedColor, then the listener, so the listener already sees
 * the new selection.
 */
package jp.co.dalvozo.common.widgets.colorpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A row of colour swatches; one is selected at a time.
 */
public class MrswColorPalette extends LinearLayout {
    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private int[] colors = new int[0];
    private int selectedColor;
    private OnColorSelectedListener listener;

    public MrswColorPalette(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setColors(int[] colors) {
        this.colors = colors;
        rebuild();
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    /**
     * The colour need not be in the list; then no swatch is shown as selected.
     */
    public void setSelectedColor(int color) {
        selectedColor = color;
        rebuild();
    }

    private void rebuild() {
        removeAllViews();
        for (int color : colors) {
            // A swatch counts as selected when its colour equals selectedColor, so repeated
            // colours are all marked.
            addView(new ColorSwatchView(getContext(), color, color == selectedColor, chosen -> {
                // This rebuilds the row before the listener runs, replacing the swatch that was
                // tapped.
                setSelectedColor(chosen);
                if (listener != null) {
                    listener.onColorSelected(chosen);
                }
            }));
        }
    }
}
