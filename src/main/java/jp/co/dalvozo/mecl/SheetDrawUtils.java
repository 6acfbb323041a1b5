/*
 * Draws one sheet of a page model onto an Android Canvas in back-to-front layers: frame
 * backgrounds, images, video posters or black placeholders, lines, rectangles and character
 * backgrounds, then gaiji bitmaps, text, more lines and rectangles, and a last image pass. Every
 * sheet coordinate goes through SheetDrawParams, which scales it first and then adds an offset. A
 * single static Paint, Rect, RectF, radii array and dash array are reused by all calls, and most
 * drawing helpers lock sharedPaint before resetting it. Text rasterization also locks the
 * SharedBuffer singleton. Static flags set through the setters (honto, CJK, link colours,
 * fit-to-screen) change every later draw, so they must be set before drawing starts.
 */
package jp.co.dalvozo.mecl;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;

public class SheetDrawUtils {
    
    /**
     * Holds one int pixel array for the whole process and hands that same array to every caller.
     * Callers lock on the instance for the whole time they fill the array and draw from it, so one
     * caller cannot overwrite another caller's pixels.
     */
    public static class SharedBuffer {
        private static SharedBuffer inst = null;
        private int[] rasterizeBuffer = null;

        /**
         * Creates the instance on the first call and returns that same object on every later call.
         */
        public static SharedBuffer getInstance() {
            if (inst == null) {
                inst = new SharedBuffer();
            }
            return inst;
        }
        
        /**
         * Reallocates only when the current array is missing or shorter than length. A larger
         * array is kept, so a request for 100 followed by one for 50 returns the 100-element
         * array. Elements past the requested length, and any the filler does not write, can still
         * hold pixels from the previous use. Clearing the field first makes the old array
         * unreachable before the new one is allocated.
         */
        public int[] getRasterizeBuffer(int length) {
            if (rasterizeBuffer == null || rasterizeBuffer.length < length) {
                rasterizeBuffer = null;
                rasterizeBuffer = new int[length];
            }
            return rasterizeBuffer;
        }
    }
    
    /**
     * Supplies encoded bytes for images, video posters and gaiji. A null return means the item is
     * unavailable: images then fall back to drawAlternateImage, posters fall back to a black
     * rectangle, and gaiji are skipped.
     */
    public static interface SheetDrawCallback {
        /**
         * drawImage always passes 0 for flip.
         */
        public byte[] getImageByteArray(SheetImgInfo imgInfo, int flip);
        public byte[] getVideoPosterByteArray(SheetVideoInfo videoInfo);
        public byte[] getGaijiByteArray(SheetGaijiInfo gaijiInfo);
        /**
         * Called with the image's unscaled imgRect and the current params, only when drawImage
         * returns false.
         */
        public void drawAlternateImage(Canvas canvas, Rect rect, SheetDrawParams param);
    }
    
    /**
     * Maps sheet coordinates to canvas pixels by scaling first and then offsetting. width and
     * height bound the output area: they decide which items are culled and how large the text
     * raster buffer is.
     */
    public static class SheetDrawParams {
        public int width;
        public int height;
        public int offsetX;
        public int offsetY;
        public float scalingFactor;
        
        public SheetDrawParams() {
            width = 0;
            height = 0;
            offsetX = 0;
            offsetY = 0;
            scalingFactor = 1.0f;
        }
        
        /**
         * Rounds after scaling, then adds the offset. Example: x=15, factor 1.5, offset 10 gives
         * round(22.5)=23, plus 10, which is 33.
         */
        public int getDrawPositionX(int x) {
            return Math.round(x * scalingFactor) + offsetX;
        }
        
        public int getDrawPositionY(int y) {
            return Math.round(y * scalingFactor) + offsetY;
        }
        
        /**
         * Keeps the fractional result. An int argument selects the overload below, which rounds
         * instead.
         */
        public float getDrawSize(float size) {
            return (size * scalingFactor);
        }
        
        /**
         * Rounds half up. Example: size 3 at factor 0.5 gives round(1.5)=2.
         */
        public int getDrawSize(int size) {
            return Math.round(size * scalingFactor);
        }

        /**
         * Overwrites all five fields with no checks. A scaling factor of zero collapses every
         * position to its offset and every size to zero.
         */
        public void set(int width, int height, int offsetX, int offsetY, float scalingFactor) {
            this.width = width;
            this.height = height;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.scalingFactor = scalingFactor;
        }
        
        public String toString() {
            return "{ width="+width
                    +", height="+height
                    +", offsetX="+offsetX
                    +", offsetY="+offsetY
                    +", scalingFactor="+scalingFactor+" }";
        }
    }

    /**
     * These objects are shared by every call. sharedRect, sharedRectF, sharedRadii and
     * sharedDashArray are written only by helpers that run while the caller holds the sharedPaint
     * lock, and that lock is what keeps them from being overwritten halfway through a draw.
     */
    private static final Paint sharedPaint = new Paint();
    private static final Rect sharedRect = new Rect();
    private static final RectF sharedRectF = new RectF();
    private static final int[] sharedRadii = new int[8];
    private static final float[] sharedDashArray = new float[2];

    /**
     * Maps each colour channel c to 255 - c and keeps alpha unchanged, so pure red (255,0,0)
     * becomes cyan (0,255,255). It is used as a colour filter, or post-concatenated after a tint,
     * when invert is requested.
     */
    public static final ColorMatrix NEGA_MATRIX = new ColorMatrix(new float[] {
            -1, 0, 0, 0, 255,
            0, -1, 0, 0, 255,
            0, 0, -1, 0, 255,
            0, 0, 0, 1, 0
        });

    /**
     * Affects four things: centring of spread-centre images and videos, the amount and sign of the
     * oblique text skew, and the default gaiji colour for anchor IDs of 0 or less.
     */
    private static boolean honto = false;
    /**
     * Once set by enableCJK, characters are also drawn directly as text glyphs before the raster
     * pass. Nothing shown ever clears it.
     */
    private static boolean cjkEnabled = false;
    /**
     * Public and also writable through setFitPageSpreadCenterImageToScreen. When true, a
     * spread-centre image or video fills the whole area instead of the middle half.
     */
    public static boolean mFitPageSpreadCenterImageToScreen = false;

    /**
     * The three link colours are applied only to characters whose bSetColorAnchor is 0, and only
     * while disableLinkColor is false. They default to 0, which draws as opaque black because
     * alpha is forced at use.
     */
    private static int linkColorPrimary; // AnchorID 1,7
    private static int linkColorSecondary; // AnchorID 2
    private static int linkColorTertiary; // AnchorID 3-6
    /**
     * When true, resolveLinkColor returns the element's own colour for every anchor ID.
     */
    private static boolean disableLinkColor = false;

    /**
     * Works in two stages. First it picks a container: the image's own imgRect, or for fit modes 1
     * to 3 the whole area or a half of it. Then it picks a view mode (1 stretch, 2 fit width, 3
     * fit height, 0 natural size) and sizes and centres the bitmap inside the container. The
     * result stays in unscaled sheet coordinates; drawImage scales it later.
     */
    public static Rect calculateSheetImageDrawRect(
            SheetImgInfo info, int areaWidth, int areaHeight,
            boolean isFitPageSpreadCenter, int bitmapWidth, int bitmapHeight) {
        Rect rect = new Rect(0, 0, areaWidth, areaHeight);
        // These defaults apply when info is null. viewPosition also defaults to 0, which turns
        // isFitPageSpreadCenter off below, so a null info never reaches info.getSpreadPos().
        int viewmode = 2;
        int fitmode = 2;
        int bFitLarge = 1;
        int viewPosition = 0;
        int offsetX = 0;
        if (info != null) {
            fitmode = info.getFitmode();
            bFitLarge = info.getbFitLarge();
            viewPosition = info.getViewPosition();
            rect.set(info.getImgRect());
        }
        // A viewPosition of 0 disables spread centring whatever the caller passed.
        if (viewPosition == 0) {
            isFitPageSpreadCenter = false;
        }
        switch (fitmode) {
        case 1:
            // fall-through
        case 2:
            // fall-through
        case 3:
            // For a spread-centre image, spreadPos 1 fills the whole area when honto or
            // fit-to-screen is set. Otherwise it uses the middle half of the area. Example: an
            // area 1000 wide gives a container from 0 to 500 shifted by 250, so the image spans
            // 250 to 750.
            if (isFitPageSpreadCenter) {
                if (info.getSpreadPos() == 1) {
                    // センタリング
                    if (honto || mFitPageSpreadCenterImageToScreen) {
                        rect.set(0, 0, areaWidth, areaHeight);
                    } else {
                        rect.set(0, 0, areaWidth / 2, areaHeight);
                        offsetX += areaWidth / 4;
                    }
                } else {
                    // 左端右端
                    rect.set(0, 0, areaWidth / 2, areaHeight);
                    // Any other spread position uses a half-width container. viewPosition 1 moves
                    // it to the right half, 3 shifts it by a quarter of the area into the middle,
                    // and any other value leaves it on the left.
                    switch (viewPosition) {
                    case 1:
                        offsetX += areaWidth / 2;
                        break;
                    case 3:
                        offsetX += areaWidth / 4;
                        break;
                    default:
                        break;
                    }
                }
            } else {
                // ページ全体に表示
                rect.set(0, 0, areaWidth, areaHeight);
            }
            break;
        // Fit modes 0, 4 and any other value keep imgRect as the container, or the whole area when
        // info is null.
        case 0:
        case 4:
        default:
            break;
        }
        // rx and ry are the bitmap-to-container ratios on each axis. Example: an 800x600 bitmap in
        // a 400x400 container gives rx=2 and ry=1.5.
        int fillRectW = bitmapWidth;
        int fillRectH = bitmapHeight;
        int ox = 0;
        int oy = 0;
        float rx = fillRectW / (float)rect.width();
        float ry = fillRectH / (float)rect.height();
        // Modes 0, 1 and 4 stretch. Modes 2, 5 and 7 fit inside the container along the
        // proportionally larger side. With bFitLarge 0 and a bitmap smaller on both axes, they
        // draw at natural size instead. Modes 3 and 6 fill the container along the proportionally
        // smaller side and let the other side overflow; with bFitLarge 0, being smaller on either
        // axis is enough to fall back to natural size. Any other mode uses natural size.
        switch (fitmode) {
        case 0:
        case 1:
        case 4:
            viewmode = 1;
            break;
        case 2:
        case 5:
        case 7:
            viewmode = (rx >= ry) ? 2 : 3;
            viewmode = (
                    (bFitLarge == 0)
                    && (bitmapWidth < rect.width())
                    && (bitmapHeight < rect.height())
                )
                ? 0 : viewmode;
            break;
        case 3:
        case 6:
            viewmode = (rx < ry) ? 2 : 3;
            viewmode = (
                    (bFitLarge == 0)
                    && (
                            (bitmapWidth < rect.width())
                            || (bitmapHeight < rect.height())
                    )
                ) ? 0 : viewmode;
            break;
        default:
            viewmode = 0;
            break;
        }
        switch (viewmode) {
        case 1:
            // Stretches to the container when bFitLarge is 1 or fitmode is 0. Otherwise each axis
            // is handled separately: an axis smaller than the container is centred at natural
            // size, and a larger axis is cut to the container size. This can squeeze that axis
            // alone.
            if ((bFitLarge == 1) || (fitmode == 0)) {
                fillRectW = rect.width();
                fillRectH = rect.height();
            } else {
                if (fillRectW < rect.width()) {
                    ox = (rect.width() - fillRectW) / 2;
                } else {
                    fillRectW = rect.width();
                }
                if (fillRectH < rect.height()) {
                    oy = (rect.height() - fillRectH) / 2;
                } else {
                    fillRectH = rect.height();
                }
            }
            break;
        case 2: // 横幅いっぱい
            // Continuing the 800x600 into 400x400 example with rx=2: the width becomes 400, the
            // height becomes (int)(600/2)=300, and oy=(400-300)/2=50. In fill modes the computed
            // side can exceed the container, which makes the offset negative and centres the
            // overflow.
            fillRectW = rect.width();
            fillRectH = (int)(fillRectH / rx);
            oy = (rect.height() - fillRectH) / 2;
            break;
        case 3: // 縦いっぱい
            fillRectW = (int)(fillRectW / ry);
            fillRectH = rect.height();
            ox = (rect.width() - fillRectW) / 2;
            break;
        default:
            // Natural size, centred. A bitmap larger than the container gets negative offsets and
            // extends past the container on both sides.
            ox = (rect.width() - fillRectW) / 2;
            oy = (rect.height() - fillRectH) / 2;
            break;
        }
        // offsetX is nonzero only in the spread-centre cases above. It is added on top of the
        // container's own left edge.
        Rect fillRect = new Rect(0, 0, fillRectW, fillRectH);
        fillRect.offset(rect.left + ox + offsetX, rect.top + oy);
        return fillRect;
    }

    /**
     * Paints the bottom layers in order, each call drawing over the previous ones. First frame
     * backgrounds, then pass-2 images (linetext 2) for view modes 1 and 2, then video posters or
     * placeholders. After that come lines and rectangles whose draw order is 1, and last the
     * character background boxes.
     */
    public static void drawSheetBackgroundElements(
            Canvas canvas, SheetInfo sheetInfo, int areaWidth, int areaHeight,
            boolean invert, SheetDrawParams param, SheetDrawCallback callback) {
        // 背景
        drawFrameBackgrounds(canvas, sheetInfo, invert, param);
        // 画像
        drawImagesByMode(canvas, sheetInfo, areaWidth, areaHeight, 1, 2, param, callback);
        // View mode 1 images are drawn before view mode 2 images within the same pass, so mode 2
        // images end up on top.
        drawImagesByMode(canvas, sheetInfo, areaWidth, areaHeight, 2, 2, param, callback);
        // 動画ダミー
        drawVideoPlaceholders(canvas, sheetInfo, areaWidth, areaHeight, param, callback);
        // 前面ライン
        drawLinesFront(canvas, sheetInfo, invert, param);
        // 前面矩形
        drawRectsByOrder(canvas, sheetInfo, 1, invert, param);
        // 文字背景矩形
        drawCharBackgrounds(canvas, sheetInfo, invert, param);
    }

    /**
     * Paints the upper layers. First pass-1 images (view mode 2 with align 0), then gaiji and text
     * for every character (anchorOnly is false here), then lines and rectangles whose draw order
     * is 0. Last come pass-0 images, which cover everything drawn before them.
     */
    public static void drawSheetForegroundElements(
            Canvas canvas, SheetInfo sheetInfo, int areaWidth, int areaHeight,
            RangeColor[] rangeColor, boolean invert, SheetDrawParams param,
            SheetDrawCallback callback) {
        // Pass 1 holds view mode 2 images with align 0, so only the view mode 2 call of this pair
        // can draw anything.
        drawImagesByMode(canvas, sheetInfo, areaWidth, areaHeight, 1, 1, param, callback);
        drawImagesByMode(canvas, sheetInfo, areaWidth, areaHeight, 2, 1, param, callback);

        drawSheetInfoGaijiImages(canvas, sheetInfo, rangeColor, false, invert, param, callback);
        drawSheetInfoCharacters(canvas, sheetInfo, rangeColor, false, invert, param);

        drawLinesBack(canvas, sheetInfo, invert, param);
        drawRectsByOrder(canvas, sheetInfo, 0, invert, param);

        drawImagesByMode(canvas, sheetInfo, areaWidth, areaHeight, 1, 0, param, callback);
        drawImagesByMode(canvas, sheetInfo, areaWidth, areaHeight, 2, 0, param, callback);
    }

    /**
     * Draws the caption of one image. The caption's lines, rectangles, backgrounds and gaiji come
     * from that image's info, while the caption text is rasterized through sheetInfo using the
     * index. Caption gaiji never get a range colour, because drawCaptionGaijiImages passes null.
     */
    public static void drawSheetImageCaptionElements(
            Canvas canvas, SheetInfo sheetInfo, int imageIndex, int areaWidth, int areaHeight,
            RangeColor[] rangeColor, boolean invert, SheetDrawParams param,
            SheetDrawCallback callback) {
        SheetImgInfo imgInfo = sheetInfo.getImgInfo(imageIndex);
        drawCaptionLinesFront(canvas, imgInfo, invert, param);
        drawCaptionRectsByOrder(canvas, imgInfo, 1, invert, param);

        drawCaptionCharBackgrounds(canvas, imgInfo, invert, param);
        drawCaptionGaijiImages(canvas, imgInfo, invert, param, callback);
        drawCaptionCharacters(canvas, sheetInfo, imageIndex, rangeColor, false, invert, param);

        drawCaptionLinesBack(canvas, imgInfo, invert, param);
        drawCaptionRectsByOrder(canvas, imgInfo, 0, invert, param);
    }

    /**
     * Has two stages. When CJK is enabled, it first draws plain Unicode characters as text glyphs.
     * In every case it then asks sheetInfo.getPixels to rasterize the text into the shared buffer
     * and draws that buffer over the whole width x height area.
     */
    public static void drawSheetInfoCharacters(
            Canvas canvas, SheetInfo sheetInfo, RangeColor[] rangeColor,
            boolean anchorOnly, boolean invert, SheetDrawParams param) {
        final int width = param.width;
        final int height = param.height;
        final int offsetX = param.offsetX;
        final int offsetY = param.offsetY;
        final float scalingFactor = param.scalingFactor;
        final int len = sheetInfo.getCharCount();
        // This stage runs entirely under the sharedPaint lock, and releases it before the raster
        // stage takes the SharedBuffer lock.
        if (cjkEnabled) {
            // CJK有効時は文字を直接描画する
            synchronized (sharedPaint) {
            for (int i = 0; i < len; i++) {
                SheetCharInfo ci = sheetInfo.getCharInfo(i);
                // Characters with a CID code or a control flag are not drawn as glyphs here.
                if ((ci.cidCode != 0) || (ci.bCtrlChar != 0)) {
                    continue;
                }
                // A lone UTF-16 surrogate cannot form a code point by itself, so it is skipped
                // instead of being drawn as a one-char string.
                if (ci.uniCode >= 0xD800 && ci.uniCode <= 0xDFFF) {
                    continue;
                }
                // Applies the same scale-then-offset mapping as getDrawPositionX and
                // getDrawPositionY, inlined.
                final int dstX = Math.round(ci.posX * param.scalingFactor) + param.offsetX;
                final int dstY = Math.round(ci.posY * param.scalingFactor) + param.offsetY;
                int oblique = ci.bOblique;
                int fNo = ci.fNo;
                int charSizeW = Math.round(ci.getCharSizeW() * param.scalingFactor);
                int charSizeH = Math.round(ci.getCharSizeH() * param.scalingFactor);
                Math.max(charSizeW, charSizeH);

                Paint paint = sharedPaint;
                paint.reset();
                paint.setAntiAlias(true);
                // With bSetColorAnchor 0, resolveLinkColor may replace the colour for anchor IDs 1
                // to 7. Either way the alpha is forced to opaque.
                if (ci.bSetColorAnchor == 0) {
                    paint.setColor(0xFF000000 | resolveLinkColor(ci.color, ci.anchorID));
                } else {
                    paint.setColor(0xFF000000 | ci.color);
                }
                // The first range whose inclusive bounds contain the character's text number
                // overrides the colour. Example: with range 10..20, text number 20 matches. With
                // anchorOnly set, characters outside every range, ruby text and kenten text are
                // skipped. When rangeColor is null, anchorOnly has no effect.
                if (rangeColor != null) {
                    int textNo = ci.getTextNo();
                    boolean exists = false;
                    for (RangeColor rc : rangeColor) {
                        if (textNo >= rc.mStart && textNo <= rc.mEnd) {
                            exists = true;
                            sharedPaint.setColor(0xFF000000 | rc.mColor);
                            break;
                        }
                    }
                    if (anchorOnly && (!exists || (ci.bRubyText != 0) || (ci.bKentenText != 0))) {
                        continue;
                    }
                }
                // A new inverting filter object is created for each character.
                if (invert) {
                    sharedPaint.setColorFilter(new ColorMatrixColorFilter(NEGA_MATRIX));
                }
                Paint p = sharedPaint;
                // Sets the text size from the height and the horizontal stretch from width/height.
                // Example: width 12 and height 16 give a scale of 0.75.
                p.setTextSize(charSizeH);
                p.setTextScaleX(charSizeW / (float)charSizeH);
                int uniCode = ci.uniCode;
                boolean vertical = ci.textDir != 0;
                // fNo values of 0x32 and above request bold. setPaintTypeface only chooses between
                // the default and default-bold typefaces.
                boolean bold = fNo >= 0x32;
                setPaintTypeface(p, uniCode, 0, fNo, vertical, bold, false, 0);
                // The honto and non-honto branches use different skew amounts, and the direction
                // for oblique 2 is reversed between them.
                if (oblique != 0) {
                    p.setTextSkewX(honto
                        ? (oblique == 2 ? -0.20791169f : 0.20791169f)
                        : (oblique == 2 ? 0.17364818f : -0.17364818f));
                }

                // rotate is in tenths of a degree and is applied negated around the glyph's draw
                // origin, so 900 rotates by -90 degrees. The rotation is concatenated with the
                // canvas's current matrix so any existing transform is kept, and save/restore
                // undoes it after the glyph.
                if (ci.rotate != 0) {
                    canvas.save();
                    Matrix matrix = new Matrix();
                    matrix.postTranslate(-dstX, -dstY);
                    matrix.postRotate(-ci.rotate / 10f);
                    matrix.postTranslate(dstX, dstY);
                    Matrix invMatrix = canvas.getMatrix();
                    if (invMatrix != null) {
                        matrix.postConcat(invMatrix);
                    }
                    canvas.setMatrix(matrix);
                }
                char unicodeChar = (char)ci.uniCode;
                // ascent() is negative, so adding its size puts the top of the text at dstY.
                // Example: an ascent of -12 puts the baseline at dstY+12.
                canvas.drawText(new String(new char[] { unicodeChar }), 
                    dstX, dstY - p.ascent(), p);
                if (ci.rotate != 0) {
                    canvas.restore();
                }
            }
            }
        }
        // The raster stage always runs, even after glyphs were drawn. The buffer lock is held
        // across both filling and drawing. The lock order here, SharedBuffer then sharedPaint,
        // matches drawCaptionCharacters.
        SharedBuffer sharedBuffer = SharedBuffer.getInstance();
        synchronized (sharedBuffer) {
            int[] pixels = sharedBuffer.getRasterizeBuffer(width * height);
            // The params' offsets and scale are passed to getPixels, which is why the buffer is
            // drawn at the canvas origin rather than at the offset.
            sheetInfo.getPixels(pixels, width, height, offsetX, offsetY, scalingFactor,
                rangeColor, anchorOnly);
            synchronized (sharedPaint) {
                sharedPaint.reset();
                if (invert) {
                    sharedPaint.setColorFilter(new ColorMatrixColorFilter(NEGA_MATRIX));
                }
                drawRasterPixels(canvas, pixels, 0, width, 0, 0,
                    width, height, true, sharedPaint);
            }
        }
    }

    /**
     * For each gaiji, the first range containing its text number supplies a tint colour. With
     * anchorOnly, only gaiji inside some range are drawn. A null tint lets drawGaijiBitmap pick
     * the colour itself.
     */
    public static void drawSheetInfoGaijiImages(
            Canvas canvas, SheetInfo sheetInfo, RangeColor[] rangeColor,
            boolean anchorOnly, boolean invert, SheetDrawParams param,
            SheetDrawCallback callback) {
        final int len = sheetInfo.getGaijiCount();
        for (int i = 0; i < len; i++) {
            SheetGaijiInfo gi = sheetInfo.getGaijiInfo(i);
            Integer rangeCol = null;
            int textNo = gi.getTextNo();
            if (rangeColor != null) {
                for (RangeColor rc : rangeColor) {
                    if (textNo >= rc.mStart && textNo <= rc.mEnd) {
                        rangeCol = rc.mColor;
                        break;
                    }
                }
                if (rangeCol == null && anchorOnly) {
                    continue;
                }
            }
            drawGaijiBitmap(canvas, gi, invert, rangeCol, param, callback);
        }
    }

    /**
     * Rebuilds the same container that calculateSheetImageDrawRect picks for fit modes 1 to 3, so
     * an overflowing fill-mode image is clipped to that area. Other fit modes clip to the image's
     * own position and size. Unlike the draw-rect method, info must not be null. Example: an area
     * 1000 wide with viewPosition 1 clips to x 500..1000.
     */
    public static Rect getSheetImageClipRect(
            SheetImgInfo info, int areaWidth, int areaHeight, boolean isFitPageSpreadCenter) {
        Rect rect;
        int left, right;

        int fitmode = info.getFitmode();
        if ((fitmode == 1) || (fitmode == 2) || (fitmode == 3)) {
            if (isFitPageSpreadCenter && info.getViewPosition() != 0) {
                if (info.getSpreadPos() == 1) {
                    if (honto || mFitPageSpreadCenterImageToScreen) {
                        rect = new Rect(0, 0, areaWidth, areaHeight);
                    } else {
                        left = areaWidth / 4;
                        rect = new Rect(0, 0, areaWidth / 2, areaHeight);
                        rect.offset(left, 0);
                    }
                } else {
                    left = areaWidth / 4;
                    right = areaWidth / 2;
                    rect = new Rect(0, 0, areaWidth / 2, areaHeight);
                    switch (info.getViewPosition()) {
                    case 1:
                        rect.offset(right, 0);
                        break;
                    case 3:
                        rect.offset(left, 0);
                        break;
                    default:
                        break;
                    }
                }
            } else {
                rect = new Rect(0, 0, areaWidth, areaHeight);
            }
        } else {
            left = info.getImgPosX();
            right = info.getWidth();
            rect = new Rect(left, info.getImgPosY(), left + right,
                    info.getImgPosY() + info.getHeight());
        }
        return rect;
    }

    /**
     * Returns the character's advance width measured at text size 1000, so the result is in
     * thousandths of the text size. When charBold is true it returns 1000 without measuring. It
     * resets sharedPaint, so any paint state set before the call is lost.
     */
    public static int getPitch(int uniCode, int fNo, int charSizeW,
            boolean charBold, boolean bold, boolean italic, int fontIndex) {
        if (charBold) {
            return 1000;
        }
        Paint p = sharedPaint;
        p.reset();
        p.setAntiAlias(true);
        p.setTextSize(1000);
        // setPaintTypeface looks only at its bold argument, which here receives bold.
        setPaintTypeface(p, uniCode, fNo, charSizeW, charBold, bold, italic, fontIndex);
        float[] widths = new float[1];
        p.getTextWidths(new String(new char[] { (char)uniCode }), 0, 1, widths);
        return Math.round(widths[0]);
    }

    public static boolean isFitPageSpreadCenterImageToScreen() {
        return mFitPageSpreadCenterImageToScreen;
    }

    public static boolean isHonto() {
        return honto;
    }

    /**
     * Takes effect on the next call to resolveLinkColor.
     */
    public static void setDisableLinkColor(boolean disable) {
        disableLinkColor = disable;
    }

    public static void setFitPageSpreadCenterImageToScreen(boolean enable) {
        mFitPageSpreadCenterImageToScreen = enable;
    }

    public static void setHonto(boolean enable) {
        honto = enable;
    }

    /**
     * Only the RGB bits matter, because alpha is ORed to opaque where the colours are used.
     */
    public static void setLinkColor(int colorPrimary, int colorSecondary, int colorTertiary) {
        linkColorPrimary = colorPrimary;
        linkColorSecondary = colorSecondary;
        linkColorTertiary = colorTertiary;
    }

    /**
     * A one-way switch; nothing shown turns CJK drawing off again.
     */
    public static void enableCJK() {
        cjkEnabled = true;
    }

    /**
     * Chooses DEFAULT_BOLD when bold is true and DEFAULT otherwise, and changes nothing else on
     * the paint.
     */
    public static void setPaintTypeface(Paint p, int uniCode, int fontSet, int fontIndex,
            boolean vert, boolean bold, boolean ital, int subFontIndex) {
        if (bold) {
            p.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            p.setTypeface(Typeface.DEFAULT);
        }
    }

    /**
     * On API 19 and later it resizes the bitmap in place, reusing its memory. Bitmap.reconfigure
     * throws IllegalArgumentException when the new size needs more bytes than the existing
     * allocation; that case, and any older API level, returns false so the caller allocates a
     * fresh bitmap.
     */
    @TargetApi(19)
    private static boolean reconfigureBitmap(Bitmap b, int w, int h, Bitmap.Config config) {
        if (Build.VERSION.SDK_INT >= 19 /* KITKAT */) {
            try {
                b.reconfigure(w, h, config);
                return true;
            } catch (IllegalArgumentException e) {
            }
        }
        return false;
    }

    /**
     * The radii are stored as x,y pairs: left-top 0,1; right-top 2,3; left-bottom 4,5;
     * right-bottom 6,7. When the two radii along one side add up to more than that side's length,
     * both are scaled down proportionally with truncating integer maths. Example: height 100 with
     * left radii 80 and 60 (sum 140) becomes 57 and 42.
     */
    private static void fitRadiiToRect(int[] radii, int w, int h) {
        int sumH = radii[1] + radii[5];
        if ((sumH > 0) && (sumH > h)) {
            radii[1] = radii[1] * h / sumH;
            radii[5] = radii[5] * h / sumH;
        }
        int sumW = radii[0] + radii[2];
        if ((sumW > 0) && (sumW > w)) {
            radii[0] = radii[0] * w / sumW;
            radii[2] = radii[2] * w / sumW;
        }
        sumH = radii[3] + radii[7];
        if ((sumH > 0) && (sumH > h)) {
            radii[3] = radii[3] * h / sumH;
            radii[7] = radii[7] * h / sumH;
        }
        sumW = radii[4] + radii[6];
        if ((sumW > 0) && (sumW > w)) {
            radii[4] = radii[4] * w / sumW;
            radii[6] = radii[6] * w / sumW;
        }
    }

    /**
     * Ramanujan's second approximation of an ellipse's perimeter for semi-axes a and b, with h
     * already multiplied by 3. For a circle (a == b), h is 0 and the result is 2πa. Callers divide
     * it by 4 to get a quarter arc, and only call it with both radii positive.
     */
    private static float ellipseCircumference(float a, float b) {
        float s = a + b;
        float h = 3.f * ((a - b) / s) * ((a - b) / s);
        return 3.1415927f * s * (1.f + h / (10.f + (float)Math.sqrt(4.f - h)));
    }

    /**
     * The border mask bits are 0x1 left, 0x2 top, 0x4 right and 0x8 bottom. drawRect passes the
     * rect type as this mask, so 0xF draws all four sides and 0x5 draws only left and right.
     */
    private static boolean hasBottomBorder(int borderMask) {
        return (borderMask & 0x8) != 0;
    }

    private static boolean hasLeftBorder(int borderMask) {
        return (borderMask & 0x1) != 0;
    }

    private static boolean hasRightBorder(int borderMask) {
        return (borderMask & 0x4) != 0;
    }

    private static boolean hasTopBorder(int borderMask) {
        return (borderMask & 0x2) != 0;
    }

    /**
     * IDs 1 and 7 map to the primary colour, 2 to the secondary, and 3 to 6 to the tertiary. Any
     * other ID keeps the given colour, as does every ID while link colours are disabled.
     */
    private static int resolveLinkColor(int color, int anchorID) {
        if (!disableLinkColor) {
            switch (anchorID) {
            case 1: // fall-through
            case 7:
                color = linkColorPrimary;
                break;
            case 2:
                color = linkColorSecondary;
                break;
            case 3: // fall-through
            case 4:
            case 5:
            case 6:
                color = linkColorTertiary;
                break;
            default:
                // 特定アンカーの値でない場合無視する
                break;
            }
        }
        return color;
    }

    /**
     * Becomes true the first time the int-array drawBitmap throws NoSuchMethodError and stays
     * true, so every later call goes straight to the cached bitmap. That bitmap only grows and is
     * reused across calls.
     */
    private static boolean bitmapDrawFallback = false;
    private static Bitmap fallbackBitmap = null;

    /**
     * Draws a width x height block of ARGB ints at x,y. It tries the Canvas int-array overload
     * first and otherwise copies the pixels into a cached Bitmap. Both callers hold the
     * sharedPaint lock, which also covers the shared Rect and RectF used here.
     */
    private static void drawRasterPixels(
            Canvas canvas, int[] colors, int offset, int stride, int x, int y,
            int width, int height, boolean hasAlpha, Paint paint) {
        if (!bitmapDrawFallback) {
            try {
                canvas.drawBitmap(colors, offset, stride, x, y, width, height, hasAlpha, paint);
            } catch (NoSuchMethodError e) {
                // drawBitmap(int[] ...) が使用できない場合はフォールバックを利用する
                bitmapDrawFallback = true;
            }
        }
        // If the cached bitmap is narrower or shorter than needed, it is resized in place if
        // possible, or else recycled and recreated. A cached bitmap that is too large is kept.
        // Only its top-left width x height block is written and selected as the source, so stale
        // pixels outside that block never appear.
        if (bitmapDrawFallback) {
            if ((fallbackBitmap != null) &&
                (fallbackBitmap.getWidth() < width || fallbackBitmap.getHeight() < height)) {
                if (!reconfigureBitmap(fallbackBitmap, width, height, Bitmap.Config.ARGB_8888)) {
                    fallbackBitmap.recycle();
                    fallbackBitmap = null;
                }
            }
            if (fallbackBitmap == null) {
                fallbackBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            fallbackBitmap.setPixels(colors, offset, stride, 0, 0, width, height);

            Rect src = sharedRect;
            src.set(0, 0, width, height);
            RectF dst = sharedRectF;
            dst.set(x, y, x + width, y + height);
            canvas.drawBitmap(fallbackBitmap, src, dst, paint);
        }
    }

    /**
     * Walks the outline clockwise: top edge, top-right arc, right edge, bottom-right arc, bottom
     * edge, bottom-left arc, left edge, top-left arc. For dashed lines, dLeftover carries how far
     * into the dash period the previous piece ended and is used as the next piece's phase, so
     * dashes flow around corners. A positive loffset pushes every piece outward and a negative one
     * inward. A corner arc is drawn whenever both of its radii are positive, whatever the mask
     * says.
     */
    private static void drawBorderSegments(
            Canvas canvas, float lineWidth, Rect rect, int[] rx, int borderMask, float loffset, 
            float[] dashes, boolean outlined, Paint paint) {
        final float lineIncream = 0.5f;

        float basePos = 0.f;
        Float dL = dashes != null ? Float.valueOf(dashes[0] + dashes[1]) : null;
        float dLeftover = 0.f; // ドット線用の余剰の長さ
        float fp0 = 0.f;
        float fp1 = 0.f;
        // Moves an odd-width outlined stroke by half a pixel so it covers whole pixels. Example: a
        // 3-wide line at y=10 would cover 8.5..11.5; shifted, it covers 9..12.
        if (outlined && ((int)lineWidth % 2) == 1) {
            basePos = lineIncream;
        }

        float lineDivH0 = 0.f;
        float lineDivH1 = 0.f;
        float lineDivV0 = 0.f;
        float lineDivV1 = 0.f;
        // Half line widths, used to extend a straight edge past a square corner so the two edges
        // meet and fill the corner pixel. Outlined strokes first drop the fractional part of the
        // width: 3.6 gives 1.5 and 1.5, while the non-outlined branch gives 1.8 and 1.8.
        if (outlined) {
            lineDivH0 = (float)((int)lineWidth) / 2.f;
            lineDivH1 = ((int)lineWidth) - lineDivH0;
            lineDivV0 = lineDivH0;
            lineDivV1 = lineDivH1;
        } else {
            lineDivV0 = lineWidth / 2.f;
            lineDivV1 = lineDivV0;
            lineDivH0 = lineDivV0;
            lineDivH1 = lineDivV1;
        }

        // 上線
        if (hasTopBorder(borderMask)) {
            // The top edge starts at the left side. With a left-top radius it starts after the
            // arc; otherwise, if there is a left border, it extends left by half the width plus
            // loffset to cover the corner.
            fp0 = rect.left;
            fp1 = rect.top + basePos;
            float fp0end = rect.right;
            float fp1end = rect.top + basePos;
            if (hasLeftBorder(borderMask)) {
                fp0 += (rx[0] > 0) ? rx[0] : (-lineDivH0 - loffset);
            }
            if (hasRightBorder(borderMask)) {
                fp0end += (rx[2] > 0) ? -rx[2] : (lineDivH1 + loffset);
            }
            fp1 -= loffset;
            fp1end -= loffset;
            if (dL != null) {
                paint.setPathEffect(new DashPathEffect(dashes, 0.f));
                // The length is reduced by the dash period until it is no more than one period.
                // Example: dashes 9 and 3 give a period of 12, and an edge 50 long leaves 2 as the
                // next phase.
                dLeftover = 0.f + Math.abs(fp0end - fp0);
                while (dLeftover > dL) {
                    dLeftover -= dL;
                }
            }
            canvas.drawLine(fp0, fp1, fp0end, fp1end, paint);
        }
        // 右上
        if ((rx[2] > 0) && (rx[3] > 0)) {
            if (dL != null) {
                // The arc continues the dash phase, then advances it by a quarter of the ellipse's
                // perimeter.
                paint.setPathEffect(new DashPathEffect(dashes, dLeftover));
                dLeftover += ellipseCircumference(rx[2], rx[3]) / 4.f;
                while (dLeftover > dL) {
                    dLeftover -= dL;
                }
            }
            RectF r = sharedRectF;
            // The arc's bounding box is 2·rx wide and 2·ry tall, sitting in the top-right corner
            // and adjusted by basePos and loffset. Canvas angles run clockwise from three o'clock,
            // so 270 with a 90-degree sweep goes from top-centre to right-centre.
            r.set(
                    rect.right - rx[2] * 2 - basePos - loffset,
                    rect.top + basePos - loffset,
                    rect.right + basePos + loffset,
                    rect.top + rx[3] * 2 - basePos + loffset
                    );
            canvas.drawArc(r, 270.f, 90.f, false, paint);
        }
        // 右線
        if (hasRightBorder(borderMask)) {
            // The right edge runs top to bottom and trims or extends its ends using the right-top
            // and right-bottom vertical radii.
            fp0 = rect.right + basePos;
            fp1 = rect.top;
            float fp0end = rect.right + basePos;
            float fp1end = rect.bottom;
            if (hasTopBorder(borderMask)) { 
                fp1 += (rx[3] > 0) ? rx[3] : (-lineDivV0 - loffset);
            }
            if (hasBottomBorder(borderMask)) {
                fp1end += (rx[7] > 0) ? -rx[7] : (lineDivV1 + loffset);
            }
            fp0 += loffset;
            fp0end += loffset;
            if (dL != null) {
                paint.setPathEffect(new DashPathEffect(dashes, dLeftover));
                dLeftover += Math.abs(fp1end - fp1);
                while (dLeftover > dL) {
                    dLeftover -= dL;
                }
            }
            canvas.drawLine(fp0, fp1, fp0end, fp1end, paint);
        }
        // 右下
        if ((rx[6] > 0) && (rx[7] > 0)) {
            if (dL != null) {
                paint.setPathEffect(new DashPathEffect(dashes, dLeftover));
                dLeftover += ellipseCircumference(rx[6], rx[7]) / 4.f;
                while (dLeftover > dL) {
                    dLeftover -= dL;
                }
            }
            RectF r = sharedRectF;
            // The bottom-right quarter runs from 0 to 90 degrees, that is from right-centre down
            // to bottom-centre.
            r.set(
                    rect.right - rx[6] * 2 - basePos - loffset,
                    rect.bottom - rx[7] * 2 - basePos - loffset,
                    rect.right + basePos + loffset,
                    rect.bottom + basePos + loffset
                    );
            canvas.drawArc(r, 0.f, 90.f, false, paint);
        }
        // 下線
        if (hasBottomBorder(borderMask)) {
            // The bottom edge runs right to left, and the left edge below runs bottom to top. This
            // keeps the walk clockwise so the dash phase stays continuous.
            fp0 = rect.right;
            fp1 = rect.bottom + basePos;
            float fp0end = rect.left;
            float fp1end = rect.bottom + basePos;
            if (hasRightBorder(borderMask)) {
                fp0 += (rx[6] > 0) ? -rx[6] : (lineDivH1 + loffset);
            }
            if (hasLeftBorder(borderMask)) {
                fp0end += (rx[4] > 0) ? rx[4] : -lineDivH0 - loffset;
            }
            fp1 += loffset;
            fp1end += loffset;
            if (dL != null) {
                paint.setPathEffect(new DashPathEffect(dashes, dLeftover));
                dLeftover += Math.abs(fp0end - fp0);
                while (dLeftover > dL) {
                    dLeftover -= dL;
                }
            }
            canvas.drawLine(fp0, fp1, fp0end, fp1end, paint);
        }
        // 左下
        if ((rx[4] > 0) && (rx[5] > 0)) {
            if (dL != null) {
                paint.setPathEffect(new DashPathEffect(dashes, dLeftover));
                dLeftover += ellipseCircumference(rx[4], rx[5]) / 4.f;
                while (dLeftover > dL) {
                    dLeftover -= dL;
                }
            }
            RectF r = sharedRectF;
            // The bottom-left quarter runs from 90 to 180 degrees, from bottom-centre to
            // left-centre.
            r.set(
                    rect.left + basePos - loffset,
                    rect.bottom - rx[5] * 2 - basePos - loffset,
                    rect.left + rx[4] * 2 - basePos + loffset,
                    rect.bottom + basePos + loffset
                    );
            canvas.drawArc(r, 90.f, 90.f, false, paint);
        }
        // 左線
        if (hasLeftBorder(borderMask)) {
            // The left edge runs bottom to top. Its ends use the left-bottom and left-top vertical
            // radii, or extend by half the width when that corner has no radius.
            fp0 = rect.left + basePos;
            fp1 = rect.bottom;
            float fp0end = rect.left + basePos;
            float fp1end = rect.top;
            if (hasBottomBorder(borderMask)) {
                fp1 += (rx[5] > 0) ? -rx[5] : (lineDivV1 + loffset);
            }
            if (hasTopBorder(borderMask)) {
                fp1end += (rx[1] > 0) ? rx[1] : (-lineDivV0 - loffset);
            }
            fp0 -= loffset;
            fp0end -= loffset;
            if (dL != null) {
                paint.setPathEffect(new DashPathEffect(dashes, dLeftover));
                dLeftover += Math.abs(fp1end - fp1);
                while (dLeftover > dL) {
                    dLeftover -= dL;
                }
            }
            canvas.drawLine(fp0, fp1, fp0end, fp1end, paint);
        }
        // 左上
        if ((rx[0] > 0) && (rx[1] > 0)) {
            if (dL != null) {
                paint.setPathEffect(new DashPathEffect(dashes, dLeftover));
                dLeftover += ellipseCircumference(rx[0], rx[1]) / 4.f;
                while (dLeftover > dL) {
                    dLeftover -= dL;
                }
            }
            RectF r = sharedRectF;
            // The top-left quarter runs from 180 to 270 degrees and closes the outline back at the
            // start of the top edge.
            r.set(
                    rect.left + basePos - loffset,
                    rect.top + basePos - loffset,
                    rect.left + rx[0] * 2 - basePos + loffset,
                    rect.top + rx[1] * 2 - basePos + loffset
                );
            canvas.drawArc(r, 180.f, 90.f, false, paint);
        }
    }

    /**
     * Draws one sheet line with its endpoints scaled and a width of at least 1. Style 2 draws two
     * thin parallel strokes, 3 is dashed (3·lw on, lw off), 4 is dotted (lw on, lw off), and
     * anything else is solid. Invert XORs the RGB with 0xFFFFFF, which equals 255 minus each
     * channel: 0x336699 becomes 0xCC9966.
     */
    private static void drawLine(Canvas canvas, SheetLineInfo info, boolean invert,
            SheetDrawParams param) {
        synchronized (sharedPaint) {
            sharedPaint.reset();
            sharedPaint.setAntiAlias(true);
            if (invert) {
                sharedPaint.setColor(0xFF000000 | (0x00FFFFFF ^ info.getLineColor()));
            } else {
                sharedPaint.setColor(0xFF000000 | info.getLineColor());
            }

            // When both coordinates are equal, vertical wins. Diagonal lines are neither, and the
            // pixel shifts below leave them alone.
            boolean horizontal = false;
            boolean vertical = false;
            if (info.getStartPosX() == info.getEndPosX()) {
                vertical = true;
            } else if (info.getStartPosY() == info.getEndPosY()) {
                horizontal = true;
            }

            float fsx = param.getDrawPositionX(info.getStartPosX());
            float fsy = param.getDrawPositionY(info.getStartPosY());
            float fex = param.getDrawPositionX(info.getEndPosX());
            float fey = param.getDrawPositionY(info.getEndPosY());
            int lw = param.getDrawSize(info.getLineWidth());
            if (lw < 1) lw = 1;

            // The direction is taken from the truncated integer endpoints. A zero-length line
            // gives atan2(0,0)=0, so the unit vector is (1,0).
            int dm = (int)fex - (int)fsx;
            int ds = (int)fey - (int)fsy;
            double t = (float)Math.atan2(ds, dm);
            float ux = (float)Math.cos(t);
            float uy = (float)Math.sin(t);

            // 拡大描画時、奇数幅の線は1ピクセルずらす
            if ((lw > info.getLineWidth()) && ((info.getLineWidth() % 2) == 1)) {
                // When scaling makes the stroke wider than an odd source width, the line moves one
                // pixel across its axis. Example: lineWidth 1 at factor 3 gives lw 3, which is
                // larger than 1 and comes from an odd width, so it shifts by 1.
                if (vertical) {
                    fsx += 1.f;
                    fex += 1.f;
                } else if (horizontal) {
                    fsy += 1.f;
                    fey += 1.f;
                }
            }

            // Odd stroke widths get an extra half-pixel shift so the stroke lands on whole pixels.
            // For double lines the test uses each thin stroke's width, lw/3, and also applies when
            // that width rounds down to 0.
            if (info.getLineStyle() == 2) {
                // 二重線
                int leia = lw / 3;
                if (leia < 1 || (leia % 2) == 1) {
                    if (vertical) {
                        fsx += 0.5f;
                        fex += 0.5f;
                    } else if (horizontal) {
                        fsy += 0.5f;
                        fey += 0.5f;
                    }
                }
            } else {
                if ((lw % 2) == 1) {
                    if (vertical) {
                        fsx += 0.5f;
                        fex += 0.5f;
                    } else if (horizontal) {
                        fsy += 0.5f;
                        fey += 0.5f;
                    }
                }
            }

            switch (info.getLineStyle()) {
            case 2:
                // 二重線
                sharedPaint.setStrokeWidth(lw / 3.f);
                // Each thin stroke is at least 1 pixel wide for the offset maths, while the paint
                // width stays lw/3.
                int lei = lw / 3;
                if (lei < 1) lei = 1;
                // For double lines, (uy, -ux) is used as the perpendicular offset, placing one thin
                // stroke on each side of the centre line. For example, lw=9 gives lei=3, and each
                // stroke is moved about 3 pixels off centre.
                float x = (lw / 2 - lei / 2) * uy;
                float y = -(lw / 2 - lei / 2) * ux;
                canvas.drawLine(fsx - x, fsy - y, fex - x, fey - y, sharedPaint);
                // The second offset uses the remaining halves, so odd widths still split
                // correctly. Example: lw 10 with lei 3 gives a first offset of 5-1=4 and a second
                // of 10-5-2=3.
                x = uy * (lw - lw / 2 - (lei - lei / 2));
                y = -(lw - lw / 2 - (lei - lei / 2)) * ux;
                canvas.drawLine(fsx + x, fsy + y, fex + x, fey + y, sharedPaint);
                break;
            case 3:
                // 破線
                sharedPaint.setStrokeWidth(lw);
                // Dashes start every 4·lw along the truncated line length and run 3·lw, and the
                // last one is cut at the end. Example: lw 2 and length 20 give dashes 0–6, 8–14
                // and 16–20. Segments are measured from the start point along the unit vector.
                int len = (int)Math.sqrt((float)(dm * dm + ds * ds));
                int de = 0;
                int le = lw * 4;
                for (int p0 = 0, p1 = 0; p0 < len; p0 += le) {
                    de = p0 + Math.round(lw * 3.f);
                    if (de < len) {
                        p1 = de;
                    } else {
                        p1 = len;
                    }
                    canvas.drawLine(fsx + p0 * ux, fsy + p0 * uy, fsx + p1 * ux, fsy + p1 * uy, 
                            sharedPaint);
                }
                break;
            case 4:
                // 点線
                sharedPaint.setStrokeWidth(lw);
                // Dots start every 2·lw and run lw. Example: lw 3 and length 10 give 0–3 and 6–9;
                // the next start, 12, is past the end.
                len = (int)Math.sqrt((float)(dm * dm + ds * ds));
                de = 0;
                le = lw * 2;
                for (int p0 = 0, p1 = 0; p0 < len; p0 += le) {
                    de = p0 + Math.round(lw * 1.f);
                    if (de < len) {
                        p1 = de;
                    } else {
                        p1 = len;
                    }
                    canvas.drawLine(fsx + p0 * ux, fsy + p0 * uy, fsx + p1 * ux, fsy + p1 * uy,
                            sharedPaint);
                }
                break;
            case 1:
                // 実線
            default:
                // fall-through
                sharedPaint.setStrokeWidth(lw);
                // A solid line uses the full scaled width.
                canvas.drawLine(fsx, fsy, fex, fey, sharedPaint);
                break;
            }
        }
    }

    /**
     * Strokes a sheet rectangle's outline, using the rect type as the mask of which sides to draw
     * and per-corner radii scaled and fitted to the scaled rectangle. Double lines are drawn as
     * two passes of stroke width lw/3, moved inward and outward by lw/3 without half-pixel
     * alignment. Example: lw 6 gives 2-wide strokes centred at -2 and +2, together spanning 6.
     * Dashed and dotted outlines use the same ratios as drawLine.
     */
    private static void drawRect(Canvas canvas, SheetRectInfo rectInfo, boolean invert,
            SheetDrawParams param) {
        synchronized (sharedPaint) {
            sharedPaint.reset();
            sharedPaint.setAntiAlias(true);
            sharedPaint.setStyle(Paint.Style.STROKE);
            if (invert) {
                sharedPaint.setColor(0xFF000000 | (0x00FFFFFF ^ rectInfo.getLineColor()));
            } else {
                sharedPaint.setColor(0xFF000000 | rectInfo.getLineColor());
            }

            // The float overload keeps a fractional width. Anything below 1 is raised to 1.
            float lw = param.getDrawSize(rectInfo.getLineWidth());
            if (lw < 1) lw = 1;

            int lineStyle = rectInfo.getLineStyle();
            int lineType = rectInfo.getRectType();
            if (lineStyle != 2) {
                sharedPaint.setStrokeWidth(lw);
            } else {
                // 二重線
                sharedPaint.setStrokeWidth(lw / 3.f);
            }
            Rect rect = sharedRect;
            rect.set(param.getDrawPositionX(rectInfo.getLeft()),
                param.getDrawPositionY(rectInfo.getTop()),
                param.getDrawPositionX(rectInfo.getRight()),
                param.getDrawPositionY(rectInfo.getBottom()));
            // The int overload of getDrawSize rounds each scaled radius.
            int[] rx = sharedRadii;
            rx[0] = param.getDrawSize(rectInfo.getRadiusLeftTopX());
            rx[1] = param.getDrawSize(rectInfo.getRadiusLeftTopY());
            rx[2] = param.getDrawSize(rectInfo.getRadiusRightTopX());
            rx[3] = param.getDrawSize(rectInfo.getRadiusRightTopY());
            rx[4] = param.getDrawSize(rectInfo.getRadiusLeftBottomX());
            rx[5] = param.getDrawSize(rectInfo.getRadiusLeftBottomY());
            rx[6] = param.getDrawSize(rectInfo.getRadiusRightBottomX());
            rx[7] = param.getDrawSize(rectInfo.getRadiusRightBottomY());
            fitRadiiToRect(rx, rect.width(), rect.height());

            switch (lineStyle) {
            case 2:
                drawBorderSegments(canvas, lw / 3, rect, rx, lineType, -lw / 3, null, false,
                        sharedPaint);
                drawBorderSegments(canvas, lw / 3, rect, rx, lineType, lw / 3, null, false,
                        sharedPaint);
                break;
            case 3:
                // The dash array is shared and overwritten on every call; it is only read inside
                // this locked block.
                float[] dashes = sharedDashArray;
                dashes[0] = 3.f*lw;
                dashes[1] = lw;
                drawBorderSegments(canvas, lw, rect, rx, lineType, 0, dashes, true, sharedPaint);
                break;
            case 4:
                dashes = sharedDashArray;
                dashes[0] = lw;
                dashes[1] = lw;
                drawBorderSegments(canvas, lw, rect, rx, lineType, 0, dashes, true, sharedPaint);
                break;
            case 1:
                // fall-through
            default:
                // 実線
                drawBorderSegments(canvas, lw, rect, rx, lineType, 0, null, true, sharedPaint);
                break;
            }
        }
    }

    /**
     * Draws every frame background, in index order, with no draw-order filtering.
     */
    private static void drawFrameBackgrounds(Canvas canvas, SheetInfo sheetInfo,
            boolean invert, SheetDrawParams param) {
        final int len = sheetInfo.getFrameBgCount();
        for (int i = 0; i < len; i++) {
            drawBackgroundRect(canvas, sheetInfo.getFrameBgInfo(i), invert, param);
        }
    }

    /**
     * Draws every character background box with the same rounded, per-corner fill.
     */
    private static void drawCharBackgrounds(Canvas canvas, SheetInfo sheetInfo,
            boolean invert, SheetDrawParams param) {
        final int len = sheetInfo.getCharBgCount();
        for (int i = 0; i < len; i++) {
            drawBackgroundRect(canvas, sheetInfo.getCharBgInfo(i), invert, param);
        }
    }

    /**
     * Only lines with draw order 1 are drawn here and only 0 in drawLinesBack, so lines with any
     * other order are drawn by neither.
     */
    private static void drawLinesFront(Canvas canvas, SheetInfo sheetInfo,
            boolean invert, SheetDrawParams param) {
        final int len = sheetInfo.getLineCount();
        for (int i = 0; i < len; i++) {
            SheetLineInfo li = sheetInfo.getLineInfo(i);
            if (li.getDrawOrder() != 1) {
                continue;
            }
            drawLine(canvas, li, invert, param);
        }
    }

    private static void drawLinesBack(Canvas canvas, SheetInfo sheetInfo,
            boolean invert, SheetDrawParams param) {
        final int len = sheetInfo.getLineCount();
        for (int i = 0; i < len; i++) {
            SheetLineInfo li = sheetInfo.getLineInfo(i);
            if (li.getDrawOrder() != 0) {
                continue;
            }
            drawLine(canvas, li, invert, param);
        }
    }

    /**
     * Background elements use order 1 and foreground elements use 0; no other value is passed by
     * the shown callers.
     */
    private static void drawRectsByOrder(Canvas canvas, SheetInfo sheetInfo, int drawOrder,
            boolean invert, SheetDrawParams param) {
        final int len = sheetInfo.getRectCount();
        for (int i = 0; i < len; i++) {
            SheetRectInfo ri = sheetInfo.getRectInfo(i);
            if (ri.getDrawOrder() != drawOrder) {
                continue;
            }
            drawRect(canvas, ri, invert, param);
        }
    }

    /**
     * Fills a rounded rectangle whose four corners can have different radii. The alpha comes from
     * the background info and the colour is optionally inverted in RGB only.
     */
    private static void drawBackgroundRect(Canvas canvas, SheetBgInfo bgInfo,
            boolean invert, SheetDrawParams param) {
        synchronized (sharedPaint) {
            sharedPaint.reset();
            sharedPaint.setStyle(Paint.Style.FILL);
            int bgAlpha = bgInfo.getBgAlpha();
            // The alpha is given in thousandths: 1000 becomes 255, and 500 becomes 127 because
            // 127.5 is truncated. It is then shifted into the alpha byte.
            bgAlpha = (255 * bgAlpha / 1000) << 24;
            if (invert) {
                sharedPaint.setColor(bgAlpha | (0x00FFFFFF ^ bgInfo.getBgColor()));
            } else {
                sharedPaint.setColor(bgAlpha | bgInfo.getBgColor());
            }

            RectF rect = new RectF();
            rect.set(param.getDrawPositionX(bgInfo.getLeft()),
                    param.getDrawPositionY(bgInfo.getTop()),
                    param.getDrawPositionX(bgInfo.getRight()),
                    param.getDrawPositionY(bgInfo.getBottom()));
            int[] rx = sharedRadii;
            rx[0] = param.getDrawSize(bgInfo.getRadiusLeftTopX());
            rx[1] = param.getDrawSize(bgInfo.getRadiusLeftTopY());
            rx[2] = param.getDrawSize(bgInfo.getRadiusRightTopX());
            rx[3] = param.getDrawSize(bgInfo.getRadiusRightTopY());
            rx[4] = param.getDrawSize(bgInfo.getRadiusLeftBottomX());
            rx[5] = param.getDrawSize(bgInfo.getRadiusLeftBottomY());
            rx[6] = param.getDrawSize(bgInfo.getRadiusRightBottomX());
            rx[7] = param.getDrawSize(bgInfo.getRadiusRightBottomY());
            fitRadiiToRect(rx, (int)rect.width(), (int)rect.height());

            // Canvas.drawRoundRect takes one radius pair for all corners, so the rectangle is
            // drawn four times, each clipped to one quadrant split at the centre and using that
            // corner's radii. Example: a 100x60 rectangle is split into four 50x30 quadrants.
            canvas.save();
            canvas.clipRect(rect.left, rect.top, rect.centerX(), rect.centerY());
            canvas.drawRoundRect(rect, rx[0], rx[1], sharedPaint);
            canvas.restore();
            canvas.save();
            canvas.clipRect(rect.centerX(), rect.top, rect.right, rect.centerY());
            canvas.drawRoundRect(rect, rx[2], rx[3], sharedPaint);
            canvas.restore();
            canvas.save();
            canvas.clipRect(rect.left, rect.centerY(), rect.centerX(), rect.bottom);
            canvas.drawRoundRect(rect, rx[4], rx[5], sharedPaint);
            canvas.restore();
            canvas.save();
            canvas.clipRect(rect.centerX(), rect.centerY(), rect.right, rect.bottom);
            canvas.drawRoundRect(rect, rx[6], rx[7], sharedPaint);
            canvas.restore();
        }
    }

    /**
     * Decodes a gaiji image, tints it and draws it into its scaled box. The tint is the range
     * colour if given; otherwise 0 under honto for anchor IDs of 0 or less; otherwise the info's
     * anchor colour. The decoded bitmap is recycled after drawing, so no bitmap outlives the call.
     */
    private static void drawGaijiBitmap(Canvas canvas, SheetGaijiInfo gaijiInfo,
            boolean invert, Integer rangeColor, SheetDrawParams param, SheetDrawCallback callback) {
        synchronized (sharedPaint) {
            int areaWidth = param.width;
            int areaHeight = param.height;
            sharedPaint.reset();
            sharedPaint.setFilterBitmap(true);
            Rect dst = new Rect(
                    param.getDrawPositionX(gaijiInfo.getPosX()),
                    param.getDrawPositionY(gaijiInfo.getPosY()),
                    param.getDrawPositionX(gaijiInfo.getPosX()+gaijiInfo.getWidth()),
                    param.getDrawPositionY(gaijiInfo.getPosY()+gaijiInfo.getHeight())
                    );
            // Returns before asking the callback when the box is empty or lies entirely outside
            // the area.
            if ((dst.width() == 0) || (dst.height() == 0)
                || (dst.left >= areaWidth) || (dst.top >= areaHeight)
                || (dst.right < 0) || (dst.bottom < 0)) {
                return;
            }

            byte[] bitmapData = (callback != null)
                    ? callback.getGaijiByteArray(gaijiInfo)
                    : null;
            Bitmap bitmap = null;
            if (bitmapData != null) {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
                opt.inSampleSize = 1;
                // Tries sample sizes 1, 2 and 4, and stops at the first successful decode. The
                // loop ends once the size reaches 8.
                while (opt.inSampleSize <= 4) {
                    bitmap = BitmapUtils.decodeByteArray(bitmapData, 0, bitmapData.length, opt);
                    if (bitmap != null) {
                        break;
                    }
                    opt.inSampleSize *= 2;
                }
            }
            if (bitmap != null) {
                // Downscales only when the bitmap is larger on both axes. The original is recycled
                // only if scaling returned a new bitmap.
                if ((bitmap.getWidth() > dst.width()) && (bitmap.getHeight() > dst.height())) {
                    Bitmap tmp = BitmapUtils.createScaledBitmap(bitmap, dst.width(), dst.height());
                    if (tmp != null) {
                        bitmap.recycle();
                        bitmap = tmp;
                    }
                }
                Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

                int col;
                if (rangeColor != null) {
                    col = rangeColor;
                } else if (honto && (gaijiInfo.getAnchorID() <= 0)) {
                    col = 0;
                } else {
                    col = gaijiInfo.getColorByAnchorID();
                }
                // The identity matrix plus an RGB offset adds the tint to every pixel. Black glyph
                // pixels become exactly the tint colour, and a tint of 0 leaves the bitmap
                // unchanged.
                ColorMatrix matrix = new ColorMatrix(new float[] {
                        1, 0, 0, 0, (col >> 16) & 0xFF,
                        0, 1, 0, 0, (col >> 8) & 0xFF,
                        0, 0, 1, 0, col & 0xFF,
                        0, 0, 0, 1, 0
                    });
                // postConcat applies the inversion after the tint.
                if (invert) {
                    matrix.postConcat(NEGA_MATRIX);
                }
                sharedPaint.setColorFilter(new ColorMatrixColorFilter(matrix));

                canvas.drawBitmap(bitmap, src, dst, sharedPaint);
                bitmap.recycle();
            }
        }
    }

    /**
     * Returns true when the video was handled, either drawn or skipped because its box is empty or
     * off-screen. Returns false when there are no poster bytes or every decode fails, and only
     * then does the caller draw a black placeholder. The poster is scaled to fit inside the box
     * and centred.
     */
    private static boolean drawVideoPoster(Canvas canvas, SheetVideoInfo videoInfo, int areaWidth,
            int areaHeight, boolean isFitPageSpreadCenter, SheetDrawParams param,
            SheetDrawCallback callback) {
        final byte[] posterData = (callback != null) ?
                callback.getVideoPosterByteArray(videoInfo) : null;
        if (posterData == null) {
            return false;
        }
        // A bounds-only decode fills in outWidth and outHeight, which are needed to pick the
        // sample size.
        final BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapUtils.decodeByteArray(posterData, 0, posterData.length, opt);

        Bitmap bitmap = null;
        int left = param.getDrawPositionX(videoInfo.getPosX());
        int top = param.getDrawPositionY(videoInfo.getPosY());
        int width = param.getDrawSize(videoInfo.getWidth());
        int height = param.getDrawSize(videoInfo.getHeight());
        // For a spread-centre video with spreadPos 1, the box is centred horizontally, or spans
        // the whole area width when honto or fit-to-screen is set.
        if (isFitPageSpreadCenter) {
            if (videoInfo.getSpreadPos() == 1) {
                if (!honto && !mFitPageSpreadCenterImageToScreen) {
                    left = (areaWidth - width) / 2;
                } else {
                    left = 0;
                    width = areaWidth;
                }
            }
        }
        if ((!(left < param.width && top < param.height && left + width >= 0 && top + height >= 0))
            || (width <= 0 || height <= 0)) {
            return true;
        }
        opt.inJustDecodeBounds = false;
        // The sample size is based on the target box and doubled when memory is low. Each failed
        // decode doubles it again, for up to eight attempts.
        opt.inSampleSize = BitmapUtils.getBitmapSampleSize(opt.outWidth, opt.outHeight,
                width, height);
        if (BitmapUtils.isLowMemory()) {
            opt.inSampleSize *= 2;
        }
        for (int i = 0; i < 8; i++) {
            bitmap = BitmapUtils.decodeByteArray(posterData, 0, posterData.length, opt);
            if (bitmap != null) {
                break;
            }
            opt.inSampleSize *= 2;
        }
        if (bitmap == null) {
            return false;
        }

        final Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Uses the smaller of the two scale ratios so the poster fits. Example: a 400x300 box and
        // an 800x400 poster give a rate of 0.5, a 400x200 image, and top moved down by 150-100=50.
        float rate = (float)width / src.width();
        rate = Math.min(rate, (float)height / src.height());
        int rectW = Math.round(rate * src.width());
        int rectH = Math.round(rate * src.height());
        left += width / 2 - rectW / 2;
        top += height / 2 - rectH / 2;
        final Rect dst = new Rect(left, top, left + rectW, top + rectH);
        synchronized (sharedPaint) {
            sharedPaint.reset();
            sharedPaint.setFilterBitmap(true);
            canvas.drawBitmap(bitmap, src, dst, sharedPaint);
        }
        bitmap.recycle();
        return true;
    }

    /**
     * The sheet's isMihiraki value is passed as the spread-centre flag. A video whose poster is
     * not handled gets an opaque black rectangle at its scaled position.
     */
    private static void drawVideoPlaceholders(
            Canvas canvas, SheetInfo sheetInfo, int areaWidth, int areaHeight,
            SheetDrawParams param, SheetDrawCallback callback) {
        final int len = sheetInfo.getVideoCount();
        for (int i = 0; i < len; i++) {
            SheetVideoInfo vi = sheetInfo.getVideoInfo(i);
            if (drawVideoPoster(canvas, vi, areaWidth, areaHeight,
                sheetInfo.isMihiraki(), param, callback)) {
                continue;
            }
            int posX = param.getDrawPositionX(vi.getPosX());
            int posY = param.getDrawPositionY(vi.getPosY());
            int width = param.getDrawSize(vi.getWidth());
            int height = param.getDrawSize(vi.getHeight());
            synchronized (sharedPaint) {
                sharedPaint.reset();
                sharedPaint.setColor(0xFF000000);
                canvas.drawRect(posX, posY, posX + width, posY + height, sharedPaint);
            }
        }
    }

    /**
     * Returns false when there are no bytes or every decode fails; drawImagesByMode then calls
     * drawAlternateImage. A culled image returns true. The draw rect is computed once from the
     * header size and stored on the info, and is reused while the info keeps it, even if the area
     * size changes.
     */
    private static boolean drawImage(Canvas canvas, SheetImgInfo info,
            int areaWidth, int areaHeight, boolean isFitPageSpreadCenter, SheetDrawParams param,
            SheetDrawCallback callback) {
        Bitmap bitmap = null;
        byte[] bitmapCache = null;
        if (callback != null) {
            bitmapCache = callback.getImageByteArray(info, 0);
        }
        if (bitmapCache == null) {
            return false;
        }
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapUtils.decodeByteArray(bitmapCache, 0, bitmapCache.length, opt);

        Rect fillRect = info.getDrawRect();
        if (fillRect == null) {
            fillRect = calculateSheetImageDrawRect(info, areaWidth, areaHeight,
                    isFitPageSpreadCenter, opt.outWidth, opt.outHeight);
            info.setDrawRect(fillRect);
        }
        Rect clipRect;
        Rect dst = new Rect(
                param.getDrawPositionX(fillRect.left),
                param.getDrawPositionY(fillRect.top),
                param.getDrawPositionX(fillRect.right),
                param.getDrawPositionY(fillRect.bottom)
                );
        // An image lying entirely outside the output area is not decoded at all.
        if ((dst.left >= param.width) || (dst.top >= param.height)
            || (dst.right < 0) || (dst.bottom < 0)) {
            return true;
        }
        opt.inJustDecodeBounds = false;
        // Unlike posters, the sample size here is based on the whole area rather than the
        // destination box.
        opt.inSampleSize = BitmapUtils.getBitmapSampleSize(opt.outWidth, opt.outHeight,
                areaWidth, areaHeight);
        if (BitmapUtils.isLowMemory()) {
            opt.inSampleSize *= 2;
        }
        for (int i = 0; i < 8; i++) {
            bitmap = BitmapUtils.decodeByteArray(bitmapCache, 0, bitmapCache.length, opt);
            if (bitmap != null) {
                break;
            }
            opt.inSampleSize *= 2;
        }
        if (bitmap == null) {
            return false;
        }

        final Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        clipRect = getSheetImageClipRect(info, areaWidth, areaHeight, isFitPageSpreadCenter);
        if (clipRect == null) {
            clipRect = new Rect(0, 0, areaWidth, areaHeight);
        }
        // The clip rectangle is scaled the same way as dst, so it matches the container that
        // calculateSheetImageDrawRect used.
        clipRect.set(
                param.getDrawPositionX(clipRect.left),
                param.getDrawPositionY(clipRect.top),
                param.getDrawPositionX(clipRect.right),
                param.getDrawPositionY(clipRect.bottom)
                );
        // The clip lasts only for this bitmap; the bitmap is recycled before the canvas is
        // restored.
        canvas.save();
        canvas.clipRect(clipRect);

        synchronized (sharedPaint) {
            sharedPaint.reset();
            sharedPaint.setFilterBitmap(true);
            canvas.drawBitmap(bitmap, src, dst, sharedPaint);
        }
        bitmap.recycle();
        canvas.restore();
        return true;
    }

    /**
     * Draws the images of one view mode that belong to one pass. Images with linetext 2 go to pass
     * 2; view mode 2 images with align 0 go to pass 1; every other image goes to pass 0. The shown
     * callers ask only for view modes 1 and 2, so images with other view modes are never drawn
     * through them.
     */
    private static void drawImagesByMode(
            Canvas canvas, SheetInfo sheetInfo, int areaWidth, int areaHeight, int viewmode,
            int pass, SheetDrawParams param, SheetDrawCallback callback) {
        final int len = sheetInfo.getImgCount();
        for (int i = 0; i < len; i++) {
            SheetImgInfo info = sheetInfo.getImgInfo(i);
            if (info.getViewmode() != viewmode) {
                continue;
            }
            // The linetext test comes first, so a linetext 2 image goes only to pass 2, even with
            // view mode 2 and align 0.
            if (info.getLinetext() == 2) {
                if (pass != 2) {
                    continue;
                }
            } else if ((info.getViewmode() == 2) && (info.getAlign() == 0)) {
                if (pass != 1) {
                    continue;
                }
            } else if (pass != 0) {
                continue;
            }
            if (!drawImage(canvas, info, areaWidth, areaHeight, sheetInfo.isMihiraki(), param, callback)) {
                if (callback != null) {
                    callback.drawAlternateImage(canvas, info.getImgRect(), param);
                }
            }
        }
    }

    /**
     * Same draw-order-1 filter as drawLinesFront, applied to the image's caption lines.
     */
    private static void drawCaptionLinesFront(Canvas canvas, SheetImgInfo info, boolean invert,
            SheetDrawParams param) {
        final int len = info.getCapLineCount();
        for (int i = 0; i < len; i++) {
            SheetLineInfo li = info.getCapLineInfo(i);
            if (li.getDrawOrder() != 1) {
                continue;
            }
            drawLine(canvas, li, invert, param);
        }
    }

    /**
     * Draws caption lines with draw order 0, matching drawLinesBack.
     */
    private static void drawCaptionLinesBack(Canvas canvas, SheetImgInfo info, boolean invert,
            SheetDrawParams param) {
        final int len = info.getCapLineCount();
        for (int i = 0; i < len; i++) {
            SheetLineInfo li = info.getCapLineInfo(i);
            if (li.getDrawOrder() != 0) {
                continue;
            }
            drawLine(canvas, li, invert, param);
        }
    }

    /**
     * Caption rectangles whose draw order equals drawOrder, drawn with the same outline rules as
     * sheet rectangles.
     */
    private static void drawCaptionRectsByOrder(Canvas canvas, SheetImgInfo info, int drawOrder, boolean invert,
            SheetDrawParams param) {
        final int len = info.getCapRectCount();
        for (int i = 0; i < len; i++) {
            SheetRectInfo ri = info.getCapRectInfo(i);
            if (ri.getDrawOrder() != drawOrder) {
                continue;
            }
            drawRect(canvas, ri, invert, param);
        }
    }

    /**
     * Draws every caption character background with the per-corner rounded fill.
     */
    private static void drawCaptionCharBackgrounds(Canvas canvas, SheetImgInfo info, boolean invert,
            SheetDrawParams param) {
        final int len = info.getCapCharBgCount();
        for (int i = 0; i < len; i++) {
            drawBackgroundRect(canvas, info.getCapCharBgInfo(i), invert, param);
        }
    }

    /**
     * Caption gaiji always get a null range colour, so their tint comes from honto and the anchor
     * rules.
     */
    private static void drawCaptionGaijiImages(Canvas canvas, SheetImgInfo info, boolean invert,
            SheetDrawParams param, SheetDrawCallback callback) {
        final int len = info.getCapGaijiCount();
        for (int i = 0; i < len; i++) {
            drawGaijiBitmap(canvas, info.getCapGaijiInfo(i), invert, null, param, callback);
        }
    }

    /**
     * Rasterizes the chosen image's caption text into the shared buffer and draws it over the
     * whole width x height area at the origin. The lock order, SharedBuffer then sharedPaint, is
     * the same as drawSheetInfoCharacters.
     */
    private static void drawCaptionCharacters(
            Canvas canvas, SheetInfo sheetInfo, int imageIndex, RangeColor[] rangeColor,
            boolean anchorOnly, boolean invert, SheetDrawParams param) {
        final int width = param.width;
        final int height = param.height;
        SharedBuffer sharedBuffer = SharedBuffer.getInstance();
        synchronized (sharedBuffer) {
            int[] pixels = sharedBuffer.getRasterizeBuffer(width * height);
            // Unlike the sheet text pass, only the buffer and the image index are handed over; no
            // offsets or scale are passed.
            sheetInfo.getCaptionPixels(pixels, imageIndex);
            synchronized (sharedPaint) {
                sharedPaint.reset();
                if (invert) {
                    sharedPaint.setColorFilter(new ColorMatrixColorFilter(NEGA_MATRIX));
                }
                drawRasterPixels(canvas, pixels, 0, width, 0, 0, width, height, true,
                    sharedPaint);
            }
        }
    }

} // class SheetDrawUtils
