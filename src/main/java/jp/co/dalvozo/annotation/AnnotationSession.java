/*
 * Keeps one shared session per process that holds a content's annotation sheets keyed by sheet id,
 * an undo/redo history of sheet snapshots, and the settings of the pen (type 1), shape (type 2)
 * and highlight (type 3) tools. Sheets are read lazily through AnnotationXml from the file for the
 * current cache path. Editing is meant to go pushEntry, then edit the returned sheet, then undo or
 * redo as needed, then save. Each of pushEntry, undo and redo also puts its sheet into entries, so
 * save writes whatever state is current. Changing the cache path with setCachePath drops both the
 * loaded sheets and the history.
 */
package jp.co.dalvozo.annotation;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import jp.co.dalvozo.library.R;

@SuppressWarnings("DanglingJavadoc")
public class AnnotationSession
{
    private static final String TAG = AnnotationSession.class.getSimpleName();

    /**
     * Created lazily by getInstance; cachePath is static so a path set before the first
     * getInstance call still applies to the session created later.
     */
    private static AnnotationSession instance = null;
    private static String cachePath = null;

    private int mode = 0;
    /**
     * Null until loadEntry first reads the file for a non-empty cache path, and set back to null
     * by setCachePath when the path changes, so the next load reads the new content.
     */
    private HashMap<String, Sheet> entries = null;
    private Map<Integer, Boolean> toolFlags = new HashMap<Integer, Boolean>();
    /**
     * Snapshots ordered oldest first, at most 51 after each pushEntry; historyIndex is the
     * snapshot now shown, -1 while history is empty.
     */
    private ArrayList<Sheet> history = new ArrayList<Sheet>();
    private int historyIndex = -1;
    /**
     * Sheet id of the last pushEntry; getEntry reverts from history only when asked for this same
     * id.
     */
    private String lastKey = null;

    private PenSettings penSettings = new PenSettings();
    private ShapeSettings shapeSettings = new ShapeSettings();
    private HighlightSettings highlightSettings = new HighlightSettings();

    /**
     * A different path drops loaded sheets and history; setting the same path again keeps both.
     * TextUtils.equals treats two nulls as equal, so null to null changes nothing.
     */
    public static void setCachePath(String path)
    {
        if (instance != null && !TextUtils.equals(path, cachePath)) {
            instance.entries = null;
            instance.clearHistory();
        }
        cachePath = path;
    }

    /**
     * Synchronized so concurrent first calls still create a single session.
     */
    public static synchronized AnnotationSession getInstance()
    {
        if (instance == null) {
            instance = new AnnotationSession();
        }

        return instance;
    }

    /**
     * entries is read from disk on the first call for a content (setCachePath drops the previous
     * content's sheets and history); later calls use the in-memory map, so
     * sheets put by putEntry or pushEntry are seen before save. A copy is returned, so edits do
     * not touch the stored sheet until it is put back.
     */
    private synchronized Sheet loadEntry(Context context, String sheetId)
    {
        Sheet entry = null;

        // With no cache path nothing is read and entries is left as it was, so a blank sheet with
        // the requested id comes back.
        if (TextUtils.isEmpty(cachePath)) {
            entry = new Sheet(sheetId);
        } else {
            if (entries == null) {
                entries = AnnotationXml.getInstance().loadAnnotations(context, cachePath);
                entry = (entries != null ? entries.get(sheetId) : null);
                if (entry == null) {
                    entry = new Sheet(sheetId);
                }
            } else {
                entry = entries.get(sheetId);
                if (entry == null) {
                    entry = new Sheet(sheetId);
                }
            }
        }

        return entry.copy();
    }

    /**
     * Afterwards canUndo and canRedo return false, and with lastKey null getEntry loads rather
     * than reverting from history.
     */
    private void clearHistory()
    {
        history.clear();
        historyIndex = -1;
        lastKey = null;
    }

    public int getMode()
    {
        return mode;
    }

    /**
     * Only pen (1) and highlight (3) have colours, resolved from their colour index through
     * resources; any other type, shape (2) included, gives 0.
     */
    public int getToolColor(Context context, int toolType)
    {
        int color = 0;
        switch (toolType) {
            case 1:
                color = penSettings.getColor(context);
                break;
            case 3:
                color = highlightSettings.getColor(context);
                break;
        }

        return color;
    }

    public Sheet getEntry(Context context, String sheetId)
    {
        return getEntry(context, sheetId, false);
    }

    /**
     * With clearHistory true the history is discarded first and the sheet comes from entries or
     * the file; otherwise history is used only if lastKey matches sheetId.
     */
    public Sheet getEntry(Context context, String sheetId, boolean clearHistory)
    {
        /**
         * if 'clearHistory == true', reload annotation data from cache.
         */

        Sheet entry = null;
        if (clearHistory) {
            clearHistory();
            entry = loadEntry(context, sheetId);
        } else {
            if (TextUtils.isEmpty(lastKey)) {
                /** No history key, load annotation data. */
                entry = loadEntry(context, sheetId);
            } else {
                // The snapshot object itself is returned and put into entries, not a copy, so the
                // stored sheet and that history entry are the same object.
                if (lastKey.equals(sheetId) && historyIndex >= 0) {
                    /** Key is unchanged, revert annotation data from history. */
                    entry = history.get(historyIndex);
                    entries.put(sheetId, entry);
                } else {
                    /** Key is changed, reload annotation data from cache. */
                    entry = loadEntry(context, sheetId);
                }
            }
        }

        return entry;
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    /**
     * For shape (2) the value is stored as the shape type rather than a colour; for pen and
     * highlight, choosing a colour also makes the tool inactive. Other types are ignored.
     */
    public void setToolColor(int toolType, int color)
    {
        switch (toolType) {
            case 1:
                penSettings.setColorIndex(color);
                break;
            case 3:
                highlightSettings.setColorIndex(color);
                break;
            case 2:
                shapeSettings.setShapeType(color);
                break;
        }
    }

    public void setFlagEnabled(int key, boolean enabled)
    {
        toolFlags.put(key, enabled);
    }

    /**
     * TreeMap orders sheets by id before writing. History is cleared whatever saveAnnotations
     * returns, so nothing before the save can be undone.
     */
    public void save(Context context)
    {
        SortedMap<String, Sheet> sorted = new TreeMap<String, Sheet>(entries);
        AnnotationXml.saveAnnotations(context, cachePath, sorted);

        clearHistory();
    }

    /**
     * With allEntry true every input of entryType is removed; otherwise only notes (2) and lines
     * (3) whose overlapsX test passes for location and sheetType, and inputs of other types stay.
     * An unknown sheet id changes nothing.
     */
    public void removeAnnotations(String sheetId, int entryType, boolean allEntry, int location, int sheetType)
    {
        Sheet entry = entries.get(sheetId);
        if (entry == null) {
            return;
        }

        boolean check = true;
        // Matches are gathered first and removed in a second loop so the input list is not changed
        // while it is being iterated.
        ArrayList<InputData> removedEntries = new ArrayList<InputData>();

        for (InputData inputData : entry.getInputs()) {
            if (inputData.getType() == entryType) {
                check = true;

                if (!allEntry) {
                    check = false;
                    switch (entryType) {
                        case 2:
                            check = ((NoteInputData) inputData).overlapsX(location, sheetType);
                            break;
                        case 3:
                            check = ((LineInputData) inputData).overlapsX(location, sheetType);
                            break;
                    }
                }

                if (check) {
                    removedEntries.add(inputData);
                }
            }
        }

        for (InputData removeEntry : removedEntries) {
            entry.getInputs().remove(removeEntry);
        }

        entries.put(sheetId, entry);

        // Clearing history means the removal cannot be undone and older snapshots, which still
        // hold the removed inputs, are no longer reachable.
        clearHistory();
    }

    /**
     * Replaces the stored sheet under its own id without adding a history step; null is ignored.
     */
    public void putEntry(Sheet entry)
    {
        if (entry == null) {
            return;
        }

        entries.put(entry.getSheetId(), entry);
    }

    /**
     * Only pen (1) and highlight (3) have a width, taken from their stroke level; other types give
     * 0.
     */
    public float getToolStrokeWidth(Context context, int toolType)
    {
        float strokeWidth = 0;
        switch (toolType) {
            case 1:
                strokeWidth = penSettings.getStrokeWidth(context);
                break;
            case 3:
                strokeWidth = highlightSettings.getStrokeWidth(context);
                break;
        }

        return strokeWidth;
    }

    /**
     * Returns the sheet the caller should edit. That object is both the newest history entry and
     * the stored sheet, so edits change the latest snapshot while the one before it stays as the
     * undo state.
     */
    public Sheet pushEntry(Context context, String sheetId)
    {
        Sheet entry = null;
        // The first push keeps a copy of the stored sheet at index 0 as the base and then adds the
        // working sheet, so history holds two entries and undo can return to the loaded state.
        if (history.size() == 0) {
            /** At first, load originally stored annotation data and push it. */
            entry = loadEntry(context, sheetId);
            entry = (entry != null ? entry : new Sheet(sheetId));

            history.clear();

            history.add(entry.copy());

            historyIndex = 0;
        } else {
            // Later pushes start from a copy of the current snapshot when it belongs to the same
            // sheet, and from a fresh load when the sheet id differs.
            Sheet lastEntry = history.get(historyIndex);
            if (lastEntry.getSheetId().equals(sheetId)) {
                // Copy last history of entries.
                entry = lastEntry.copy();
            } else {
                // Reload newly requested entries from cache and copy them.
                entry = loadEntry(context, sheetId);
                entry = (entry != null ? entry.copy() : new Sheet(sheetId));
            }
        }

        // Drops the redo branch: with 5 snapshots and historyIndex 2, index 3 is removed twice,
        // leaving 3 before the new sheet is added.
        if (historyIndex >= 0) {
            // Remove 'future' history.
            int total = history.size();
            for (int i = historyIndex + 1; i < total; i++) {
                history.remove(historyIndex + 1);
            }
        }

        // push history
        history.add(entry);

        // limit to 51 entries
        int total = history.size();
        // Oldest snapshots go first: a 52nd entry removes index 0, leaving 51 with historyIndex
        // 50.
        while (total > 51) {
            history.remove(0);

            total--;
        }

        lastKey = sheetId;

        historyIndex = history.size() - 1;

        entries.put(sheetId, entry);

        return entry;
    }

    /**
     * Steps back one snapshot, never below 0, and stores it under sheetId whatever id the snapshot
     * has; e.g. history [base, edit] at index 1 moves to base. Returns the snapshot itself, or
     * null only when history is empty.
     */
    public Sheet undo(String sheetId)
    {
        if (history.size() == 0) {
            return null;
        }

        historyIndex--;
        if (historyIndex < 0) {
            historyIndex = 0;
        }

        Sheet entry = history.get(historyIndex);

        entries.put(sheetId, entry);

        return entry;
    }

    public void setToolStrokeLevel(int toolType, int level)
    {
        switch (toolType) {
            case 1:
                penSettings.setStrokeLevel(level);
                break;
            case 3:
                highlightSettings.setStrokeLevel(level);
                break;
        }
    }

    public void setToolActive(int toolType, boolean active)
    {
        switch (toolType) {
            case 1:
                penSettings.setActive(active);
                break;
            case 3:
                highlightSettings.setActive(active);
                break;
            case 2:
                shapeSettings.setActive(active);
                break;
        }
    }

    /**
     * Flags never set read as false; the containsKey check avoids unboxing a missing value.
     */
    public boolean isFlagEnabled(int key)
    {
        if (!toolFlags.containsKey(key)) {
            return false;
        }

        return toolFlags.get(key);
    }

    /**
     * Steps forward one, never past the last snapshot. With empty history the index goes from -1
     * to 0, is clamped to size - 1 = -1, and null is returned.
     */
    public Sheet redo(String key)
    {
        historyIndex++;
        if (historyIndex >= history.size() - 1) {
            historyIndex = history.size() - 1;
        }
        if (historyIndex < 0) {
            return null;
        }

        Sheet entry = history.get(historyIndex);
        entries.put(key, entry);

        return entry;
    }

    /**
     * Index 0 is the base snapshot loaded before any edit, so undo is offered only above it.
     */
    public boolean canUndo()
    {
        return ((history.size() > 0) & (historyIndex > 0));
    }

    public boolean isToolActive(int toolType)
    {
        boolean active = false;
        switch (toolType) {
            case 1:
                active = penSettings.isActive();
                break;
            case 3:
                active = highlightSettings.isActive();
                break;
            case 2:
                active = shapeSettings.isActive();
                break;
        }

        return active;
    }

    /**
     * For shape (2) the shape type is returned in place of a colour index; other unknown types
     * give 0.
     */
    public int getToolColorIndex(int toolType)
    {
        int index = 0;
        switch (toolType) {
            case 1:
                index = penSettings.getColorIndex();
                break;
            case 3:
                index = highlightSettings.getColorIndex();
                break;
            case 2:
                index = shapeSettings.getShapeType();
                break;
        }

        return index;
    }

    /**
     * True only while snapshots lie past the current index, that is after an undo and before the
     * next push.
     */
    public boolean canRedo()
    {
        return ((history.size() > 0) & (historyIndex < (history.size() - 1)));
    }

    /**
     * Types other than pen and highlight report level 1.
     */
    public int getToolStrokeLevel(int toolType)
    {
        int strokeLevel = 1;
        switch (toolType) {
            case 1:
                strokeLevel = penSettings.getStrokeLevel();
                break;
            case 3:
                strokeLevel = highlightSettings.getStrokeLevel();
                break;
        }

        return strokeLevel;
    }

    /**
     * Stroke level 0, 1 or 2 picks the light, regular or bold pen width from integer resources,
     * and colour index 11, 12 or 13 picks the black, red or blue colour resource. Any other level
     * gives width 0 and any other index gives colour 0. Defaults are level 1 and index 11.
     */
    protected static final class PenSettings
    {
        private int strokeLevel = 1;
        private int colorIndex = 11;
        private boolean active = false;

        public float getStrokeWidth(Context context)
        {
            int strokeWidth = 0;
            switch (strokeLevel) {
                case 0:
                    strokeWidth = context.getResources().getInteger(R.integer.mrsw_edit_pen_stroke_light);
                    break;
                case 1:
                    strokeWidth = context.getResources().getInteger(R.integer.mrsw_edit_pen_stroke_regular);
                    break;
                case 2:
                    strokeWidth = context.getResources().getInteger(R.integer.mrsw_edit_pen_stroke_bold);
                    break;
            }

            return strokeWidth;
        }

        public int getStrokeLevel()
        {
            return strokeLevel;
        }

        public void setStrokeLevel(int strokeLevel)
        {
            this.strokeLevel = strokeLevel;
        }

        public void setActive(boolean active)
        {
            this.active = active;
        }

        public int getColorIndex()
        {
            return colorIndex;
        }

        public int getColor(Context context)
        {
            int colorId = 0;
            switch (colorIndex) {
                case 11:
                    colorId = R.color.mrsw_black;
                    break;
                case 12:
                    colorId = R.color.mrsw_red;
                    break;
                case 13:
                    colorId = R.color.mrsw_blue;
                    break;
                default:
                    return 0;
            }

            return ContextCompat.getColor(context, colorId);
        }

        public void setColorIndex(int colorIndex)
        {
            this.colorIndex = colorIndex;
            // Picking a colour leaves the pen inactive, so it is not switched on by the colour
            // choice alone.
            this.active = false;
        }

        public boolean isActive()
        {
            return active;
        }
    }

    /**
     * Same stroke levels as the pen but with highlight width resources; colour index 1 to 6 picks
     * one of the six alpha_ colour resources and any other index gives 0. Defaults are level 1 and
     * index 1.
     */
    protected static final class HighlightSettings
    {
        private int strokeLevel = 1;
        private int colorIndex = 1;
        private boolean active = false;

        public float getStrokeWidth(Context context)
        {
            int strokeWidth = 0;
            switch (strokeLevel) {
                case 0:
                    strokeWidth = context.getResources().getInteger(R.integer.mrsw_edit_highlight_stroke_light);
                    break;
                case 1:
                    strokeWidth = context.getResources().getInteger(R.integer.mrsw_edit_highlight_stroke_regular);
                    break;
                case 2:
                    strokeWidth = context.getResources().getInteger(R.integer.mrsw_edit_highlight_stroke_bold);
                    break;
            }

            return strokeWidth;
        }

        public int getStrokeLevel()
        {
            return strokeLevel;
        }

        public void setStrokeLevel(int strokeLevel)
        {
            this.strokeLevel = strokeLevel;
        }

        public void setActive(boolean active)
        {
            this.active = active;
        }

        public int getColorIndex()
        {
            return colorIndex;
        }

        public int getColor(Context context)
        {
            int colorId = 0;
            switch (this.colorIndex) {
                case 1:
                    colorId = R.color.mrsw_alpha_yellow;
                    break;
                case 2:
                    colorId = R.color.mrsw_alpha_pink;
                    break;
                case 3:
                    colorId = R.color.mrsw_alpha_green;
                    break;
                case 4:
                    colorId = R.color.mrsw_alpha_orange;
                    break;
                case 5:
                    colorId = R.color.mrsw_alpha_aqua;
                    break;
                case 6:
                    colorId = R.color.mrsw_alpha_purple;
                    break;
                default:
                    return 0;
            }

            return ContextCompat.getColor(context, colorId);
        }

        public void setColorIndex(int colorIndex)
        {
            this.colorIndex = colorIndex;
            this.active = false; /** no auto switch to tool. */
        }

        public boolean isActive()
        {
            return active;
        }
    }

    /**
     * Holds only a shape type and an active flag; shapes have no stroke level or colour here.
     */
    protected static final class ShapeSettings
    {
        private int shapeType = 1;
        private boolean active = false;

        public int getShapeType()
        {
            return shapeType;
        }

        public void setShapeType(int shapeType)
        {
            this.shapeType = shapeType;
        }

        public void setActive(boolean active)
        {
            this.active = active;
        }

        public boolean isActive()
        {
            return active;
        }
    }
}
