/*
 * Floating window that hosts an EmbeddedContentView showing web content for the anchor. bind sizes
 * the frame, then createWebView looks up the anchor's first format entry. If an entry exists, it
 * builds the view and adds it to selectionLayout, then loads the URI with the book language. The
 * view's own touch handling moves the whole window by the distance from the touch-down point
 * during two-finger moves that barely change the finger span. bind then calls listener.onDismiss,
 * and release frees the view.
 */
package jp.co.dalvozo.viewer.floatwindows;

import jp.co.dalvozo.viewer.Flags;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import jp.co.dalvozo.viewer.EmbeddedContentView;
import jp.co.dalvozo.viewer.PageGestureListener;

/**
 * Webコンテンツを表示するポップアップウィンドウ
 */
public class WebFloatWindow extends BaseFloatWindow {
	
	/**
	 * WebView
	 */
	private EmbeddedContentView embeddedWebView = null;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public WebFloatWindow(Context context) {
		super(context);
	}

	/**
	 * WebViewを画面内に作成する
	 */
	private void createWebView() {
		
		// Without a format entry no view is created, and loadContent is never reached.
		anchorInfo = settings.getEngineSettingsOwner().getFirstFormat(anchorText);
		
		if(anchorInfo != null) {
			
			embeddedWebView = new EmbeddedContentView(getContext()) {
				
				private Point lastPoint = null;
				private float lastSpan = 0.f;
				
				@Override
				public boolean onInterceptTouchEvent(MotionEvent ev) {
					ev.getActionMasked();

					// Every event is run through onTouchEvent before normal interception, so
					// two-finger moves are tracked even when a child would take them.
					onTouchEvent(ev);
					return super.onInterceptTouchEvent(ev);
				}

				// Always returns true, consuming the stream; only ACTION_DOWN also reaches the
				// base handler, for tap processing.
				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouchEvent(MotionEvent ev) {

					switch(ev.getActionMasked()) {

					case MotionEvent.ACTION_DOWN:
						// Start point for pan; the offsets are measured from this point.
						lastPoint = new Point((int)ev.getX(), (int)ev.getY());
						// タップ用の処理を呼び出し
						super.onTouchEvent(ev);
						break;

					// Records the span between the first two pointers as the baseline for the next
					// move.
					case MotionEvent.ACTION_POINTER_DOWN:
						// 2本指以上のタッチに対応する
						lastSpan = distance(new PointF(ev.getX(0), ev.getY(0)),
								new PointF(ev.getX(1), ev.getY(1)));
						break;

					case MotionEvent.ACTION_MOVE:
						// 2本指以上でのタッチに対応する
						if(2 <= ev.getPointerCount()) {
							float span = distance(new PointF(ev.getX(0), ev.getY(0)),
									new PointF(ev.getX(1), ev.getY(1)));

							// The new span as a percentage of the previous one. A change within 3%
							// counts as a pan, otherwise as a pinch. For example, lastSpan 200 and
							// span 205 give 102.5, truncated to 102, so |2| <= 3 makes it a pan.
							float rate = 100.f * span / lastSpan;

							if(Math.abs((int)rate - 100) <= 3) {
								pan(new Point((int)ev.getX(), (int)ev.getY()));
							}
							else {
								pinch(span);
							}

							lastSpan = span;
						}
						break;
					}

					return true;
				}

				/**
				 * スクロール処理
				 */
				public boolean pan(Point point) {
					// The window moves by the first pointer's offset from the ACTION_DOWN point.
					int dx = point.x - lastPoint.x;
					int dy = point.y - lastPoint.y;
					WebFloatWindow.this.moveFrame(dx, dy);

					return true;
				}

				/**
				 * ピンチ処理
				 */
				public boolean pinch(float span) {
					return true;
				}


			};

			embeddedWebView.setEmbeddedWebListener(new PageGestureListener() {

				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					return false;
				}

				@Override
				public boolean onDown(MotionEvent e) {
					return false;
				}

				@Override
				public boolean onBack() {
					return false;
				}

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
					return false;
				}

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					return false;
				}

				@Override
				public void onError(int result) {
					// Load errors from the content are passed on as
					// listener.onPageSelected(result), just as ImageFloatWindow does.
					WebFloatWindow.this.listener.onPageSelected(result);
				}
			});

			// ポップアップウィンドウの大きさに合わせる
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			// The view fills the window, so it follows the frame's size.
			selectionLayout.addView(embeddedWebView, params);

			// 最後にコンテンツをロードする
			loadContent();
		}
	}

	/**
	 * 画面へコンテンツを読み込む
	 */
	private void loadContent() {
		embeddedWebView.load(settings.getBookLanguage(), anchorInfo.getUri());
	}

	@Override
	public void bind(Flags flags, int type, Rect anchorRect, Rect boundsRect, boolean resizable, int position, FloatWindowListener listener) {
		super.bind(flags, type, anchorRect, boundsRect, resizable, position, listener);

		// リサイズ可能の場合は初期化位置を計算する
		if(resizable) {
			// The resizable field is set only when the argument is true.
			this.resizable = true;

			// ポップアップウィンドウの初期位置・大きさを計算
			computeDefaultRect(frameRect);
		}

		// ポップアップウィンドウの大きさを画面に設定する
		applyFrameRect(frameRect, false);

		// WebViewを作成する
		createWebView();

		// ポップアップ表示完了のコールバック
		if(this.listener != null) {
			// Called right after the view is created and loading has started.
			this.listener.onDismiss();
		}
	}

	@Override
	public boolean canMoveFrame() {
		return true;
	}

	@Override
	public boolean canResizeFrame() {
		return true;
	}


	public void release() {
		// The field is nulled after release, so a second call does nothing.
		if (embeddedWebView != null) {
			embeddedWebView.release();
			embeddedWebView = null;
		}
	}

	
}
