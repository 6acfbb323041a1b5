/*
 * Drives a toolbar with six style buttons that store the chosen style for positionId in
 * AnnotationDefaults and show a matching icon on the menu button. show keeps the listener, runs
 * setUp and animates visibility; setUp inflates once and replays the stored style through
 * selectStyle. Unlike the width-and-style toolbars it has no width or undo buttons, uses a
 * separate drawable per style instead of a tint, and style taps do not expand the bar.
 */
package app.ui.toolbar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;

import annotation.input.AnnotationDefaults;
import jp.co.dalvozo.library.DrawableResourceIds;
import jp.co.dalvozo.library.LayoutResourceIds;
import jp.co.dalvozo.library.ViewResourceIds;

public class StyleToolbar extends ControlBar
{
    private ImageButton styleButton1=null;
    private ImageButton styleButton2=null;
    private ImageButton styleButton3=null;
    private ImageButton styleButton4=null;
    private ImageButton styleButton5=null;
    private ImageButton styleButton6=null;

    /* Constructer */
    public StyleToolbar(Context context)
    {
        super(context);
        // Key for this toolbar's style in AnnotationDefaults and the value sent through
        // onItemSelected.
        positionId=2;
    }

    /* Setup method */
    private void setUp()
    {
        // Set to the short animation time only when the layout is inflated in this call; otherwise
        // resetDelayed gets 0.
        long delay=0;

        // Inflation and button lookup happen once; the buttons must exist before selectStyle runs
        // below.
        if (contentView==null) {

            inflateLayout(LayoutResourceIds.styleToolbar);
            styleButton1=(ImageButton)findViewById(ViewResourceIds.styleButton1);
            styleButton1.setOnClickListener(this);
            styleButton2=(ImageButton)findViewById(ViewResourceIds.styleButton2);
            styleButton2.setOnClickListener(this);
            styleButton3=(ImageButton)findViewById(ViewResourceIds.styleButton3);
            styleButton3.setOnClickListener(this);
            styleButton4=(ImageButton)findViewById(ViewResourceIds.styleButton4);
            styleButton4.setOnClickListener(this);
            styleButton5=(ImageButton)findViewById(ViewResourceIds.styleButton5);
            styleButton5.setOnClickListener(this);
            styleButton6=(ImageButton)findViewById(ViewResourceIds.styleButton6);
            styleButton6.setOnClickListener(this);

            delay=getResources().getInteger(android.R.integer.config_shortAnimTime);
        }

        // 線の設定を復帰
        selectStyle(AnnotationDefaults.getInstance().getLineStyle(positionId));

        // The stored style is replayed first so the highlight and icon are correct before
        // resetDelayed.
        resetDelayed(delay);
    }

    /* ボタン選択イベント */
    private void selectStyle(int id)
    {
        // 線のスタイルを設定
        AnnotationDefaults.getInstance().setLineStyle(positionId, id);

        //ボタン選択状態を変更
        styleButton1.setBackgroundResource(id==1?DrawableResourceIds.selectedBackground:0);
        // Styles 1 to 6 map to buttons 1 to 6; the rest get background 0, so an out-of-range id
        // highlights nothing.
        styleButton2.setBackgroundResource(id==2?DrawableResourceIds.selectedBackground:0);
        styleButton3.setBackgroundResource(id==3?DrawableResourceIds.selectedBackground:0);
        styleButton4.setBackgroundResource(id==4?DrawableResourceIds.selectedBackground:0);
        styleButton5.setBackgroundResource(id==5?DrawableResourceIds.selectedBackground:0);
        styleButton6.setBackgroundResource(id==6?DrawableResourceIds.selectedBackground:0);

        // アイコンを変更
        updatePreview();
    }

    private void updatePreview()
    {
        Drawable line=null;
        // Each style loads its own icon, style 3 giving styleIcon3; an unknown style leaves line
        // null.
        switch(AnnotationDefaults.getInstance().getLineStyle(positionId)){
            case 1:
                // なし
                line=androidx.core.content.ContextCompat.getDrawable(this.getContext(), DrawableResourceIds.styleIcon1);
                break;
            case 2:
                // 直線
                line=androidx.core.content.ContextCompat.getDrawable(this.getContext(), DrawableResourceIds.styleIcon2);
                break;
            case 3:
                // 四角
                line=androidx.core.content.ContextCompat.getDrawable(this.getContext(), DrawableResourceIds.styleIcon3);
                break;
            case 4:
                // 黒で塗り潰し閉じる
                line=androidx.core.content.ContextCompat.getDrawable(this.getContext(), DrawableResourceIds.styleIcon4);
                break;
            case 5:
                // 白で塗り潰し閉じる
                line=androidx.core.content.ContextCompat.getDrawable(this.getContext(), DrawableResourceIds.styleIcon5);
                break;
            case 6:
                // 斜線閉じる
                line=androidx.core.content.ContextCompat.getDrawable(this.getContext(), DrawableResourceIds.styleIcon6);
                break;
            default:
                break;
        }
        // A null drawable clears the menu button's image.
        menuButton.setImageDrawable(line);
    }

    /* Callback for View.OnClickListener */
    @Override
    public void onClick(View view)
    {
        int id=view.getId();

        // Style buttons only change the selection and leave the expanded state as it is; item
        // selection is reported only once show has supplied a listener.
        if (id==ViewResourceIds.expandButton) {
            // 拡張する
            if (!expanded) setExpanded(true);
        } else if (id==ViewResourceIds.collapseButton) {
            // 元に戻す
            if (expanded) setExpanded(false);
        } else if (id==ViewResourceIds.panelToggleButton) {
            // パネルの開閉
            togglePanel();
        } else if (id==ViewResourceIds.itemSelectButton) {
            // 項目選択ボタン
            if (listener2!=null) listener2.onItemSelected(positionId);
        } else if (id==ViewResourceIds.styleButton1) {
            // 無し
            selectStyle(1);
        } else if (id==ViewResourceIds.styleButton2) {
            // 直線
            selectStyle(2);
        } else if (id==ViewResourceIds.styleButton3) {
            // 四角
            selectStyle(3);
        } else if (id==ViewResourceIds.styleButton4) {
            // 黒で塗り潰し閉じる
            selectStyle(4);
        } else if (id==ViewResourceIds.styleButton5) {
            // 白で塗り潰し閉じる
            selectStyle(5);
        } else if (id==ViewResourceIds.styleButton6) {
            // 斜線閉じる
            selectStyle(6);
        }
    }

    /* 表示・非表示 */
    public void show(boolean show, ControlListener listener)
    {
        // The listener is replaced on every call, and setUp runs before the visibility change so
        // the views and stored style are in place.
        listener2=listener;

        setUp();
        super.setVisibleAnimated(show);
    }
}
