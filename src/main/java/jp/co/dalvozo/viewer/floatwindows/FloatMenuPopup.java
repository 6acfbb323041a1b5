/*
 * Shows a popup menu inside a bubble that points at an anchor view or an explicit screen
 * rectangle. Items are collected with addItem and turned into rows only when show runs. show
 * measures the content and places the popup above the anchor if it fits, otherwise below. It keeps
 * the popup within the screen width and tells the BubbleDrawable which side the arrow goes on and
 * where. The window background is transparent, so only the bubble drawn on the inner background
 * view is visible.
 */
package jp.co.dalvozo.viewer.floatwindows;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.util.DisplayUtils;

import java.util.ArrayList;

import jp.co.dalvozo.library.DimenResources;
import jp.co.dalvozo.library.LayoutResources;
import jp.co.dalvozo.library.StyleResources;
import jp.co.dalvozo.library.ViewResourceIds;

class FloatMenuPopup {

	/**
	 * One menu row; a null icon or null text hides that part of the row.
	 */
	public static class MenuItem {
		public Drawable icon = null;
		public String text = null;
		public View.OnClickListener listener = null;
		public boolean enabled = true;
	}

	private final Context context;
	private final View anchor;
	/**
	 * Screen-coordinate rectangle to point at; when it is null, show uses the anchor view's
	 * on-screen bounds instead.
	 */
	private final Rect anchorRect;
	private final View contentView;
	private final BubbleDrawable background;
	private final PopupWindow popupWindow;
	private final ArrayList<MenuItem> items = new ArrayList<>();

	public FloatMenuPopup(Context context, View anchor, Rect anchorRect) {
		super();

		this.context = context;
		this.anchor = anchor;
		this.anchorRect = anchorRect;

		// 各種インスタンス生成
		contentView = View.inflate(context, LayoutResources.floatMenu, null);
		background = new BubbleDrawable(context);
		contentView.findViewById(ViewResourceIds.floatMenuBackground).setBackground(background);
		popupWindow = new PopupWindow(context);
		popupWindow.setContentView(contentView);
		// A transparent window background lets only the bubble's own shape show.
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
	}

	@SuppressWarnings("deprecation")
	private View createItemView(MenuItem item) {
		LinearLayout layout = (LinearLayout)View.inflate(context, LayoutResources.floatMenuItem, null);
		// The listener is attached even to disabled rows; setEnabled(false) keeps a disabled view
		// from performing clicks.
		layout.setOnClickListener(item.listener);

		if(item.enabled) {
			layout.setFocusable(true);
			layout.setClickable(true);	
		} else {
			layout.setEnabled(false);
		}

		ImageView icon = (ImageView)layout.findViewById(ViewResourceIds.floatMenuItemIcon);
		if(item.icon != null) {
			icon.setImageDrawable(item.icon);
		} else {
			icon.setVisibility(View.GONE);
		}

		TextView text = (TextView)layout.findViewById(ViewResourceIds.floatMenuItemText);
		if(item.text != null) {
			text.setText(item.text);
		} else {
			text.setVisibility(View.GONE);
		}

		// Disabled rows get gray text as a visual cue in addition to the disabled state.
		if(!item.enabled) {
			text.setTextColor(Color.GRAY);
		}
		return layout;
	}

	public void addItem(MenuItem item) {
		items.add(item);
	}

	public void dismiss() {
		popupWindow.dismiss();
	}

	public boolean isShowing() {
		return popupWindow.isShowing();
	}

	@SuppressWarnings("deprecation")
	public void show() {
		ViewGroup itemContainer = (ViewGroup)contentView.findViewById(ViewResourceIds.floatMenuItemContainer);
		// Rows are built from the items present at this moment, so items added after show are not
		// displayed.
		for(MenuItem item : items)
			itemContainer.addView(createItemView(item));

		// アクセシビリティ機能が有効の場合のみフォーカス設定
		AccessibilityManager am = (AccessibilityManager)context.getSystemService(Context.ACCESSIBILITY_SERVICE);
		// The popup takes focus only while touch exploration is on; otherwise focus stays with the
		// window underneath.
		if(am != null && am.isEnabled() && am.isTouchExplorationEnabled()) {
			popupWindow.setFocusable(true);
		}

		// 画面サイズ取得
		Point screenSize = DisplayUtils.getScreenSize(context);

		// 論理サイズ取得
		contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// UNSPECIFIED specs let the content report its natural size, which drives both the width
		// and the above/below decision.
		contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int w = contentView.getMeasuredWidth();
		int h = contentView.getMeasuredHeight();
		// Only the width is clamped to the screen; the measured height is used as is.
		w = (w <= screenSize.x ? w : screenSize.x);	// ポップアップの横幅が画面横幅より大きい場合は画面横幅にする

		popupWindow.setWidth(w);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		// 表示位置の決定
		Rect rc = anchorRect;
		if(rc == null) {
			int[] position = new int[2];
			anchor.getLocationOnScreen(position);
			rc = new Rect(position[0], position[1], position[0] + anchor.getWidth(), position[1] + anchor.getHeight());
		}

		// ポップアップを表示する位置
		boolean isAboveAnchor = (h < rc.top);
		// The popup goes above when its height fits above the anchor's top. For example, h = 300
		// with rc.top = 500 places it above at y = 200, while rc.top = 250 places it below at
		// rc.bottom.
		int x = rc.centerX() - w / 2;
		// x starts centred on the anchor. With a screen width of 1080, w = 400 and centerX = 1000,
		// x = 800 overflows the right edge and becomes 680.
		int y = isAboveAnchor ? (rc.top - h) : rc.bottom;

		// ポップアップの横方向の位置を画面内に抑える
		if(x + w > screenSize.x)
			x = screenSize.x - w;
		if(x < 0)
			x = 0;

		// 吹き出しの矢印位置
		background.setArrowTop(!isAboveAnchor);
		// The arrow is drawn on the side that faces the anchor.
		background.setArrowBottom(isAboveAnchor);

		// 矢印が横に出ないようにオフセット調整する
		int margin = context.getResources().getDimensionPixelSize(DimenResources.floatMenuArrowMargin);
		// This offset is where the arrow sits, measured from the popup's left edge. If it comes
		// out negative, the popup shifts left by that amount and the offset becomes 0. For
		// example, centerX = 20, x = 0 and margin = 30 give -10, so x becomes -10 and the offset
		// becomes 0. x can therefore end up below zero.
		int arrowOffsetX = rc.centerX() - x - margin;
		if(arrowOffsetX < 0) {
			x += arrowOffsetX;
			arrowOffsetX = 0;
		}
		background.setArrowOffset(arrowOffsetX);

		// ポップアップ表示
		popupWindow.setAnimationStyle(StyleResources.floatMenuAnimation);
		popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}
}
