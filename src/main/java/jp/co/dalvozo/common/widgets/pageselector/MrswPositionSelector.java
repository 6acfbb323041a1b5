/*
 * Compound widget that inflates a seek bar with a position marker above it and keeps the two in
 * step. setMax and setProgress forward each value to both views, so the marker is placed on the
 * same scale as the bar. setSpineAndListener wraps the caller's listener so the marker is visible
 * only while the user drags the thumb, and setSpine can mirror the whole widget left to right.
 * Touch listeners set on this widget go to the inner seek bar.
 */
package jp.co.dalvozo.common.widgets.pageselector;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.ViewResourceIds;

public class MrswPositionSelector extends RelativeLayout {
    private MrswPositionSeekBar seekBar;
    private MrswPositionMarkView markView;
    /**
     * Set by setSpine to record whether the mirroring rotation is applied.
     */
    private boolean spineFlipped = false;

    public MrswPositionSelector(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public MrswPositionSelector(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // attachToRoot is true, so the inflated children become children of this layout; this must
        // happen before the findViewById calls below, which search this layout's children.
        inflater.inflate(LayoutIds.positionSelector, this, true);

        seekBar = findViewById(ViewResourceIds.positionSeekBar);
        markView = findViewById(ViewResourceIds.positionMark);
    }

    /**
     * listener must be non-null; every wrapped callback forwards to it without a check.
     */
    public void setSpineAndListener(int spine, final SeekBar.OnSeekBarChangeListener listener) {
        setSpine(spine);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                listener.onProgressChanged(seekBar, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The marker is shown between the start and stop of a drag, then hidden again.
                markView.setVisibility(View.VISIBLE);
                listener.onStartTrackingTouch(seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                markView.setVisibility(View.INVISIBLE);
                listener.onStopTrackingTouch(seekBar);
            }
        });
    }

    public void setMax(int max) {
        seekBar.setMax(max);
        markView.setMaxValue(max);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void setOnTouchListener(OnTouchListener onTouchListener) {
        seekBar.setOnTouchListener(onTouchListener);
    }

    public void setProgress(int progress) {
        seekBar.setProgress(progress);
        // The seek bar clamps progress to its range, but the marker gets the raw value; an
        // out-of-range value makes the marker draw nothing.
        markView.setCurrentValue(progress);
    }

    public void setSpine(int spine) {
        // Values other than 0 to 3 fall through the switch and leave rotation and spineFlipped
        // unchanged.
        switch (spine) {
            case 1:
            case 2:
            case 3:
                // reverse left/right
                setRotationY(180.0f);
                spineFlipped = true;
                break;

            case 0:
                // keep original
                setRotationY(0.0f);
                spineFlipped = false;
                break;
        }
    }
}
