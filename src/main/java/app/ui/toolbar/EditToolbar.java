/*
 * Drives an expandable pen toolbar: three width buttons and six style buttons store the chosen
 * width and style for positionId in the AnnotationDefaults singleton. show records the listener,
 * calls setUp and then animates visibility. setUp inflates the layout on its first run only,
 * replays the stored width and style through selectLevel and selectStyle, and disables undo and
 * redo. Each selector updates its row of highlights and then updatePreview, which tints the width
 * icon with one of six pen colours, so the menu button always reflects the stored pair.
 */
package app.ui.toolbar;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageButton;

import annotation.input.AnnotationDefaults;
import app.util.DrawableUtils;
import jp.co.dalvozo.library.ColorResourceIds;
import jp.co.dalvozo.library.DrawableResourceIds;
import jp.co.dalvozo.library.LayoutResourceIds;
import jp.co.dalvozo.library.ViewResourceIds;

public class EditToolbar extends ControlBar
{
    private ImageButton undoButton=null;
    private ImageButton redoButton=null;
    private ImageButton thinButton=null;
    private ImageButton mediumButton=null;
    private ImageButton thickButton=null;
    private ImageButton styleButton1=null;
    private ImageButton styleButton2=null;
    private ImageButton styleButton3=null;
    private ImageButton styleButton4=null;
    private ImageButton styleButton5=null;
    private ImageButton styleButton6=null;

    /* Constructer */
    public EditToolbar(Context context)
    {
        super(context);
        // Storage key for this toolbar's settings in AnnotationDefaults and the id passed to
        // onItemSelected.
        positionId=3;
    }

    /* Setup method */
    private void setUp()
    {
        // Non-zero only when this call inflates the layout; repeat calls pass 0 to resetDelayed.
        long delay=0;

        // The guard keeps the views from being inflated twice; all eleven buttons must be assigned
        // before the selectors below touch them.
        if (contentView==null) {
            inflateLayout(LayoutResourceIds.editToolbar);

            thinButton=(ImageButton)findViewById(ViewResourceIds.lineWidthThinButton);
            thinButton.setOnClickListener(this);

            mediumButton=(ImageButton)findViewById(ViewResourceIds.lineWidthMediumButton);
            mediumButton.setOnClickListener(this);

            thickButton=(ImageButton)findViewById(ViewResourceIds.lineWidthThickButton);
            thickButton.setOnClickListener(this);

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

            undoButton=(ImageButton)findViewById(ViewResourceIds.undoButton);
            DrawableUtils.tintButtonWithColor(getContext(), undoButton, ColorResourceIds.undoRedoTint);
            undoButton.setOnClickListener(this);

            redoButton=(ImageButton)findViewById(ViewResourceIds.redoButton);
            DrawableUtils.tintButtonWithColor(getContext(), redoButton, ColorResourceIds.undoRedoTint);
            redoButton.setOnClickListener(this);

            delay=getResources().getInteger(android.R.integer.config_shortAnimTime);
        }

        // 線の設定を復帰
        selectLevel(AnnotationDefaults.getInstance().getLineWidth(positionId));
        // Replaying the stored width and style refreshes highlights and the menu icon without
        // changing the stored values.
        selectStyle(AnnotationDefaults.getInstance().getLineStyle(positionId));

        // Undo and redo start disabled on every show, whatever state they had before.
        setEnabledUndoButton(false);
        setEnabledRedoButton(false);

        resetDelayed(delay);
    }

    /* ボタン選択イベント */
    private void selectStyle(int id)
    {
        // 線のスタイルを設定
        AnnotationDefaults.getInstance().setLineStyle(positionId, id);

        //ボタン選択状態を変更
        styleButton1.setBackgroundResource(id==1?DrawableResourceIds.selectedBackground:0);
        // Style ids 1 to 6 match buttons 1 to 6; each button not matching gets background 0, so an
        // id outside that range leaves all six plain.
        styleButton2.setBackgroundResource(id==2?DrawableResourceIds.selectedBackground:0);
        styleButton3.setBackgroundResource(id==3?DrawableResourceIds.selectedBackground:0);
        styleButton4.setBackgroundResource(id==4?DrawableResourceIds.selectedBackground:0);
        styleButton5.setBackgroundResource(id==5?DrawableResourceIds.selectedBackground:0);
        styleButton6.setBackgroundResource(id==6?DrawableResourceIds.selectedBackground:0);

        // アイコンを変更
        updatePreview();
    }

    private void selectLevel(int id)
    {
        // 線の太さを設定
        AnnotationDefaults.getInstance().setLineWidth(positionId, id);

        //ボタン選択状態を変更
        thinButton.setBackgroundResource(id==2?DrawableResourceIds.selectedBackground:0);
        // Same reversed mapping as the preview switch: id 2 is thin, 1 medium, 0 thick.
        mediumButton.setBackgroundResource(id==1?DrawableResourceIds.selectedBackground:0);
        thickButton.setBackgroundResource(id==0?DrawableResourceIds.selectedBackground:0);

        // プレビューアイコンを変更
        updatePreview();
    }

    private void updatePreview()
    {
        int level;
        int line;
        // The width picks the icon shape and the style picks its tint; for width 2 and style 4 the
        // result is lineWidthThin tinted with penColor4.
        switch(AnnotationDefaults.getInstance().getLineWidth(positionId)){
            case 0:
                // 一番太い
                level=DrawableResourceIds.lineWidthThick;
                break;
            case 1:
                // ふつう
                level=DrawableResourceIds.lineWidthMedium;
                break;
            case 2:
                // 細い
                level=DrawableResourceIds.lineWidthThin;
                break;
            default:
                level=0;
        }
        switch(AnnotationDefaults.getInstance().getLineStyle(positionId)){
            case 1:
                line=ColorResourceIds.penColor1;
                break;
            case 2:
                line=ColorResourceIds.penColor2;
                break;
            case 3:
                line=ColorResourceIds.penColor3;
                break;
            case 4:
                line=ColorResourceIds.penColor4;
                break;
            case 5:
                line=ColorResourceIds.penColor5;
                break;
            case 6:
                line=ColorResourceIds.penColor6;
                break;
            default:
                line=0;
        }
        // The menu button, inherited from ControlBar, shows the combined width and colour icon.
        menuButton.setImageDrawable(DrawableUtils.createTintedDrawable(getContext(), level, line));
    }

    /* Callback for View.OnClickListener */
    @Override
    public void onClick(View view)
    {
        int id=view.getId();

        // Expand and collapse fire only on a real state change; every width and style button also
        // expands a collapsed bar before making its selection.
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
        } else if (id==ViewResourceIds.undoButton) {
            // 元に戻す
            if (listener2!=null) listener2.onNext();
        } else if (id==ViewResourceIds.redoButton) {
            // やり直し
            if (listener2!=null) listener2.onPrevious();
        } else if (id==ViewResourceIds.lineWidthThinButton) {
            // 細い
            if (!expanded) setExpanded(true);
            selectLevel(2);
        } else if (id==ViewResourceIds.lineWidthMediumButton) {
            // ふつう
            if (!expanded) setExpanded(true);
            selectLevel(1);
        } else if (id==ViewResourceIds.lineWidthThickButton) {
            // 太い
            if (!expanded) setExpanded(true);
            selectLevel(0);
        } else if (id==ViewResourceIds.styleButton1) {
            // Tapping a colour expands the bar first, so the full set of choices is visible after
            // the change.
            if (!expanded) setExpanded(true);
            selectStyle(1);
        } else if (id==ViewResourceIds.styleButton2) {
            if (!expanded) setExpanded(true);
            selectStyle(2);
        } else if (id==ViewResourceIds.styleButton3) {
            if (!expanded) setExpanded(true);
            selectStyle(3);
        } else if (id==ViewResourceIds.styleButton4) {
            if (!expanded) setExpanded(true);
            selectStyle(4);
        } else if (id==ViewResourceIds.styleButton5) {
            if (!expanded) setExpanded(true);
            selectStyle(5);
        } else if (id==ViewResourceIds.styleButton6) {
            if (!expanded) setExpanded(true);
            selectStyle(6);
        }
    }

    /* 表示・非表示 */
    public void show(boolean show, ControlListener listener)
    {
        // The listener is overwritten even when hiding; setUp must run before setVisibleAnimated
        // so the views exist and the selections are restored.
        listener2=listener;

        setUp();
        super.setVisibleAnimated(show);
    }

    /* やり直しボタンの有効化・無効化 */
    public void setEnabledRedoButton(boolean enabled)
    {
        // Does nothing until setUp has created the button.
        if (redoButton!=null) {
            if (enabled) {
                DrawableUtils.tintButtonWithColor(getContext(), redoButton, ColorResourceIds.undoRedoTint);
            } else {
                // A DST_OUT filter with high alpha cuts most of the icon's opacity to mark it
                // disabled; enabling reapplies the tint.
                redoButton.setColorFilter(0xCC000000, PorterDuff.Mode.DST_OUT);
            }
            redoButton.setEnabled(enabled);
        }
    }

    /* 元に戻す有効化・無効化 */
    public void setEnabledUndoButton(boolean enabled)
    {
        if (undoButton!=null) {
            if (enabled) {
                DrawableUtils.tintButtonWithColor(getContext(), undoButton, ColorResourceIds.undoRedoTint);
            } else {
                undoButton.setColorFilter(0xCC000000, PorterDuff.Mode.DST_OUT);
            }
            undoButton.setEnabled(enabled);
        }
    }
}
