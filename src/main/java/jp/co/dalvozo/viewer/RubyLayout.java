package jp.co.dalvozo.viewer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import app.book.MeclDocument;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.dalvozo.library.ReaderSettings;
import jp.co.dalvozo.mecl.Bookform;
import jp.co.dalvozo.mecl.MeCL;
import jp.co.dalvozo.mecl.MeCLTables;


public class RubyLayout {
    public static class RubyText {
        public char[] chars;
        public float xRatio;
        public float yRatio;

        public RubyText(char[] chars, float xRatio, float yRatio) {
            this.chars = chars;
            this.xRatio = xRatio;
            this.yRatio = yRatio;
        }
    }

    private static boolean scaleWithDensity = true;
    private static final Paint paint = new Paint();
    private static final RectF bounds = new RectF();
    private static MeCL mecl = null;

    private static void fitHeight(RectF rect, float minimumHeight) {
        float height = rect.height();
        if (height < minimumHeight) {
            float offset = (minimumHeight - height) / 2.0f;
            rect.top -= offset;
            rect.bottom = rect.top + minimumHeight;
        }
    }

    public static void draw(Canvas canvas, float displayDensity, float userFontRatio, PageView2 contentView, Map<Flags, List<RubyText>> rubyTextMap, int backgroundAlpha) {
        synchronized (paint) {
            if (contentView.overlays != null) {
                paint.reset();
                paint.setAntiAlias(true);

                float scale = 1.0f;
                float currentScale = contentView.getCurrentScale();
                if (currentScale <= 0.5f) {
                    scale = 0.5f;
                } else if (currentScale <= 1.0f) {
                    scale = 1.0f;
                } else if (currentScale <= 2.0f) {
                    scale = 2.0f;
                } else {
                    scale = 4.0f;
                }

                float scaleFactor = currentScale / scale;
                canvas.save();
                canvas.scale(scaleFactor, scaleFactor);

                Rect rect = new Rect();

                for (Flags flags : contentView.overlays) {
                    if (flags != null && isRubyTarget(flags)) {
                        float textSize = baseTextSize() * displayDensity * scale;
                        if (scaleWithDensity) {
                            textSize *= userFontRatio;
                        }

                        contentView.transformRect(rect, flags.getRect());
                        RectF bbox = bounds;
                        bbox.set(rect.left / scaleFactor, rect.top / scaleFactor, rect.right / scaleFactor, rect.bottom / scaleFactor);
                        fitHeight(bbox, textSize);

                        float width = bbox.width();
                        float height = bbox.height();

                        paint.setColor(Color.argb(backgroundAlpha, 255, 255, 255));
                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawRect(bbox, paint);

                        List<RubyText> textList = rubyTextMap.get(flags);
                        if (textList != null) {
                            canvas.save();
                            canvas.clipRect(bbox);

                            paint.setTextSize(textSize);
                            paint.setColor(Color.BLACK);

                            float ascent = paint.ascent();
                            for (RubyText rubyText : textList) {
                                if (rubyText != null) {
                                    int length = rubyText.chars.length;
                                    canvas.drawText(rubyText.chars, 0, length, bbox.left + rubyText.xRatio * width, bbox.top + rubyText.yRatio * height - ascent, paint);
                                }
                            }

                            canvas.restore();
                        }
                    }
                }

                canvas.restore();
            }
        }
    }

    private static MeCL obtainEngine() {
        if (mecl == null) {
            try {
                String language = ReaderSettings.getInstance().getBookLanguage();
                int pageDirection = ReaderSettings.getInstance().getPageDirection();
                int displayMode = ReaderSettings.getInstance().getDisplayMode();
                MeCLTables tables = ReaderSettings.getInstance().getEngineSettingsOwner().getTablesA();

                mecl = new MeCL(language, 320, pageDirection, displayMode, tables);
                mecl.initializeDoc();

                Bookform bookform = new Bookform(mecl.loadMccBookform());
                mecl.updateBookform(bookform);
            } catch (Exception ignored) {
                if (mecl != null) {
                    mecl.release();
                    mecl = null;
                }
            }
        }

        return mecl;
    }

    private static float baseTextSize() {
        return 13.333334f;
    }

    private static boolean isCombiningMark(char c) {
        return (c >= 0x0300 && c <= 0x036f) ||
                (c >= 0x1ab0 && c <= 0x1aff) ||
                (c >= 0x1dc0 && c <= 0x1dff) ||
                (c >= 0x20d0 && c <= 0x20ff) ||
                (c >= 0xfe20 && c <= 0xfe2f) ||
                (c >= 0x0346 && c <= 0x034a) ||
                (c >= 0x034b && c <= 0x034e) ||
                (c >= 0x035c && c <= 0x0362) ||
                (c >= 0x0363 && c <= 0x036f) ||
                c == 0x032a;
    }

    private static boolean isDashLike(char c) {
        return c == 0x2014 || c == 0x2026 || c == 0x2025 || c == 0x3035 || c == 0x3033 || c == 0x3034;
    }

    private static boolean isLatinLetter(char c) {
        return (c >= 'A' && c <= 'Z') ||
                (c >= 'a' && c <= 'z') ||
                c == 0x00aa ||
                c == 0x00ba ||
                (c >= 0x00c0 && c <= 0x00d6) ||
                (c >= 0x00d8 && c <= 0x00f6) ||
                (c >= 0x00f8 && c <= 0x00ff) ||
                (c >= 0x0100 && c <= 0x017f) ||
                (c >= 0x0180 && c <= 0x024f) ||
                (c >= 0x0250 && c <= 0x02af) ||
                (c >= 0x02b0 && c <= 0x02b8) ||
                (c >= 0x02e0 && c <= 0x02e4) ||
                (c >= 0x1d00 && c <= 0x1d25) ||
                (c >= 0x1d2c && c <= 0x1d5c) ||
                (c >= 0x1d62 && c <= 0x1d65) ||
                (c >= 0x1d6b && c <= 0x1d77) ||
                (c >= 0x1d79 && c <= 0x1d7f) ||
                (c >= 0x1d80 && c <= 0x1dbe) ||
                (c >= 0x1e00 && c <= 0x1eff) ||
                c == 0x2071 ||
                c == 0x207f ||
                (c >= 0x2090 && c <= 0x209c) ||
                (c >= 0x212a && c <= 0x212b) ||
                c == 0x2132 ||
                c == 0x214e ||
                (c >= 0x2160 && c <= 0x2188) ||
                (c >= 0x2c60 && c <= 0x2c7f) ||
                (c >= 0xa722 && c <= 0xa787) ||
                (c >= 0xa78b && c <= 0xa7ae) ||
                (c >= 0xa7b0 && c <= 0xa7b7) ||
                (c >= 0xa7f7 && c <= 0xa7ff) ||
                (c >= 0xab30 && c <= 0xab5a) ||
                (c >= 0xab5c && c <= 0xab64) ||
                (c >= 0xfb00 && c <= 0xfb06) ||
                (c >= 0xff21 && c <= 0xff3a) ||
                (c >= 0xff41 && c <= 0xff5a);
    }

    private static boolean isOpeningBracket(char c) {
        return c == '(' ||
                c == '[' ||
                c == 0x00ab ||
                c == 0x2018 ||
                c == 0x201c ||
                c == 0x3008 ||
                c == 0x300a ||
                c == 0x300c ||
                c == 0x300e ||
                c == 0x3010 ||
                c == 0x3014 ||
                c == 0x3016 ||
                c == 0x3018 ||
                c == 0x301d ||
                c == 0xff5b ||
                c == 0xff5f;
    }

    private static boolean isClosingPunct(char c) {
        return c == ')' ||
                c == '?' ||
                c == '!' ||
                c == ',' ||
                c == '.' ||
                c == ':' ||
                c == ';' ||
                c == 0x2010 ||
                c == 0x2013 ||
                c == 0x00bb ||
                c == 0x2019 ||
                c == 0x201d ||
                c == 0xff60 ||
                c == 0xff5e ||
                c == 0xff5f ||
                c == 0x2047 ||
                c == 0x2048 ||
                c == 0x2049 ||
                c == 0x203c ||
                c == 0x301c ||
                c == 0x3001 ||
                c == 0x3002 ||
                c == 0x3009 ||
                c == 0x300b ||
                c == 0x300d ||
                c == 0x300f ||
                c == 0x3011 ||
                c == 0x3015 ||
                c == 0x3017 ||
                c == 0x3019 ||
                c == 0x301f ||
                c == 0x30a0 ||
                c == 0x30fb ||
                c == '/' ||
                c == '_';
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private static boolean isNumericSeparator(char c) {
        return isDigit(c) || c == '.' || c == ',' || c == '\'';
    }

    private static boolean canBreakBetween(char c1, char c2) {
        if (isClosingPunct(c2)) {
            return false;
        } else if (isOpeningBracket(c1)) {
            return false;
        } else if (c1 == c2 && isDashLike(c1)) {
            return false;
        } else if (isWordChar(c1) && isWordChar(c2)) {
            return false;
        } else if (isNumericSeparator(c1) && isNumericSeparator(c2)) {
            return false;
        } else return !isThai(c1) || !isThai(c2);
    }

    private static boolean isThai(char c) {
        return (c >= 0x0e01 && c <= 0x0e3a) || (c >= 0x0e3f && c <= 0x0e5b);
    }

    private static boolean isWordChar(char c) {
        return isLatinLetter(c) || isCombiningMark(c) || isDigit(c);
    }

    public static void layout(float displayDensity, float userFontRatio, Map<Flags, List<RubyText>> rubyTextMap, PageView2 contentView) {
        ReaderSettings settings = ReaderSettings.getInstance();

        synchronized (paint) {
            if (contentView.overlays != null) {
                float currentScale = contentView.getCurrentScale();
                float textSize = baseTextSize() * displayDensity * currentScale;

                if (scaleWithDensity) {
                    textSize *= userFontRatio;
                }

                float lineIncrement = textSize * 1.25f;

                paint.reset();
                paint.setAntiAlias(true);
                paint.setTextSize(textSize);

                float[] widths = new float[1];
                paint.getTextWidths(new String(new char[]{}), widths);

                Rect rect = new Rect();

                for (Flags flags : contentView.overlays) {
                    if (flags != null && isRubyTarget(flags)) {
                        List<RubyText> rubyTexts = rubyTextMap.get(flags);
                        if (rubyTexts == null) {
                            MeclDocument.LinkGroup.Link linkGroup = settings.getEngineSettingsOwner().getFirstFormat(flags.getId());
                            String readableText = null;
                            if (linkGroup != null) {
                                int start = settings.getEngineSettingsOwner().getIntValue(flags.getId(), flags.getRange());
                                int end = settings.getEngineSettingsOwner().getByteValue(flags.getId(), flags.getRange());

                                MeCL engine = obtainEngine();
                                if (engine != null) {
                                    synchronized (engine) {
                                        try {
                                            engine.setDataSourceMag(linkGroup.getUri());

                                            if (start == end) {
                                                readableText = "";
                                            } else {
                                                readableText = engine.getReadableText(start + 2, end + 2, false, null);
                                            }
                                        } catch (Exception ignored) {
                                        }
                                    }
                                }
                            }

                            if (readableText != null) {
                                rubyTexts = new ArrayList<>();
                                rubyTextMap.put(flags, rubyTexts);

                                contentView.transformRect(rect, flags.getRect());
                                RectF bbox = bounds;
                                bbox.set(rect.left, rect.top, rect.right, rect.bottom);
                                fitHeight(bbox, textSize);

                                float width = bbox.width();
                                float height = bbox.height();

                                int limit = readableText.length();
                                char[] chars = new char[limit];
                                readableText.getChars(0, limit, chars, 0);

                                float[] advances = new float[limit];
                                paint.getTextWidths(readableText, advances);

                                int start = 0;
                                int lineCount = 0;
                                int index = -1;
                                float yOffset = 0.0f;

                                // Wrap the text into lines that fit the box; the last line that fits gets an ellipsis if text remains
                                while (start < limit && (lineCount == 0 || yOffset + textSize < height)) {
                                    float nextOffset = yOffset + lineIncrement;
                                    boolean lineFull = nextOffset + textSize >= height;
                                    int bestBreak = start;
                                    float lineWidth = 0.0f;
                                    int i = start;

                                    while (i < limit) {
                                        char c = chars[i];
                                        if (c == '\n') {
                                            index = i;
                                            break;
                                        }

                                        if (lineWidth + widths[0] < width) {
                                            bestBreak = i;
                                        }
                                        lineWidth += advances[i];

                                        if (c != ' ' && lineWidth >= width) {
                                            // Keep the last allowed break point unless none was found on this line
                                            if (start > index || lineFull) {
                                                index = i - 1;
                                            }
                                            break;
                                        } else {
                                            if (i < limit - 1 && canBreakBetween(c, chars[i + 1])) {
                                                index = i;
                                            }
                                            i++;
                                        }
                                    }

                                    if (i == limit) {
                                        index = limit - 1;
                                    }

                                    boolean append = lineFull && index != limit - 1 && bestBreak >= start;
                                    if (start <= index || append) {
                                        char[] lineChars;
                                        if (append) {
                                            lineChars = new char[bestBreak - start + 1];
                                            System.arraycopy(chars, start, lineChars, 0, lineChars.length - 1);
                                            lineChars[lineChars.length - 1] = 0x2026; // ellipsis
                                        } else {
                                            lineChars = new char[index - start + 1];
                                            System.arraycopy(chars, start, lineChars, 0, lineChars.length);
                                        }

                                        RubyText rubyText = new RubyText(lineChars, 0.0f, yOffset / height);
                                        rubyTexts.add(rubyText);
                                        start = index + 1;
                                    }

                                    lineCount++;
                                    yOffset = nextOffset;
                                }

                                // Center the lines vertically within the box
                                float totalHeight = textSize + (lineCount - 1) * lineIncrement;
                                float verticalPadding = (height - totalHeight) / 2.0f / height;
                                for (RubyText rubyText : rubyTexts) {
                                    rubyText.yRatio += verticalPadding;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public static void release() {
        if (mecl != null) {
            mecl.release();
            mecl = null;
        }
    }

    public static boolean isRubyTarget(Flags flags) {
        return flags.getType() == 1 && flags.isSheetLink();
    }
}
