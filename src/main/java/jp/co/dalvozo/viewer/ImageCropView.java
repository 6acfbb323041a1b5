/*
 * Shows one page image inside a container and lays a draggable crop frame over it, then returns
 * the framed part of the rendered page as a bitmap. The inner overlay keeps the frame in its own
 * view coordinates. A touch down picks a corner, an edge or the interior. Later moves resize or
 * translate the frame, kept inside the view bounds and at least a minimum size. onContentReady
 * builds the annotation layer, the optional progress overlay and the crop overlay, and onPause
 * removes them again. Touches the overlay does not claim reach the outer view, which scrolls a
 * zoomed page with one finger and pinch-zooms with two.
 */
package jp.co.dalvozo.viewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.book.MeclDocument;
import app.util.GeometryUtils;

import java.util.ArrayList;

import jp.co.dalvozo.library.LibraryColors;
import jp.co.dalvozo.library.LibraryDimens;


/**
 * The only constructor takes extra arguments, so lint's rule that views need the standard
 * inflation constructors is switched off here.
 */
@SuppressLint("ViewConstructor")
public class ImageCropView extends PageView2 {
	/**
	 * Draws a dimmed area outside the frame, the frame border, optional thirds guidelines and
	 * corner marks. It also edits the frame from touches: viewBounds limits the frame and
	 * imageRect marks where the page image lies.
	 */
	private final class CropOverlay extends View {
		/**
		 * Last pointer position; each move applies only the difference from it and then replaces
		 * it, so deltas are incremental.
		 */
		private float touchX;
		private float touchY;
		
		/**
		 * Added to cornerLength to form the hit radius used for corners and edges.
		 */
		private int touchTolerance = 10;
		/**
		 * OUT_OF_BOUNDS means nothing is grabbed, and onTouchMove then ignores motion.
		 */
		private HandlePosition activeHandle = HandlePosition.OUT_OF_BOUNDS;
		private boolean touchInside = false;

		/**
		 * With SHOW_ON_TOUCH the guidelines stay hidden until a touch grabs the frame; handles are
		 * SHOW_ALWAYS, so the corners stay drawn.
		 */
		private ShowMode guideMode = ShowMode.SHOW_ON_TOUCH;
		private ShowMode handleMode = ShowMode.SHOW_ALWAYS;
		private boolean showGuidelines = true;
		private boolean showHandles = true;
		private Paint borderPaint = new Paint();
		private Paint overlayPaint = new Paint();
		private int cornerLength = getResources().getDimensionPixelSize(LibraryDimens.cropCornerLength);
		/**
		 * Lower bound, in pixels, that the resize methods restore for width and height.
		 */
		private float minSize = getResources().getDimensionPixelSize(LibraryDimens.cropMinSize);
		private float borderWidth = getResources().getDimensionPixelSize(LibraryDimens.cropBorderWidth);
		private float cornerWidth = getResources().getDimensionPixelSize(LibraryDimens.cropCornerWidth);
		private float guideWidth = getResources().getDimensionPixelSize(LibraryDimens.cropGuideWidth);
		private int borderColor = androidx.core.content.ContextCompat.getColor(getContext(), LibraryColors.cropBorderColor);
		private int overlayColor = androidx.core.content.ContextCompat.getColor(getContext(), LibraryColors.cropOverlayColor);
		private int cornerColor = androidx.core.content.ContextCompat.getColor(getContext(), LibraryColors.cropCornerColor);
		private int guideColor = androidx.core.content.ContextCompat.getColor(getContext(), LibraryColors.cropGuideColor);
		
		private RectF cropRect;
		private RectF imageRect;
		private RectF viewBounds;

		public CropOverlay(Context context) {
			super(context);

			if (guideMode == ShowMode.SHOW_ON_TOUCH) {
				showGuidelines = false;
			}
			if (handleMode == ShowMode.SHOW_ON_TOUCH) {
				showHandles = false;
			}
			// The viewport size at origin zero is the area the frame may occupy.
			viewBounds = new RectF(0, 0,
					viewportRect.width(), viewportRect.height());
			if (fixedLayout) {
				imageRect = new RectF(viewBounds);
			}
			else {
				// The image size is the content size times the fine scale, shifted by the scroll.
				// Content 800x1200 at scale 0.5 gives 400x600, and scroll (100, 50) places it at
				// (-100, -50, 300, 550).
				int scrollX = getScrollPositionX();
				int scrollY = getScrollPositionY();
				float scale = getFineScale();
				int width = Math.round(contentRect.width() * scale);
				int height = Math.round(contentRect.height() * scale);
				imageRect = new RectF(0, 0, width, height);
				imageRect.offset(-scrollX, -scrollY);
			}
			// The frame starts covering the whole image, which may extend past the view until the
			// first clamp.
			cropRect = new RectF(imageRect);
		}

		/**
		 * Translates the frame back inside viewBounds without changing its size. With left at -20,
		 * d is -20 and both edges move right by 20. If the frame is wider than the bounds, the
		 * later right-side shift wins.
		 */
		private void clampInside() {
			float d = cropRect.left - viewBounds.left;
			if (d < 0.0F) {
				cropRect.left -= d;
				cropRect.right -= d;
			}
			d = cropRect.right - viewBounds.right;
			if (d > 0.0F) {
				cropRect.left -= d;
				cropRect.right -= d;
			}
			d = cropRect.top - viewBounds.top;
			if (d < 0.0F) {
				cropRect.top -= d;
				cropRect.bottom -= d;
			}
			d = cropRect.bottom - viewBounds.bottom;
			if (d > 0.0F) {
				cropRect.top -= d;
				cropRect.bottom -= d;
			}
		}

		/**
		 * Clips each edge on its own, so an overhanging side shrinks the frame instead of moving
		 * it.
		 */
		private void clampInsideLoose() {
			float dl = cropRect.left - viewBounds.left;
			float dr = cropRect.right - viewBounds.right;
			float dt = cropRect.top - viewBounds.top;
			float db = cropRect.bottom - viewBounds.bottom;
			if (dl < 0.0F) {
				cropRect.left -= dl;
			}
			if (dr > 0.0F) {
				cropRect.right -= dr;
			}
			if (dt < 0.0F) {
				cropRect.top -= dt;
			}
			if (db > 0.0F) {
				cropRect.bottom -= db;
			}
		}

		/**
		 * Corners are tested first, each as a circle of radius tolerance plus cornerLength. Then
		 * come edges as bands of that width, then the interior. Where bands overlap near a corner,
		 * the corner wins. With cornerLength 20 and tolerance 10, the radius is 30; a touch 15
		 * right of and 15 below the top-left corner gives 450 <= 900, so LEFT_TOP. Returning true
		 * claims the gesture for this view.
		 */
		private boolean selectHandle(float x, float y) {
			touchInside = containsPoint(x, y);
			float top = y - cropRect.top;			
			float bottom = y - cropRect.bottom;
			float left = x - cropRect.left;
			float right = x - cropRect.right;
			float radius = touchTolerance + cornerLength;
			if (isNearHandle(radius, left, top)) {
				activeHandle = HandlePosition.LEFT_TOP;
			}
			else if (isNearHandle(radius, right, top)) {
				activeHandle = HandlePosition.RIGHT_TOP;
			}
			else if (isNearHandle(radius, left, bottom)) {
				activeHandle = HandlePosition.LEFT_BOTTOM;
			}
			else if (isNearHandle(radius, right, bottom)) {
				activeHandle = HandlePosition.RIGHT_BOTTOM;
			}
			else if (isOnEdge(radius, cropRect.left, cropRect.left,
					cropRect.top, cropRect.bottom, x, y)) {
				activeHandle = HandlePosition.LEFT;
			}
			else if (isOnEdge(radius, cropRect.left, cropRect.right,
					cropRect.top, cropRect.top, x, y)) {
				activeHandle = HandlePosition.TOP;
			}
			else if (isOnEdge(radius, cropRect.right, cropRect.right,
					cropRect.top, cropRect.bottom, x, y)) {
				activeHandle = HandlePosition.RIGHT;
			}
			else if (isOnEdge(radius, cropRect.left, cropRect.right,
					cropRect.bottom, cropRect.bottom, x, y)) {
				activeHandle = HandlePosition.BOTTOM;
			}
			else if (touchInside) {
				activeHandle = HandlePosition.CENTER;
			}
			if (activeHandle != HandlePosition.OUT_OF_BOUNDS) {
				if (handleMode == ShowMode.SHOW_ON_TOUCH) {
					showHandles = true;
				}
				if (guideMode == ShowMode.SHOW_ON_TOUCH) {
					showGuidelines = true;
				}
				return true;
			}
			activeHandle = HandlePosition.OUT_OF_BOUNDS;
			return false;
		}

		/**
		 * Also sets style, antialiasing and filtering on the shared borderPaint, which the
		 * guideline and corner drawing reuse after changing only color and width. It must
		 * therefore run before them.
		 */
		private void drawBorder(Canvas canvas) {
			borderPaint.setAntiAlias(true);
			borderPaint.setFilterBitmap(true);
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setColor(borderColor);
			borderPaint.setStrokeWidth(borderWidth);
			canvas.drawRect(cropRect, borderPaint);
		}

		private void drawGuidelines(Canvas canvas) {
			borderPaint.setColor(guideColor);
			borderPaint.setStrokeWidth(guideWidth);
			// The lines split the frame into thirds: a frame from 0 to 300 puts x1 at 100 and x2
			// at 200.
			float x1 = cropRect.left + ((cropRect.right - cropRect.left) / 3f);
			float x2 = cropRect.right
					- ((cropRect.right - cropRect.left) / 3f);
			float y1 = cropRect.top + ((cropRect.bottom - cropRect.top) / 3f);
			float y2 = cropRect.bottom
					- ((cropRect.bottom - cropRect.top) / 3f);
			canvas.drawLine(x1, cropRect.top, x1, cropRect.bottom, borderPaint);
			canvas.drawLine(x2, cropRect.top, x2, cropRect.bottom, borderPaint);
			canvas.drawLine(cropRect.left, y1, cropRect.right, y1, borderPaint);
			canvas.drawLine(cropRect.left, y2, cropRect.right, y2, borderPaint);
		}

		private void drawCorners(Canvas canvas) {
			borderPaint.setColor(cornerColor);
			borderPaint.setStrokeWidth(cornerWidth);
			Path path = new Path();
			// Each corner is an L shape running cornerLength along both edges from the corner
			// point.
			path.moveTo(cropRect.left, cropRect.top + cornerLength);
			path.lineTo(cropRect.left, cropRect.top);
			path.lineTo(cropRect.left + cornerLength, cropRect.top);
			canvas.drawPath(path, borderPaint);
			path.moveTo(cropRect.right, cropRect.top + cornerLength);
			path.lineTo(cropRect.right, cropRect.top);
			path.lineTo(cropRect.right - cornerLength, cropRect.top);
			canvas.drawPath(path, borderPaint);
			path.moveTo(cropRect.left, cropRect.bottom - cornerLength);
			path.lineTo(cropRect.left, cropRect.bottom);
			path.lineTo(cropRect.left + cornerLength, cropRect.bottom);
			canvas.drawPath(path, borderPaint);
			path.moveTo(cropRect.right, cropRect.bottom - cornerLength);
			path.lineTo(cropRect.right, cropRect.bottom);
			path.lineTo(cropRect.right - cornerLength, cropRect.bottom);
			canvas.drawPath(path, borderPaint);
		}

		private void drawOverlay(Canvas canvas) {
			overlayPaint.setAntiAlias(true);
			overlayPaint.setFilterBitmap(true);
			overlayPaint.setColor(overlayColor);
			overlayPaint.setStyle(Paint.Style.FILL);
			Path overlayPath = new Path();
			// The outer rectangle is clockwise and the frame counter-clockwise, so under the
			// default non-zero winding rule the frame becomes a hole. Only the area outside it is
			// dimmed.
			overlayPath.addRect(viewBounds, Path.Direction.CW);
			overlayPath.addRect(cropRect, Path.Direction.CCW);
			canvas.drawPath(overlayPath, overlayPaint);
		}

		// Intersection of the crop frame and the displayed image
		private Rect getCropRect() {
			// Recomputes imageRect from the current scale and scroll, because the page may have
			// been zoomed or scrolled since the overlay was built.
			if (!fixedLayout) {
				float scale = getFineScale();
				imageRect.set(0, 0, Math.round(contentRect.width() * scale), Math.round(contentRect.height() * scale));
				imageRect.offset(-getScrollPositionX(), -getScrollPositionY());
			}
			// The int casts truncate toward zero, so 12.7 becomes 12. If frame and image do not
			// overlap, the result has right < left or bottom < top, and the caller checks for
			// that.
			int l = (int)(Math.max(cropOverlay.cropRect.left, cropOverlay.imageRect.left));
			int t = (int)(Math.max(cropOverlay.cropRect.top, cropOverlay.imageRect.top));
			int r = (int)(Math.min(cropOverlay.cropRect.right, cropOverlay.imageRect.right));
			int b = (int)(Math.min(cropOverlay.cropRect.bottom, cropOverlay.imageRect.bottom));
			return new Rect(l, t, r, b);
		}

		private float getCropHeight() {
			return cropRect.bottom - cropRect.top;
		}

		private float getCropWidth() {
			return cropRect.right - cropRect.left;
		}
		
		private boolean isHeightMinimum() {
			return getCropHeight() < minSize;
		}
		
		/**
		 * All four comparisons are inclusive, so a touch exactly on the border counts as inside.
		 */
		private boolean containsPoint(float x, float y) {
			return (cropRect.left <= x)
					&& (cropRect.right >= x)
					&& (cropRect.top <= y)
					&& (cropRect.bottom >= y);
		}

		// Compares squared distances
		private boolean isNearHandle(float radius, float dx, float dy) {
			// dx and dy are the touch offsets from the corner; squaring both sides avoids a square
			// root.
			return GeometryUtils.square(radius) >= (GeometryUtils.square(dx) + GeometryUtils.square(dy));
		}

		private boolean isOnEdge(float tolerance, float left, float right, float top, float bottom, float x, float y) {
			return (left - tolerance <= x) && (right + tolerance >= x) && (top - tolerance <= y) && (bottom + tolerance >= y);
		}

		private boolean isWidthMinimum() {
			return getCropWidth() < minSize;
		}
		
		/**
		 * Both edges of each axis move together, and clampInside then keeps the size and only
		 * shifts the frame.
		 */
		private void moveCrop(float dx, float dy) {
			cropRect.left += dx;
			cropRect.right += dx;
			cropRect.top += dy;
			cropRect.bottom += dy;
			clampInside();
		}

		/**
		 * If the drag leaves the height under minSize, the bottom is pushed back down by the
		 * shortfall. With minSize 100 and a new height of 80, bottom grows by 20.
		 */
		private void resizeBottom(float dy) {
			cropRect.bottom += dy;
			if (isHeightMinimum()) {
				float d = minSize - getCropHeight();
				cropRect.bottom += d;
			}
			clampInsideLoose();
		}

		/**
		 * A shortfall in width moves the left edge back leftward, keeping the right edge fixed.
		 * The bounds check is left to onTouchMove.
		 */
		private void resizeLeft(float dx) {
			cropRect.left += dx;
			if (isWidthMinimum()) {
				float d = minSize - getCropWidth();
				cropRect.left -= d;
			}
		}

		/**
		 * The mirror of resizeLeft: a shortfall moves the right edge back rightward.
		 */
		private void resizeRight(float dx) {
			cropRect.right += dx;
			if (isWidthMinimum()) {
				float d = minSize - getCropWidth();
				cropRect.right += d;
			}
		}

		/**
		 * A shortfall in height moves the top edge back up, keeping the bottom fixed.
		 */
		private void resizeTop(float dy) {
			cropRect.top += dy;
			if (isHeightMinimum()) {
				float d = minSize - getCropHeight();
				cropRect.top -= d;
			}
		}

		/**
		 * Used on ACTION_CANCEL, and does the same as a finger lift.
		 */
		private void resetTouch() {
			if (guideMode == ShowMode.SHOW_ON_TOUCH) {
				showGuidelines = false;
			}
			if (handleMode == ShowMode.SHOW_ON_TOUCH) {
				showHandles = false;
			}
			activeHandle = HandlePosition.OUT_OF_BOUNDS;
			invalidate();
		}

		/**
		 * Stores the start point that the first move's delta is measured from.
		 */
		private boolean onTouchDown(MotionEvent ev) {
			invalidate();
			touchX = ev.getX();
			touchY = ev.getY();
			return selectHandle(ev.getX(), ev.getY());
		}

		private void onTouchMove(MotionEvent ev) {
			if (activeHandle != HandlePosition.OUT_OF_BOUNDS) {
				float dx = ev.getX() - touchX;
				float dy = ev.getY() - touchY;
				switch (activeHandle) {
				case CENTER:
					moveCrop(dx, dy);
					break;
				// Corner handles apply one horizontal and one vertical resize, each with its own
				// minimum-size restore.
				case LEFT_TOP:
					resizeLeft(dx);
					resizeTop(dy);
					break;
				case RIGHT_TOP:
					resizeRight(dx);
					resizeTop(dy);
					break;
				case LEFT_BOTTOM:
					resizeLeft(dx);
					resizeBottom(dy);
					break;
				case RIGHT_BOTTOM:
					resizeRight(dx);
					resizeBottom(dy);
					break;
				case LEFT:
					resizeLeft(dx);
					break;
				case TOP:
					resizeTop(dy);
					break;
				case RIGHT:
					resizeRight(dx);
					break;
				case BOTTOM:
					resizeBottom(dy);
					break;
					default:
						break;
				
				}
				// After any resize, edges pushed past viewBounds are clipped. A minimum-size
				// restore can push an edge out, and this clip then wins.
				clampInsideLoose();
				invalidate();
			}
			// Updated even when nothing is grabbed, so the stored point always tracks the finger.
			touchX = ev.getX();
			touchY = ev.getY();
		}

		private void onTouchUp(MotionEvent ev) {
			if (guideMode == ShowMode.SHOW_ON_TOUCH) {
				showGuidelines = false;
			}
			if (handleMode == ShowMode.SHOW_ON_TOUCH) {
				showHandles = false;
			}
			activeHandle = HandlePosition.OUT_OF_BOUNDS;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// The dimming goes first so the border and marks are painted over it.
			drawOverlay(canvas);
			drawBorder(canvas);
			if (showGuidelines) {
				drawGuidelines(canvas);
			}
			if (showHandles) {
				drawCorners(canvas);
			}
		}

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			int action = ev.getActionMasked();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
                // The DOWN result decides whether this view receives the rest of the gesture. This
                // branch returns before the gesture detector, which therefore never sees the DOWN
                // event.
                return onTouchDown(ev);
			case MotionEvent.ACTION_MOVE:
			   onTouchMove(ev);
			   break;
			case MotionEvent.ACTION_UP:
			   onTouchUp(ev);
			   break;
			case MotionEvent.ACTION_CANCEL:
			   resetTouch();
			   break;
			default:
				break;
			}
			gestureDetector.onTouchEvent(ev);
			return false;
		}
	}

	/**
	 * Governs whether the guidelines or handles are drawn always or only while the frame is held.
	 */
	private enum ShowMode {
		SHOW_ALWAYS(1), SHOW_ON_TOUCH(2), NOT_SHOW(3);
		private final int value;

		private ShowMode(int value) {
			this.value = value;
		}
	}

	/**
	 * Which part of the frame a touch down grabbed.
	 */
	private enum HandlePosition {
	    OUT_OF_BOUNDS,
        CENTER,
        LEFT_TOP,
        RIGHT_TOP,
        LEFT_BOTTOM,
        RIGHT_BOTTOM,
        LEFT,
        TOP,
        RIGHT,
        BOTTOM
	}
	
	private AnnotationLayer annotationLayer = null;
	/**
	 * Added to this view rather than to container, so it is not part of the container's drawing
	 * cache that getCroppedImage cuts from.
	 */
	private CropOverlay cropOverlay = null;
	/**
	 * Holds the tile view, the annotation layer, the progress overlay and the embedded content
	 * views.
	 */
	private RelativeLayout container = new RelativeLayout(getContext());
	private ExtendedPageListener pageListener;
	private OverlayView overlayView = null;
	private GestureDetector gestureDetector;

	public ImageCropView(Context context, int pageIndex, boolean reflowStart) {
		super(context, pageIndex, reflowStart, null);
		// Index 0 keeps the container below anything later added directly to this view, such as
		// the crop overlay.
		addView(container, 0);
		tileView = new TileView(getContext());
		tileView.setBackgroundColor(session.getBackgroundColor(getContext()));
		tileView.setLayoutParams(pageLayoutParams);
		container.addView(tileView, 0);
		// Every callback returns false, so the detector consumes nothing and only observes events.
		gestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {

			@Override
			public boolean onDown(MotionEvent ev) {
				return false;
			}

			@Override
			public boolean onFling(MotionEvent ev1, MotionEvent ev2, float velocityX, float velocityY) {
				return false;
			}

			@Override
			public void onLongPress(MotionEvent ev) {
			}

			@Override
			public boolean onScroll(MotionEvent ev1, MotionEvent ev2, float distanceX, float distanceY) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent ev) {
			}

			@Override
			public boolean onSingleTapUp(MotionEvent ev) {
				return false;
			}
		});
		gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

			@Override
			public boolean onDoubleTap(MotionEvent ev) {
				switch (ev.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					break;
				default:
					break;
				}
				return false;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent ev) {
				return false;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent ev) {
				return false;
			}
		});
	}
	
	private void removeCropOverlay() {
		if (cropOverlay != null) {
			removeView(cropOverlay);
			cropOverlay = null;
		}
	}

	/**
	 * clearSelection runs before the reference is dropped, so a later addGridView builds a fresh
	 * layer.
	 */
	private void removeGridView() {
		if (annotationLayer != null) {
			container.removeView(annotationLayer);
			annotationLayer.clearSelection();
			annotationLayer = null;
		}
	}

	private void showProgressView() {
		// Created once and reused; later calls only make it visible and redraw it.
		if (overlayView == null) {
			overlayView = new OverlayView(getContext());
			overlayView.setLayoutParams(pageLayoutParams);
			container.addView(overlayView);
			overlayView.refreshOverlay();
		}
		overlayView.setVisibility(View.VISIBLE);
		overlayView.postInvalidate();
	}

	private void invalidateCropOverlay() {
		if (cropOverlay != null) {
			cropOverlay.invalidate();
		}
	}

	private void clearGridHighlight() {
		if (annotationLayer != null) {
			// Clearing the page reference makes the layer redraw without its highlight; this runs
			// on each scroll change.
			annotationLayer.annotationPage = null;
			annotationLayer.invalidate();
		}
	}

	private void notifyAnnotationPositions() {
		if (itemViews != null) {
			for (OverlayItem item : itemViews) {
				// Places each embedded item for the current scroll offset and scale.
				item.layoutItem(getScrollPositionX(), getScrollPositionY(), getFineScale());
			}
		}
	}

	@Override
	protected void onLayoutUpdated() {
		// Item views are built only once, while itemViews is still null. Only overlays of type 2
		// that are dialog links and that have a first link become embedded content views.
		if (overlays != null && itemViews == null) {
			itemViews = new ArrayList<>();
			for (int i = 0, n = overlays.size(); i < n; i++) {
				Flags overlay = overlays.get(i);
				if (overlay != null && overlay.getType() == 2 && overlay.isDialogLink()) {
					MeclDocument.LinkGroup.Link link = session.getEngineSettingsOwner().getFirstFormat(overlay.getId());
					if (link != null) {
						EmbeddedContentView contentView = new EmbeddedContentView(getContext());
						contentView.load(session.getBookLanguage(), link.getUri());
						contentView.setLayoutParams(pageLayoutParams);
						container.addView(contentView);
						OverlayItem item = new OverlayItem(3, contentView, overlay, contentView);
						itemViews.add(item);
					}
				}
			}
		}
		// Runs on every layout, so existing items follow the new geometry.
		notifyAnnotationPositions();

		if (overlayView != null) {
			overlayView.refreshOverlay();
		}
	}

	@Override
	protected void onContentReady() {
		// The annotation layer goes in before the crop overlay, and the progress view is shown
		// only when both ruby settings allow it.
		reloadOverlays();
		addGridView();
		if (session.getEngineSettingsOwner().getSettings().isChangeableRubyVisibility() && session.getPreferences().isCompositionRubyEnabled()) {
			showProgressView();
		}
		addCropOverlay();
	}

	@Override
	protected void onScrollingChanged(boolean reset) {
		if (tileView != null) {
			tileView.invalidate();
			if (reset) {
				// Only a reset schedules the tile view's delayed visibility step.
				tileView.scheduleVisibilityDelayed();
			}
		}
		notifyAnnotationPositions();
		clearGridHighlight();
		// The crop frame stays in view coordinates while scrolling; imageRect is refreshed only
		// when the crop is taken.
		invalidateCropOverlay();
		if (overlayView != null) {
			overlayView.postInvalidate();
		}
	}
	
	@Override
	protected void onLoadError(int context) {
		// Passes the int on to the listener stored by init.
		pageListener.onPageChanged(context);
	}

	protected void addCropOverlay() {
		// Only one overlay exists at a time, and a new one starts with the frame covering the
		// whole image.
		if (cropOverlay == null) {
			cropOverlay = new CropOverlay(getContext());
			cropOverlay.setLayoutParams(pageLayoutParams);
			addView(cropOverlay);
			cropOverlay.bringToFront();
			cropOverlay.invalidate();
		}
	}

	protected void addGridView() {
		if (annotationLayer == null) {
			annotationLayer = new AnnotationLayer(getContext(), false);
			annotationLayer.setLayoutParams(pageLayoutParams);
			container.addView(annotationLayer);
			annotationLayer.bringToFront();
			annotationLayer.invalidate();
		}
	}

	public void onStart() {
		ready = true;
		resetZoom();
		requestImages();
	}
	
	public void init(Rect viewport, ExtendedPageListener pageListener){
		this.pageListener = pageListener;
		setViewport(viewport);
		scaleType = ImageView.ScaleType.FIT_CENTER;
	}

	/**
	 * Renders the container, not the crop overlay, into its drawing cache and cuts out the frame's
	 * overlap with the image. A frame of (-10, 20, 300, 400) on a 320x480 cache becomes (0, 20,
	 * 300, 400), giving a 300x380 bitmap. The result is null when there is no cache or no
	 * positive-size overlap.
	 */
	public Bitmap getCroppedImage() {
		container.setDrawingCacheEnabled(true);
		container.buildDrawingCache();
		Bitmap bitmap = container.getDrawingCache();
		Bitmap croppedBitmap = null;
		if(bitmap != null){
			Rect cropRect = cropOverlay.getCropRect();
			// 幅、高さは必ず正数にしなきゃいけない
			if(!cropRect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())
					|| cropRect.right <= cropRect.left
					|| cropRect.bottom <= cropRect.top) {
				// The cache is torn down on every return path so later drawing does not keep using
				// it.
				container.destroyDrawingCache();
				container.setDrawingCacheEnabled(false);
				return croppedBitmap;
			}
			croppedBitmap = Bitmap.createBitmap(bitmap,cropRect.left,cropRect.top,cropRect.width(),cropRect.height());
			bitmap.recycle();
		}
		container.destroyDrawingCache();
		container.setDrawingCacheEnabled(false);
		return croppedBitmap;
	}

	@Override
	protected int getViewMargin() {
		return getResources().getDimensionPixelSize(LibraryDimens.viewMargin);
	}

	/**
	 * Tearing down the crop overlay discards the frame, so the next onContentReady starts again
	 * from the full image.
	 */
	public void onPause() {
		ready = false;
		stopAnimation();
		unregisterImageListener();
		removeGridView();
		removeCropOverlay();
		recycleBitmaps();
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Receives touches the crop overlay did not claim.
		final int action = ev.getActionMasked();

		gestureDetector.onTouchEvent(ev);

		switch(action) {
		case MotionEvent.ACTION_DOWN:
			onTouchDown(ev);
			break;

		// ユーザの画面がタッチされて指をスライドさせている間に呼ばれる
		case MotionEvent.ACTION_MOVE: {
			if(touchState == 1) {
				// At base zoom there is nothing to scroll, so single-finger moves are swallowed.
				if(isAtBaseZoom()) {
					return true;
				}

				// Measured as origin minus current, so dragging the finger left increases the
				// scroll x.
				float distanceX = touchOrigin.x - ev.getX();
				float distanceY = touchOrigin.y - ev.getY();
				// A drag starts once the finger moves 8dp on either axis and then continues
				// without that threshold. At a density of 2, 8dp is 16px, so moving 20px from x
				// 200 to 180 starts a drag and scrolls by 20.
				if(touchAction == 2
				        || (Math.abs(distanceX) >= GeometryUtils.dpToPx(getContext(), 8))
						|| (Math.abs(distanceY) >= GeometryUtils.dpToPx(getContext(), 8))) {
					touchAction = 2;
					pendingDrag = true;
					scrollPosition.offset(distanceX, distanceY);
					clampScrollPosition(scrollPosition);
					tileView.resetFadeLong();
					tileView.stepFade();
					onScrollingChanged(true);
				}
				else {
					return true;
				}
			}
			else if(touchState == 2) {
				// ピンチしてない場合は何もしない
				if(ev.getPointerCount() >= 2) {
					pendingDrag = true;
					float newDistance = GeometryUtils.distance(ev.getX(0), ev.getY(0), ev.getX(1), ev.getY(1));
					float smooth = 0.5f;

					// Halves each change in finger distance: from 200 to 240 the smoothed distance
					// is 220, so the step scale is 1.1.
					newDistance = ((newDistance - pinchStartScale) * smooth) + pinchStartScale;

					float oldGestureScale = newDistance / pinchStartScale;

					if(touchAction == 1
							|| (touchAction != 3
									&& Math.abs(newDistance - pinchStartScale) > GeometryUtils.dpToPx(getContext(), 8))) {
						touchAction = 1;

						currentScale *= oldGestureScale;
						// currentScale itself is not bounded; only targetScale is clamped between
						// baseScale and maxScale.
						targetScale = Math.min(Math.max(currentScale, baseScale), maxScale);

						// The pinch midpoint in content coordinates. Shifting the scroll by focus
						// times (scale - 1), for example 300 times 0.1 = 30, keeps that point
						// under the fingers.
						zoomFocus.x = (ev.getX(0) + ev.getX(1)) / 2f + scrollPosition.x;
						zoomFocus.y = (ev.getY(0) + ev.getY(1)) / 2f + scrollPosition.y;

						scrollPosition.offset(zoomFocus.x * (oldGestureScale - 1f), zoomFocus.y * (oldGestureScale - 1f));
						clampScrollPosition(scrollPosition);
						zoomFocus.set(zoomFocus.x * oldGestureScale, zoomFocus.y * oldGestureScale);

						tileView.resetFadeLong();
						tileView.stepFade();
						onScrollingChanged(true);
					}

					// The next move compares against this smoothed distance, so each step scales
					// only relative to the previous one.
					pinchStartScale = newDistance;
				}
				return true;
			}
			else {
				return true;
			}
		} break;

		// ACTION_POINTER_DOWN: ２点以上のタッチが検出された時に呼ばれる
		case MotionEvent.ACTION_POINTER_DOWN:
			// Switches to pinch mode, stops any fling velocity and records the distance between
			// the first two pointers as the baseline.
			touchState = 2;

			scrollVelocity.set(0, 0);

			pinchStartScale = GeometryUtils.distance(ev.getX(0), ev.getY(0), ev.getX(1), ev.getY(1));
			return true;

		default:
			// Other actions, such as finger lifts, return without moving touchOrigin.
			return true;
		}

		// Save for future use
		touchOrigin.set(ev.getX(), ev.getY());
		
		return true;
	}
}
