/*
 * Drives an expandable annotation toolbar whose three width buttons and three style buttons write
 * the line width and style for this toolbar's positionId into the shared AnnotationDefaults
 * singleton. show stores the listener, runs setUp and then animates visibility. setUp inflates the
 * layout once, restores the saved width and style through selectLevel and selectStyle, and
 * disables undo and redo. Both selectors re-highlight their button row and call updatePreview,
 * which rebuilds the menu button icon from the stored values, so AnnotationDefaults rather than
 * the buttons holds the current choice.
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

public class AlignToolbar extends ControlBar
{
    private ImageButton undoButton=null;
    private ImageButton redoButton=null;
    private ImageButton thinButton=null;
    private ImageButton mediumButton=null;
    private ImageButton thickButton=null;
    private ImageButton styleButton1=null;
    private ImageButton styleButton2=null;
    private ImageButton styleButton3=null;

    /* Constructer */
    public AlignToolbar(Context context)
    {
        super(context);
        // Key under which this toolbar's width and style are stored in AnnotationDefaults, and the
        // value reported through onItemSelected.
        positionId=1;
    }

    /* Setup method */
    private void setUp()
    {
        // Stays 0 on later calls, so resetDelayed receives the platform short animation time only
        // on the call that inflates the layout.
        long delay=0;

        // Views are inflated and looked up only once and reused by later shows; every button must
        // be found here before selectLevel and selectStyle dereference them below.
        if (contentView==null) {
            inflateLayout(LayoutResourceIds.alignToolbar);

            thinButton=(ImageButton)findViewById(ViewResourceIds.lineWidthThinButton);
            thinButton.setOnClickListener(this);

            mediumButton=(ImageButton)findViewById(ViewResourceIds.lineWidthMediumButton);
            mediumButton.setOnClickListener(this);

            thickButton=(ImageButton)findViewById(ViewResourceIds.lineWidthThickButton);
            thickButton.setOnClickListener(this);

            styleButton1=(ImageButton)findViewById(ViewResourceIds.alignStyleButton1);
            styleButton1.setOnClickListener(this);

            styleButton2=(ImageButton)findViewById(ViewResourceIds.alignStyleButton2);
            styleButton2.setOnClickListener(this);

            styleButton3=(ImageButton)findViewById(ViewResourceIds.alignStyleButton3);
            styleButton3.setOnClickListener(this);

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
        // Feeding the stored values back through the selectors rewrites the same values but brings
        // the button highlights and the preview icon in line with them.
        selectStyle(AnnotationDefaults.getInstance().getLineStyle(positionId));

        // Every show leaves undo and redo disabled until setEnabledUndoButton or
        // setEnabledRedoButton is called with true.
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
        styleButton1.setBackgroundResource(id==11?DrawableResourceIds.selectedBackground:0);
        // Only the button whose style id matches keeps the selected background; the rest get
        // resource 0, which removes their background, so an id outside 11 to 13 highlights none.
        styleButton2.setBackgroundResource(id==12?DrawableResourceIds.selectedBackground:0);
        styleButton3.setBackgroundResource(id==13?DrawableResourceIds.selectedBackground:0);

        // アイコンを変更
        updatePreview();
    }

    private void selectLevel(int id)
    {
        // 線の太さを設定
        AnnotationDefaults.getInstance().setLineWidth(positionId, id);

        //ボタン選択状態を変更
        thinButton.setBackgroundResource(id==2?DrawableResourceIds.selectedBackground:0);
        // Width ids run opposite to size: 2 marks the thin button, 1 medium and 0 thick.
        mediumButton.setBackgroundResource(id==1?DrawableResourceIds.selectedBackground:0);
        thickButton.setBackgroundResource(id==0?DrawableResourceIds.selectedBackground:0);

        // プレビューアイコンを変更
        updatePreview();
    }

    private void updatePreview()
    {
        int level;
        int line;
        // Worked case: width 1 with style 12 gives lineWidthMedium tinted with alignColor2; an
        // unmatched width or style leaves level or line at 0, and that 0 is passed to
        // createTintedDrawable unchanged.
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
            case 11:
                // 直線
                line=ColorResourceIds.alignColor1;
                break;
            case 12:
                // 両矢印
                line=ColorResourceIds.alignColor2;
                break;
            case 13:
                // .... 点列
                line=ColorResourceIds.alignColor3;
                break;
            default:
                line=0;
        }
        // menuButton is inherited from ControlBar and carries the combined width and style icon.
        menuButton.setImageDrawable(DrawableUtils.createTintedDrawable(getContext(), level, line));
    }

    /* Callback for View.OnClickListener */
    @Override
    public void onClick(View view)
    {
        int id=view.getId();

        // Expand and collapse act only when the state would change; the width and style branches
        // below also expand a collapsed bar before applying their choice.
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
        } else if (id==ViewResourceIds.alignStyleButton1) {
            // 直線
            if (!expanded) setExpanded(true);
            selectStyle(11);
        } else if (id==ViewResourceIds.alignStyleButton2) {
            // 両矢印
            if (!expanded) setExpanded(true);
            selectStyle(12);
        } else if (id==ViewResourceIds.alignStyleButton3) {
            // .... 点列
            if (!expanded) setExpanded(true);
            selectStyle(13);
        }
    }

    /* 表示・非表示 */
    public void show(boolean show, ControlListener listener)
    {
        // The listener is replaced on every call, hiding included, and setUp runs before the
        // visibility change so views exist and selections are restored first.
        listener2=listener;

        setUp();
        super.setVisibleAnimated(show);
    }

    /* やり直しボタンの有効化・無効化 */
    public void setEnabledRedoButton(boolean enabled)
    {
        // Before setUp has inflated the layout the field is null and the call does nothing.
        if (redoButton!=null) {
            if (enabled) {
                DrawableUtils.tintButtonWithColor(getContext(), redoButton, ColorResourceIds.undoRedoTint);
            } else {
                // DST_OUT with a mostly opaque black filter removes most of the icon's alpha, so
                // the disabled button is drawn faded; enabling reapplies the tint.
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
