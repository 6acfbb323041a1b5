/*
 * Adds an editable annotation layer over a tile-rendered page and handles pinch-zoom and
 * two-finger panning itself. The inner edit layer routes single-pointer touches by the annotation
 * store's mode: pen strokes in mode 1, text notes in mode 2 and straight lines in mode 3, with
 * note hit-testing on touch-down in modes 0 and 2. Multi-pointer gestures are handed to the outer
 * view's dispatchTouch. While a pen stroke is drawn, the layer paints a bitmap snapshot of earlier
 * strokes plus the live point list instead of redrawing every stroke as vectors. The layer is
 * created by a posted call once content is ready and removed by exitEditMode. attachCallback must
 * run before touches or tool changes reach the view, because callback is dereferenced without a
 * null check.
 */
package jp.co.dalvozo.viewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.Toast;

import annotation.input.InputSheet;
import annotation.input.LineAnnotation;
import annotation.input.StrokeData;
import annotation.input.TextAnnotation;
import annotation.input.ViewerAnnotation;

import app.book.BookInfo;
import app.book.MeclDocument;
import app.util.GeometryUtils;

import jp.co.dalvozo.library.ResourceIdTable;


import java.util.ArrayList;
import java.util.Date;

/**
 * Page view that owns one AnnotationEditLayer, which exists only between onContentReady and
 * exitEditMode. It forwards note edits, selections and tool changes to that layer, and it turns
 * pinch and drag gestures into changes of scale and scroll position.
 */
@SuppressLint("ViewConstructor")
public class AnnotationView extends PageView2 {
    /**
     * Transparent child view that holds the per-gesture drawing state. points is the live pen
     * stroke in content coordinates, startPoint is the anchor of a line being drawn, and
     * cacheBitmap is a snapshot of the rendered layer.
     */
    private final class AnnotationEditLayer extends PageView2.AnnotationLayer {
        private final String tag = AnnotationEditLayer.class.getSimpleName();

        /**
         * Mirrors the points of the stroke being drawn so drawPathAnnotation can preview it on top
         * of cacheBitmap. It is created lazily on the first pen move and cleared on every pen
         * release.
         */
        protected ArrayList<Point> points = null;
        protected Point startPoint = null;
        protected Bitmap cacheBitmap = null;
        /**
         * When true, drawPathAnnotation redraws every annotation as vector paths; when false in
         * mode 1, it paints the bitmap snapshot plus the live stroke instead.
         */
        protected boolean cacheReady = true;

        public AnnotationEditLayer(Context context) {
            super(context, true);
        }

        /**
         * On down, loads the sheet and starts a zero-length line at the touch point, or erases a
         * shape when tool 3 is active. Moves stretch the line along one axis, and up ends the line
         * and re-snapshots the layer.
         */
        private void onLineTouch(MotionEvent event) {
            int action = event.getActionMasked();

            if (action == MotionEvent.ACTION_DOWN) {
                annotationPage = annotationStore.getInputSheet(getContext(), AnnotationView.this.contentLabel);
                selectedAnnotation = new LineAnnotation(getContext());
                startPoint = AnnotationView.this.toContentPoint(event.getX(), event.getY(), true);

                // With tool 3 active, a down erases the shape under the point instead of adding a
                // line, and the toggle is reported off whether or not anything was erased.
                if (annotationStore.isToolActive(3)) {
                    if (annotationPage.eraseShapeAt(startPoint.x, startPoint.y)) {
                        invalidate();
                    }
                    callback.onToggleChanged(false);
                } else if (selectedAnnotation instanceof LineAnnotation) {
                    LineAnnotation lineAnnotation = (LineAnnotation) selectedAnnotation;

                    lineAnnotation.setStartPoint(startPoint.x, startPoint.y);
                    // Start and end are set to the same point, so the line has zero length until
                    // the first move.
                    lineAnnotation.setEndPoint(startPoint.x, startPoint.y);
                    callback.onStateChanged(annotationStore.canUndo(), annotationStore.canRedo());
                    // The line joins the sheet on down, so later moves only change its end point
                    // and need no further add.
                    annotationPage.addInputData(lineAnnotation);
                }

                // Returning here skips the shared invalidate, so a new line first appears on the
                // next move.
                return;
            } else if (action == MotionEvent.ACTION_MOVE) {
                // Moves that arrive without a started line, such as after an up has cleared
                // selectedAnnotation, are ignored.
                if ((startPoint == null) || !(selectedAnnotation instanceof LineAnnotation)) {
                    return;
                }

                LineAnnotation lineAnnotation = (LineAnnotation) selectedAnnotation;
                Point movePoint = AnnotationView.this.toContentPoint(event.getX(), event.getY(), true);

                // keep the line horizontal or vertical
                if (Math.abs(startPoint.x - movePoint.x) > Math.abs(startPoint.y - movePoint.y)) {
                    // Example: start (100,100) and move (160,120) give |dx|=60 > |dy|=20, so the
                    // end becomes (160,100). Equal deltas fall to the vertical branch.
                    lineAnnotation.setEndPoint(movePoint.x, startPoint.y);
                } else {
                    lineAnnotation.setEndPoint(startPoint.x, movePoint.y);
                }
            } else if (action == MotionEvent.ACTION_UP) {
                // Clearing selectedAnnotation makes any later moves in this gesture no-ops until
                // the next down.
                selectedAnnotation = null;
                refreshCache();
            } else {
                return;
            }

            invalidate();
        }

        /**
         * Acts only on the finger lift. A lift that follows a note selection just clears that
         * selection; otherwise it reports the content point through onValuePicked, unless tool 2
         * is active or the page already holds 10 notes.
         */
        private void onTextTouch(MotionEvent event) {
            int action = event.getActionMasked();

            if (action == MotionEvent.ACTION_UP) {
                if (selectedItem != null) {
                    selectedItem = null;
                } else if (!annotationStore.isToolActive(2)) {
                    annotationPage = annotationStore.getInputSheet(getContext(), contentLabel);

                    // at most 10 text notes per page
                    if (annotationPage.countCommentData() >= 10) {
                        Toast.makeText(getContext(), ResourceIdTable.noteLimitMessage, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Point point = AnnotationView.this.toContentPoint(event.getX(), event.getY(), true);

                    AnnotationView.this.callback.onValuePicked(point.x, point.y);
                }
            }
        }

        /**
         * With tool 1 active, moves only redraw where hitStrokes reports a hit at the current
         * scale. Otherwise the first move creates a StrokeData, adds it to the sheet and starts a
         * fresh points list, and each move appends to both. The stroke therefore starts at the
         * first move point, not at the down point.
         */
        private void onPenTouch(MotionEvent event) {
            int action = event.getActionMasked();

            if (action == MotionEvent.ACTION_DOWN) {
                if (annotationStore.isToolActive(1)) {
                    annotationPage = annotationStore.getInputSheet(getContext(), contentLabel);
                }

                return;
            }

            if (action == MotionEvent.ACTION_MOVE) {
                Point point = AnnotationView.this.toContentPoint(event.getX(), event.getY(), true);

                if (annotationStore.isToolActive(1)) {
                    // A move that hits no stroke returns early and skips the invalidate.
                    if (!annotationPage.hitStrokes(point.x, point.y, currentScale)) {
                        return;
                    }
                } else {
                    // A null selectedAnnotation marks the first move of a new stroke; up resets it
                    // to null.
                    if (selectedAnnotation == null) {
                        selectedAnnotation = new StrokeData(this.getContext());
                        annotationPage = annotationStore.getInputSheet(getContext(), contentLabel);
                        callback.onStateChanged(annotationStore.canUndo(), annotationStore.canRedo());
                        annotationPage.addInputData(selectedAnnotation);

                        if (points == null) {
                            points = new ArrayList<Point>();
                        } else {
                            points.clear();
                        }
                    }

                    if (selectedAnnotation instanceof StrokeData) {
                        ((StrokeData) selectedAnnotation).appendPoint(point);
                        // points keeps the same sequence as the stroke so the bitmap-branch
                        // preview matches what is stored.
                        points.add(point);
                    }
                }
            } else if (action == MotionEvent.ACTION_UP) {
                selectedAnnotation = null;

                if (points != null) {
                    points.clear();
                }

                // refreshCache leaves cacheReady false only on the path where it takes a snapshot;
                // setting it here makes it false in every case.
                refreshCache();
                cacheReady = false;
            } else {
                return;
            }

            invalidate();
        }

        /**
         * Only in mode 1 and outside a pending drag, builds the view's drawing cache and keeps a
         * bitmap from it as the new snapshot, discarding the previous one. In any other state it
         * just drops the snapshot. cacheReady is held true while the cache is built, so the
         * full-path branch of drawPathAnnotation supplies the snapshot's content.
         */
        private synchronized void refreshCache() {
            if ((annotationStore.getMode() == 1) && !pendingDrag) {
                cacheReady = true;

                setDrawingCacheEnabled(true);

                Bitmap cache = getDrawingCache();

                if (cache != null) {
                    // The old snapshot is recycled before being replaced, so only one bitmap is
                    // held.
                    clearCache();
                    cacheBitmap = Bitmap.createBitmap(cache);

                    cache.recycle();
                }

                // The drawing cache is turned off again so normal draws are not cached.
                setDrawingCacheEnabled(false);

                cacheReady = false;
            } else {
                clearCache();
            }
        }

        /**
         * Any selection reset also discards the snapshot, so the next pen draw starts without a
         * stale bitmap.
         */
        @Override
        protected void clearSelection() {
            super.clearSelection();
            clearCache();
        }

        @Override
        protected boolean drawPathAnnotation(Canvas canvas, ViewerAnnotation data, float scale) {
            if (path == null) {
                path = new Path();
            }

            // path is reused across calls and annotations, so it must start empty each time.
            path.reset();

            if (cacheReady || (annotationStore.getMode() != 1) || annotationStore.isToolActive(1)) {
                paint.reset();
                paint.setAntiAlias(true);
                paint.setFilterBitmap(true);

                if (pathEffect == null) {
                    // One CornerPathEffect with radius 20 is created lazily and shared by both
                    // branches.
                    pathEffect = new CornerPathEffect(20.0f);
                }

                paint.setPathEffect(pathEffect);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setColor(data.getColor());
                // Stroke width is stored in content units and scaled to the current zoom.
                paint.setStrokeWidth(data.getStrokeWidth() * scale);

                ArrayList<Point> pointList = data.getPoints();
                ArrayList<Boolean> selectionFlags = data.getSelectionStates();
                boolean needsMoveTo = true;

                // With zero or one point there is no segment, so nothing is drawn.
                if (pointList.size() <= 1) {
                    return false;
                }

                for (int i = 0; i < pointList.size() - 1; i++) {
                    // A set flag at index i ends the current subpath and drops segment i. Example:
                    // flags [F,T,F] over points p0..p3 draw p0→p1, flush, then start a new subpath
                    // p2→p3; p1→p2 is skipped.
                    if (selectionFlags.get(i)) {
                        canvas.drawPath(path, paint);
                        path.reset();
                        needsMoveTo = true;
                    } else {
                        Point startPt = pointList.get(i);
                        Point endPt = pointList.get(i + 1);

                        // The Rect holds a segment as two points, with (left,top) as the start and
                        // (right,bottom) as the end, so transformRect can map both into view space
                        // at once after removing the page offset.
                        drawRect.set(startPt.x, startPt.y, endPt.x, endPt.y);
                        drawRect.offset(-offsetX, -offsetY);
                        AnnotationView.this.transformRect(drawRect, drawRect);

                        if (needsMoveTo) {
                            path.moveTo(drawRect.left, drawRect.top);
                            needsMoveTo = false;
                        }

                        path.lineTo(drawRect.right, drawRect.bottom);
                    }
                }

                // Flushes the last subpath, which the loop leaves unflushed unless the final flag
                // was set.
                canvas.drawPath(path, paint);
                return false;
            }

            // pen drawing in progress: cached bitmap plus the current stroke
            if (cacheBitmap != null) {
                // The snapshot was taken of the whole layer, so it is drawn at the layer origin.
                canvas.drawBitmap(cacheBitmap, 0, 0, null);
            }

            if ((points != null) && (points.size() > 1)) {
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
                // The live stroke uses the store's default pen color and width, because the new
                // StrokeData's own values are not read here.
                paint.setColor(annotationStore.getDefaultColor(getContext(), 1));
                paint.setStrokeWidth(annotationStore.getDefaultStrokeWidth(getContext(), 1) * scale);

                for (int i = 0, size = points.size(); i < size - 1; i++) {
                    Point startPt = points.get(i);
                    Point endPt = points.get(i + 1);

                    drawRect.set(startPt.x, startPt.y, endPt.x, endPt.y);
                    drawRect.offset(-offsetX, -offsetY);
                    AnnotationView.this.transformRect(drawRect, drawRect);

                    // The live stroke has no selection flags, so it is a single subpath that
                    // begins at its first point.
                    if (i == 0) {
                        path.moveTo(drawRect.left, drawRect.top);
                    }

                    path.lineTo(drawRect.right, drawRect.bottom);
                }

                canvas.drawPath(path, paint);
            }

            return true;
        }

        @Override
        protected void updateText(int annotationId, String text) {
            if (!text.equals(selectedItem.getText())) {
                selectedItem.setText(text);
                selectedItem.setDate(new Date());
                annotationPage.moveToFront(selectedItem.getAnnotationId());
            }

            saveAnnotations(annotationPage);
            annotationPage = null;
            resetDrag();
        }

        /**
         * Requires annotationPage to be set. The note is added to the sheet but not saved here.
         */
        protected void addNote(String text, Point point) {
            // 400x400 note centered on the point, kept inside the content
            int x = point.x - 200;
            int y = point.y - 200;

            // Example: point (100,900) on a 1000x1000 page gives x=-100→0 and
            // y=700→min(700,600)=600, so the note spans (0,600)-(400,1000).
            x = Math.max(x, 0);
            y = Math.max(y, 0);
            x = Math.min(x, contentWidth - 400);
            y = Math.min(y, contentHeight - 400);

            TextAnnotation annotation = new TextAnnotation();

            annotation.setRectBounds(x, y, x + 400, y + 400);
            annotation.setText(text);
            annotation.setDate(new Date());
            annotationPage.addInputData(annotation);
            invalidate();
        }

        /**
         * Recycles the snapshot and drops the reference, so no draw uses a recycled bitmap.
         */
        protected void clearCache() {
            if (cacheBitmap != null) {
                cacheBitmap.recycle();
                cacheBitmap = null;
            }
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();

            if (action == MotionEvent.ACTION_DOWN) {
                onTouchDown(event);
                touchOrigin.set(event.getX(), event.getY());
            }

            if (MotionEvent.ACTION_UP == action) {
                // Each lift restores full-path drawing; the pen handler then sets it back to false
                // after re-snapshotting.
                cacheReady = true;
                onTouchUp(event);
            }

            if (MotionEvent.ACTION_POINTER_DOWN == action) {
                // Only the second pointer counts; a third pointer does not change hasSelection.
                if (event.getPointerCount() == 2) {
                    hasSelection = true;
                }
            }

            if ((event.getPointerCount() == 1) && !hasSelection) {
                if (annotationPage == null) {
                    // Falls back to the text sheet when no sheet is loaded; the mode handlers may
                    // later replace it with the input sheet.
                    annotationPage = annotationStore.getTextSheet(getContext(), contentLabel);
                }

                ArrayList<TextAnnotation> commentList = annotationPage.getCommentDataList();
                int size = commentList.size();

                if (((annotationStore.getMode() == 0) || (annotationStore.getMode() == 2)) && (MotionEvent.ACTION_DOWN == action)) {
                    Point point = AnnotationView.this.toContentPoint(event.getX(), event.getY(), true);

                    // topmost note first
                    for (int i = size - 1; i >= 0; i--) {
                        TextAnnotation note = commentList.get(i);
                        int hitArea = note.getHitArea(point.x, point.y, currentScale);

                        // -1 means the point misses this note; the first hit ends the search.
                        if (hitArea != -1) {
                            selectedItem = note;

                            // With tool 2 active, any hit area selects the note in drag mode 16
                            // and only reports its id.
                            if (annotationStore.isToolActive(2)) {
                                dragMode = 16;
                                callback.onIndexSelected(selectedItem.getAnnotationId());
                                break;
                            }

                            // Areas 1 and 3 start a move or resize from the saved anchor and rect
                            // copy. Area 2 hands the text to onItemChanged for editing. Areas 5
                            // and 10 set visibility on or off. Every branch except 2 brings the
                            // note to the front and saves.
                            switch (hitArea) {
                                case 1:
                                    dragMode = 11;
                                    dragAnchor = new Point(point.x, point.y);
                                    selectionRect = new Rect(selectedItem.getRect());

                                    annotationPage.moveToFront(selectedItem.getAnnotationId());
                                    saveAnnotations(annotationPage);
                                    break;

                                case 3:
                                    dragMode = 12;
                                    dragAnchor = new Point(point.x, point.y);
                                    selectionRect = new Rect(selectedItem.getRect());

                                    annotationPage.moveToFront(selectedItem.getAnnotationId());
                                    saveAnnotations(annotationPage);
                                    break;

                                case 2:
                                    dragMode = 13;
                                    callback.onItemChanged(selectedItem.getAnnotationId(), selectedItem.getText());
                                    break;

                                case 5:
                                    annotationStore.setVisible(selectedItem.getAnnotationId(), true);

                                    annotationPage.moveToFront(selectedItem.getAnnotationId());
                                    saveAnnotations(annotationPage);
                                    break;

                                case 10:
                                    annotationStore.setVisible(selectedItem.getAnnotationId(), false);

                                    annotationPage.moveToFront(selectedItem.getAnnotationId());
                                    saveAnnotations(annotationPage);
                                    break;
                            }

                            invalidate();
                            break;
                        }
                    }
                }

                // dragMode is checked before the mode handlers, so an active move or resize takes
                // every event until the drag is reset.
                if (dragMode == 11) {
                    moveSelection(event);
                    return true;
                }

                if (dragMode == 12) {
                    resizeSelection(event);
                    return true;
                }

                if (annotationStore.getMode() == 1) {
                    onPenTouch(event);
                    return true;
                }

                // Text touches are handled only when no note was hit, so a tap on a note never
                // also reports a new note position.
                if ((selectedItem == null) && (annotationStore.getMode() == 2)) {
                    onTextTouch(event);
                    return true;
                }

                if (annotationStore.getMode() == 3) {
                    onLineTouch(event);
                    return true;
                }

                if (selectedItem == null) {
                    AnnotationView.this.dispatchTouch(event);
                } else if (MotionEvent.ACTION_UP == action) {
                    // Modes 13 and 16 keep the selection after the lift; for 13 the reset comes
                    // later from updateText.
                    if ((dragMode != 13) && (dragMode != 16)) {
                        resetDrag();
                    }
                }
            } else {
                AnnotationView.this.dispatchTouch(event);
                // Multi-finger gestures change scale or scroll, so vector drawing is restored
                // rather than showing a stale snapshot.
                cacheReady = true;

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    hasSelection = false;
                    selectedAnnotation = null;

                    if (points != null) {
                        points.clear();
                    }

                    // After the gesture ends, the snapshot is rebuilt for the new zoom and scroll.
                    refreshCache();
                }

                invalidate();
            }

            return true;
        }

        /**
         * -1 is ignored. Otherwise the note is found, removed from the sheet, saved, and kept as
         * selectedItem. Requires annotationPage to be set.
         */
        public void selectAt(int annotationId) {
            if (annotationId != -1) {
                selectedItem = annotationPage.findCommentData(annotationId);
                annotationPage.removeInputData(selectedItem);
                saveAnnotations(annotationPage);
                invalidate();
            }
        }
    }

    /**
     * Null until createLayer runs and again after removeLayer; every public entry point checks it.
     */
    private AnnotationEditLayer layer = null;
    private ViewerEventListener callback;

    /**
     * The tile view is inserted at index 0 so the annotation layer and overlay views added later
     * stack above the page image.
     */
    public AnnotationView(Context context, int index, boolean isDualPage) {
        super(context, index, isDualPage, null);

        tileView = new TileView(getContext());
        tileView.setBackgroundColor(session.getBackgroundColor(getContext()));
        tileView.setLayoutParams(pageLayoutParams);
        addView(tileView, 0);
    }

    /**
     * clearSelection also recycles the snapshot, so removing the layer releases its bitmap.
     */
    private void removeLayer() {
        if (layer != null) {
            removeView(layer);
            layer.clearSelection();
            layer = null;
        }
    }

    private void cacheLayerBitmap() {
        if (layer != null) {
            layer.refreshCache();
        }
    }

    private void showLayerDelayed() {
        createLayer();
    }

    /**
     * Repositions each overlay view to the current scroll position and scale.
     */
    private void updateOverlayItems() {
        if (itemViews != null) {
            for (OverlayItem item : itemViews) {
                item.layoutItem(getScrollPositionX(), getScrollPositionY(), getFineScale());
            }
        }
    }

    @Override
    protected void onLayoutUpdated() {
        if ((overlays != null) && (itemViews == null)) {
            itemViews = new ArrayList<OverlayItem>();

            for (int i = 0, size = overlays.size(); i < size; i++) {
                Flags flags = overlays.get(i);

                if ((flags == null) || (flags.getType() != 2) || !flags.isDialogLink()) {
                    continue;
                }

                MeclDocument.LinkGroup.Link link = session.getEngineSettingsOwner().getFirstFormat(flags.getId());

                if (link != null) {
                    EmbeddedContentView view = new EmbeddedContentView(getContext());
                    view.load(session.getBookLanguage(), link.getUri());
                    view.setLayoutParams(pageLayoutParams);
                    addView(view);

                    OverlayItem item = new OverlayItem(3, view, flags, view);
                    itemViews.add(item);
                }
            }
        }

        updateOverlayItems();
    }

    @Override
    protected void onContentReady() {
        resetZoom();
        post(AnnotationView.this::showLayerDelayed);
    }

    @Override
    protected void onScrollingChanged(boolean isScrolling) {
        if (tileView != null) {
            tileView.invalidate();

            if (isScrolling) {
                tileView.scheduleVisibilityDelayed();
            }
        }

        updateOverlayItems();
        // Passing null keeps the layer's sheet but rebuilds the snapshot and redraws it at the new
        // scroll position.
        setActivePage(null);
    }

    @Override
    protected void onLoadError(int error) {
        callback.onPageChanged(error);
    }

    public void cancelLayer() {
        if (layer != null) {
            layer.resetDrag();
        }
    }

    public void addNoteAt(String text, Point point) {
        if (layer != null) {
            layer.addNote(text, point);
        }
    }

    /**
     * Does nothing when a layer exists. The layer is brought above tiles and overlays, and its
     * first snapshot is taken after a short animation delay.
     */
    protected void createLayer() {
        if (layer == null) {
            layer = new AnnotationEditLayer(getContext());
            layer.setLayoutParams(pageLayoutParams);
            addView(layer);

            layer.bringToFront();
            layer.invalidate();

            postDelayed(AnnotationView.this::cacheLayerBitmap, session.shortAnimDuration);
        }
    }

    public void enterEditMode() {
        ready = true;
        reloadOverlays();
        requestImages();
    }

    public void attachCallback(Rect viewport, ViewerEventListener viewerEventListener) {
        callback = viewerEventListener;
        setViewport(viewport);
        // FIT_CENTER is set after the viewport so later layout uses both.
        this.scaleType = ImageView.ScaleType.FIT_CENTER;
    }

    /**
     * Undoes enterEditMode: stops animation and image loading, removes the layer and frees
     * bitmaps.
     */
    public void exitEditMode() {
        ready = false;
        stopAnimation();
        unregisterImageListener();
        removeLayer();
        recycleBitmaps();
    }

    public void selectAnnotation(int annotationId) {
        if (layer != null) {
            layer.selectAt(annotationId);
        }
    }

    /**
     * page is stored as the annotation mode. The snapshot is rebuilt only when this view's
     * pageIndex equals requestedIndex, and mode 0 also clears the layer's selection.
     */
    public void onAnnotationsChanged(int page, int requestedIndex, boolean shouldUpdate) {
        annotationStore.setMode(page);

        if ((layer != null) && shouldUpdate) {
            if (pageIndex == requestedIndex) {
                layer.refreshCache();
            }

            layer.invalidate();

            if (page == 0) {
                layer.clearSelection();
            }
        }

        invalidate();
    }

    /**
     * Work runs only when enabled is true and toolType equals this view's pageIndex. Modes 3 and 2
     * record an action with the page image's left and width, save the sheet, and then drop the
     * layer's sheet reference. Mode 1 erases strokes within the page image bounds and keeps the
     * sheet. Every mode ends by rebuilding the snapshot and redrawing.
     */
    public void onToolChanged(int toolType, boolean enabled) {
        if (layer != null) {
            switch (annotationStore.getMode()) {
                case 3: {
                    if (enabled && (pageIndex == toolType)) {
                        InputSheet sheet = annotationStore.getInputSheet(getContext(), contentLabel);

                        callback.onStateChanged(annotationStore.canUndo(), annotationStore.canRedo());

                        BookInfo.PageInfo.PageSpread.PageImage image = session.getEngineSettingsOwner().getPageItem(pageIndex);

                        if (image != null) {
                            annotationStore.recordAction(contentLabel, 3, singleImage, image.getLeft(), image.getWidth());
                        }

                        layer.annotationPage = sheet;

                        annotationStore.saveSheet(layer.annotationPage);
                    }

                    layer.annotationPage = null;
                }
                break;

                case 2: {
                    if (enabled && (pageIndex == toolType)) {
                        BookInfo.PageInfo.PageSpread.PageImage image = session.getEngineSettingsOwner().getPageItem(pageIndex);

                        if (image != null) {
                            annotationStore.recordAction(contentLabel, 2, singleImage, image.getLeft(), image.getWidth());
                        }

                        InputSheet sheet = annotationStore.getSheetOrCreate(getContext(), contentLabel, true);
                        layer.saveAnnotations(sheet);
                    }

                    layer.annotationPage = null;
                }
                break;

                case 1: {
                    if (enabled && (pageIndex == toolType)) {
                        InputSheet sheet = annotationStore.getInputSheet(getContext(), contentLabel);

                        callback.onStateChanged(annotationStore.canUndo(), annotationStore.canRedo());

                        BookInfo.PageInfo.PageSpread.PageImage image = session.getEngineSettingsOwner().getPageItem(pageIndex);

                        if (image != null) {
                            sheet.eraseStrokes(singleImage, image.getLeft(), image.getWidth(), image.getHeight());
                        }

                        layer.annotationPage = sheet;

                        annotationStore.saveSheet(layer.annotationPage);
                    }
                }
                break;

                default:
                    layer.annotationPage = null;
                    break;
            }

            layer.refreshCache();
            layer.invalidate();
        }
    }

    public void setActivePage(InputSheet sheet) {
        if (layer != null) {
            if (sheet != null) {
                layer.annotationPage = sheet;
            }

            layer.refreshCache();
            layer.invalidate();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();

        if (MotionEvent.ACTION_DOWN == action) {
            onTouchDown(event);
        } else if (MotionEvent.ACTION_POINTER_DOWN == action) {
            touchState = 2;
            scrollVelocity.set(0, 0);
            pinchStartScale = GeometryUtils.distance(
                    event.getX(0), event.getY(0),
                    event.getX(1), event.getY(1)
            );
        } else if ((MotionEvent.ACTION_MOVE == action) && (touchState == 2) && (event.getPointerCount() >= 2)) {
            pendingDrag = true;
            float newDistance = GeometryUtils.distance(
                    event.getX(0), event.getY(0),
                    event.getX(1), event.getY(1)
            );
            // damp the pinch distance change by half
            float adjustedDistance = pinchStartScale + (newDistance - pinchStartScale) * 0.5f;
            float ratio = adjustedDistance / pinchStartScale;
            boolean canZoom = touchAction == 1 ||
                    (touchAction != 3 && Math.abs(adjustedDistance - pinchStartScale) > GeometryUtils.dpToPx(getContext(), 8));

            if (canZoom) {
                touchAction = 1;
                currentScale *= ratio;
                // currentScale is left unclamped during the gesture; only targetScale is bounded
                // to [baseScale, maxScale].
                targetScale = Math.min(Math.max(currentScale, baseScale), maxScale);
                zoomFocus.x = (event.getX(0) + event.getX(1)) / 2f + scrollPosition.x;
                zoomFocus.y = (event.getY(0) + event.getY(1)) / 2f + scrollPosition.y;

                // Shifting the scroll by focus*(ratio-1) keeps the content under the fingers'
                // midpoint in place. Example: a focus of 500 and a ratio of 1.1 scroll by 50.
                scrollPosition.offset(zoomFocus.x * (ratio - 1f), zoomFocus.y * (ratio - 1f));
                clampScrollPosition(scrollPosition);
                zoomFocus.set(zoomFocus.x * ratio, zoomFocus.y * ratio);
                tileView.resetFadeLong();
                tileView.stepFade();
                onScrollingChanged(true);
            } else {
                // At base zoom there is nothing to pan, so two-finger drags without a zoom do
                // nothing.
                if (isAtBaseZoom()) {
                    return true;
                }

                float dx = touchOrigin.x - event.getX();
                float dy = touchOrigin.y - event.getY();

                if ((touchAction == 2) || Math.abs(dx) >= GeometryUtils.dpToPx(getContext(), 8) || Math.abs(dy) >= GeometryUtils.dpToPx(getContext(), 8)) {
                    touchAction = 2;
                    pendingDrag = true;
                    scrollPosition.offset(dx, dy);
                    clampScrollPosition(scrollPosition);
                    tileView.resetFadeLong();
                    tileView.stepFade();
                    onScrollingChanged(true);
                    // Resetting the origin makes dx and dy incremental, so each move scrolls only
                    // by its own delta.
                    touchOrigin.set(event.getX(), event.getY());
                }
            }

            pinchStartScale = adjustedDistance;
        }

        return true;
    }

    public void updateNote(int annotationId, String noteText) {
        if (layer != null) {
            layer.updateText(annotationId, noteText);
        }
    }
}
