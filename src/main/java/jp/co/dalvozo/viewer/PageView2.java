/*
 * Displays one page, or one image of a page spread, with zoom, inertial scrolling, tiled or
 * whole-image loading, and annotation overlays. The constructor resolves content bounds and image
 * paths from the shared ReaderSettings engine. requestImages registers imageListener. Once every
 * path in a group has reported, imageListener either builds a TileMap pyramid, which TileView
 * loads tile by tile on a worker thread and fades in, or decodes one full bitmap. A single 10 ms
 * animationRunnable drives scroll decay, eased zoom and scrollbar fading through scrollPosition,
 * currentScale and pageData.fitScale, which every drawing and coordinate helper reads.
 * AnnotationLayer draws and edits user strokes and notes, OverlayView draws ruby text, and
 * OverlayItem places embedded views over the regions that reloadOverlays collects.
 */
package jp.co.dalvozo.viewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import annotation.input.AnnotationDefaults;
import annotation.input.InputSheet;
import annotation.input.StrokeData;
import annotation.input.TextAnnotation;
import annotation.input.ViewerAnnotation;

import app.book.BookInfo;
import app.book.MeclDocument;
import app.book.TileMapMetadata;

import app.ui.PageCallback;

import app.bitmap.BitmapLoader;
import app.bitmap.BookReader;

import model.TileMap;

import app.util.DisplayUtils;
import app.util.DrawableUtils;
import app.util.FileUtils;
import app.util.GeometryUtils;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jp.co.dalvozo.library.DrawableResources;
import jp.co.dalvozo.library.IntegerResources;
import jp.co.dalvozo.library.ReaderSettings;

/**
 * Subclasses supply onContentReady, onScrollingChanged and onLoadError. They may override the
 * empty hooks, such as onIdle, onFlingEnd, onDrawOverlay and onLayoutUpdated, that the animation,
 * touch and loading paths call.
 */
public abstract class PageView2 extends RelativeLayout {
    /**
     * Both scrollbar colours carry zero alpha. drawScrollbars ORs the current fade alpha into the
     * top byte, so the bars are visible only while fadeAlpha is above zero.
     */
    private static final int SCROLLBAR_FILL_COLOR = Color.argb(0, 64, 64, 64);
    private static final int SCROLLBAR_BORDER_COLOR = Color.argb(0, 192, 192, 192);

    /**
     * Assigned the AnnotationDefaults singleton by the AnnotationLayer constructor. The tap
     * handler reaches it through outerView().
     */
    protected AnnotationDefaults annotationStore = null; // アノテーションデータ

    protected final int pageIndex; // ページ番号
    protected final boolean singleImage; // 単独画像
    protected final RelativeLayout.LayoutParams pageLayoutParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    protected final ArrayList<BookInfo.PageInfo.PageSpread.PageImage> pageEntries; // ページデータ
    protected final Rect contentRect = new Rect(); // コンテンツの位置サイズ

    /**
     * Left and top of this page's image inside the spread, taken from its page item; zero for a
     * single image or when the item is missing. Annotation and region coordinates are shifted by
     * these to become page-local.
     */
    protected final int offsetX;
    protected final int offsetY;
    protected final int contentId; // コンテンツ番号
    protected final String contentLabel; // コンテンツID
    protected final int contentWidth; // コンテンツの元サイズ
    protected final int contentHeight; // コンテンツの元サイズ
    private final boolean usesTiles; // タイル使用の値
    protected final boolean fixedLayout; // 固定ビューポートを使う
    /**
     * Visible area in view pixels, set by setViewport. Its size feeds the fit scale, scroll
     * clamping, scrollbars and percentage-based regions.
     */
    protected final Rect viewportRect = new Rect(); // 見ている範囲

    protected ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER; // スケールタイプ
    /**
     * Zoom relative to the fit scale: 1 means the page just fits. Screen pixels per content pixel
     * are currentScale times pageData.fitScale (see getFineScale).
     */
    protected float currentScale = 1f; // 現在の拡大率

    protected float targetScale = 1f; //アニメーション後の倍率
    protected float maxScale = 3f; // 最大拡大率
    protected float baseScale = 1f; // x1 拡大率
    /**
     * Recomputed by resetZoom as a geometric series running from baseScale to maxScale.
     */
    protected float[] zoomScales = new float[]{1f, 2f, 3f}; // ズームイン/ズームアウトの拡大率リスト

    protected ArrayList<Flags> overlays = null; // リンク、フィールド等の情報リスト
    protected ArrayList<OverlayItem> itemViews = null; // リンク、フィールド等の表示View

    /**
     * Top-left of the viewport in scaled content pixels. Negative values centre or align content
     * that is smaller than the view (see clampScrollPosition).
     */
    protected final PointF scrollPosition = new PointF(); // スクロール位置
    protected boolean pendingDrag = false;

    /**
     * Set to 1 on touch down, which gives inertial scrolling in animationRunnable, and to 2 by
     * beginFling, which gives an eased zoom toward targetScale.
     */
    protected int touchState = 0;

    /**
     * Gesture in progress, with the names given by getStringAction; onTouchUp resets it to 0.
     */
    protected int touchAction = 0;

    protected final PointF touchOrigin = new PointF(); // タッチ開始座標
    protected float pinchStartScale = 0f;

    protected final PointF scrollVelocity = new PointF(); // スクロール速度
    /**
     * Focus of an eased zoom in scroll-offset terms. animationRunnable scales it along with the
     * zoom so the point under it stays still on screen.
     */
    protected final PointF zoomFocus = new PointF(); // ズーム焦点座標

    /**
     * Milliseconds left over below one 10 ms step, carried between animation runs. A lastFrameTime
     * of 0 means no animation is running.
     */
    private int frameAccumulator = 0;
    private long lastFrameTime = 0;

    protected TileView tileView = null;
    /**
     * Gates TileView drawing and image load events; while false, successful loads are ignored.
     */
    protected boolean ready = false;

    protected final ViewerCallback listener; //ビューワリスナー
    protected final ReaderSettings session = ReaderSettings.getInstance();

    private final PageData pageData; // 画像データ
    private final ThumbnailData thumbnailData; // サムネイルデータ

    /**
     * Resolves this page's geometry once. A single image spans the engine's whole bounds for index
     * and all its page items; a spread member uses its own item bounds and the item's offsets.
     * Section id, label and original size come from the section at contentId, falling back to null
     * and 0 when the engine returns none.
     */
    public PageView2(Context context, int index, boolean single, ViewerCallback callback) {
        super(context);
        listener = callback;
        pageIndex = index;
        singleImage = single;

        BookReader engine = session.getEngineSettingsOwner();
        if (single) {
            contentRect.set(engine.getBounds(index));
            pageEntries = session.getEngineSettingsOwner().getPageItems(index);
            offsetX = 0;
            offsetY = 0;
        } else {
            contentRect.set(engine.getItemBounds(index));
            pageEntries = new ArrayList<>();
            BookInfo.PageInfo.PageSpread.PageImage entry =
                    session.getEngineSettingsOwner().getPageItem(index);
            if (entry != null) {
                pageEntries.add(entry);
                offsetX = entry.getLeft();
                offsetY = entry.getTop();
            } else {
                offsetX = 0;
                offsetY = 0;
            }
        }
        // Section index that keys every per-section lookup below and in reloadOverlays, resetZoom
        // and regionToRect.
        contentId = session.getEngineSettingsOwner().getSectionIndex(index, single);

        BookInfo.PageInfo content = session.getEngineSettingsOwner().getSection(contentId);
        if (content != null) {
            contentLabel = content.getId();
            contentWidth = content.getWidth();
            contentHeight = content.getHeight();
        } else {
            contentLabel = null;
            contentWidth = 0;
            contentHeight = 0;
        }
        usesTiles = session.getEngineSettingsOwner().hasSlices(contentId);
        fixedLayout = session.getEngineSettingsOwner().isViewportPage(contentId);

        String[] thumbPaths = session.getEngineSettingsOwner().getTextArray(pageEntries);
        thumbnailData = new ThumbnailData(thumbPaths);

        String[] imagePaths = session.getEngineSettingsOwner().toStringArray(pageEntries);
        pageData = new PageData(imagePaths);
    }

    /**
     * Forces point, in place, into the scrollable range for the current scale and returns that
     * same object. On an axis where the scaled content is no longer than the viewport, the
     * alignment fixes the position: scaledW 800 in viewW 1000 gives x = -100 for FIT_CENTER
     * (centred), 0 for FIT_START and -200 for FIT_END. A longer axis is clamped to 0 through
     * scaled minus view.
     */
    protected PointF clampScrollPosition(PointF point) {
        int viewW = viewportRect.width();
        int viewH = viewportRect.height();
        float scale = getFineScale();
        int scaledW = Math.round(contentRect.width() * scale);
        int scaledH = Math.round(contentRect.height() * scale);
        if (scaledW <= viewW) {
            if (scaleType == ImageView.ScaleType.FIT_CENTER) {
                point.x = (scaledW - viewW) / 2.0f;
            } else if (scaleType == ImageView.ScaleType.FIT_START) {
                point.x = 0.0f;
            } else if (scaleType == ImageView.ScaleType.FIT_END) {
                point.x = scaledW - viewW;
            }
        } else if (point.x <= 0.0f) {
            point.x = 0.0f;
        } else if (point.x > scaledW - viewW) {
            point.x = scaledW - viewW;
        }
        // Vertical alignment ignores scaleType and always centres short content.
        if (scaledH <= viewH) {
            point.y = (scaledH - viewH) / 2.0f;
        } else if (point.y <= 0.0f) {
            point.y = 0.0f;
        } else if (point.y > scaledH - viewH) {
            point.y = scaledH - viewH;
        }
        return point;
    }

    /**
     * Called by animationRunnable when motion ends, with a duration read from an integer resource;
     * empty here.
     */
    public void onScrollStopped(int duration) {
    }

    /**
     * Rebuilds overlays from the section's four region lists. These are type 1 annotation actions
     * and type 2 media refs, both needing a format found by asset id, plus type 3 page regions and
     * type 4 page links; each is kept only if its rect meets the page bounds. Every field key
     * consumed by these lists is removed from fieldIgnore, and each remaining enabled field
     * becomes an extra type 4 item at the head. The layout hook then runs on the UI thread.
     */
    public void reloadOverlays() {
        overlays = new ArrayList<>();
        // Seeded with every field key. Only the keys still present after the four lists are
        // processed become standalone items; the values are never used.
        HashMap<String, Object> fieldIgnore = new HashMap<>();
        HashMap<String, BookInfo.PageInfo.ClickArea> fields =
                session.getEngineSettingsOwner().getFieldMap(contentId);
        if (fields != null) {
            for (String key : fields.keySet()) {
                fieldIgnore.put(key, null);
            }
        }
        int fieldOffset = 0;
        // Page-local bounds at content size with origin 0,0, used to drop regions that lie off
        // this page of a spread.
        Rect bounds = new Rect(0, 0, contentRect.width(), contentRect.height());
        ArrayList<BookInfo.PageInfo.AnnotationAction> refs =
                session.getEngineSettingsOwner().getEntries(contentId);
        if (refs != null) {
            for (BookInfo.PageInfo.AnnotationAction ref : refs) {
                MeclDocument.LinkGroup link = session.getEngineSettingsOwner().getFormatById(ref.getAsset());
                if (link != null) {
                    Rect from = regionToRect(ref.getRegion());
                    if (DisplayUtils.intersects(bounds, from)) {
                        Flags item = new Flags();
                        item.setType(1);
                        item.setId(ref.getAsset());
                        item.setRange(ref.getRange());
                        item.setRegion(ref.getRegion());
                        item.setRect(from);
                        item.setDestRect(regionToRect(ref.getDestination()));
                        item.setTarget(ref.getTarget());
                        ArrayList<MeclDocument.LinkGroup.Link> entries = link.getLinks();
                        if (entries != null) {
                            // 条件を満たさなくなったリンク種別が現れた時点で追加する
                            for (MeclDocument.LinkGroup.Link entry : entries) {
                                item.addLinkType(entry.getType());
                                boolean more;
                                // With a range, the decision is the same for every link: under
                                // auto direction the item is added after its first link type,
                                // otherwise never. Without a range, it is added at the first link
                                // type for which isLinkComplete returns false.
                                if (item.hasRange()) {
                                    more = !session.isAutoDirection();
                                } else {
                                    more = item.isLinkComplete();
                                }
                                if (!more) {
                                    overlays.add(item);
                                    break;
                                }
                            }
                        }
                    }
                    // Only regions whose format resolved are removed, so a field behind an action
                    // with an unknown asset can still become a standalone item.
                    fieldIgnore.remove(ref.getRegion());
                }
            }
        }
        ArrayList<BookInfo.PageInfo.MediaRef> audios =
                session.getEngineSettingsOwner().getLinksOf(contentId);
        if (audios != null) {
            for (BookInfo.PageInfo.MediaRef ref : audios) {
                MeclDocument.LinkGroup link = session.getEngineSettingsOwner().getFormatById(ref.getAsset());
                if (link != null) {
                    Rect from = regionToRect(ref.getRegion());
                    if (DisplayUtils.intersects(bounds, from)) {
                        Flags item = new Flags();
                        item.setType(2);
                        item.setId(ref.getAsset());
                        item.setRegion(ref.getRegion());
                        item.setRect(from);
                        ArrayList<MeclDocument.LinkGroup.Link> links = link.getLinks();
                        if (links != null) {
                            for (MeclDocument.LinkGroup.Link entry : links) {
                                item.addLinkType(entry.getType());
                                // Media items are added at the first link type that leaves the
                                // item incomplete; an item that stays complete through all its
                                // types is dropped.
                                if (!item.isLinkComplete()) {
                                    overlays.add(item);
                                    break;
                                }
                            }
                        }
                    }
                    fieldIgnore.remove(ref.getRegion());
                }
            }
        }
        ArrayList<BookInfo.PageInfo.PageRegion> regions =
                session.getEngineSettingsOwner().getAnnotations(contentId);
        if (regions != null) {
            for (BookInfo.PageInfo.PageRegion entry : regions) {
                if (DisplayUtils.intersects(bounds, regionToRect(entry.getRegion()))) {
                    Flags item = new Flags();
                    item.setType(3);
                    item.setPage(entry.getPage());
                    item.setRegion(entry.getRegion());
                    item.setRect(regionToRect(entry.getRegion()));
                    overlays.add(item);
                }
                // Page regions and page links consume their field keys whether or not they
                // intersect the bounds.
                fieldIgnore.remove(entry.getRegion());
            }
        }
        ArrayList<BookInfo.PageInfo.PageLink> hotspots =
                session.getEngineSettingsOwner().getStates(contentId);
        if (hotspots != null) {
            for (BookInfo.PageInfo.PageLink entry : hotspots) {
                if (DisplayUtils.intersects(bounds, regionToRect(entry.getRegion()))) {
                    Flags item = new Flags();
                    item.setType(4);
                    item.setRegion(entry.getRegion());
                    item.setRect(regionToRect(entry.getRegion()));
                    item.setDestRect(regionToRect(entry.getDestination()));
                    overlays.add(item);
                }
                fieldIgnore.remove(entry.getRegion());
            }
        }
        // fields.get(key) finds an entry here, since every key in fieldIgnore was copied from
        // fields.
        if (fields != null) {
            for (String key : fieldIgnore.keySet()) {
                if (fields.get(key).isEnabled()) {
                    Flags item = new Flags();
                    item.setType(4);
                    item.setRegion(key);
                    item.setRect(regionToRect(key));
                    // fieldOffset keeps these items at the front, in the order they were visited,
                    // ahead of every list-derived item.
                    overlays.add(fieldOffset, item);
                    fieldOffset++;
                }
            }
        }
        // Posting defers onLayoutUpdated to the UI thread until after this method has returned.
        post(this::runLayoutUpdate);
    }

    protected void onLayoutUpdated() {
    }

    /**
     * The fit scale comes from contentRect until a full bitmap arrives; applyPageBitmap then
     * recomputes it from the bitmap's own size.
     */
    protected void setViewport(Rect rect) {
        viewportRect.set(rect);
        pageData.fitScale = computeFitScale(contentRect.width(), contentRect.height());
    }

    /**
     * Registers imageListener for each thumbnail path with code 10000 and each full-image path
     * with 20000, the same ranges onEvent splits on. Completion of every path in a group triggers
     * decoding or tile building.
     */
    protected void requestImages() {
        if (thumbnailData != null) {
            for (String path : thumbnailData.thumbPaths) {
                session.addAnnotation(path, 10000, imageListener);
            }
        }
        if (pageData != null) {
            for (String path : pageData.imagePaths) {
                session.addAnnotation(path, 20000, imageListener);
            }
        }
    }

    protected abstract void onContentReady();

    /**
     * Returns to fit zoom, then rebuilds maxScale and the three zoom steps. maxScale is the
     * smaller of a spread limit (3 when the section reports no spread size) and the larger of 3
     * and the average fit ratio. zoomScales is geometric: baseScale 1 and maxScale 4 give range 4
     * and steps 1, 2, 4.
     */
    protected void resetZoom() {
        currentScale = 1.0f;
        pageData.currentLevel = 0;
        clampScrollPosition(scrollPosition);
        float fit = getZoomScale();
        Pair<Boolean, PointF> spread = session.getEngineSettingsOwner().getSpread(contentId);
        float limit;
        if (spread.first) {
            // The spread size is given in dp, converted to pixels and then into contentRect units,
            // so limit compares the viewport with that size in contentRect's units.
            int spreadW = GeometryUtils.dpToPx(getContext(), spread.second.x);
            int spreadH = GeometryUtils.dpToPx(getContext(), spread.second.y);
            int scaledW = Math.round(spreadW * GeometryUtils.ratio(contentWidth, contentRect.width()));
            int scaledH = Math.round(spreadH * GeometryUtils.ratio(contentHeight, contentRect.height()));
            limit = (GeometryUtils.ratio(viewportRect.width(), scaledW) + GeometryUtils.ratio(viewportRect.height(), scaledH)) / 2.0f;
        } else {
            limit = 3.0f;
        }
        maxScale = Math.min(limit, Math.max(fit, 3.0f));
        float range = maxScale / baseScale;
        for (int i = 0; i < 3; i++) {
            zoomScales[i] = (float) Math.pow(range, i / 2.0f) * baseScale;
        }
    }

    protected abstract void onScrollingChanged(boolean scrolling);

    public boolean isReady() {
        return ready;
    }

    boolean isAtBaseZoom() {
        // Exact float comparison, so it is true only when the scale was set to exactly 1, as
        // resetZoom does.
        return currentScale == 1.0f;
    }

    protected abstract void onLoadError(int errorCode);

    protected void onFlingEnd() {
    }

    /**
     * Ends a gesture. With no action active, a finished touch in state 2 triggers onFlingEnd and
     * counts as handled. After any action the animation is restarted so momentum or zoom can
     * continue, and the touch counts as handled unless it was scrolling (2) or swiping (3).
     * touchAction is cleared in every case.
     */
    protected boolean onTouchUp(MotionEvent event) {
        boolean handled = false;
        if (touchAction == 0) {
            if (touchState == 2) {
                onFlingEnd();
                handled = true;
            }
        } else {
            handled = touchAction != 2 && touchAction != 3;
            scheduleAnimation();
        }
        touchAction = 0;
        return handled;
    }

    /**
     * Routes events forwarded from AnnotationLayer through this view's own onTouchEvent.
     */
    protected boolean dispatchTouch(MotionEvent event) {
        return onTouchEvent(event);
    }

    /**
     * Stops any running animation and drops momentum so a new touch starts from rest. State 1
     * makes the next animation run apply inertial scrolling.
     */
    protected void onTouchDown(MotionEvent event) {
        pendingDrag = false;
        touchState = 1;
        touchAction = 0;
        scrollVelocity.set(0.0f, 0.0f);
        stopAnimation();
    }

    /**
     * Draws the page: a scaled thumbnail underneath, then either the tile bitmaps of every pyramid
     * level or one full bitmap, then the overlay hook and scrollbars. Tiles move between states 0
     * (not requested), 1 (requested) and 2 (off screen). The visibility pass sets these states, a
     * worker thread decodes queued tiles, and the fade pass animates alpha and recycles bitmaps.
     * pageData.tiles is the lock shared by these paths and onDraw.
     */
    final class TileView extends View {
        private final Paint paint = new Paint();
        private final Rect sourceRect = new Rect();
        private final RectF tileRect = new RectF();
        private final RectF scrollbarRect = new RectF();
        /**
         * fadeTimer counts down while the scrollbars stay shown; fadeAlpha is their current
         * opacity, 0 to 255.
         */
        private int fadeTimer = 0;
        private int fadeAlpha = 0;
        /**
         * Tile requests whose file is ready, drained in order by loaderRunnable and guarded by the
         * queue's own monitor.
         */
        private final LinkedList<TileRequest> loadQueue = new LinkedList<>();
        /**
         * Chooses the pyramid level for the current zoom and marks which of that level's tiles the
         * viewport touches. It runs on the UI thread and cancels its own pending copies first.
         */
        private final Runnable visibilityRunnable = new Runnable() {
            @Override
            public void run() {
                if (pageData == null || pageData.tiles == null || pageData.tiles.getPages() == null) {
                    return;
                }
                synchronized (pageData.tiles) {
                    removeCallbacks(visibilityRunnable);
                    float scale = currentScale;
                    int level = 0;
                    // Doubles the scale until it reaches at least 0.8, counting the doublings.
                    // currentScale 0.3 becomes 0.6 and then 1.2, giving level 2; a scale of 0.8 or
                    // more stays on level 0.
                    while (scale < 0.8f) {
                        scale *= 2.0f;
                        level++;
                    }
                    if (level > pageData.tiles.getPages().length - 1) {
                        level = pageData.tiles.getPages().length - 1;
                    }
                    if (level < 0) {
                        level = 0;
                    }
                    pageData.currentLevel = level;
                    // Maps this level's tile rects to scaled content pixels; each level is 2^level
                    // times the base scale.
                    float tileScale = getTileScale(level);
                    PointF cRef = clampScrollPosition(scrollPosition);
                    int scrollX = Math.round(cRef.x);
                    int scrollY = Math.round(cRef.y);
                    Rect rect = new Rect();
                    Rect viewport = new Rect(viewportRect);
                    // Moving the viewport into scaled content coordinates lets it be tested
                    // against tile rects directly.
                    viewport.offset(scrollX, scrollY);
                    TileMap.TilePage tilePage = pageData.tiles.getPage(level);
                    for (int i = 0; i < tilePage.getTiles().length; i++) {
                        TileMap.Tile tile = tilePage.getTiles()[i];
                        rect.set(Math.round(tile.getRect().left * tileScale), Math.round(tile.getRect().top * tileScale), Math.round(tile.getRect().right * tileScale), Math.round(tile.getRect().bottom * tileScale));
                        // Tiles leaving the viewport become 2, and the fade pass then drops their
                        // bitmap at once. Returning tiles go back to 0 and are requested below.
                        // Tiles already in state 1 are left alone.
                        if (!Rect.intersects(viewport, rect)) {
                            tile.setState(2);
                        } else if (tile.getState() == 2) {
                            tile.setState(0);
                        }
                        if (tile.getState() == 0) {
                            requestTile(level, i);
                        }
                    }
                    scheduleFade();
                }
            }
        };

        /**
         * Advances each tile's alpha one step every 50 ms while anything changes. State 1 fades in
         * by 141 (0, 141, 255), state 2 drops to 0 at once, and state 0 fades out by 70 (255, 185,
         * 115, 45, 0). A bitmap not in state 1 whose alpha reaches 0 is recycled and detached.
         */
        private final Runnable fadeRunnable = new Runnable() {
            @Override
            public void run() {
                if (pageData == null || pageData.tiles == null || pageData.tiles.getPages() == null) {
                    return;
                }
                synchronized (pageData.tiles) {
                    boolean changed = false;
                    for (int level = 0; level <= pageData.tiles.getPages().length - 1; level++) {
                        TileMap.TilePage tilePage = pageData.tiles.getPage(level);
                        for (int i = 0; i < tilePage.getTiles().length; i++) {
                            TileMap.Tile tile = tilePage.getTiles()[i];
                            if (tile.getBitmap() != null) {
                                if (tile.getState() == 1) {
                                    if (tile.getAlpha() < 255) {
                                        tile.addAlpha(141);
                                        if (tile.getAlpha() >= 255) {
                                            tile.setAlpha(255);
                                        }
                                        changed = true;
                                    }
                                } else {
                                    if (tile.getAlpha() > 0) {
                                        if (tile.getState() == 2) {
                                            tile.setAlpha(0);
                                        } else {
                                            tile.addAlpha(-70);
                                        }
                                        changed = true;
                                    }
                                    // Also catches bitmaps that arrived at alpha 0 in a state
                                    // other than 1, freeing them without a fade.
                                    if (tile.getAlpha() <= 0) {
                                        tile.setAlpha(0);
                                        tile.getBitmap().recycle();
                                        tile.setBitmap(null);
                                    }
                                }
                            }
                        }
                    }
                    // Reposting only when something changed stops the loop once every tile has
                    // settled.
                    if (changed) {
                        invalidate();
                        postDelayed(fadeRunnable, 50L);
                    }
                }
            }
        };

        private Thread loaderThread = null;
        /**
         * Single worker loop: it peeks at the head request, processes it outside the queue lock,
         * then removes it. When the queue is empty it clears loaderThread under the same lock, so
         * onTileLoaded creates a new thread for the next request.
         */
        private final Runnable loaderRunnable = new Runnable() {
            @Override
            public void run() {
                TileRequest request;
                while (true) {
                    synchronized (loadQueue) {
                        if (loadQueue.size() > 0) {
                            request = loadQueue.getFirst();
                        } else {
                            loaderThread = null;
                            request = null;
                        }
                    }
                    if (request == null || pageData == null || pageData.tiles == null
                            || pageData.tiles.getPage(request.pageIndex) == null) {
                        return;
                    }
                    TileMap.Tile tile = pageData.tiles.getPage(request.pageIndex).getTiles()[request.tileIndex];
                    if (tile == null) {
                        return;
                    }
                    // A request for a level no longer shown, or for a tile no longer in state 1,
                    // is dropped. A tile still in state 1 is reset to 0 so a later visibility pass
                    // requests it again.
                    if (request.pageIndex != pageData.currentLevel || tile.getState() != 1) {
                        synchronized (pageData.tiles) {
                            if (tile.getState() == 1) {
                                tile.setState(0);
                            }
                        }
                    } else if (tile.getBitmap() == null) {
                        // Decoding happens on this worker thread; setTileBitmap reaches the UI
                        // thread through post.
                        Bitmap bitmap = BitmapLoader.getInstance().loadBitmap(session.getLocalizedText(tile.getPath()));
                        if (bitmap != null) {
                            setTileBitmap(request.pageIndex, request.tileIndex, bitmap);
                        } else {
                            tile.setState(0);
                            requestTile(request.pageIndex, request.tileIndex);
                        }
                    }
                    synchronized (loadQueue) {
                        loadQueue.remove(request);
                    }
                }
            }
        };

        public TileView(Context context) {
            super(context);
        }

        /**
         * State 1 marks the tile as requested, so repeated visibility passes don't request it
         * twice. The callback captures the level and tile index so the load event returns to this
         * tile.
         */
        private void requestTile(int pageIdx, int tileIdx) {
            if (pageData == null || pageData.tiles == null) {
                return;
            }
            synchronized (pageData.tiles) {
                TileMap.Tile tile = pageData.tiles.getPage(pageIdx).getTiles()[tileIdx];
                if (tile.getState() == 1) {
                    return;
                }
                tile.setState(1);
                session.addAnnotation(tile.getPath(), 20000, (path, type, err) -> onTileLoaded(pageIdx, tileIdx, path, type, err));
            }
        }

        /**
         * Queues a successful load and creates a worker if none exists. Only a thread in state NEW
         * is started, so while the worker runs, a new request just joins its queue. Failed loads
         * are not queued.
         */
        private void onTileLoaded(int pageIndex, int tileIndex, String path, int type, int err) {
            if (err == 0) {
                synchronized (loadQueue) {
                    TileRequest request = new TileRequest(pageIndex, tileIndex, type);
                    loadQueue.add(request);
                    if (loaderThread == null) {
                        loaderThread = new Thread(loaderRunnable);
                    }
                    synchronized (loaderThread) {
                        if (loaderThread.getState() == Thread.State.NEW) {
                            loaderThread.start();
                        }
                    }
                }
            }
        }

        /**
         * Removing first collapses repeated schedules into one pending fade pass.
         */
        private void scheduleFade() {
            removeCallbacks(fadeRunnable);
            post(fadeRunnable);
        }

        /**
         * After a tile on the current level gets its bitmap, resets to 0 every tile on other
         * levels whose stored rect intersects the source tile's rect. The fade pass treats state 0
         * as fade-out and then recycles those bitmaps.
         */
        private void invalidateNeighbors(int pageIdx, int tileIdx) {
            if (pageData == null || pageData.tiles == null) {
                return;
            }
            synchronized (pageData.tiles) {
                TileMap.Tile source = pageData.tiles.getPage(pageIdx).getTiles()[tileIdx];
                for (int level = pageIdx + 1; level < pageData.tiles.getPages().length; level++) {
                    TileMap.TilePage tilePage = pageData.tiles.getPage(level);
                    if (tilePage != null) {
                        TileMap.Tile[] tiles = tilePage.getTiles();
                        if (tiles != null) {
                            for (int t = 0; t < tiles.length; t++) {
                                TileMap.Tile target = tiles[t];
                                if (target != null && Rect.intersects(source.getRect(), target.getRect())) {
                                    target.setState(0);
                                }
                            }
                        }
                    }
                }
                for (int level2 = pageIdx - 1; level2 >= 0; level2--) {
                    TileMap.TilePage tilePage2 = pageData.tiles.getPage(level2);
                    if (tilePage2 != null) {
                        TileMap.Tile[] tiles2 = tilePage2.getTiles();
                        if (tiles2 != null) {
                            for (int t = 0; t < tiles2.length; t++) {
                                TileMap.Tile target = tiles2[t];
                                if (target != null && Rect.intersects(source.getRect(), target.getRect())) {
                                    target.setState(0);
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Draws thin rounded thumbs along the bottom and right edges. An axis gets a bar only when
         * 95% of its scaled length still exceeds the viewport. Thumb length is view squared over
         * scaled length, at least 24 dp: viewW 1000 with scaledW 4000 gives 250. Its position is
         * the clamped scroll progress times the free track length.
         */
        protected void drawScrollbars(Canvas canvas) {
            if (fadeAlpha <= 0) {
                return;
            }
            int minLength = 24;
            int trackWidth = 4;
            int capSize = 2;
            int strokeWidth = 1;
            float density = getContext().getResources().getDisplayMetrics().density;
            // Compound assignment casts back to int, so these dp sizes are truncated to whole
            // pixels.
            minLength *= density;
            trackWidth *= density;
            capSize *= density;
            strokeWidth *= density;
            paint.reset();
            paint.setAntiAlias(true);
            paint.setStrokeWidth(strokeWidth);
            float scale = getFineScale();
            int viewW = viewportRect.width();
            int viewH = viewportRect.height();
            int scaledW = Math.round(contentRect.width() * scale);
            int scaledH = Math.round(contentRect.height() * scale);
            if (Math.round(scaledW * 0.95f) > viewW) {
                // The clamp keeps an out-of-range scroll position from moving the thumb off the
                // track.
                float progress = scrollPosition.x / (scaledW - viewW);
                if (progress > 1.0f) {
                    progress = 1.0f;
                } else if (progress < 0.0f) {
                    progress = 0.0f;
                }
                int thumbW = viewW * viewW / scaledW;
                if (thumbW < minLength) {
                    thumbW = minLength;
                }
                int thumbX = Math.round(progress * (viewW - capSize * 2 - thumbW));
                scrollbarRect.set(thumbX + capSize, viewH - (trackWidth + strokeWidth * 2), thumbX + capSize + thumbW, viewH - strokeWidth);
                paint.setStyle(Paint.Style.FILL);
                // The colour constants have alpha 0, so the fade alpha shifted into the top byte
                // alone sets the bar's opacity.
                paint.setColor(SCROLLBAR_FILL_COLOR | (fadeAlpha << 24));
                canvas.drawRoundRect(scrollbarRect, capSize, capSize, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(SCROLLBAR_BORDER_COLOR | (fadeAlpha << 24));
                canvas.drawRoundRect(scrollbarRect, capSize, capSize, paint);
            }
            if (Math.round(scaledH * 0.95f) > viewH) {
                float progress = scrollPosition.y / (scaledH - viewH);
                if (progress > 1.0f) {
                    progress = 1.0f;
                } else if (progress < 0.0f) {
                    progress = 0.0f;
                }
                int thumbH = viewH * viewH / scaledH;
                if (thumbH < minLength) {
                    thumbH = minLength;
                }
                int thumbY = Math.round(progress * (viewH - capSize * 2 - thumbH));
                scrollbarRect.set(viewW - (trackWidth + strokeWidth * 2), thumbY + capSize, viewW - strokeWidth, thumbY + capSize + thumbH);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(SCROLLBAR_FILL_COLOR | (fadeAlpha << 24));
                canvas.drawRoundRect(scrollbarRect, capSize, capSize, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(SCROLLBAR_BORDER_COLOR | (fadeAlpha << 24));
                canvas.drawRoundRect(scrollbarRect, capSize, capSize, paint);
            }
        }

        protected void scheduleVisibility() {
            post(visibilityRunnable);
        }

        /**
         * The pass waits 20 ms; when it runs it removes its own pending posts, so a burst of calls
         * produces few passes.
         */
        protected void scheduleVisibilityDelayed() {
            postDelayed(visibilityRunnable, 20L);
        }

        /**
         * Stores a decoded tile at alpha 0 so the fade pass brings it in. If the tile is still
         * wanted on the current level, overlapping tiles on other levels are set to fade out. It
         * is called from the loader thread and reaches the UI thread by posting the fade pass.
         */
        public void setTileBitmap(int pageIndex, int tileIndex, Bitmap bitmap) {
            removeCallbacks(fadeRunnable);
            if (pageData == null || pageData.tiles == null || pageData.tiles.getPage(pageIndex) == null) {
                return;
            }
            TileMap.Tile tile = pageData.tiles.getPage(pageIndex).getTiles()[tileIndex];
            if (tile != null) {
                synchronized (pageData.tiles) {
                    tile.setBitmap(bitmap);
                    tile.setAlpha(0);
                    if (pageIndex == pageData.currentLevel && tile.getState() == 1) {
                        invalidateNeighbors(pageIndex, tileIndex);
                    }
                }
            }
            post(fadeRunnable);
        }

        /**
         * Paints back to front: thumbnail, then the tiles of every level in level order or the
         * full bitmap, then overlays and scrollbars. All destinations are shifted by the integer
         * scroll position.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            if (!ready) {
                return;
            }
            int scrollX = getScrollPositionX();
            int scrollY = getScrollPositionY();
            paint.reset();
            paint.setFilterBitmap(true);
            if (thumbnailData != null && thumbnailData.thumbnail != null) {
                float scale = getThumbnailScale();
                paint.setColor(Color.argb(255, 0, 0, 0));
                sourceRect.set(0, 0, thumbnailData.thumbnail.getWidth(), thumbnailData.thumbnail.getHeight());
                tileRect.set(0.0f, 0.0f, Math.round(sourceRect.width() * scale), Math.round(sourceRect.height() * scale));
                tileRect.offset(-scrollX, -scrollY);
                canvas.drawBitmap(thumbnailData.thumbnail, sourceRect, tileRect, paint);
            }
            if (usesTiles) {
                if (pageData != null && pageData.tiles != null && pageData.tiles.getPages() != null) {
                    synchronized (pageData.tiles) {
                        for (int level = 0; level < pageData.tiles.getPages().length; level++) {
                            TileMap.TilePage tilePage = pageData.tiles.getPage(level);
                            float scale2 = getTileScale(level);
                            for (int i = 0; i < tilePage.getTiles().length; i++) {
                                TileMap.Tile tile = tilePage.getTiles()[i];
                                Bitmap bitmap = tile.getBitmap();
                                if (bitmap == null) {
                                    continue;
                                }
                                // Tiles in state 0 are drawn at double their alpha, capped at 255,
                                // so a fading tile stays nearly opaque for most of its fade.
                                int alpha = tile.getState() != 0 ? tile.getAlpha() : Math.min(tile.getAlpha() * 2, 255);
                                paint.setColor(Color.argb(alpha, 0, 0, 0));
                                sourceRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                                // The destination uses the bitmap's own size from the tile origin,
                                // not the tile rect's right and bottom.
                                tileRect.set(Math.round(tile.getRect().left * scale2), Math.round(tile.getRect().top * scale2), Math.round((tile.getRect().left + bitmap.getWidth()) * scale2), Math.round((tile.getRect().top + bitmap.getHeight()) * scale2));
                                tileRect.offset(-scrollX, -scrollY);
                                canvas.drawBitmap(bitmap, sourceRect, tileRect, paint);
                            }
                        }
                    }
                }
            } else if (pageData.fullBitmap != null) {
                float scale3 = getFineScale();
                paint.setColor(Color.argb(255, 0, 0, 0));
                sourceRect.set(0, 0, pageData.fullBitmap.getWidth(), pageData.fullBitmap.getHeight());
                tileRect.set(0.0f, 0.0f, Math.round(sourceRect.width() * scale3), Math.round(sourceRect.height() * scale3));
                tileRect.offset(-scrollX, -scrollY);
                canvas.drawBitmap(pageData.fullBitmap, sourceRect, tileRect, paint);
            }
            onDrawOverlay(canvas);
            drawScrollbars(canvas);
        }

        /**
         * One scrollbar fade step, called on each animation step. While fadeTimer is positive it
         * drops by 40 and alpha rises by 51, reaching 255 in five steps; after that, alpha falls
         * by 51 per step. It returns true while anything changes, which keeps animationRunnable
         * running.
         */
        protected boolean stepFade() {
            if (fadeTimer > 0) {
                fadeTimer -= 40;
                if (fadeAlpha < 255) {
                    fadeAlpha += 51;
                    if (fadeAlpha > 255) {
                        fadeAlpha = 255;
                    }
                }
                return true;
            }
            if (fadeAlpha > 0) {
                fadeAlpha -= 51;
                if (fadeAlpha < 0) {
                    fadeAlpha = 0;
                }
                return true;
            }
            return false;
        }

        /**
         * 50 lasts two steps (50, 10, then below zero), so the bars stay up only while motion
         * keeps resetting the timer.
         */
        protected void resetFadeTimer() {
            fadeTimer = 50;
        }

        /**
         * 200 lasts five steps, enough for the bars to fade fully in before they start fading out.
         */
        protected void resetFadeLong() {
            fadeTimer = 200;
        }

        /**
         * Queued tile job: pageIndex is the pyramid level, tileIndex the slot in that level's tile
         * array, and sequence the load event's type code.
         */
        private final class TileRequest {
            private final int pageIndex;
            private final int tileIndex;
            private final int sequence;

            TileRequest(int page, int tile, int seq) {
                pageIndex = page;
                tileIndex = tile;
                sequence = seq;
            }
        }
    }

    /**
     * Half-open test against the page-local content box: x from 0 to width-1, y from 0 to
     * height-1.
     */
    boolean isInsideContent(int imgX, int imgY) {
        return PageView2.containsInRect(0, 0, contentRect.width(), contentRect.height(), imgX, imgY);
    }

    protected void onIdle() {
    }

    /**
     * Removing first keeps at most one animation tick pending.
     */
    void scheduleAnimation() {
        removeCallbacks(animationRunnable);
        post(animationRunnable);
    }

    /**
     * State 2 makes the animation loop ease currentScale toward targetScale.
     */
    void beginFling() {
        touchState = 2;
        scheduleAnimation();
    }

    protected void unregisterImageListener() {
        session.removeAnnotation(imageListener);
    }

    private void runLayoutUpdate() {
        onLayoutUpdated();
    }

    /**
     * Transparent layer that draws the page's stored user annotations (freehand strokes, notes and
     * lines). When editable, it lets notes be moved, resized, opened and shown or hidden. The
     * InputSheet for contentLabel is loaded lazily from the AnnotationDefaults store and written
     * back through saveAnnotations after each change.
     */
    protected class AnnotationLayer extends RelativeLayout {
        protected final Paint paint = new Paint();
        protected final Rect drawRect = new Rect();
        protected Rect bitmapRect = null;
        protected Rect destRect = null;
        protected Path path = null;
        protected CornerPathEffect pathEffect = null;
        protected InputSheet annotationPage = null;
        protected List<ViewerAnnotation> annotationList = null;
        protected ViewerAnnotation selectedAnnotation = null;
        protected TextAnnotation selectedItem = null;
        /**
         * 11 move, 12 resize, 13 open text, 14 and 15 change visibility; 0 means no note is being
         * handled.
         */
        protected int dragMode = 0;
        /**
         * dragAnchor is the content point of the touch down and selectionRect the note's rect at
         * that moment; drags are applied as deltas from these.
         */
        protected Point dragAnchor = null;
        protected Rect selectionRect = null;
        protected boolean hasSelection = false;
        private final boolean editable;
        private final GestureDetector gestureDetector;

        private class GestureHandler implements GestureDetector.OnGestureListener {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            /**
             * Acts on the note chosen at touch down. Mode 13 asks the listener for text input and
             * stops there; modes 14 and 15 set the note's visible flag to true or false, then
             * bring the note to the front and persist it. Other modes do nothing.
             */
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (selectedItem != null) {
                    switch (dragMode) {
                    case 13:
                        if (listener != null) {
                            listener.onTextInputRequested(selectedItem.getAnnotationId(), selectedItem.getText());
                        }
                        return false;
                    case 14:
                        outerView().annotationStore.setVisible(selectedItem.getAnnotationId(), true);
                        break;
                    case 15:
                        outerView().annotationStore.setVisible(selectedItem.getAnnotationId(), false);
                        break;
                    default:
                        return false;
                    }
                    annotationPage.moveToFront(selectedItem.getAnnotationId());
                    saveAnnotations(annotationPage);
                }
                return false;
            }
        }

        /**
         * Assigns the shared store to the enclosing page's annotationStore, so the page and every
         * layer use the same singleton.
         */
        public AnnotationLayer(Context context, boolean annotated) {
            super(context);
            setBackgroundColor(Color.argb(0, 0, 0, 0));
            annotationStore = AnnotationDefaults.getInstance();
            editable = annotated;
            gestureDetector = new GestureDetector(getContext(), new GestureHandler());
        }

        /**
         * Ends a drag: clears the drag state, asks the listener to refresh, then runs the
         * onCleanup hook.
         */
        protected void resetDrag() {
            dragMode = 0;
            selectedItem = null;
            dragAnchor = null;
            selectionRect = null;
            if (listener != null) {
                listener.onRefresh();
            }
            onCleanup();
        }

        /**
         * Dropping annotationPage makes the next onDraw reload the sheet from the store.
         */
        protected void clearSelection() {
            annotationPage = null;
            annotationList = null;
            selectedAnnotation = null;
            selectedItem = null;
            dragAnchor = null;
            selectionRect = null;
        }

        /**
         * Draws a straight line between the item's start and end points, shifted by the page
         * item's offset within a spread, with the stroke width scaled with the page.
         */
        protected void drawLineAnnotation(Canvas canvas, ViewerAnnotation item, float scale) {
            paint.reset();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(item.getColor());
            paint.setStrokeWidth(item.getStrokeWidth() * scale);
            Point start = item.getStartPoint();
            Point end = item.getEndPoint();
            drawRect.set(start.x, start.y, end.x, end.y);
            if (!singleImage) {
                BookInfo.PageInfo.PageSpread.PageImage entry = session.getEngineSettingsOwner().getPageItem(pageIndex);
                if (entry != null) {
                    drawRect.offset(-entry.getLeft(), -entry.getTop());
                }
            }
            transformRect(drawRect, drawRect);
            canvas.drawLine(drawRect.left, drawRect.top, drawRect.right, drawRect.bottom, paint);
        }

        /**
         * Draws a note either folded into its icon or open as a card. An open card shows a
         * coloured background, a title bar with the date, an edit icon at top right, a tinted
         * corner icon at bottom right and the wrapped body text. Font sizes follow the ratio of
         * drawn width to stored width: a note 400 units wide drawn 200 pixels wide gives ratio
         * 0.5, date text 10 px and body text 20 px.
         */
        protected void drawNoteAnnotation(Canvas canvas, ViewerAnnotation item, float scale) {
            if (bitmapRect == null) {
                bitmapRect = new Rect();
            }
            if (destRect == null) {
                destRect = new Rect();
            }
            // Suppressed notes show only the item's icon at their top-left corner, scaled like the
            // page; the icon bitmap is recycled right after drawing.
            if (annotationStore.isSuppressed(item.getAnnotationId())) {
                Bitmap icon = item.getIcon(getContext());
                if (icon == null) {
                    return;
                }
                drawRect.set(item.getRect().left, item.getRect().top, item.getRect().left + icon.getWidth(), item.getRect().top + icon.getHeight());
                drawRect.offset(-offsetX, -offsetY);
                transformRect(drawRect, drawRect);
                bitmapRect.set(0, 0, icon.getWidth(), icon.getHeight());
                destRect.set(drawRect.left, drawRect.top, drawRect.left + (int) (icon.getWidth() * scale), drawRect.top + (int) (icon.getHeight() * scale));
                canvas.drawBitmap(icon, bitmapRect, destRect, null);
                icon.recycle();
                return;
            }
            drawRect.set(item.getRect().left, item.getRect().top, item.getRect().right, item.getRect().bottom);
            drawRect.offset(-offsetX, -offsetY);
            transformRect(drawRect, drawRect);
            Drawable colorDrawable = ContextCompat.getDrawable(getContext(), item.getColorNameResId());
            colorDrawable.setBounds(drawRect);
            colorDrawable.draw(canvas);
            double dateRatio = ((float) drawRect.right - drawRect.left) / ((float) item.getRect().right - item.getRect().left);
            int dateSize = (int) (dateRatio * 20.0d);
            String dateStr = item.getDateText(getContext());
            paint.reset();
            paint.setTextSize(dateSize);
            paint.setColor(-1);
            // Width available to text: the card width minus one date text height and 4 pixels. The
            // date is cut a further 100 pixels short, leaving room for the edit icon.
            int dateWidth = drawRect.right - drawRect.left - (dateSize + 4);
            Drawable titleBg = ContextCompat.getDrawable(getContext(), DrawableResources.noteTitleBackground);
            titleBg.setBounds(drawRect.left, drawRect.top, drawRect.right, drawRect.top + dateSize + 25);
            titleBg.draw(canvas);
            String trimmedDate = dateStr.substring(0, paint.breakText(dateStr, true, (dateWidth - 100), null));
            canvas.drawText(trimmedDate, drawRect.left + 5, drawRect.top + dateSize + 5, paint);
            Bitmap editIcon = PageView2.decodeBitmap(getResources(), DrawableResources.noteTitleIcon);
            bitmapRect.set(0, 0, editIcon.getWidth(), editIcon.getHeight());
            destRect.set(drawRect.right - (dateSize + 40), drawRect.top, drawRect.right - 20, drawRect.top + dateSize + 20);
            canvas.drawBitmap(editIcon, bitmapRect, destRect, null);
            int pad = GeometryUtils.dpToPx(getContext(), 4);
            Bitmap deleteBmp = PageView2.decodeBitmap(getResources(), DrawableResources.noteCornerIcon);
            paint.reset();
            paint.setColorFilter(DrawableUtils.createTintFilter(getContext()));
            bitmapRect.set(0, 0, deleteBmp.getWidth(), deleteBmp.getHeight());
            // The corner icon is drawn square: its height is also taken from the bitmap's width.
            destRect.set(drawRect.right - (int) (deleteBmp.getWidth() * scale + pad), drawRect.bottom - (int) (deleteBmp.getWidth() * scale + pad), drawRect.right - pad, drawRect.bottom - pad);
            canvas.drawBitmap(deleteBmp, bitmapRect, destRect, paint);
            double bodyRatio = ((float) drawRect.right - drawRect.left) / ((float) item.getRect().right - item.getRect().left);
            int bodySize = (int) (bodyRatio * 40.0d);
            String bodyStr = item.getText();
            paint.reset();
            paint.setTextSize(bodySize);
            paint.setColor(-16777216);
            // Body layout: checkIndex walks bodyStr and lineY is the next baseline offset below
            // the title bar. The loop stops at the end of the text, where breakText returns 0, or
            // when another line would come within 40 pixels of the card bottom.
            int checkIndex = 0;
            int charCount = Integer.MAX_VALUE;
            int lineY = bodySize;
            boolean afterNewline = false;
            while (charCount != 0 && drawRect.top + lineY + bodySize <= drawRect.bottom - 40) {
                String remaining = bodyStr.substring(checkIndex);
                charCount = paint.breakText(remaining, true, dateWidth, null);
                int newlinePos = remaining.indexOf("\n");
                if (newlinePos == 0) {
                    // 先頭の改行は読み飛ばし、続けて現れた改行は空行として送る
                    checkIndex++;
                    if (afterNewline) {
                        lineY += bodySize;
                    }
                    afterNewline = true;
                    continue;
                }
                afterNewline = false;
                // A line ends at the next newline even when more characters would fit.
                if (newlinePos > 0 && charCount > newlinePos) {
                    charCount = newlinePos;
                }
                if (charCount != 0) {
                    int noteLen = charCount;
                    int noteEnd = checkIndex + noteLen;
                    String noteText = bodyStr.substring(checkIndex, noteEnd);
                    int segOffset = 0;
                    // noteText stops before the next newline, so one pass draws it as a single
                    // line and leaves at the segNewline < 0 check.
                    while (segOffset <= noteText.length()) {
                        String segment = noteText.substring(segOffset, noteText.length());
                        int segNewline = segment.indexOf("\n");
                        if (segNewline == 0) {
                            if (drawRect.top + lineY + bodySize <= drawRect.bottom - 40) {
                                segOffset++;
                                continue;
                            }
                            break;
                        }
                        if (segNewline >= 0) {
                            segment = segment.substring(0, segNewline);
                        }
                        if (segment.length() == 0) {
                            break;
                        }
                        canvas.drawText(segment, drawRect.left + 10, drawRect.top + lineY + (dateSize + 15), paint);
                        lineY += bodySize;
                        if (drawRect.top + lineY + bodySize > drawRect.bottom - 40 || segNewline < 0) {
                            break;
                        }
                        segOffset += segNewline;
                    }
                    // Advances past the drawn characters; the newline that ended the line is
                    // handled by the newlinePos == 0 branch on the next pass.
                    checkIndex = noteEnd;
                }
            }
        }

        /**
         * Draws a freehand stroke as connected segments with rounded corners. A true selection
         * state at index i ends the current run: the path so far is drawn, and the next segment
         * starts a new subpath with moveTo. Each segment maps both endpoints from content to
         * screen through drawRect. Both returns give false, so onDraw never stops early.
         */
        protected boolean drawPathAnnotation(Canvas canvas, ViewerAnnotation item, float scale) {
            ArrayList<Point> points = item.getPoints();
            ArrayList<Boolean> strokes = item.getSelectionStates();
            // Fewer than two points form no segment.
            if (points.size() <= 1) {
                return false;
            }
            paint.reset();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            if (pathEffect == null) {
                pathEffect = new CornerPathEffect(20.0f);
            }
            paint.setPathEffect(pathEffect);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(item.getColor());
            paint.setStrokeWidth(item.getStrokeWidth() * scale);
            if (path == null) {
                path = new Path();
            }
            path.reset();
            boolean needsMove = true;
            for (int i = 0; i < points.size() - 1; i++) {
                if (strokes.get(i)) {
                    canvas.drawPath(path, paint);
                    path.reset();
                    needsMove = true;
                } else {
                    Point start = points.get(i);
                    Point end = points.get(i + 1);
                    drawRect.set(start.x, start.y, end.x, end.y);
                    drawRect.offset(-offsetX, -offsetY);
                    transformRect(drawRect, drawRect);
                    if (needsMove) {
                        path.moveTo(drawRect.left, drawRect.top);
                        needsMove = false;
                    }
                    path.lineTo(drawRect.right, drawRect.bottom);
                }
            }
            canvas.drawPath(path, paint);
            return false;
        }

        /**
         * Resizes the selected note while the finger moves (action 2, ACTION_MOVE) and saves on
         * release (1, ACTION_UP). The new size is the original plus the finger's travel, at least
         * 400 content units and no further than the content's right or bottom edge. Left 100,
         * width 500, moved 300 right in content 1000 wide gives min(800, 900) = 800.
         */
        protected void resizeSelection(MotionEvent event) {
            switch (event.getActionMasked()) {
            case 1:
                if (selectedItem != null && annotationPage != null) {
                    saveAnnotations(annotationPage);
                    invalidate();
                }
                resetDrag();
                break;
            case 2:
                if (selectedItem != null) {
                    // Absolute points include the spread offset, as dragAnchor does, so the offset
                    // cancels out of the delta.
                    Point point = toContentPoint(event.getX(), event.getY(), true);
                    int width = selectionRect.width() + point.x - dragAnchor.x;
                    int height = selectionRect.height() + point.y - dragAnchor.y;
                    width = Math.max(width, 400);
                    height = Math.max(height, 400);
                    width = Math.min(width, contentWidth - selectionRect.left);
                    height = Math.min(height, contentHeight - selectionRect.top);
                    selectedItem.setRectBounds(selectionRect.left, selectionRect.top, selectionRect.left + width, selectionRect.top + height);
                    invalidate();
                }
                break;
            }
        }

        /**
         * Moves the selected note by the finger's delta from dragAnchor, keeping its size. Its
         * top-left is clamped to the range from 0 to the content size minus the note size.
         */
        protected void moveSelection(MotionEvent event) {
            switch (event.getActionMasked()) {
            case 1:
                if (selectedItem != null && annotationPage != null) {
                    saveAnnotations(annotationPage);
                    invalidate();
                }
                resetDrag();
                break;
            case 2:
                if (selectedItem != null) {
                    Point point = toContentPoint(event.getX(), event.getY(), true);
                    int w = selectionRect.width();
                    int h = selectionRect.height();
                    int x = selectionRect.left + point.x - dragAnchor.x;
                    int y = selectionRect.top + point.y - dragAnchor.y;
                    x = Math.max(x, 0);
                    y = Math.max(y, 0);
                    x = Math.min(x, contentWidth - w);
                    y = Math.min(y, contentHeight - h);
                    selectedItem.setRectBounds(x, y, x + w, y + h);
                    invalidate();
                }
                break;
            }
        }

        /**
         * Flags the session's annotations as changed, stores the sheet in the store, then persists
         * the store.
         */
        protected void saveAnnotations(InputSheet page) {
            session.setAnnotationsChanged(true);
            annotationStore.saveSheet(page);
            annotationStore.persist(getContext());
        }

        /**
         * Reloads the sheet for this page and replaces the note's text only if it differs, then
         * stamps the current date and moves the note to the front. The sheet is saved even when
         * the text is unchanged.
         */
        protected void updateText(int noteId, String newText) {
            InputSheet sheet = annotationStore.loadSheet(getContext(), contentLabel);
            if (sheet != null) {
                TextAnnotation text = sheet.findCommentData(noteId);
                if (text != null) {
                    if (!newText.equals(text.getText())) {
                        text.setText(newText);
                        text.setDate(new Date());
                        sheet.moveToFront(text.getAnnotationId());
                    }
                    saveAnnotations(sheet);
                    if (listener != null) {
                        listener.onRefresh();
                    }
                }
            }
        }

        /**
         * Clips to the scaled content area on screen and rebuilds the draw list from the sheet on
         * every frame. Items are drawn in list order, so later items sit above earlier ones; types
         * other than 1, 2 and 3 are skipped.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float scale = getFineScale();
            drawRect.set(0, 0, Math.round(contentRect.width() * scale), Math.round(contentRect.height() * scale));
            drawRect.offset(-getScrollPositionX(), -getScrollPositionY());
            canvas.save();
            canvas.clipRect(drawRect);
            if (annotationPage == null) {
                annotationPage = annotationStore.loadSheet(getContext(), contentLabel);
            }
            if (annotationList == null) {
                annotationList = new ArrayList<>();
            } else {
                annotationList.clear();
            }
            if (annotationPage != null) {
                annotationList.addAll(annotationPage.getInputData());
            }
            // A selected stroke is moved to the head of the list and so is drawn beneath
            // everything. With no selection, a blank StrokeData is put at the head when the first
            // item isn't a stroke.
            if (selectedAnnotation != null) {
                if (selectedAnnotation.getType() == 1 && annotationList.contains(selectedAnnotation)) {
                    annotationList.remove(selectedAnnotation);
                    annotationList.add(0, selectedAnnotation);
                }
            } else if (annotationList.size() > 0 && annotationList.get(0).getType() != 1) {
                ViewerAnnotation emptyStroke = new StrokeData(getContext());
                annotationList.add(0, emptyStroke);
            }
            for (ViewerAnnotation item : annotationList) {
                int type = item.getType();
                if (type == 1) {
                    if (drawPathAnnotation(canvas, item, scale)) {
                        break;
                    }
                } else if (type == 2) {
                    drawNoteAnnotation(canvas, item, scale);
                } else if (type == 3) {
                    drawLineAnnotation(canvas, item, scale);
                }
            }
            canvas.restore();
        }

        /**
         * Forwards down and up events to the page's touch hooks first. When editable, a touch down
         * hit-tests notes and picks a drag mode. While a mode is set, every event goes to the
         * gesture detector and to the move or resize handler and is consumed; other modes end on
         * release. An editable layer leaves events it doesn't use unconsumed, while a read-only
         * layer passes every event to the page and consumes it.
         */
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                onTouchDown(event);
            }
            if (MotionEvent.ACTION_UP == action) {
                onTouchUp(event);
            }
            if (editable) {
                if (action == MotionEvent.ACTION_DOWN) {
                    if (annotationPage == null) {
                        annotationPage = annotationStore.loadSheet(getContext(), contentLabel);
                    }
                    if (annotationPage != null) {
                        ArrayList<TextAnnotation> notes = annotationPage.getCommentDataList();
                        // Note hits are tested only in modes 0 and 2, from the topmost note (last
                        // in the list) downwards, and only the first hit is taken. Hit codes map
                        // to drag modes: 1 move, 3 resize, 2 tap, 5 fold to icon, 10 unfold.
                        if (annotationStore.getMode() == 0 || annotationStore.getMode() == 2) {
                            Point point = toContentPoint(event.getX(), event.getY(), true);
                            for (int i = notes.size() - 1; i >= 0; i--) {
                                TextAnnotation note = notes.get(i);
                                int hit = note.getHitArea(point.x, point.y, currentScale);
                                if (hit != -1) {
                                    selectedItem = note;
                                    switch (hit) {
                                    case 1:
                                        dragMode = 11;
                                        dragAnchor = new Point(point.x, point.y);
                                        // Move and resize snapshot the note's rect and bring it to
                                        // the front immediately, saving before the drag starts.
                                        selectionRect = new Rect(selectedItem.getRect());
                                        annotationPage.moveToFront(selectedItem.getAnnotationId());
                                        saveAnnotations(annotationPage);
                                        break;
                                    case 2:
                                        dragMode = 13;
                                        break;
                                    case 3:
                                        dragMode = 12;
                                        dragAnchor = new Point(point.x, point.y);
                                        selectionRect = new Rect(selectedItem.getRect());
                                        annotationPage.moveToFront(selectedItem.getAnnotationId());
                                        saveAnnotations(annotationPage);
                                        break;
                                    case 5:
                                        dragMode = 14;
                                        break;
                                    case 10:
                                        dragMode = 15;
                                        break;
                                    }
                                    invalidate();
                                    break;
                                }
                            }
                        }
                    }
                }
                if (dragMode != 0) {
                    gestureDetector.onTouchEvent(event);
                    switch (dragMode) {
                    case 11:
                        moveSelection(event);
                        break;
                    case 12:
                        resizeSelection(event);
                        break;
                    default:
                        if (MotionEvent.ACTION_UP == action) {
                            resetDrag();
                        }
                        break;
                    }
                    return true;
                }
                return false;
            }
            dispatchTouch(event);
            return true;
        }

        final PageView2 outerView() {
            return PageView2.this;
        }
    }
    /**
     * Draws ruby text for overlay items that are ruby targets. Once overlays exist, it requests
     * each target's first format file with code 30000, and every successful load re-runs
     * RubyLayout.layout into entryMap and redraws. onDraw also paints the page's overlay hook and
     * TileView's scrollbars above the ruby text.
     */
    protected final class OverlayView extends View {
        private final Map<Flags, List<RubyLayout.RubyText>> entryMap = new HashMap<>();
        /**
         * Checks once a second until reloadOverlays has filled the list, then requests the images
         * once and stops polling.
         */
        private final Runnable pollRunnable = new Runnable() {
            @Override
            public void run() {
                if (outerView().overlays != null) {
                    requestOverlayImages();
                } else {
                    removeCallbacks(pollRunnable);
                    postDelayed(pollRunnable, 1000L);
                }
            }
        };
        /**
         * Errors are ignored; successful loads collapse into one pending refresh.
         */
        private final PageCallback loadListener = new PageCallback() {
            @Override
            public void onEvent(String path, int type, int err) {
                if (err == 0) {
                    removeCallbacks(refreshRunnable);
                    post(refreshRunnable);
                }
            }
        };
        /**
         * Created in the constructor as a method reference, so the same instance can be removed
         * and reposted.
         */
        private final Runnable refreshRunnable;

        public OverlayView(Context context) {
            super(context);
            refreshRunnable = this::runRefresh;
        }

        private void runRefresh() {
            refreshOverlay();
        }

        private void requestOverlayImages() {
            if (overlays != null) {
                for (Flags item : overlays) {
                    if (item != null && RubyLayout.isRubyTarget(item)) {
                        MeclDocument.LinkGroup.Link entry = session.getEngineSettingsOwner().getFirstFormat(item.getId());
                        if (entry != null) {
                            session.addAnnotation(entry.getUri(), 30000, loadListener);
                        }
                    }
                }
            }
        }

        protected void refreshOverlay() {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            Configuration config = getResources().getConfiguration();
            RubyLayout.layout(metrics.density, config.fontScale, entryMap, outerView());
            // postInvalidate allows this to be called from any thread.
            postInvalidate();
        }

        public void schedulePoll() {
            removeCallbacks(pollRunnable);
            postDelayed(pollRunnable, 1000L);
        }

        /**
         * Stops polling and unregisters the load listener from the session.
         */
        public void stopPoll() {
            removeCallbacks(pollRunnable);
            session.removeAnnotation(loadListener);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The preference is a percentage: 60 gives 60 × 255 / 100 = 153 in integer arithmetic.
            int alpha = (session.getPreferences().getFloatAlpha() * 255) / 100;
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            Configuration config = getResources().getConfiguration();
            RubyLayout.draw(canvas, metrics.density, config.fontScale, outerView(), entryMap, alpha);
            onDrawOverlay(canvas);
            tileView.drawScrollbars(canvas);
        }

        final PageView2 outerView() {
            return PageView2.this;
        }
    }

    /**
     * Pairs an embedded view with the overlay entry it covers and an optional Releasable. index
     * selects the behaviour: 2 is brought to the front on visibility checks, 3 skips thumbnail
     * sizing, and other values are cast to PlayerView when sized.
     */
    protected class OverlayItem {
        private final int index;
        private final View itemView;
        private final Flags annotation;
        private final Releasable callback;

        private void bringViewToFront() {
            if (itemView != null) {
                itemView.bringToFront();
            }
        }

        private void requestLayoutItem() {
            if (itemView != null) {
                itemView.requestLayout();
            }
        }

        protected void onItemDismissed() {
            if (callback != null) {
                callback.release();
            }
        }
        protected Flags getAnnotation() {
            return annotation;
        }
        protected int getItemIndex() {
            return index;
        }
        protected View getItemView() {
            return itemView;
        }
        protected boolean onItemStop() {
            return callback != null ? callback.onStop() : false;
        }
        /**
         * Returns the callback's canClose, or false without a callback.
         */
        boolean updateItemVisibility() {
            boolean canClose = false;
            if (callback != null) {
                canClose = callback.canClose();
                if (index == 2) {
                    bringViewToFront();
                }
            }
            return canClose;
        }

        /**
         * Places the view over the entry's rect, mapped from content to screen with the given
         * scale and offsets. MATCH_PARENT params with margins equal to the rect's distance from
         * each viewport edge confine the view to that box, and layout applies it at once. The
         * thumbnail size is one eighteenth of the scaled content height: 1800 × 0.5 / 18 = 50.
         */
        void layoutItem(int offsetX, int offsetY, float scale) {
            if (itemView != null) {
                Rect bounds = annotation.getRect();
                Rect offset = new Rect((int)(bounds.left * scale - offsetX), 
                                       (int)(bounds.top * scale - offsetY), 
                                       (int)(bounds.right * scale - offsetX), 
                                       (int)(bounds.bottom * scale - offsetY));
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                params.setMargins(offset.left, offset.top, viewportRect.width() - offset.right, viewportRect.height() - offset.bottom);
                itemView.setLayoutParams(params);
                itemView.layout(offset.left, offset.top, offset.right, offset.bottom);
                if (index != 3) {
                    int size = (int) (contentHeight * scale / 18);
                    // Sized only in landscape, or always for index 2.
                    if (!session.isPortrait() || index == 2) {
                        ((PlayerView)itemView).setThumbnail(size);
                    }
                }
                // A posted requestLayout lets the parent re-measure with the new params after the
                // current pass.
                post(this::requestLayoutItem);
            }
        }

        OverlayItem(int pIndex, View pView, Flags pAnnot, Releasable pCallback) {
            index = pIndex;
            itemView = pView;
            annotation = pAnnot;
            callback = pCallback;
        }
    }

    /**
     * Receives load events for page and thumbnail files. Once every file in a group is ready, it
     * combines them into one bitmap on a new thread, or builds tiles, and hands the results back
     * to the UI thread.
     */
    private final PageCallback imageListener = new PageCallback() {
        // Combines all thumbnail paths at scale 1 with the book language and side index; the path
        // is passed on only so it can be re-requested if the result is null.
        private void loadThumbnailBitmap(String path) {
            Bitmap bitmap = BitmapLoader.getInstance().combineBitmaps(
                    session.getBookLanguage(), thumbnailData.thumbPaths, 1f,
                    session.getEngineSettingsOwner().getSideIndex());
            post(() -> applyThumbnailBitmap(bitmap, path));
        }

        // Runs on the UI thread; a null result re-registers the path so a later load event
        // retries.
        private void applyThumbnailBitmap(Bitmap bitmap, String path) {
            thumbnailData.thumbnail = bitmap;
            if (thumbnailData.thumbnail != null) {
                thumbnailData.thumbnailFit = computeFitScale(
                        thumbnailData.thumbnail.getWidth(), thumbnailData.thumbnail.getHeight());
                tileView.invalidate();
            } else {
                session.addAnnotation(path, 10000, imageListener);
            }
        }

        private void loadPageBitmap(String pathKey) {
            Bitmap bitmap = BitmapLoader.getInstance().combineBitmaps(session.getBookLanguage(), pageData.imagePaths, 1f, session.getEngineSettingsOwner().getSideIndex());
            post(() -> applyPageBitmap(bitmap, pathKey));
        }

        private void applyPageBitmap(Bitmap bitmap, String path) {
            pageData.fullBitmap = bitmap;
            if (pageData.fullBitmap != null) {
                // The fit scale from the bitmap's size replaces the one setViewport computed from
                // contentRect.
                pageData.fitScale = computeFitScale(pageData.fullBitmap.getWidth(), pageData.fullBitmap.getHeight());
                tileView.invalidate();
            } else {
                session.addAnnotation(path, 20000, imageListener);
            }
        }

        // Codes of 20000 and above are page images and 10000 to 19999 thumbnails; any error goes
        // to onLoadError. Each event marks the first matching path. When all flags are set, tiled
        // pages build the pyramid and start a visibility pass, other pages decode one bitmap in
        // the background, and onContentReady runs either way.
        @Override
        public void onEvent(String path, int type, int err) {
            if (err == 0) {
                // Events that arrive before the page is ready are dropped without marking
                // anything.
                if (!ready) {
                    return;
                }
                if (type >= 20000) {
                    for (int i = 0; i < pageData.imagePaths.length; i++) {
                        if (path.equals(pageData.imagePaths[i])) {
                            pageData.loaded[i] = true;
                            boolean allLoaded = true;
                            for (int j = 0; j < pageData.loaded.length; j++) {
                                if (!pageData.loaded[j]) {
                                    allLoaded = false;
                                    break;
                                }
                            }
                            if (allLoaded) {
                                if (usesTiles) {
                                    buildTiles();
                                    TileView tv = tileView;
                                    if (tv != null) {
                                        tv.scheduleVisibility();
                                    }
                                } else {
                                    new Thread(() -> loadPageBitmap(path)).start();
                                }
                                onContentReady();
                            }
                            break;
                        }
                    }
                } else if (type >= 10000) {
                    for (int i = 0; i < thumbnailData.thumbPaths.length; i++) {
                        if (path.equals(thumbnailData.thumbPaths[i])) {
                            thumbnailData.thumbLoaded[i] = true;
                            boolean allLoaded = true;
                            for (int j = 0; j < thumbnailData.thumbLoaded.length; j++) {
                                if (!thumbnailData.thumbLoaded[j]) {
                                    allLoaded = false;
                                    break;
                                }
                            }
                            if (allLoaded) {
                                new Thread(() -> loadThumbnailBitmap(path)).start();
                            }
                            break;
                        }
                    }
                }
            } else {
                onLoadError(err);
            }
        }
    };

    /**
     * Margin subtracted from each side of the viewport before fitting; 0 here.
     */
    protected int getViewMargin() {
        return 0;
    }

    /**
     * Animation loop on the UI thread that turns elapsed time into whole 10 ms steps and runs
     * scroll decay or eased zoom for each step. It reposts itself every 10 ms while a step reports
     * change. When nothing changes, it resets its timing and calls onScrollStopped and onIdle.
     */
    private final Runnable animationRunnable = new Runnable() {
        @Override
        public void run() {
            onAnimationTick();
            long currentTime = System.currentTimeMillis();
            // The first run counts as exactly one step. Later runs add the elapsed milliseconds
            // and keep the remainder: 5 left over plus 37 elapsed is 42, giving 4 steps with 2
            // carried.
            if (lastFrameTime == 0) {
                frameAccumulator = 10;
            } else {
                frameAccumulator += (int) (currentTime - lastFrameTime);
            }
            int frames = frameAccumulator / 10;
            frameAccumulator = frameAccumulator % 10;
            lastFrameTime = currentTime;
            // With no whole step yet, the loop just waits for the next tick.
            boolean changed = frames == 0;
            boolean zoomed = false;
            boolean scrolling = false;
            for (int i = 0; i < frames; i++) {
                switch (touchState) {
                case 1: {
                    // Momentum decays by 4% per step and moves the position only while either
                    // component is at least 0.05 pixels per step.
                    scrollVelocity.x *= 0.96f;
                    scrollVelocity.y *= 0.96f;
                    if (Math.abs(scrollVelocity.x) >= 0.05f || Math.abs(scrollVelocity.y) >= 0.05f) {
                        scrollPosition.offset(scrollVelocity.x, scrollVelocity.y);
                        scrolling = true;
                    }
                    // clampScrollPosition は渡した scrollPosition 自体を補正して返す
                    PointF clamped = clampScrollPosition(scrollPosition);
                    float x = clamped.x;
                    float y = clamped.y;
                    if (Math.round(x - scrollPosition.x) != 0) {
                        if (!zoomed) {
                            x = GeometryUtils.lerp(scrollPosition.x, x, 0.1f);
                        }
                        scrollPosition.x = x;
                        scrollVelocity.x = 0.0f;
                        scrolling = true;
                    }
                    if (Math.round(y - scrollPosition.y) != 0) {
                        if (!zoomed) {
                            y = GeometryUtils.lerp(scrollPosition.y, y, 0.1f);
                        }
                        scrollPosition.y = y;
                        scrollVelocity.y = 0.0f;
                        scrolling = true;
                    }
                    break;
                }
                // Eases currentScale by 10% of the remaining gap per step around zoomFocus,
                // shifting the scroll so the focus stays fixed on screen. Going from 1 toward 2
                // gives 1.1 and d = 1.1; focus (100, 50) moves the scroll by (10, 5) and becomes
                // (110, 55). Gaps under 0.0005 snap to the target.
                case 2: {
                    boolean scaled = true;
                    if (Math.abs(currentScale - targetScale) > 0.0005f) {
                        float newScale = GeometryUtils.lerp(currentScale, targetScale, 0.1f);
                        float dScale = newScale / currentScale;
                        scrollPosition.offset(zoomFocus.x * (dScale - 1.0f), zoomFocus.y * (dScale - 1.0f));
                        zoomFocus.set(zoomFocus.x * dScale, zoomFocus.y * dScale);
                        currentScale *= dScale;
                    } else if (Math.abs(currentScale - targetScale) != 0.0f) {
                        currentScale = targetScale;
                    } else {
                        scaled = false;
                    }
                    if (scaled) {
                        clampScrollPosition(scrollPosition);
                        zoomed = true;
                        scrolling = true;
                    }
                    break;
                }
                }
                // Movement resets the scrollbar timer, so stepFade keeps reporting change and the
                // loop stays alive while anything moves.
                if (scrolling) {
                    showScrollbars();
                }
                // changed reflects only the last step's fade result.
                changed = stepScrollbarFade();
            }
            if (changed) {
                postDelayed(animationRunnable, 10L);
            } else {
                frameAccumulator = 0;
                lastFrameTime = 0L;
                onScrollStopped(getResources().getInteger(IntegerResources.scrollStopDuration));
                onIdle();
            }
            if (changed) {
                onScrollingChanged(true);
            }
        }
    };

    /**
     * Called at the start of every animation tick; empty here.
     */
    public void onAnimationTick() {
    }

    protected boolean stepScrollbarFade() {
        return tileView.stepFade();
    }

    protected void showScrollbars() {
        tileView.resetFadeTimer();
    }

    /**
     * Cancels the pending tick and resets timing; onIdle fires only if an animation had been
     * running.
     */
    void stopAnimation() {
        if (lastFrameTime != 0) {
            onIdle();
        }
        removeCallbacks(animationRunnable);
        frameAccumulator = 0;
        lastFrameTime = 0L;
    }

    protected void onCleanup() {
    }

    /**
     * Full-image state: per-path loaded flags, the combined bitmap or the tile pyramid, the fit
     * scale, and the tile level chosen by the last visibility pass.
     */
    private static class PageData {
        private float fitScale = 1f;
        private int currentLevel = 0;
        private TileMap tiles = null;
        private final boolean[] loaded;
        private final String[] imagePaths;
        protected Bitmap fullBitmap = null;

        private PageData(String[] paths) {
            imagePaths = paths;
            // loaded stays null when there are no paths.
            loaded = paths != null ? new boolean[paths.length] : null;
        }
    }

    private static class ThumbnailData {
        private float thumbnailFit = 1f;
        private final boolean[] thumbLoaded;
        private Bitmap thumbnail;
        private final String[] thumbPaths;

        private ThumbnailData(String[] paths) {
            thumbPaths = paths;
            thumbLoaded = new boolean[paths.length];
            thumbnail = null;
        }
    }

    /**
     * Builds one tile pyramid for all page items placed side by side: the total width is the sum
     * of the image widths and the height is the tallest image's. The level array comes from the
     * first image with metadata, and each later image appends its tiles to the same levels. Images
     * without metadata are skipped.
     */
    void buildTiles() {
        pageData.tiles = new TileMap();
        int posX = 0;
        for (BookInfo.PageInfo.PageSpread.PageImage entry : pageEntries) {
            String path = entry.getSrc();
            TileMapMetadata meta = BitmapLoader.getInstance().readInfo(session.getLocalizedText(path));
            if (meta == null) {
                continue;
            }
            String dir = StringUtils.nullToEmpty(FileUtils.parentPath(path));
            pageData.tiles.setWidth(pageData.tiles.getWidth() + meta.getWidth());
            pageData.tiles.setHeight(Math.max(pageData.tiles.getHeight(), meta.getHeight()));
            if (singleImage) {
                // For a single image, the item's left edge is converted to image pixels: meta
                // width 2000, item width 1000 and left 1000 give posX 2000. Spread pages keep posX
                // at 0.
                posX = meta.getWidth() * entry.getLeft() / entry.getWidth();
            }
            List<TileMapMetadata.Layer> layers = meta.getLayers();
            int layerCount = layers.size();
            TileMap.TilePage[] levels = pageData.tiles.getPages();
            if (levels == null) {
                levels = new TileMap.TilePage[layerCount];
                for (int lvl = 0; lvl < layerCount; lvl++) {
                    levels[lvl] = new TileMap.TilePage();
                }
                pageData.tiles.setPages(levels);
            }
            for (int lvl = 0; lvl < layerCount; lvl++) {
                TileMapMetadata.Layer layer = layers.get(lvl);
                TileMap.TilePage tilePage = levels[lvl];
                // Layer level n is the image at 1/2^(n-1) of full size: level 1 is full size,
                // level 2 half.
                int w = meta.getWidth() / (int) Math.pow(2.0, layer.getLevel() - 1);
                int h = meta.getHeight() / (int) Math.pow(2.0, layer.getLevel() - 1);
                tilePage.setWidth(tilePage.getWidth() + w);
                tilePage.setHeight(Math.max(tilePage.getHeight(), h));
                ArrayList<TileMapMetadata.Layer.LayerImage> tileImages = layer.getImages();
                int tileCount = tileImages.size();
                TileMap.Tile[] tileArray = new TileMap.Tile[tileCount];
                for (int t = 0; t < tileCount; t++) {
                    TileMapMetadata.Layer.LayerImage imgEntry = tileImages.get(t);
                    TileMap.Tile tile = new TileMap.Tile();
                    tileArray[t] = tile;
                    tile.setPath(FileUtils.joinPath(dir, imgEntry.getSrc()));
                    // cols is the ceiling of w divided by the tile width: w 1000 with 256-pixel
                    // tiles gives 4 columns, so tile 5 sits at column 1, row 1.
                    int cols = (w - 1) / meta.getTileWidth() + 1;
                    int tx = posX / (int) Math.pow(2.0, layer.getLevel() - 1);
                    int tileX = (t % cols) * meta.getTileWidth() + tx;
                    int tileY = t / cols * meta.getTileHeight();
                    // 画像の右端・下端を越えるタイルは端で切り詰める
                    int right = (tileX + meta.getTileWidth() > posX + entry.getWidth()
                            ? posX + entry.getWidth() - tileX : meta.getTileWidth()) + tileX;
                    int bottom = (tileY + meta.getTileHeight() > entry.getHeight()
                            ? entry.getHeight() - tileY : meta.getTileHeight()) + tileY;
                    tile.setRect(tileX, tileY, right, bottom);
                }
                // Tiles of later images are appended after the earlier ones, so indexes of tiles
                // already built don't change.
                TileMap.Tile[] existing = tilePage.getTiles();
                if (existing != null) {
                    TileMap.Tile[] merged = new TileMap.Tile[existing.length + tileArray.length];
                    System.arraycopy(existing, 0, merged, 0, existing.length);
                    System.arraycopy(tileArray, 0, merged, existing.length, tileArray.length);
                    tileArray = merged;
                }
                tilePage.setTiles(tileArray);
            }
        }
    }

    /**
     * Chooses a page's default alignment: FIT_CENTER for single images and for sections with at
     * most one item. In a spread, an item whose left edge is past 0 uses FIT_START and the other
     * uses FIT_END, so clampScrollPosition places short content against the left or right edge
     * respectively.
     */
    static class PageScaleInfo {
        public final int pageIndex;
        public final ImageView.ScaleType defaultScaleType;

        PageScaleInfo(int index, boolean single, int page) {
            pageIndex = page;
            ReaderSettings session = ReaderSettings.getInstance();
            int contentIdx = session.getEngineSettingsOwner().getSectionIndex(index, single);
            ArrayList<BookInfo.PageInfo.PageSpread.PageImage> entries = !single ? session.getEngineSettingsOwner().getPageItems(contentIdx) : null;
            if (single || entries == null || entries.size() <= 1) {
                defaultScaleType = ImageView.ScaleType.FIT_CENTER;
            } else {
                BookInfo.PageInfo.PageSpread.PageImage entry = session.getEngineSettingsOwner().getPageItem(index);
                defaultScaleType = (entry != null && entry.getLeft() > 0) ? ImageView.ScaleType.FIT_START : ImageView.ScaleType.FIT_END;
            }
        }
    }

    /**
     * Fit scale for content of the given size in the viewport minus margins on both sides, taking
     * the smaller of the two axes so the whole content fits.
     */
    float computeFitScale(int contentW, int contentH) {
        return Math.min(
                GeometryUtils.ratio(contentW, viewportRect.width() - getViewMargin() * 2),
                GeometryUtils.ratio(contentH, viewportRect.height() - getViewMargin() * 2));
    }

    /**
     * Maps a content rect to screen pixels using the fine scale and the current scroll.
     */
    void transformRect(Rect src, Rect dst) {
        float scale = getFineScale();
        DisplayUtils.setScaledRect(src, dst, scale, getScrollPositionX(), getScrollPositionY());
    }

    void transformRectF(RectF src, Rect dst) {
        float scale = getFineScale();
        DisplayUtils.setScaledRectF(src, dst, scale, getScrollPositionX(), getScrollPositionY());
    }

    /**
     * Maps a screen point to page content units. absolute adds the spread offset, giving the
     * spread-wide coordinates that notes are stored in.
     */
    Point toContentPoint(float screenX, float screenY, boolean absolute) {
        Point result = new Point();
        float scale = getFineScale();
        result.x = GeometryUtils.toContent(screenX, getScrollPositionX(), scale);
        result.y = GeometryUtils.toContent(screenY, getScrollPositionY(), scale);
        if (absolute && !singleImage) {
            result.offset(offsetX, offsetY);
        }
        return result;
    }

    /**
     * Frees the tile pyramid, full bitmap and thumbnail; the page draws no image until they are
     * loaded again.
     */
    protected void recycleBitmaps() {
        if (pageData.tiles != null) {
            pageData.tiles.release();
        }
        if (pageData.fullBitmap != null) {
            pageData.fullBitmap.recycle();
            pageData.fullBitmap = null;
        }
        if (thumbnailData.thumbnail != null) {
            thumbnailData.thumbnail.recycle();
            thumbnailData.thumbnail = null;
        }
    }

    protected void onDrawOverlay(Canvas canvas) {
    }

    /**
     * Names for the touchAction codes; an unknown code comes back as its number.
     */
    String getStringAction() {
        switch (touchAction) {
        case 0:
            return "TOUCH_ACTION_NONE";
        case 1:
            return "TOUCH_ACTION_PINCHING";
        case 2:
            return "TOUCH_ACTION_SCROLLING";
        case 3:
            return "TOUCH_ACTION_SWIPING";
        case 4:
            return "TOUCH_ACTION_FLING";
        default:
            return String.valueOf(touchAction);
        }
    }

    /**
     * Average of the per-axis ratios between viewport and contentRect, used by resetZoom as a
     * candidate maximum.
     */
    float getZoomScale() {
        return (GeometryUtils.ratio(viewportRect.width(), contentRect.width()) + GeometryUtils.ratio(viewportRect.height(), contentRect.height())) / 2.0f;
    }

    float getThumbnailScale() {
        return currentScale * thumbnailData.thumbnailFit;
    }

    /**
     * Screen pixels per content pixel, used by every drawing and hit-testing helper.
     */
    float getFineScale() {
        return currentScale * pageData.fitScale;
    }

    /**
     * Level n coordinates are multiplied by 2^n: at fine scale 0.5, level 2 rects draw at scale 2.
     */
    float getTileScale(int level) {
        return currentScale * pageData.fitScale * (int) Math.pow(2.0, level);
    }

    float getCurrentScale() {
        return currentScale;
    }

    /**
     * The cast truncates toward zero, so a centring offset of -100.5 becomes -100.
     */
    int getScrollPositionX() {
        return (int) scrollPosition.x;
    }

    int getScrollPositionY() {
        return (int) scrollPosition.y;
    }

    public int getIndex() {
        return pageIndex;
    }

    public ImageView.ScaleType getScaleType() {
        return scaleType;
    }

    public static Bitmap decodeBitmap(Resources resources, int resId) {
        return BitmapFactory.decodeResource(resources, resId);
    }

    /**
     * Half-open: right and bottom are excluded.
     */
    public static boolean containsInRect(int left, int top, int right, int bottom, int x, int y) {
        return x >= left && x < right && y >= top && y < bottom;
    }

    /**
     * Resolves a named click area to a rect in page coordinates, or null for an empty name or an
     * unknown area. Layer-1 areas are percentages of the viewport expressed in content units and
     * centred on the content; other areas use their own rect. Both are shifted by the spread
     * offset for pages inside a spread.
     */
    Rect regionToRect(String region) {
        if (TextUtils.isEmpty(region)) {
            return null;
        }
        BookInfo.PageInfo.ClickArea spot = session.getEngineSettingsOwner().getField(contentId, region);
        Rect result = null;
        if (spot != null) {
            if (spot.getLayer() == 1) {
                // Content 1000×1500 in a 1080×1920 viewport gives scale 1.08 and a 1000×1778 box.
                // The vertical shift is (1500 - 1778) / 2 = -139, so y 0% lands 139 units above
                // the content top.
                float scale = Math.min((float) viewportRect.width() / contentRect.width(), (float) viewportRect.height() / contentRect.height());
                int contentW = Math.round(viewportRect.width() / scale);
                int contentH = Math.round(viewportRect.height() / scale);
                result = new Rect(Math.round(spot.getX() * (float) contentW / 100.0f), Math.round(spot.getY() * (float) contentH / 100.0f), Math.round((float) contentW * (spot.getX() + spot.getWidth()) / 100.0f), Math.round((float) contentH * (spot.getY() + spot.getHeight()) / 100.0f));
                if (!singleImage) {
                    result.offset(-offsetX, -offsetY);
                }
                result.offset((contentRect.width() - contentW) / 2, (contentRect.height() - contentH) / 2);
            } else {
                result = spot.getRect();
                if (!singleImage) {
                    result.offset(-offsetX, -offsetY);
                }
            }
        }
        return result;
    }
}
