/*
 * Renders one round colour choice in a palette. Its background is a circle in its colour with an
 * optional outline. Its foreground gives press feedback: a ripple on Lollipop and later, or a
 * darkened oval selector before that. A child icon marks the selection and fades and scales in or
 * out when the selection changes. A click reports the colour to the listener, and the swatch's own
 * selection changes only through animateSelected.
 */
package jp.co.dalvozo.common.widgets.colorpicker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import app.util.DrawableUtils;
import app.util.ViewUtils;

import jp.co.dalvozo.library.ColorResourceIds;
import jp.co.dalvozo.library.ViewResourceIds;
import jp.co.dalvozo.library.LayoutResourceIds;

class ColorSwatchView extends FrameLayout implements View.OnClickListener {
	private ImageView iconView;

	private int color;
	private int strokeWidth = 0;
	private int strokeColor;
	/**
	 * Starts false, so a swatch built already selected animates its icon in from the constructor.
	 */
	private boolean selected = false;
	private MrswColorPalette.OnColorSelectedListener listener;

	public ColorSwatchView(Context context, int color, boolean selected, MrswColorPalette.OnColorSelectedListener listener) {
		super(context);

		strokeColor = ContextCompat.getColor(context, ColorResourceIds.swatchStroke);

		this.color = color;
		this.listener = listener;

		// Must come first: animateSelected uses iconView, which initViews looks up.
		initViews();
		animateSelected(selected);
	}

	private static Drawable createCircleDrawable(int color, int width, int strokeColor) {
		final GradientDrawable shape = new GradientDrawable();
		shape.setShape(GradientDrawable.OVAL);

		// A width of zero means no outline is drawn.
		if (width != 0) {
			shape.setStroke(width, strokeColor);
		}

		shape.setColor(color);
		return shape;
	}

	private static Drawable createRippleDrawable(int color) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Oval mask limits the ripple to the swatch circle
			GradientDrawable mask = new GradientDrawable();
			mask.setShape(GradientDrawable.OVAL);
			// Only the mask's shape and alpha matter, so opaque black confines the ripple to the
			// full oval.
			mask.setColor(0xFF000000);
			return new RippleDrawable(
					ColorStateList.valueOf(DrawableUtils.darkenColor(color)),
					null,
					mask);
		}

		// Used before Lollipop, where the ripple drawable does not exist.
		StateListDrawable selector = new StateListDrawable();
		selector.setAlpha(80);
		selector.setEnterFadeDuration(250);
		selector.setExitFadeDuration(250);

		GradientDrawable pressed = new GradientDrawable();
		pressed.setShape(GradientDrawable.OVAL);
		pressed.setColor(DrawableUtils.darkenColor(color));
		Drawable drawable = pressed;
		selector.addState(new int[] { android.R.attr.state_pressed }, drawable);

		// The empty state set matches every state, so it is added after the pressed state;
		// StateListDrawable uses the first state that matches.
		drawable = new ColorDrawable(0);
		selector.addState(new int[] {}, drawable);

		return selector;
	}

	private void initViews() {
		setOnClickListener(this);

		LayoutInflater.from(getContext()).inflate(LayoutResourceIds.colorSwatch, this, true);
		iconView = (ImageView) findViewById(ViewResourceIds.selectedIcon);

		updateBackground();
	}

	private void setIconScale(float scale) {
		// Alpha follows the same value as scale, so 0 hides the icon completely and 1 shows it at
		// full size.
		iconView.setAlpha(scale);
		iconView.setScaleX(scale);
		iconView.setScaleY(scale);
	}

	private void updateIcon() {
		iconView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
		setIconScale(1f);
	}

	private void updateBackground() {
		setForeground(createRippleDrawable(color));
		ViewUtils.setBackgroundCompat(this, createCircleDrawable(color, strokeWidth, strokeColor));
	}

	/**
	 * Handles three cases: off to on grows the icon from 0, on to off shrinks it to 0 and then
	 * hides it, and no change sets the final look at once.
	 */
	public void animateSelected(boolean selected) {
		final boolean wasSelected = this.selected;
		this.selected = selected;

		// Animate the icon only when the selection state actually changes
		if (!wasSelected && selected) {
			setIconScale(0f);
			iconView.setVisibility(View.VISIBLE);

			iconView.animate()
					.alpha(1f)
					.scaleX(1f)
					.scaleY(1f)
					.setDuration(250)
					.setListener(new AnimatorListenerAdapter() {
						// Sets the final values exactly when the animation ends.
						@Override public void onAnimationEnd(Animator animation) {
							setIconScale(1f);
						}
					})
					.start();
		} else if (wasSelected && !selected) {
			iconView.setVisibility(View.VISIBLE);
			setIconScale(1f);

			iconView.animate()
					.alpha(0f)
					.scaleX(0f)
					.scaleY(0f)
					.setDuration(250)
					.setListener(new AnimatorListenerAdapter() {
						@Override public void onAnimationEnd(Animator animator) {
							// The icon stays visible while shrinking and is hidden only once the
							// animation has finished.
							iconView.setVisibility(View.INVISIBLE);
							setIconScale(0f);
						}
					})
					.start();
		} else {
			// Also reached from the constructor when the swatch starts unselected, which leaves
			// the icon hidden.
			updateIcon();
		}
	}

	public void setStrokeWidth(int width) {
		strokeWidth = width;
		// Rebuilds both foreground and background, since the drawables are created with the stroke
		// baked in.
		updateBackground();
	}

	@Override
	public void onClick(View view) {
		if (this.listener != null) {
			listener.onColorSelected(color);
		}
	}
}
