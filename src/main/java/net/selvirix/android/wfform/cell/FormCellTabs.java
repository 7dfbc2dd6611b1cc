/*
 * Describes a row of tabs with the indexes of the selected tabs, an optional extra button and a
 * display style, plus action identifiers for tab changes and button presses.
 */
package net.selvirix.android.wfform.cell;

import java.util.LinkedList;

import net.selvirix.android.wfform.FormCell;
import net.selvirix.android.wfform.R;
import net.selvirix.android.wfform.view.FormCellTabsView;

public class FormCellTabs extends FormCell {

    public enum TabsStyle {
        DEFAULT,
        COMPACT,
    }

    public static class Tab {
        public String text;
    }

    public java.util.List<Tab> tabs;
    /**
     * Holds indexes into tabs; nothing in this class checks them against allowMultipleTabs or
     * allowTabDeselection.
     */
    public java.util.List<Integer> selectedIndexes;
    public boolean allowTabDeselection = false;
    public boolean allowMultipleTabs = false;
    public boolean buttonEnabled = false;
    public String buttonTitle = null;
    /**
     * 0 is not a valid Android resource id, so by default no icon is named.
     */
    public int buttonIconId = 0;
    public TabsStyle tabsStyle = TabsStyle.DEFAULT;
    public boolean requestFirstScroll = false;

    public boolean firstScroll = false;

    public FormCellTabs() {
        layoutId = R.layout.cell_tabs;
        viewClass = FormCellTabsView.class;

        tabs = new LinkedList<>();
        selectedIndexes = new LinkedList<>();
    }

    /**
     * Linear scan; each Integer entry is unboxed for the comparison, so values are compared
     * numerically rather than by object identity.
     */
    public boolean indexIsSelected(int i) {
        for (Integer item : selectedIndexes) {
            if (item == i) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds the tab-changed action identifier from the name "tab_changed" and this class, in the
     * same way as actionTabButton.
     */
    public static String actionTabChanged() {
        return FormCell.identifierForAction("tab_changed", FormCellTabs.class);
    }

    public static String actionTabButton() {
        return FormCell.identifierForAction("tab_button", FormCellTabs.class);
    }

}
