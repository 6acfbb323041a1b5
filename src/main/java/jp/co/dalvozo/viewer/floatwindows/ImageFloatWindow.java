/*
 * Floating window that shows a paged, zoomable set of images listed in a descriptor file. bind
 * sizes the frame, looks up the anchor's first format entry and schedules loadImage after
 * settings.loadDelay. loadImage requests the descriptor through settings.addAnnotation, and
 * onImageLoaded parses it. It then creates the PageNavigator once, sets the page count and selects
 * the page whose id matches the stored value before setupPager installs ZoomPageAdapter. Each
 * ZoomPageView requests its own image the same way and receives it in onEvent. When paging comes
 * to rest, the shown item's identifier is reported through listener.onQuery, and the other pages
 * return to base scale.
 */
package jp.co.dalvozo.viewer.floatwindows;

import jp.co.dalvozo.viewer.Flags;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.bitmap.BitmapLoader;
import app.book.SpineMetadata;
import app.ui.PageCallback;
import app.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.dalvozo.common.widgets.ZoomView;
import jp.co.dalvozo.library.LayoutResources;
import jp.co.dalvozo.library.ViewResourceIds;

public class ImageFloatWindow extends BaseFloatWindow {

	/**
	 * A new adapter is created on each setupPager call.
	 */
	private ZoomPageAdapter pageAdapter;
	/**
	 * Updated by the page-change listener; canResizeFrame allows resizing only while this is idle.
	 */
	private int scrollState = ViewPager.SCROLL_STATE_IDLE;
	/**
	 * Stays null until a descriptor has been read; the idle handler checks it before looking up
	 * items.
	 */
	private SpineMetadata pageSource = null;

	@SuppressLint("ClickableViewAccessibility")
	public ImageFloatWindow(Context context) {
		super(context);

		imageLoadListener = this::onImageLoaded;
		externalTouchListener = this::onPagerTouch;
	}

	/**
	 * Kept in a field so that release can unregister the same callback instance that loadImage
	 * registered.
	 */
	private final PageCallback imageLoadListener;

	private void loadImage() {
		String path = anchorInfo.getUri();
		
		// タイトルをディレクトリのパスにする
		int sepIndex = path.lastIndexOf(File.separator);
		// The title becomes the directory part of the URI and later serves as the base for each
		// item's src. If the URI has no separator, title is left unchanged.
		if(sepIndex != -1) {
			title = path.substring(0, sepIndex);
		}
		
		// The result arrives in onImageLoaded with the same path and a result code.
		settings.addAnnotation(path, 30000, imageLoadListener);
	}

	private void onImageLoaded(String path, int tag, int result) {
		// Only code 0 reads the descriptor; any other code is passed on to
		// listener.onPageSelected.
		if(result == 0) {
			String file = settings.getLocalizedText(path);

			pageSource = BitmapLoader.getInstance().readDescriptor(file);
			if(pageSource != null) {
				String spine = pageSource.getSpine();
				// The values top and bottom are replaced with inherit before the navigator is
				// built.
				if(spine.equals("top") || spine.equals("bottom")) {
					spine = "inherit";
				}

				// The navigator is created and added to the layout only once; later loads reuse
				// it.
				if(pager == null) {
					pager = new PageNavigator(getContext(), spine);
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

					selectionLayout.addView(pager, lp);
				}
				// The stored int is turned into a string and compared with each item id. The first
				// match becomes the current position, and with no match the position is left
				// unchanged.
				String spineId = String.valueOf(settings.getEngineSettingsOwner().getIntValue(anchorText, anchorLabel));
				ArrayList<SpineMetadata.SpineItem> items = pageSource.getItems();

				int count = items.size();
				pager.setMaxPosition(count);
				for(int i = 0; i < count; i++) {
					if(spineId.equals(items.get(i).getId())) {
						pager.setCurrentPosition(i);
						break;
					}
				}

				setupPager();
			}
		} else {
			listener.onPageSelected(result);
		}
	}

	/**
	 * Always returns false so the touch still reaches the pager; it only shows the arrows while a
	 * finger is down.
	 */
	private boolean onPagerTouch(View view, MotionEvent ev) {
		switch(ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if(pager != null)
				pager.showArrows();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if(pager != null)
				pager.hideArrows();
			break;
		default:
			break;
		}
		return false;	
	}

	private void setupPager() {
		// The adapter must be installed before the indicator sync and the refresh, which read the
		// pager's pages.
		pageAdapter = new ZoomPageAdapter();
		pager.setupPager(pageAdapter, pageChangeListener);

		pager.showArrowsTemporarily();
		syncIndicatorToPage();

		onDelayedRefresh(0);

		if(listener != null)
			listener.onDismiss();
	}

	private final ViewPager.OnPageChangeListener pageChangeListener
	= new ViewPager.OnPageChangeListener() {

		// Last position seen in onPageScrolled; the idle handler uses it because onPageSelected
		// does nothing.
		private int pageIndex;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { 
			pageIndex = position;
			// Fractional page position for the indicator, mirrored when vertical. With a maximum
			// of 5, position 1 and an offset of 0.5, it gives 5 - 1.5 - 1 = 2.5.
			float p = position + positionOffset;
			if(pager.isVertical())
				p = pager.getMaxPosition() - p - 1;
			syncIndicatorToPosition(p);
		}

		@Override
		public void onPageSelected(int position) { 
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			scrollState = state;
			switch(state) {
			case ViewPager.SCROLL_STATE_IDLE:
				// 矢印表示停止
				pager.hideArrows();
				if(pageSource != null) {
					// Converts the pager position into an index into the descriptor's items.
					int index = pager.toAdapterPosition(pageIndex);
					SpineMetadata.SpineItem item = pageSource.getItem(index);
					if(item != null) {
						anchorLabel = settings.getEngineSettingsOwner().getIdentifierText(anchorText, item.getId());

						ArrayList<String> labels = new ArrayList<>();
						labels.add(anchorLabel);
						listener.onQuery(anchorText, labels);
					}
				}

				// Applies the same vertical mirroring as onPageScrolled, and the range check keeps
				// a bad index from reaching setCurrentPosition.
				int p = pageIndex;
				if(pager.isVertical()) {
					p = pager.getMaxPosition() - pageIndex - 1;
				}

				if(0 <= p && p < pager.getMaxPosition()) {
					pager.setCurrentPosition(p);
				}

				// Every live page except the one shown goes back to stage-0 scale, so swiping back
				// to a page shows it unzoomed.
				if(pageAdapter != null) {
					for(ZoomPageView page : pageAdapter.pages) {
						if(page.position != pageIndex) {
							page.resetScale();
						}
					}
				}
				syncIndicatorToPage();
				break;
			case ViewPager.SCROLL_STATE_DRAGGING:
				// 矢印表示
				pager.showArrows();
				break;
			case ViewPager.SCROLL_STATE_SETTLING:
				// 矢印非表示
				pager.hideArrows();
				break;
			}
		}
	};

	private class ZoomPageAdapter extends PagerAdapter {

		/**
		 * Live page views: added in instantiateItem and removed in destroyItem. The idle handler
		 * walks this list to reset zoom.
		 */
		private List<ZoomPageView> pages = new ArrayList<>();

		@Override
		public int getCount() {
			return pager.getMaxPosition();
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes the pager recreate every page on a data change instead
			// of reusing existing ones.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final ZoomPageView view = new ZoomPageView(getContext(), position);
			// Each page is sized to the frame when created; onSizeChanged later resyncs the view
			// size.
			view.setLayoutParams(new FrameLayout.LayoutParams(frameRect.width(), frameRect.height()));
			view.setViewSize(frameRect.width(), frameRect.height());

			// The item's src is resolved against the title directory taken from the descriptor's
			// URI.
			int index = pager.toAdapterPosition(position);
			SpineMetadata.SpineItem item = pageSource.getItem(index);
			String source = item.getSrc();
			String path = FileUtils.joinPath(title, source);
			
			view.setOverlayMessage(item.getCaption());
			// The page view itself is the callback, so its onEvent decodes and shows the bitmap.
			settings.addAnnotation(path, 30000, view);
			container.addView(view);

			pages.add(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			if(object instanceof ZoomPageView) {
				ZoomPageView page = (ZoomPageView)object;
				// The bitmap is recycled and the view is dropped from pages before the pager
				// forgets it.
				page.recycleBitmap();
				container.removeView((View)object);
				pages.remove(page);
			}
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return (view == object);
		}
	}

	private class ZoomPageView extends ZoomView implements PageCallback {

		private final String tagName = ZoomPageView.class.getSimpleName();
		private final Paint bitmapPaint = new Paint();
		private final Rect srcRect = new Rect();
		private final RectF dstRect = new RectF();
		private Bitmap bitmap = null;
		private View overlayView = null;
		private boolean overlayVisible = false;

		/**
		 * Pager position this view was created for; it is compared with pageIndex when deciding
		 * which pages to reset.
		 */
		private final int position;

		public ZoomPageView(Context context, int position) {
			super(context);

			this.position = position;

			setOverScrollableHorizontal(false);
			setOverScrollableVertical(false);
			setFitReviseBaseScale(true);
			setScaleStageCount(2);
			setMaxScaleRate(4.f);
			setMinScaleRate(2.f);
		}

		/**
		 * オーバーレイ・メニューの高さを反映する
		 */
		private void updateBottomMargin() {
			// When a caption exists, a third of the frame height is reserved at the bottom for it.
			int margin = (overlayView != null ? frameRect.height() / 3 : 0);
			setBottomMargin(margin);
		}

		/**
		 * オーバーレイ・メニュー（キャプション、スライドバー）を表示・非表示にする
		 * @param animated trueの場合はアニメーションして表示・非表示する
		 */
		private void animateOverlay(boolean animated) {
			if(overlayView != null) {
				// The overlay is shown only while the scale is within 1% of the minimum, that is
				// when not zoomed in. overlayVisible stops the same transition from running twice.
				if(getScale() < getMinScale() * 1.01f) {
					if(overlayVisible) {
						return;
					}
					// オーバーレイを表示する
					overlayVisible = true;
					if(!animated) {
						overlayView.setVisibility(View.VISIBLE);
					}
					else {
						// On fade-in the view becomes visible when the animation starts; on
						// fade-out it is hidden only when the animation ends, so it stays visible
						// while fading.
						overlayView.animate().alpha(1.f)
								.setListener(new Animator.AnimatorListener() {
									@Override
									public void onAnimationStart(Animator animation) {
										overlayView.setVisibility(View.VISIBLE);
									}
									@Override
									public void onAnimationRepeat(Animator animation) { }
									@Override
									public void onAnimationEnd(Animator animation) { }
									@Override
									public void onAnimationCancel(Animator animation) { }
								});
					}
				} else {
					if(!overlayVisible) {
						return;
					}
					// オーバーレイを非表示にする
					overlayVisible = false;
					if(!animated) {
						overlayView.setVisibility(View.INVISIBLE);
					}
					else {
						overlayView.animate().alpha(0.f)
								.setListener(new Animator.AnimatorListener() {
									@Override
									public void onAnimationStart(Animator animation) { }
									@Override
									public void onAnimationRepeat(Animator animation) { }
									@Override
									public void onAnimationEnd(Animator animation) {
										overlayView.setVisibility(View.INVISIBLE);
									}
									@Override
									public void onAnimationCancel(Animator animation) { }
								});
					}
				}
			}
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onSingleTap(MotionEvent e) {
			// In orientation 0, a tap on the left half gives +1 and a tap on the right half gives
			// -1; orientation 1 uses the top and bottom halves, and any other orientation gives 0.
			// The sign is then flipped unless the pager is vertical. For example, orientation 0, a
			// tap on the left and a non-vertical pager gives -1.
			int pagingDirection = -1;
			switch(pager.getOrientation()) {
			case 0:
				pagingDirection = (e.getX() < frameRect.width() / 2.f ? +1 : -1);
				break;
			case 1:
				pagingDirection = (e.getY() < frameRect.height() / 2.f ? +1 : -1);
				break;
			default:
				pagingDirection = 0;
				break;
			}

			if(!pager.isVertical()) {
				pagingDirection *= -1;
			}

			int newPosition = pager.getCurrentPosition() + pagingDirection;

			// A target outside 0 to max - 1 leaves the page unchanged and returns false.
			if(0 <= newPosition && newPosition < pager.getMaxPosition()) {
				pager.setCurrentPosition(newPosition);
				pager.selectPage(newPosition, true);
				return true;
			}

			return false;
		}

		@Override
		public void onScrolled(float sx, float sy) {
		}

		@Override
		public void onScaled(float sx, float sy, float scale) {
			// オーバーレイを表示・非表示にする
			animateOverlay(false);
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		public void recycleBitmap() {
			if(bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
		}

		public void resetScale() {
			if(bitmap != null) {
				setScale(getStageScale(0));
				setCenterPosition(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
			}
		}

		@Override
		public void onEvent(String path, int tag, int result) {
			// The decode target is twice the smaller side of boundsRect; for example, bounds of
			// 800x600 give a 1200x1200 limit.
			int bitmapSize = Math.min(boundsRect.width(), boundsRect.height()) * 2;
			if(result == 0) {
				String file = settings.getLocalizedText(path);

				Bitmap bitmap = BitmapLoader.getInstance().loadScaledBitmap(file, bitmapSize, bitmapSize);
				setBitmap(bitmap);
			}
		}

		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
			if(bitmap != null) {
				// The content size and centre tell the zoom logic the image's extent before the
				// scale is set to stage 0.
				setContentSize(bitmap.getWidth(), bitmap.getHeight());
				setCenterPosition(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
				setScale(getStageScale(0));
			}
		}

		@Override
		protected void dispatchDraw(Canvas canvas) {
			if(bitmap != null) {
				bitmapPaint.reset();

				// The bitmap is drawn by hand before the children, so the caption overlay is
				// painted on top. The scaled rectangle is shifted by the scroll position.
				PointF scrollPos = getScrollPos();
				float scale = getScale();
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();

				// ソース矩形を設定する
				srcRect.set(0, 0, width, height);

				// 拡大・縮小後のデスティネーション矩形をスクロール位置に合わせて設定
				dstRect.set(0.f, 0.f, width * scale, height * scale);
				
				
				dstRect.offset(-scrollPos.x, -scrollPos.y);

				canvas.drawBitmap(bitmap, srcRect, dstRect, bitmapPaint);
			}
			super.dispatchDraw(canvas);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			// The view size follows frameRect rather than the w and h passed in, and the scale is
			// reset after the base class handles the change.
			setViewSize(frameRect.width(), frameRect.height());
			updateBottomMargin();
			super.onSizeChanged(w, h, oldw, oldh);
			resetScale();
		}

		public void setOverlayMessage(String message) {
			// Any previous caption view is removed first, so a page carries at most one overlay.
			if(overlayView != null) {
				removeView(overlayView);
				overlayView = null;
			}
			if(!TextUtils.isEmpty(message)) {
				overlayView = inflate(getContext(), LayoutResources.imageCaption, null);
				overlayView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

				View child = overlayView.findViewById(ViewResourceIds.imageCaptionText);
				if(child instanceof TextView) {
					TextView text = (TextView)child;
					text.setText(message);
				}
				addView(overlayView);

				// A freshly added overlay is visible, so the flag is set to match.
				overlayVisible = true;
			}

			updateBottomMargin();
		}
	}

	/**
	 * When resizable, the frame is recomputed before it is applied. The image load is posted after
	 * loadDelay and only if the anchor has a format entry; otherwise nothing is attached or
	 * loaded.
	 */
	@Override
	public void bind(Flags flags, int type, Rect anchorRect, Rect boundsRect, boolean resizable, int position, FloatWindowListener listener) {
		super.bind(flags, type, anchorRect, boundsRect, resizable, position, listener);

		if(this.resizable)
			computeDefaultRect(frameRect);
		applyFrameRect(frameRect, false);

		anchorInfo = settings.getEngineSettingsOwner().getFirstFormat(anchorText);
		if(anchorInfo != null) {
			attachLayout(selectionLayout);

			// 画像の読み込みは遅延させて開始する
			postDelayed(() -> loadImage(), this.settings.loadDelay);
		}
	}

	@Override
	public boolean canMoveFrame() {
		return true;
	}

	@Override
	public boolean canResizeFrame() {
		// Resizing is blocked while the pager is dragging or settling.
		return (scrollState == ViewPager.SCROLL_STATE_IDLE);
	}

	@Override
	protected void applyFrameRect(Rect rect, boolean animated) {
		super.applyFrameRect(rect, animated);
	}


	public void release() {
		// Unregisters only the descriptor callback registered by loadImage.
		settings.removeAnnotation(imageLoadListener);
	}

}
