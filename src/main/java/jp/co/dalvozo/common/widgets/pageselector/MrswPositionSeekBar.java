/*
 * An AppCompatSeekBar that adds only a two-argument constructor defaulting to the platform
 * seekBarStyle attribute, so it can be inflated from layout XML.
 */
package jp.co.dalvozo.common.widgets.pageselector;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

public class MrswPositionSeekBar extends AppCompatSeekBar {
    public MrswPositionSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public MrswPositionSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
