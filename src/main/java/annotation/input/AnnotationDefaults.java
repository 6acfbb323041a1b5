package annotation.input;

import android.content.Context;

import androidx.core.content.ContextCompat;

import jp.co.dalvozo.library.ColorResourceIds;
import jp.co.dalvozo.library.ReaderSettings;

/**
 * The annotation tools' current choices: for each tool type (stroke, note, line) its colour
 * (1-6: white, yellow, orange, purple, green, red) and line width (0 thin, 1 medium, 2 thick).
 */
public final class AnnotationDefaults {
    private static final AnnotationDefaults instance = new AnnotationDefaults();

    private static final int[] COLORS = {ColorResourceIds.penColor1, ColorResourceIds.penColor2, ColorResourceIds.penColor3,
            ColorResourceIds.penColor4, ColorResourceIds.penColor5, ColorResourceIds.penColor6};
    private static final float[] WIDTHS_DP = {2f, 4f, 8f};

    private final int[] lineStyle = {1, 1, 1, 1};
    private final int[] lineWidth = {1, 1, 1, 1};
    private int selectedId = -1;

    private AnnotationDefaults() {
    }

    public static AnnotationDefaults getInstance() {
        return instance;
    }

    public int getLineStyle(int type) {
        return lineStyle[type];
    }

    public void setLineStyle(int type, int style) {
        lineStyle[type] = style;
    }

    public int getLineWidth(int type) {
        return lineWidth[type];
    }

    public void setLineWidth(int type, int width) {
        lineWidth[type] = width;
    }

    public int getDefaultColorType(int type) {
        return lineStyle[type];
    }

    public int getDefaultColor(Context context, int type) {
        return ContextCompat.getColor(context, COLORS[lineStyle[type] - 1]);
    }

    public float getDefaultStrokeWidth(Context context, int type) {
        return WIDTHS_DP[lineWidth[type]] * context.getResources().getDisplayMetrics().density;
    }

    /** The annotations of one page of the open issue, or null when it has none. */
    public InputSheet loadSheet(Context context, String sheetId) {
        return InputDataStore.getInstance().loadSheets(context, ReaderSettings.getInstance().getContentId()).get(sheetId);
    }

    /** The note being edited, if any. */
    public boolean isSelected(int annotationId) {
        return annotationId == selectedId;
    }
}
