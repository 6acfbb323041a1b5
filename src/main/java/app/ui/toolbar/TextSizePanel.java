/*
 * Builds a panel with a log-scaled seek bar for the speech playback rate and back, toggle and
 * reset buttons that forward clicks to a TextSizeListener. initViews inflates once, decides
 * whether the reset button may appear, computes level offsets and seeds the bar from the saved
 * preference or DownloadManager; show re-seeds it before handing off to FadeView. Dragging only
 * updates the label, snapping the 0.9 to 1.1 band to 1.0, and releasing applies the rate to
 * DownloadManager and saves it. Size changes post a relayout that adapts the bar and reset button
 * to the width in dp.
 */
package app.ui.toolbar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

import app.util.DrawableUtils;
import download.DownloadManager;
import jp.co.dalvozo.library.ColorResourceIds;
import jp.co.dalvozo.library.DrawableResourceIds;
import jp.co.dalvozo.library.LayoutResourceIds;
import jp.co.dalvozo.library.ReaderSettings;
import jp.co.dalvozo.library.StringResourceIds;
import jp.co.dalvozo.library.ViewResourceIds;

@SuppressLint("ViewConstructor")
public class TextSizePanel extends FadeView {
    private ImageButton toggleButton = null;
    private ImageButton doneButton = null;
    private SeekBar sizeSeekBar = null;
    /**
     * Absolute log level of the minimum rate; subtracting it puts that rate at level 0, and it
     * must be 0 while toLevel computes it.
     */
    private int logOffset = 0;
    private int minLevel = 0;
    private int defaultLevel = 0;
    private int maxLevel = 0;
    /**
     * Visibility the reset button takes at 320 dp or wider; initViews sets it to GONE when the
     * status list is null or shorter than two or the speaker cannot be changed.
     */
    private int hiddenVisibility = View.VISIBLE;

    protected View overlay;

    /* Listener Interface */
    public interface TextSizeListener {
        void onBack();
        void onToggle();
        void onReset();
    }

    private TextSizeListener listener3;

    public TextSizePanel(Context context, boolean show, TextSizeListener listener)
    {
        super(context);
        positionId=1;
        listener3=listener;

        initViews();
        if (show) {
            show();
        }
    }

    private void initViews() {
        if (contentView==null) {
            ReaderSettings settings = ReaderSettings.getInstance();

            contentView = View.inflate(getContext(), LayoutResourceIds.textSizePanel, null);
            contentView.setVisibility(View.INVISIBLE);
            contentView.setAlpha(0f);
            addView(contentView);

            overlay = contentView.findViewById(ViewResourceIds.textSizePanelBar);
            overlay.setOnTouchListener(touchInterceptor);
            overlay.bringToFront();

            ImageButton backButton=(ImageButton)contentView.findViewById(ViewResourceIds.textSizeBackButton);
            DrawableUtils.tintButtonWithColor(getContext(), backButton, ColorResourceIds.textSizeBackTint);
            backButton.setOnClickListener(this);

            doneButton=(ImageButton)contentView.findViewById(ViewResourceIds.textSizeResetButton);
            DrawableUtils.tintButtonDefault(getContext(), doneButton);
            doneButton.setOnClickListener(this);

            ArrayList<String> dlv = DownloadManager.getStatusMessages(getContext());
            if(dlv != null){
                if(!settings.getEngineSettingsOwner().getStatus().isChangeableSpeaker()) {
                    hiddenVisibility = View.GONE;
                }
                if(dlv.size() < 2){
                    hiddenVisibility = View.GONE;
                }
            }else{
                hiddenVisibility = View.GONE;
            }

            toggleButton=(ImageButton)overlay.findViewById(ViewResourceIds.textSizeToggleButton);
            DrawableUtils.tintButtonDefault(getContext(), toggleButton);
            toggleButton.setOnClickListener(this);
            toggleButton.setImageResource(DrawableResourceIds.toggleIconDefault);
            // The toggle starts disabled with the default icon until setState changes it; !(true)
            // passes false to tintButtonByState.
            toggleButton.setEnabled(false);
            DrawableUtils.tintButtonByState(getContext(), toggleButton, !(true));

            float vol = (float)DownloadManager.getSpeechRate();
            float pitch = (float)DownloadManager.getMinRate();
            float max = (float)DownloadManager.getMaxRate();

            // Cleared first because toLevel subtracts logOffset. If getMinRate returned 0.5,
            // round(100·log10(5)) = 70 becomes the offset, and 0.9, 1.0 and 1.1 map to 95−70 = 25,
            // 100−70 = 30 and 104−70 = 34.
            logOffset = 0;
            logOffset = toLevel(pitch);
            minLevel = toLevel(0.9f);
            defaultLevel = toLevel(1.0f);
            maxLevel = toLevel(1.1f);
            // A positive saved rate overrides the engine's rate and is pushed back to
            // DownloadManager before the bar is positioned.
            if (settings.getPreferences().getSpeechPlaybackRate() > 0) {
                vol = settings.getPreferences().getSpeechPlaybackRate();
                DownloadManager.setScale(vol);
            }
            sizeSeekBar = (SeekBar) contentView.findViewById(ViewResourceIds.textSizeSeekBar);
            sizeSeekBar.setMax(toLevel(max));
            sizeSeekBar.setProgress(toLevel(vol));
            sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                private void applyProgress(int progress, boolean commit) {
                    // Converts the level to a rate with one decimal; commit is false while
                    // dragging, so only the label changes, and true on release.
                    double size = toValue(progress);

                    // タッチ操作の場合は適用
                    if (commit) {
                        DownloadManager.setScale(size);
                        ReaderSettings.getInstance().getPreferences().setSpeechPlaybackRate((float) size, true);
                    }
                    showValue(size);
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // A drag landing between minLevel and maxLevel jumps to defaultLevel, e.g. 27
                    // becomes 30 and shows 1.0; the setProgress call reports fromUser false, so it
                    // does not re-enter here.
                    if (fromUser) {
                        // 0.9〜1.1 の範囲は 1.0 に吸着させる
                        if (progress >= minLevel && progress <= maxLevel) {
                            progress = defaultLevel;
                            seekBar.setProgress(progress);
                        }
                        applyProgress(progress, false);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    applyProgress(seekBar.getProgress(), true);
                }
            });
            showValue(vol);

            // レイアウト調整
            updateLayout();
        }
    }

    private void relayout() {
        updateLayout();
    }

    /**
     * Level is 100·log10(10·value), rounded, minus the offset; 1.0 gives 100 before the offset.
     */
    private int toLevel(float value) {
        double result = value;

        // ログ目盛り
        result *= 10.0;
        result = Math.log10(result);
        result *= 100;

        result = Math.round(result);

        return (int)result - logOffset;
    }

    /**
     * Inverse of toLevel: level 30 with offset 70 gives 10^(100/100) = 10.
     */
    private float toValue(int level) {
        double result = level + logOffset;

        // ログ目盛り
        result = result / 100.0;
        result = Math.pow(10.0, result);

        // Rounding ten times the rate snaps every level to a 0.1 step, e.g. level 25 → 10^0.95 ≈
        // 8.91 → 9 → 0.9.
        result = Math.round(result);
        result = result / 10.0f;
        return (float)result;
    }

    private void updateLayout() {
        // Width in dp; before the first layout getWidth returns 0, so the call from initViews
        // takes the narrow branches until onSizeChanged runs.
        float width = getWidth() / getResources().getDisplayMetrics().density;

        // シークバーのレイアウトを変更する
        if (sizeSeekBar != null) {
            ViewGroup.LayoutParams lps = sizeSeekBar.getLayoutParams();
            if (lps instanceof LinearLayout.LayoutParams) {
                if (width < 480) {
                    ((LinearLayout.LayoutParams) lps).weight = 1;
                } else {
                    ((LinearLayout.LayoutParams) lps).weight = 0;
                }
                sizeSeekBar.setLayoutParams(lps);
            }
        }
        // 戻すボタンを非表示にする
        if (doneButton != null) {
            // Under 320 dp the reset button is always hidden, and under 480 dp the bar takes
            // weight 1 to fill the row.
            if (width < 320) {
                doneButton.setVisibility(View.GONE);
            } else {
                doneButton.setVisibility(hiddenVisibility);
            }
        }
    }

    private void showValue(double value) {
        View text=contentView.findViewById(ViewResourceIds.textSizeValue);
        if (text instanceof TextView) {
            Resources resources=getResources();
            String message;
            message=resources.getString(StringResourceIds.textSizeValueFormat, value);
            ((TextView)text).setText(message);
        }
    }

    /* 表示・非表示 */
    @Override
    public void show() {
        // Same source order as initViews, saved preference if positive and otherwise
        // DownloadManager's rate, so bar and label match the applied rate on each show.
        float vol = (float)DownloadManager.getSpeechRate();

        if (sizeSeekBar != null) {
            ReaderSettings settings = ReaderSettings.getInstance();

            if (settings.getPreferences().getSpeechPlaybackRate() > 0) {
                vol = settings.getPreferences().getSpeechPlaybackRate();
                DownloadManager.setScale(vol);
            }

            sizeSeekBar.setProgress(toLevel(vol));

        }
        showValue(vol);
        super.show();
    }

    /* 描画位置・サイズ調整 */
    public int getLayoutHeight() {
        int height=0;

        if (overlay!=null) {
            height+=overlay.getHeight();
        }

        return height;
    }

    public void setState(int state) {
        // State 1 shows the default icon disabled, 2 enables it, 4 shows the alternate icon
        // enabled unless isSeparateLanguage is true, which falls back to state 1's look; other
        // values leave the button as is.
        switch (state) {
            case 1:
                toggleButton.setImageResource(DrawableResourceIds.toggleIconDefault);
                toggleButton.setEnabled(false);
                DrawableUtils.tintButtonByState(getContext(), toggleButton, !(true));
                break;
            case 2:
                toggleButton.setImageResource(DrawableResourceIds.toggleIconDefault);
                toggleButton.setEnabled(true);
                DrawableUtils.tintButtonByState(getContext(), toggleButton, !(false));
                break;
            case 4:
                if (!DownloadManager.isSeparateLanguage()){
                    toggleButton.setImageResource(DrawableResourceIds.toggleIconAlternate);
                    toggleButton.setEnabled(true);
                    DrawableUtils.tintButtonByState(getContext(), toggleButton, !(false));
                }else{
                    toggleButton.setImageResource(DrawableResourceIds.toggleIconDefault);
                    toggleButton.setEnabled(false);
                    DrawableUtils.tintButtonByState(getContext(), toggleButton, !(true));
                }
                break;
            default:
                break;
        }
    }

    /* Callback for View.OnClickListener */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == ViewResourceIds.textSizeBackButton) {
            listener3.onBack();
        } else if (id == ViewResourceIds.textSizeToggleButton) {
            listener3.onToggle();
        } else if (id == ViewResourceIds.textSizeResetButton) {
            listener3.onReset();
        }
    }

    /* Overridden method for View */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Posting defers updateLayout until after the current layout pass, since it changes layout
        // params and visibility.
        post(() -> relayout());
    }
}
