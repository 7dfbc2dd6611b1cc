/*
 * Builds the list of task categories: a fixed set of built-in categories created once with
 * localized labels, followed by the user's custom categories read from the Firestore cache.
 * Built-in entries are matched by string identifier and custom ones by document reference, and the
 * index helpers use the same rules to find a category or a task's category in a list. The
 * constructor reads strings through the shared Context, so AppManager.context must be set before
 * getInstance is first called.
 */
package app.studente.android.util;

import android.content.Context;

import app.studente.android.R;
import app.studente.android.firebase.model.Category;
import app.studente.android.firebase.model.FirTaskUser;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;

import java.util.ArrayList;
import java.util.List;

public class CategoriesManager {

    private static CategoriesManager instance;
    public static CategoriesManager getInstance() {
        if (instance == null) {
            instance = new CategoriesManager();
        }
        return instance;
    }

    /**
     * Built-in categories in display order; the same instances are reused in every list that
     * reloadWithCompletion returns.
     */
    private List<AbstractCategory> nativeCategories = new ArrayList<>();
    private Context getContext() {
        return AppManager.getInstance().context;
    }

    CategoriesManager() {
        // The generic category is hidden and is also exposed as fallbackCategory.
        AbstractCategory genericCategory = new AbstractCategory();
        genericCategory.identifier = "generic";
        genericCategory.label = getContext().getString(R.string.category_generic);
        genericCategory.organizerEnabled = true;
        genericCategory.subjectEnabled = true;
        genericCategory.doneEnabled = true;
        genericCategory.isVisible = false;
        fallbackCategory = genericCategory;
        nativeCategories.add(genericCategory);

        AbstractCategory homeworkCategory = new AbstractCategory();
        homeworkCategory.identifier = "homework";
        homeworkCategory.label = getContext().getString(R.string.category_homework);
        homeworkCategory.organizerEnabled = true;
        homeworkCategory.subjectEnabled = true;
        homeworkCategory.doneEnabled = true;
        nativeCategories.add(homeworkCategory);

        AbstractCategory oralCategory = new AbstractCategory();
        oralCategory.identifier = "oral";
        oralCategory.label = getContext().getString(R.string.category_oral);
        oralCategory.organizerEnabled = true;
        oralCategory.subjectEnabled = true;
        oralCategory.doneEnabled = true;
        nativeCategories.add(oralCategory);

        AbstractCategory testCategory = new AbstractCategory();
        testCategory.identifier = "test";
        testCategory.label = getContext().getString(R.string.category_test);
        testCategory.organizerEnabled = true;
        testCategory.subjectEnabled = true;
        testCategory.doneEnabled = true;
        nativeCategories.add(testCategory);

        // The note category alone uses the note task type, and it keeps organizer and subject off
        // through the field defaults.
        AbstractCategory notesCategory = new AbstractCategory();
        notesCategory.identifier = "note";
        notesCategory.label = getContext().getString(R.string.category_note);
        notesCategory.taskType = "note";
        notesCategory.doneEnabled = true;
        nativeCategories.add(notesCategory);
    }

    public AbstractCategory fallbackCategory;

    /**
     * Searches only the built-in list, so custom categories are never found here; returns null
     * when no identifier matches.
     */
    AbstractCategory findCategoryById(String identifier) {
        for (AbstractCategory category : nativeCategories) {
            if (category.identifier.equals(identifier)) {
                return category;
            }
        }
        return null;
    }

    public interface FilterCallback {
        boolean onFilter(AbstractCategory category);
    }

    /**
     * Keeps the input order and returns a new list, leaving the input list unchanged.
     */
    public List<AbstractCategory> filterCategories(List<AbstractCategory> categories, FilterCallback callback) {

        List<AbstractCategory> newCategories = new ArrayList<>();
        for (AbstractCategory category : categories) {
            if (callback.onFilter(category) == true) {
                newCategories.add(category);
            }

        }
        return newCategories;
    }

    /**
     * Returns the position of the first entry that compare reports as equal to searchCategory, or
     * null when none does; for example, searching built-in "test" in [generic, homework, oral,
     * test, note] returns 3.
     */
    public Integer indexForCategory(AbstractCategory searchCategory, List<AbstractCategory> categoriesArr) {
        for (int i=0; i < categoriesArr.size(); i++) {
            AbstractCategory category = categoriesArr.get(i);
            if (category.compare(searchCategory)) {
                return i;
            }
        }
        return null;
    }

    /**
     * A task with a built-in category id is matched by identifier only. Otherwise its custom
     * reference is compared with each custom entry's reference. Returns null when nothing matches
     * or when the task has neither kind of category.
     */
    public Integer indexForTask(FirTaskUser searchTaskUser, List<AbstractCategory> categoriesArr) {
        for (int i=0; i < categoriesArr.size(); i++) {
            AbstractCategory category = categoriesArr.get(i);
            if (searchTaskUser.getCategory() != null) {
                if (category.identifier != null && category.identifier.equals(searchTaskUser.getCategory())) {
                    return i;
                }
            } else if (searchTaskUser.getCategoryCustom() != null && category.customReference != null) {
                if (category.customReference.equals(searchTaskUser.getCategoryCustom())) {
                    return i;
                }
            }
        }
        return null;
    }

    public interface ReloadCallback {
        void onComplete(List<AbstractCategory> categories);
    }

    /**
     * The callback runs asynchronously once the cache read completes, with the built-in categories
     * first and the custom ones after them.
     */
    public void reloadWithCompletion(ReloadCallback callback) {

        final List<AbstractCategory> categories = new ArrayList<>();
        for (AbstractCategory category : nativeCategories) {
            categories.add(category);
        }

        Query query = Category.scheme().query;
        // Reads only from the local cache, so no server request is made and custom categories that
        // are not cached are absent.
        query.get(Source.CACHE).addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {

            @Override
            public void onComplete(Task<QuerySnapshot> task) {

                // On a failed read or a null result the callback still fires, with just the
                // built-in categories.
                if (task.isSuccessful() && task.getResult() != null) {

                    QuerySnapshot querySnapshot = task.getResult();
                    for (DocumentSnapshot documentSnapshot : querySnapshot) {

                        Category category = Category.createWithDocument(documentSnapshot);

                        // Custom entries have no identifier and keep the default school task type
                        // and visibility.
                        AbstractCategory newCategory = new AbstractCategory();
                        newCategory.label = category.getName();
                        newCategory.isCustom = true;
                        newCategory.customReference = category.document.getReference();
                        newCategory.organizerEnabled = category.isOrganizer();
                        newCategory.subjectEnabled = category.isSubject();
                        newCategory.doneEnabled = category.isDone();
                        categories.add(newCategory);
                    }
                }
                callback.onComplete(categories);
            }
        });
    }
}
