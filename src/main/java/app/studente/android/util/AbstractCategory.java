/*
 * Describes one task category, either built in and keyed by a string identifier or user-defined
 * and keyed by its Firestore document reference.
 */
package app.studente.android.util;

import com.google.firebase.firestore.DocumentReference;

public class AbstractCategory {

    public String identifier = null;
    public String label;
    public boolean isCustom = false;
    public DocumentReference customReference = null;
    public boolean isVisible = true;
    public boolean organizerEnabled = false;
    public boolean subjectEnabled = false;
    public boolean doneEnabled = true;
    public String taskType = "school";

    AbstractCategory() {}

    /**
     * Two categories match only when both are custom with equal references or both are built in
     * with equal identifiers; a custom one never matches a built-in one.
     */
    public boolean compare(AbstractCategory category) {
        if (isCustom == true && category.isCustom == true) {
            if (customReference.equals(category.customReference)) {
                return true;
            }
        } else if (isCustom == false && category.isCustom == false) {
            if (identifier.equals(category.identifier)) {
                return true;
            }
        }
        return false;
    }
}
