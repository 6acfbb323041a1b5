/*
 * Stacks a page's content as a tile view, an annotation layer and an overlay view, and adds player
 * and embedded-HTML views for its objects once the layout is known. The host calls
 * enterSelectionMode to fetch images and start overlay polling, and exitSelectionMode to undo
 * that. Once content is ready, zoom resets and overlays reload. Highlight rectangles are kept in
 * content coordinates and mapped to the screen with transformRect each time they are drawn.
 * Touches go through a hand-written pinch handler and a GestureDetector: pinches and double taps
 * zoom, taps hit overlays from the last one back, and drags and base-zoom flings go to the
 * listener.
 */
package jp.co.dalvozo.viewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

import java.util.ArrayList;

import app.book.BookInfo;
import app.book.MeclDocument;
import app.util.GeometryUtils;

/**
 * The page view of both page viewers: one page, or one spread in spread mode, drawn from its
 * images or tiles, with its links, media, notes and search highlights, zoomed and panned by touch.
 * Taps, long presses, flings and drags it can't use itself go to the host's {@link ViewerCallback}.
 */
public class BookPageView extends PageView2 {

    private final OverlayView overlayView;
    private final AnnotationLayer annotationLayer;
    private final GestureDetector gestures;
    /**
     * Highlight rectangles in content coordinates. Each show call clears and refills the list, and
     * onDrawOverlay maps them to the screen.
     */
    final ArrayList<Rect> highlights = new ArrayList<>();
    private final Paint highlightPaint = new Paint();
    private final Paint markerPaint = new Paint();
    /**
     * Set when the detector reports a scroll. On the next up or cancel it is cleared and the
     * enclosing PageViewer settles; a base-zoom fling clears it first, so no settling follows.
     */
    private boolean dragging;
    /**
     * True once removeWebLayer has taken out an HTML view, so that ensureWebLayer rebuilds the
     * item views.
     */
    private boolean webLayerRemoved;

    public BookPageView(Context context, int index, boolean spread, ImageView.ScaleType type, Rect viewport, ViewerCallback callback) {
        this(context, index, spread, callback);
        // The scale type is set after the delegating constructor has run, and the viewport is
        // applied after that.
        scaleType = type;
        initHighlighter(viewport);
    }

    public BookPageView(Context context, int index, boolean spread, ViewerCallback callback) {
        super(context, index, spread, callback);
        tileView = new TileView(context);
        // Children are added in the order tile, annotation, overlay, so the overlay draws on top;
        // item views added later in onLayoutUpdated stack above all three.
        addView(tileView, pageLayoutParams);
        annotationLayer = new AnnotationLayer(context, false);
        addView(annotationLayer, pageLayoutParams);
        overlayView = new OverlayView(context);
        addView(overlayView, pageLayoutParams);
        // Highlights are a translucent yellow (alpha 96 of 255), and tap-area markers a fainter
        // blue (alpha 64).
        highlightPaint.setColor(Color.argb(96, 255, 235, 59));
        markerPaint.setColor(Color.argb(64, 33, 150, 243));
        gestures = new GestureDetector(context, new Gestures());
    }

    /** Sets the area the page is shown in. */
    public void initHighlighter(Rect viewport) {
        setViewport(viewport);
    }

    /** The page is on screen or next to it: its images are fetched and it takes touches. */
    public void enterSelectionMode() {
        ready = true;
        requestImages();
        overlayView.schedulePoll();
    }

    public void exitSelectionMode() {
        // Undoes enterSelectionMode and also removes every item view and recycles the bitmaps, so
        // coming back needs fresh images and item views rebuilt by onLayoutUpdated.
        ready = false;
        stopAnimation();
        unregisterImageListener();
        overlayView.stopPoll();
        releaseItems();
        recycleBitmaps();
    }

    @Override
    protected void onContentReady() {
        resetZoom();
        reloadOverlays();
        invalidateLayers();
    }

    /** Builds the views of the page's objects: a player for media, a web view for HTML packages. */
    @Override
    protected void onLayoutUpdated() {
        // Item views are built only while itemViews is null; releaseItems nulls it to allow a
        // rebuild. Existing items are still laid out on every call.
        if (overlays != null && itemViews == null) {
            itemViews = new ArrayList<>();
            for (Flags flags : overlays) {
                // Only type 2 objects whose first openable link type is media (0x3nn or 0x4nn) or
                // an HTML package (0x7nn) get a view; the rest stay plain tap areas.
                if (flags.getType() != 2 || !(flags.isMediaLink() || flags.isDialogLink())) {
                    continue;
                }
                MeclDocument.LinkGroup.Link link = session.getEngineSettingsOwner().getFirstFormat(flags.getId());
                // An object whose asset has no first format gets no view and no error.
                if (link == null) {
                    continue;
                }
                if (flags.isMediaLink()) {
                    PlayerView player = new PlayerView(getContext());
                    addView(player, pageLayoutParams);
                    player.openContent(link.getUri(), flags.getLinkType(), new MediaCallback(flags));
                    // The first argument marks the kind: 1 for media on a surface (video types), 2
                    // for other media such as audio, 3 for an HTML view. removeWebLayer takes out
                    // the items whose index is 3.
                    itemViews.add(new OverlayItem(Flags.hasSurface(flags.getLinkType()) ? 1 : 2, player, flags, player));
                } else {
                    EmbeddedContentView view = new EmbeddedContentView(getContext());
                    view.load(session.getBookLanguage(), link.getUri());
                    addView(view, pageLayoutParams);
                    itemViews.add(new OverlayItem(3, view, flags, view));
                }
            }
        }
        layoutItems();
    }

    private void layoutItems() {
        if (itemViews != null) {
            for (OverlayItem item : itemViews) {
                // Items are placed from the current scroll offset and scale, so this must run
                // again after every pan or zoom, as onScrollingChanged does.
                item.layoutItem(getScrollPositionX(), getScrollPositionY(), getFineScale());
            }
        }
    }

    private void releaseItems() {
        if (itemViews != null) {
            for (OverlayItem item : itemViews) {
                // Each item is dismissed before its view is removed. Nulling the list afterwards
                // lets onLayoutUpdated build it again.
                item.onItemDismissed();
                removeView(item.getItemView());
            }
            itemViews = null;
        }
    }

    @Override
    protected void onScrollingChanged(boolean scrolling) {
        invalidateLayers();
        layoutItems();
    }

    @Override
    protected void onLoadError(int errorCode) {
        listener.onError(errorCode);
    }

    private void invalidateLayers() {
        tileView.invalidate();
        annotationLayer.invalidate();
        overlayView.invalidate();
    }

    /** Search highlights, and the tap areas of links when the reader has them marked. */
    @Override
    protected void onDrawOverlay(Canvas canvas) {
        // One scratch rectangle is reused for every mapped rectangle.
        Rect screen = new Rect();
        for (Rect rect : highlights) {
            transformRect(screen, rect);
            canvas.drawRect(screen, highlightPaint);
        }
        // Markers cover every overlay, not only those with item views, and are drawn only while
        // the reader's tap-area preference is on.
        if (overlays != null && session.getPreferences().isDisplayTapArea()) {
            for (Flags flags : overlays) {
                transformRect(screen, flags.getRect());
                canvas.drawRect(screen, markerPaint);
            }
        }
    }

    /** Stops the page's media, as when the page moves off screen. */
    public void stopPlayback() {
        if (itemViews != null) {
            for (OverlayItem item : itemViews) {
                item.onItemStop();
            }
        }
    }

    /** Lets the page's media show again after the page came back. */
    public void resumePlayback() {
        if (itemViews != null) {
            for (OverlayItem item : itemViews) {
                item.updateItemVisibility();
            }
        }
    }

    /** Stops the page's media; true when every piece of it can be left. */
    public boolean hasVisibleLinks() {
        boolean canClose = true;
        if (itemViews != null) {
            for (OverlayItem item : itemViews) {
                // canClose ANDs the result of every item, so a single false makes the whole result
                // false. Because &= does not short-circuit, every item is still updated and
                // stopped.
                canClose &= item.updateItemVisibility();
                item.onItemStop();
            }
        }
        return canClose;
    }

    public void cancelSelection() {
        highlights.clear();
        invalidateLayers();
    }

    /** Redraws the page's layers, after annotations or the tap-area setting changed. */
    public void showHighlights() {
        invalidateLayers();
    }

    /** Sets the text of a note. */
    public void showTextHighlight(int noteId, String text) {
        annotationLayer.updateText(noteId, text);
    }

    /** Starts the page's first piece of media. */
    public void play() {
        if (itemViews != null && !itemViews.isEmpty()) {
            // Only the first item in build order is considered. Playback starts at position 0,
            // playing, not full screen.
            OverlayItem item = itemViews.get(0);
            if (item.getItemView() instanceof PlayerView) {
                ((PlayerView) item.getItemView()).play(new RegionData(0, true, false));
            }
        }
    }

    public void resumeAnimations() {
        scheduleAnimation();
    }

    /** Ends a fling or zoom that is still running. */
    public void abortScroll() {
        stopAnimation();
    }

    public void setState(int duration) {
        onScrollStopped(duration);
    }

    /**
     * Pans a zoomed page by a drag; returns the part of {@code dx} (or, in the vertical viewer,
     * {@code dy}) the page did not use, which moves the viewer instead.
     */
    public float consumeScroll(float dx, float dy, int offset) {
        if (isAtBaseZoom()) {
            // At base zoom the page never pans, so the whole drag along the viewer's axis is
            // handed back.
            return getParent() instanceof VerticalViewerLayout ? dy : dx;
        }
        float beforeX = scrollPosition.x;
        float beforeY = scrollPosition.y;
        scrollPosition.offset(dx, dy);
        // Clamping can shorten the move, and the shortfall on the viewer's axis is returned.
        // Example: in a horizontal viewer, dx 30 with 10 pixels left before the edge moves the
        // page 10 and returns 20.
        clampScrollPosition(scrollPosition);
        onScrollingChanged(true);
        return getParent() instanceof VerticalViewerLayout ? dy - (scrollPosition.y - beforeY) : dx - (scrollPosition.x - beforeX);
    }

    public void stopContent(boolean release) {
        if (release) {
            releaseItems();
        } else {
            stopPlayback();
        }
    }

    /** Highlights the areas of a search hit: the fields of the asset whose keys are given. */
    public void showHighlight(String assetId, ArrayList<String> keys) {
        highlights.clear();
        for (String key : keys) {
            // Each key is looked up as a field of the asset in this content. A key with no field
            // or no mappable region is skipped, so the list may end up shorter than keys, or
            // empty.
            BookInfo.PageInfo.ClickArea area = session.getEngineSettingsOwner().getFieldByKeys(contentId, assetId, key);
            Rect rect = area != null ? regionToRect(area.getId()) : null;
            if (rect != null) {
                highlights.add(rect);
            }
        }
        invalidateLayers();
    }

    /** Highlights the links of one asset. */
    public void showText(String assetId) {
        highlights.clear();
        if (overlays != null) {
            for (Flags flags : overlays) {
                // assetId must not be null, since equals is called on it. Each match gets a copy
                // of its rectangle, so the highlight list never shares a Rect with the overlay.
                if (assetId.equals(flags.getId())) {
                    highlights.add(new Rect(flags.getRect()));
                }
            }
        }
        invalidateLayers();
    }

    /** Shows the page's HTML packages while it is the current page. */
    public void ensureWebLayer() {
        // After HTML views were removed, all item views are released, media included, and the next
        // call rebuilds the full list. Otherwise an existing list is only laid out again.
        if (webLayerRemoved) {
            webLayerRemoved = false;
            releaseItems();
        }
        onLayoutUpdated();
    }

    public void removeWebLayer() {
        if (itemViews != null) {
            // The loop runs over a copy because matching items are removed from itemViews inside
            // it, which would otherwise throw ConcurrentModificationException.
            for (OverlayItem item : new ArrayList<>(itemViews)) {
                if (item.getItemIndex() == 3) {
                    item.onItemDismissed();
                    removeView(item.getItemView());
                    itemViews.remove(item);
                    webLayerRemoved = true;
                }
            }
        }
    }

    public void showPageFooter() {
        overlayView.setVisibility(View.VISIBLE);
    }

    public void hidePageFooter() {
        overlayView.setVisibility(View.INVISIBLE);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            onTouchDown(event);
            touchOrigin.set(event.getX(), event.getY());
        } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
            // touchState 2 marks a pinch from the moment a second finger goes down.
            touchState = 2;
            // pinchStartScale holds the previous distance between the fingers, not a scale. Each
            // move multiplies the scale by new distance over previous distance and then stores the
            // new distance. Example: going from 200 to 220 pixels gives a ratio of 1.1, so
            // currentScale 2.0 becomes 2.2.
            pinchStartScale = GeometryUtils.distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
        } else if (action == MotionEvent.ACTION_MOVE && touchState == 2 && event.getPointerCount() >= 2) {
            float distance = GeometryUtils.distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
            float ratio = distance / pinchStartScale;
            touchAction = 1;
            currentScale *= ratio;
            // currentScale follows the fingers freely, while targetScale is held between baseScale
            // and maxScale.
            targetScale = Math.min(Math.max(currentScale, baseScale), maxScale);
            zoomFocus.set((event.getX(0) + event.getX(1)) / 2f + scrollPosition.x, (event.getY(0) + event.getY(1)) / 2f + scrollPosition.y);
            // The offset grows by the focus point times (ratio − 1), so the content point between
            // the fingers stays under them. Example: focus 500 and ratio 1.1 shift the offset by
            // 50.
            scrollPosition.offset(zoomFocus.x * (ratio - 1f), zoomFocus.y * (ratio - 1f));
            clampScrollPosition(scrollPosition);
            pinchStartScale = distance;
            onScrollingChanged(true);
            // Pinch moves return here and never reach the gesture detector.
            return true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (touchAction == 1) {
                // A gesture that zoomed (touchAction 1) ends with beginFling.
                beginFling();
            }
            onTouchUp(event);
            // The detector still gets the up event so it can report taps and flings. onFling may
            // clear dragging before the check below.
            gestures.onTouchEvent(event);
            if (dragging) {
                dragging = false;
                settleViewer();
            }
            return true;
        }
        gestures.onTouchEvent(event);
        return true;
    }

    /** After a drag the viewer that holds the page moves to the page nearest its centre. */
    private void settleViewer() {
        ViewParent parent = getParent();
        // The walk goes up through every parent because the page may sit inside wrapper views.
        // With no PageViewer ancestor, nothing happens.
        while (parent != null && !(parent instanceof PageViewer)) {
            parent = parent.getParent();
        }
        if (parent != null) {
            ((PageViewer) parent).refreshCenterPage();
        }
    }

    private Flags findOverlay(Point point) {
        if (overlays != null) {
            // The search runs from the last overlay back, so where rectangles overlap, the one
            // later in the list takes the tap.
            for (int i = overlays.size() - 1; i >= 0; i--) {
                if (overlays.get(i).getRect().contains(point.x, point.y)) {
                    return overlays.get(i);
                }
            }
        }
        return null;
    }

    private class Gestures extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // The tap is mapped to content coordinates to match overlay rectangles; long presses
            // pass true here instead.
            Point point = toContentPoint(e.getX(), e.getY(), false);
            Flags flags = findOverlay(point);
            if (flags != null) {
                Rect screen = new Rect();
                transformRect(screen, flags.getRect());
                // Media links get a play-from-start state. If the listener declines the link tap,
                // the tap falls through to a plain page tap.
                RegionData region = flags.isMediaLink() ? new RegionData(0, true, false) : null;
                if (listener.onLinkTapped(pageIndex, flags, screen, region)) {
                    return true;
                }
            }
            return listener.onPageTap(pageIndex, e.getX(), e.getY());
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A double tap toggles between base zoom and the second zoom step, zooming around the
            // tapped point in content coordinates.
            targetScale = isAtBaseZoom() ? zoomScales[1] : baseScale;
            zoomFocus.set(e.getX() + scrollPosition.x, e.getY() + scrollPosition.y);
            beginFling();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Point point = toContentPoint(e.getX(), e.getY(), true);
            // The text id under the press is looked up in content coordinates, while the listener
            // gets the screen coordinates.
            String pageId = session.getEngineSettingsOwner().getTextAtPoint(contentId, point.x, point.y);
            listener.onPageLongPress(pageId, e.getX(), e.getY());
            listener.onSelectionGesture(e.getX(), e.getY());
        }

        @Override
        public boolean onScroll(MotionEvent down, MotionEvent e, float dx, float dy) {
            // During a pinch, scrolls are ignored so that the fingers don't also drag the viewer.
            if (touchState == 2) {
                return false;
            }
            dragging = true;
            touchAction = 2;
            listener.onUserInteraction();
            // The drag is reported to the listener rather than panning this view.
            listener.onScroll(pageIndex, dx, dy);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent down, MotionEvent e, float vx, float vy) {
            // A page turn counts only at base zoom and when the motion runs mostly along the
            // viewer's axis. A negative velocity (leftward or upward) goes forward. Example: in a
            // horizontal viewer, vx −1200 with vy 300 turns forward.
            if (!isAtBaseZoom() || touchState == 2) {
                return false;
            }
            boolean vertical = getParent() instanceof VerticalViewerLayout;
            float velocity = vertical ? vy : vx;
            if (Math.abs(velocity) < Math.abs(vertical ? vx : vy)) {
                return false;
            }
            dragging = false;
            return velocity < 0 ? listener.onForwardGesture(pageIndex) : listener.onBackwardGesture(pageIndex);
        }
    }

    /** Media played in place: its controls can ask for a page, or for full screen. */
    private class MediaCallback implements ViewerCallback2 {
        private final Flags flags;

        MediaCallback(Flags flags) {
            this.flags = flags;
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onPageSelected(int position) {
            // The reader turns the position into text, and that text is passed on as the
            // navigation target.
            listener.onNavigationRequested(pageIndex, session.getEngineSettingsOwner().getItemText(position));
        }

        @Override
        public void onItemSelected(RegionData item) {
            // A request from the player is handled as a tap on its own link, carrying the state
            // the player reports.
            Rect screen = new Rect();
            transformRect(screen, flags.getRect());
            listener.onLinkTapped(pageIndex, flags, screen, item);
        }
    }
}
