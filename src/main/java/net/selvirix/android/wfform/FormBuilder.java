/*
 * Holds a form's ordered sections and offers lookups and filtered lists over them. cells() and
 * visibleSections() build new lists on each call, so editing those lists leaves the builder
 * unchanged, but the sections and cells in them are the live objects. reindex() must run after any
 * change to hidden flags for stored positions and paths to match what these lists report.
 */
package net.selvirix.android.wfform;

import java.util.ArrayList;
import java.util.List;

import net.selvirix.android.tableview.TableView;

public class FormBuilder {

    /**
     * Package-private; Form reads it directly.
     */
    List<FormSection> sections;

    public FormBuilder() {
        sections = new ArrayList<>();
    }

    public void addSection(FormSection section) {
        sections.add(section);
    }

    /**
     * Returns the first match in section order, or null. The cast is unchecked, so a wrong T
     * throws ClassCastException where the caller assigns the result.
     */
    public <T extends FormCell> T findCellById(String id) {
        List<FormCell> cells = this.cells();
        for (int c = 0; c < cells.size(); ++c) {
            FormCell cell = cells.get(c);
            if (cell.identifierEquals(id)) {
                return (T) cell;
            }
        }
        return null;
    }

    public FormSection findSectionById(String id) {
        for (int s = 0; s < sections.size(); ++s) {
            FormSection section = sections.get(s);
            if (section.identifierEquals(id)) {
                return section;
            }
        }
        return null;
    }

    public List<FormCell> cells() {
        List<FormCell> result = new ArrayList<>();
        for (int s = 0; s < sections.size(); ++s) {
            FormSection section = sections.get(s);
            for (int c = 0; c < section.cells.size(); ++c) {
                result.add(section.cells.get(c));
            }
        }
        return result;
    }

    public List<FormSection> visibleSections() {
        List<FormSection> result = new ArrayList<>();
        for (int s = 0; s < sections.size(); ++s) {
            FormSection section = sections.get(s);
            if (!section.hidden) {
                result.add(section);
            }
        }
        return result;
    }

    /**
     * Sections get consecutive positions among visible ones and -1 when hidden, e.g. visible,
     * hidden, visible gives 0, -1, 1. Cell paths use that section position, as the table counts
     * sections, and number only visible cells. Hidden cells get a null path.
     */
    public void reindex() {
        int sectionCounter = 0;
        for (int s = 0; s < sections.size(); ++s) {
            FormSection section = sections.get(s);
            section.position = -1;
            if (!section.hidden) {
                section.position = sectionCounter++;
            }
        }

        for (int s = 0; s < sections.size(); ++s) {
            FormSection section = sections.get(s);
            List<FormCell> cells = section.cells;
            int cellCounter = 0;
            for (int c = 0; c < cells.size(); ++c) {
                FormCell cell = cells.get(c);
                // A visible cell inside a hidden section still gets a path, with section -1.
                cell.path = null;
                if (!cell.hidden) {
                    cell.path = new TableView.Path(section.position, cellCounter++);
                }
            }
        }
    }

}
