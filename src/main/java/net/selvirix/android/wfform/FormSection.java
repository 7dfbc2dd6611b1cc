/*
 * Holds an ordered list of cells with header and footer titles and flags; position is written by
 * FormBuilder.reindex().
 */
package net.selvirix.android.wfform;

import java.util.ArrayList;
import java.util.List;

public class FormSection {

    public String identifier = null;
    public String headerTitle = null;
    public String footerTitle = null;
    public boolean hidden = false;
    public boolean indentationEnabled = true;
    /**
     * After reindex, -1 when hidden and otherwise the index among visible sections; 0 before the
     * first reindex.
     */
    public int position;

    public List<FormCell> cells = new ArrayList<>();

    public void addCell(FormCell cell) {
        cells.add(cell);
    }

    /**
     * Builds a new list on every call.
     */
    public List<FormCell> visibleCells() {
        List<FormCell> result = new ArrayList<>();
        for (int c = 0; c < cells.size(); ++c) {
            FormCell cell = cells.get(c);
            if (!cell.hidden) {
                result.add(cell);
            }
        }
        return result;
    }

    public boolean identifierEquals(String identifier) {
        return (this.identifier != null && this.identifier.equals(identifier));
    }

}
