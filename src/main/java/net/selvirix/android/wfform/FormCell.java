/*
 * Describes one form row: the view class and layout that show it, visibility and interaction
 * flags, an icon, a swipe action and free-form userInfo, plus the table path set by
 * FormBuilder.reindex(). prototypeIdentifier decides which cells share a cell prototype.
 */
package net.selvirix.android.wfform;

import java.util.HashMap;

import net.selvirix.android.tableview.TableView;
import net.selvirix.android.tableview.view.TableCellView;

public class FormCell {

    public String identifier = null;
    public String name = null;
    public Class viewClass;
    public int layoutId;
    public boolean hidden = false;
    public boolean allowSelection = false;
    public boolean longClickEnabled = false;
    public Integer iconDrawableId = null;

    public HashMap<String, Object> userInfo = new HashMap<>();

    public TableView.Path path;

    public TableCellView.SwipeAction swipeAction;

    public boolean reusable = false;
    /**
     * Set by the data source after the first build; combined with the view's own flag to skip
     * rebuilding.
     */
    public boolean built;

    public FormCell() {
        swipeAction = null;
    }

    /**
     * Reusable cells of one view class share a name; others add their identifier. A class whose
     * toString is "class a.B" with identifier "email" gives "class a.B[email]", and a null
     * identifier gives "[null]".
     */
    public String prototypeIdentifier() {
        String name = viewClass.toString();
        if (!reusable) {
            name += "[" + identifier + "]";
        }
        return name;
    }

    // region Identifiers

    protected static String identifierForAction(String actionName, Class componentClass) {
        // For example, "selection" gives "net.selvirix.android.wfform.FormCell.selection".
        return componentClass.getName() + "." + actionName;
    }

    public static String actionSelection() {
        return identifierForAction("selection", FormCell.class);
    }

    public static String actionLongClick() {
        return identifierForAction("longClick", FormCell.class);
    }

    public static String actionChanged() {
        return identifierForAction("changed", FormCell.class);
    }

    public boolean identifierEquals(String identifier) {
        // A null identifier never matches, not even a null argument.
        return (this.identifier != null && this.identifier.equals(identifier));
    }

    // endregion

}
