/*
 * Thumbnail of one page that loads its image files on demand, combines them into one bitmap and
 * draws it scaled inside fixed margins, with an optional highlight. PageScrollView drives it
 * through scheduleLoad and scheduleRelease, each of which cancels the other's pending runnable.
 * Loading registers every file name with ReaderSettings.addAnnotation using the shared
 * pageLoadListener. Once each file reports success, a background thread combines them and the
 * result is set on the UI thread. Release recycles the bitmap, clears the per-file flags and
 * removes the registration; taps are converted back to page coordinates before reaching the
 * PageStripListener.
 */
package jp.co.dalvozo.viewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import app.bitmap.BitmapLoader;
import app.book.BookInfo;
import app.ui.PageCallback;
import app.util.DisplayUtils;
import app.util.GeometryUtils;

import jp.co.dalvozo.library.ColorIds;
import jp.co.dalvozo.library.DrawableIds;
import jp.co.dalvozo.library.ReaderSettings;

import java.util.ArrayList;
import java.util.Arrays;

@SuppressLint("ViewConstructor")
class PageView extends widget.LoadingLayout
{
    private final static int PAGE_MAX_TIMEOUT = 10000;

    private final ReaderSettings app;
    private final Paint paint = new Paint();
    private final Rect srcRect = new Rect();
    private final RectF destRect = new RectF();

    private final int pageIndex;
    /**
     * The bitmap is measured against viewRect for baseScale and against contentBounds minus the
     * margins for zoom.
     */
    private final Rect viewRect;
    private final Rect contentBounds;
    private final int marginX;
    private final int marginY;
    private final PageStripListener listener;
    private final String rootDir;
    private final ArrayList<BookInfo.PageInfo.PageSpread.PageImage> entries;
    private final String[] fileNames;
    /**
     * One flag per entry in fileNames, set as each file reports success.
     */
    private final boolean[] loaded;

    private Bitmap bitmap = null;
    /**
     * The drawn bitmap is its size times zoom, and zoom / baseScale turns page coordinates into
     * drawn pixels. Both stay 1 until a bitmap arrives.
     */
    private float baseScale = 1.0f;
    private float zoom = 1.0f;
    /**
     * True from startLoad until the release runnable runs.
     */
    private boolean loadRequested = false;
    private Rect highlight = null;
    private ImageView primaryView = null;
    private ImageView secondaryView = null;
    private GestureDetector gestureDetector = null;

    public PageView(Context context, int pageIndex, Rect viewRect, Rect contentBounds, int marginX, int marginY, PageStripListener listener)
    {
        super(context);

        this.app = ReaderSettings.getInstance();
        this.pageIndex = pageIndex;
        this.viewRect = viewRect;
        this.contentBounds = contentBounds;
        this.marginX = marginX;
        this.marginY = marginY;
        this.listener = listener;
        this.rootDir = app.getContentId();
        this.entries = app.getEngineSettingsOwner().getItemList(pageIndex, false);
        this.fileNames = app.getEngineSettingsOwner().getTextArray(entries);
        this.loaded = new boolean[fileNames.length];

        showProgress(this);
        setBackgroundResource(DrawableIds.page_background);
    }

    private final Runnable loadRunnable = () -> {
        startLoad();
    };

    /**
     * The guard makes duplicate queued loads request the files only once.
     */
    private void startLoad()
    {
        if (!loadRequested)
        {
            loadRequested = true;
            requestFiles();
        }
    }

    private void requestFiles()
    {
        for (String fileName : fileNames)
        {
            app.addAnnotation(fileName, PAGE_MAX_TIMEOUT, pageLoadListener);
        }
    }

    /**
     * Cancelling a pending release lets a page that scrolls back into range keep its bitmap.
     */
    public void scheduleLoad(long delay)
    {
        removeCallbacks(releaseRunnable);
        postDelayed(loadRunnable, delay);
    }

    /**
     * A page that leaves range before its load runs never requests its files.
     */
    public void scheduleRelease(long delay)
    {
        removeCallbacks(loadRunnable);
        postDelayed(releaseRunnable, delay);
    }

    private final Runnable releaseRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Clearing every flag makes the next load wait for all files again. The progress
            // indicator returns and the registration made in requestFiles is removed.
            if (loadRequested)
            {
                loadRequested = false;
                Arrays.fill(loaded, false);

                if (bitmap != null)
                {
                    bitmap.recycle();
                    bitmap = null;
                    postInvalidate();
                }
                showProgress(PageView.this);
                app.removeAnnotation(pageLoadListener);
            }
        }
    };

    public boolean isLoadRequested()
    {
        return loadRequested;
    }

    /**
     * The rect is in page coordinates, and null clears it. postInvalidate allows calling from any
     * thread.
     */
    public void setHighlight(Rect rect)
    {
        highlight = rect;
        postInvalidate();
    }

    public void onPageReady()
    {
    }

    /**
     * A highlight first fills the whole view with the selected background. A bitmap is drawn at
     * size times zoom, offset by the margins; without one, a white rect fills contentBounds inset
     * by the margins. That rect then clips the highlight fill, which is skipped when the highlight
     * has zero width or height.
     */
    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        if (highlight != null)
        {
            canvas.drawColor(ContextCompat.getColor(getContext(), ColorIds.selected_page_background));
        }

        if (bitmap != null)
        {
            paint.reset();
            paint.setFilterBitmap(true);
            srcRect.set(0, 0, bitmap.getWidth() , bitmap.getHeight());

            destRect.set(0, 0, Math.round(srcRect.width() * zoom), Math.round(srcRect.height() * zoom));
            destRect.offset(marginX, marginY);

            canvas.drawBitmap(bitmap, srcRect, destRect, paint);
        }
        else
        {
            paint.reset();
            paint.setColor(Color.WHITE);

            destRect.set(contentBounds.left + marginX, contentBounds.top + marginY, contentBounds.right - marginX, contentBounds.bottom - marginY);
            canvas.drawRect(destRect, paint);
        }

        if (highlight != null && highlight.width() > 0 && highlight.height() > 0)
        {
            canvas.save();
            canvas.clipRect(destRect);

            //
            //  表示中のビットマップと同じ倍率になるように、ハイライト矩形を拡大させる。
            //
            DisplayUtils.setScaledRectF(destRect, highlight, zoom / baseScale, 0, 0);
            destRect.offset(marginX, marginY);

            paint.reset();
            paint.setAntiAlias(true);
            paint.setColor(ContextCompat.getColor(getContext(), ColorIds.highlight_fill));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(destRect, paint);

            canvas.restore();
        }
    }

    /**
     * Always returns true, so this view receives the whole gesture. Only a single tap acts: the
     * point is shifted by the margins and scaled by baseScale / zoom. For example, x 80 with
     * margin 8, baseScale 5 and zoom 0.6 gives round(72 * 5 / 0.6) = 600.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent ev)
    {
        ev.getActionMasked();

        if (gestureDetector == null)
        {
            final GestureDetector.OnGestureListener gestureHandler = new GestureDetector.OnGestureListener()
            {
                @Override
                public boolean onDown(MotionEvent e) { return false; }

                @Override
                public void onShowPress(MotionEvent e) { }

                @Override
                public boolean onSingleTapUp(MotionEvent e)
                {
                    final int x = Math.round((e.getX() - marginX) * baseScale / zoom);
                    final int y = Math.round((e.getY() - marginY) * baseScale / zoom);
                    return listener.onPageTapped(pageIndex, x, y);
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
                {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) { }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
                {
                    return false;
                }
            };

            gestureDetector = new GestureDetector(getContext(), gestureHandler);
        }

        gestureDetector.onTouchEvent(ev);
        return true;
    }

    /**
     * Gets one event per registered file; names not in fileNames are ignored. A zero endPage marks
     * that file loaded, and any other code goes to the strip's onError and hides the progress.
     */
    private final PageCallback pageLoadListener = new PageCallback()
    {
        @Override
        public void onEvent(String fileName, final int startPage, final int endPage)
        {
            if (endPage == 0)
            {
                for (int i = 0; i < fileNames.length; i++)
                {
                    if (fileName.equals(fileNames[i]))
                    {
                        loaded[i] = true;

                        boolean allLoaded = true;

                        for (boolean fl : loaded)
                        {
                            if (!fl)
                            {
                                allLoaded = false;
                                break;
                            }
                        }

                        if (allLoaded)
                        {
                            // Combining runs only after the last flag is set. The file name
                            // travels along so a null result can re-register just that file.
                            new Thread(() -> combineFiles(fileName)).start();
                        }

                        break;
                    }
                }
            }
            else
            {
                listener.onError(endPage);
                hideProgress();
            }
        }

        // Runs on its own thread and posts the combined bitmap back to the UI thread.
        private void combineFiles(final String fileName)
        {
            final Bitmap result = BitmapLoader.getInstance()
                    .combineBitmaps(app.getBookLanguage(), fileNames, 1.0f, app.getEngineSettingsOwner().getSideIndex());

            post(() -> setBitmap(result, fileName));
        }

        // Recycles the previous bitmap unless it is the same object, then takes the smaller of the
        // width and height ratios for zoom and baseScale. A null result re-registers only the last
        // file; when it reports again, the other flags are still set, so combining restarts. An
        // OutOfMemoryError is caught and the method returns.
        private void setBitmap(Bitmap bitmap, String fileName)
        {
            try
            {
                if (PageView.this.bitmap != null && PageView.this.bitmap != bitmap)
                {
                    PageView.this.bitmap.recycle();
                }
                PageView.this.bitmap = bitmap;

                if (PageView.this.bitmap != null)
                {
                    final float scaleX = GeometryUtils.ratio(PageView.this.bitmap.getWidth(), contentBounds.width() - 2 * marginX);
                    final float scaleY = GeometryUtils.ratio(PageView.this.bitmap.getHeight(), contentBounds.height() - 2 * marginY);
                    zoom = Math.min(scaleX, scaleY);

                    final float baseScaleX = GeometryUtils.ratio(PageView.this.bitmap.getWidth(), viewRect.width());
                    final float baseScaleY = GeometryUtils.ratio(PageView.this.bitmap.getHeight(), viewRect.height());
                    baseScale = Math.min(baseScaleX, baseScaleY);

                    postInvalidate();
                    hideProgress();
                    onPageReady();
                }
                else
                {
                    app.addAnnotation(fileName, PAGE_MAX_TIMEOUT, pageLoadListener);
                }
            }
            catch (OutOfMemoryError e) { }
        }
    };
}
