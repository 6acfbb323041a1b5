package annotation.input;

import android.content.Context;

import androidx.core.content.ContextCompat;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;

import jp.co.dalvozo.library.ColorResourceIds;
import jp.co.dalvozo.library.ReaderSettings;

/**
 * The annotation tools' current choices: for each tool type its style, as its toolbar numbers it
 * (stroke: colours 11-13 of the align toolbar; note: colours 1-6; line: colours 1-6 of the pen
 * palette) and line width (0 thick, 1 medium, 2 thin);
 * the edit mode (0 none, 1 pen, 2 note, 3 line) and each tool's second button (eraser, hide);
 * and the open issue's annotation sheets, with an undo and a redo history per sheet.
 */
public final class AnnotationDefaults {
    private static final AnnotationDefaults instance = new AnnotationDefaults();

    private static final int[] COLORS = {ColorResourceIds.penColor1, ColorResourceIds.penColor2, ColorResourceIds.penColor3,
            ColorResourceIds.penColor4, ColorResourceIds.penColor5, ColorResourceIds.penColor6};
    private static final int[] ALIGN_COLORS = {ColorResourceIds.alignColor1, ColorResourceIds.alignColor2,
            ColorResourceIds.alignColor3};
    private static final float[] WIDTHS_DP = {8f, 4f, 2f};

    private final int[] lineStyle = {1, 11, 1, 1};
    private final int[] lineWidth = {1, 1, 1, 1};
    private int mode;
    private final boolean[] toolActive = new boolean[4];
    private final HashSet<Integer> hiddenNotes = new HashSet<>();
    private String contentId;
    private final TreeMap<String, InputSheet> sheets = new TreeMap<>();
    private final HashMap<String, ArrayDeque<InputSheet>> undo = new HashMap<>();
    private final HashMap<String, ArrayDeque<InputSheet>> redo = new HashMap<>();
    private String lastSheetId;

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
        int style = lineStyle[type];
        return ContextCompat.getColor(context, style >= 11 ? ALIGN_COLORS[style - 11] : COLORS[style - 1]);
    }

    public float getDefaultStrokeWidth(Context context, int type) {
        return WIDTHS_DP[lineWidth[type]] * context.getResources().getDisplayMetrics().density;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /** Whether tool {@code type}'s second button (pen and line: eraser; note: hide) is on. */
    public boolean isToolActive(int type) {
        return toolActive[type];
    }

    public void setToolActive(int type, boolean active) {
        toolActive[type] = active;
    }

    /**
     * Shows a note as its icon only (true: its top-right button) or whole again (false: a tap on
     * its icon).
     */
    public void setVisible(int annotationId, boolean iconOnly) {
        if (iconOnly) {
            hiddenNotes.add(annotationId);
        } else {
            hiddenNotes.remove(annotationId);
        }
    }

    /** A note hidden by the user, shown as its icon only. */
    public boolean isSuppressed(int annotationId) {
        return hiddenNotes.contains(annotationId);
    }

    /** The annotations of one page of the open issue, or null when it has none. */
    private InputSheet findSheet(Context context, String sheetId) {
        String openId = ReaderSettings.getInstance().getContentId();
        if (!openId.equals(contentId)) {
            contentId = openId;
            sheets.clear();
            undo.clear();
            redo.clear();
            hiddenNotes.clear();
            sheets.putAll(InputDataStore.getInstance().loadSheets(context, openId));
        }
        return sheets.get(sheetId);
    }

    /** The annotations of one page of the open issue; an empty sheet when it has none. */
    public InputSheet loadSheet(Context context, String sheetId) {
        InputSheet sheet = findSheet(context, sheetId);
        return sheet != null ? sheet : new InputSheet(sheetId);
    }

    public InputSheet getSheetOrCreate(Context context, String sheetId, boolean create) {
        InputSheet sheet = findSheet(context, sheetId);
        if (sheet == null && create) {
            sheet = new InputSheet(sheetId);
            sheets.put(sheetId, sheet);
        }
        return sheet;
    }

    /** The sheet to read notes from, without an undo step. */
    public InputSheet getTextSheet(Context context, String sheetId) {
        return getSheetOrCreate(context, sheetId, true);
    }

    /** The sheet about to be changed: its state so far becomes an undo step. */
    public InputSheet getInputSheet(Context context, String sheetId) {
        InputSheet sheet = getSheetOrCreate(context, sheetId, true);
        history(undo, sheetId).push(sheet.copy());
        history(redo, sheetId).clear();
        lastSheetId = sheetId;
        return sheet;
    }

    private static ArrayDeque<InputSheet> history(HashMap<String, ArrayDeque<InputSheet>> map, String sheetId) {
        ArrayDeque<InputSheet> steps = map.get(sheetId);
        if (steps == null) {
            steps = new ArrayDeque<>();
            map.put(sheetId, steps);
        }
        return steps;
    }

    public boolean canUndo() {
        return lastSheetId != null && !history(undo, lastSheetId).isEmpty();
    }

    public boolean canRedo() {
        return lastSheetId != null && !history(redo, lastSheetId).isEmpty();
    }

    /** Redoes the last undone change of a sheet (the toolbars' redo button). */
    public InputSheet getPreviousInputSheet(String sheetId) {
        return step(sheetId, redo, undo);
    }

    /** Undoes the last change of a sheet and returns the sheet as it was (the toolbars' undo button). */
    public InputSheet getNextInputSheet(String sheetId) {
        return step(sheetId, undo, redo);
    }

    private InputSheet step(String sheetId, HashMap<String, ArrayDeque<InputSheet>> from, HashMap<String, ArrayDeque<InputSheet>> to) {
        lastSheetId = sheetId;
        InputSheet current = sheets.get(sheetId);
        if (history(from, sheetId).isEmpty()) {
            return current;
        }
        history(to, sheetId).push(current != null ? current.copy() : new InputSheet(sheetId));
        InputSheet sheet = history(from, sheetId).pop();
        sheets.put(sheetId, sheet);
        return sheet;
    }

    /**
     * Removes the annotations of one type that lie on a page of the spread: all of them when
     * {@code whole}, else those starting within {@code left} and {@code width}.
     */
    public void recordAction(String sheetId, int type, boolean whole, int left, int width) {
        InputSheet sheet = sheets.get(sheetId);
        if (sheet == null) {
            return;
        }
        for (ViewerAnnotation annotation : new java.util.ArrayList<>(sheet.getInputData())) {
            if (annotation.getType() != type) {
                continue;
            }
            int x = type == InputDataStore.TYPE_COMMENT ? annotation.getRect().left : annotation.getStartPoint().x;
            if (whole || (x >= left && x < left + width)) {
                sheet.removeInputData(annotation);
            }
        }
    }

    public void saveSheet(InputSheet sheet) {
        sheets.put(sheet.getSheetId(), sheet);
    }

    /** Writes the open issue's sheets to its InputData.xml. */
    public void persist(Context context) {
        if (contentId != null) {
            InputDataStore.saveSheets(context, contentId, sheets);
        }
    }

    /** A note shown as its icon only, which answers a tap on its icon alone. */
    public boolean isSelected(int annotationId) {
        return isSuppressed(annotationId);
    }
}
