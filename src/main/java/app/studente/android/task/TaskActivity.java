/*
 * Shows a form for creating or editing a user task stored in Firestore, and on submit writes the
 * task document and its entry in a monthly index document. onCreate reads the intent extras to
 * pick edit or create mode, then a MultipleListener watches categories, tags, subjects,
 * preferences and, on edit, the task document. Every snapshot calls refresh, which chains loading
 * the task, categories, tags and preferences before refreshInner either builds the whole form or
 * updates only the category or tag cell. Cells live in a ViewModel, and reloadForm picks which of
 * them to show from the selected category's flags. AsyncRequestID tokens drop callbacks that a
 * newer refresh or reminder load has superseded.
 */
package app.studente.android.task;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.studente.android.R;
import app.studente.android.adv.MyAdvManager;
import app.studente.android.firebase.FirebaseWrapper;
import app.studente.android.firebase.MultipleListener;
import app.studente.android.firebase.model.Category;
import app.studente.android.firebase.model.DataUser;
import app.studente.android.firebase.model.FirObject;
import app.studente.android.firebase.model.FirTask;
import app.studente.android.firebase.model.FirTaskNote;
import app.studente.android.firebase.model.FirTaskUser;
import app.studente.android.firebase.model.MonthTask;
import app.studente.android.firebase.model.Preference;
import app.studente.android.firebase.model.Subject;
import app.studente.android.firebase.model.Tag;
import app.studente.android.firebase.model.UserReminder;
import app.studente.android.form.MyForm;
import app.studente.android.form.cell.FormCellAdBanner;
import app.studente.android.form.cell.FormCellOrgSchedule;
import app.studente.android.form.cell.FormCellReminder;
import app.studente.android.form.cell.FormCellSubject;
import app.studente.android.home.settings.categories.CategoryActivity;
import app.studente.android.home.settings.tags.TagActivity;
import app.studente.android.notifications.ReminderNotificationIntent;
import app.studente.android.util.AbstractCategory;
import app.studente.android.util.AsyncRequestID;
import app.studente.android.util.CategoriesManager;
import app.studente.android.util.ConnectionManager;
import app.studente.android.util.OrganizerManager;
import app.studente.android.util.TagsManager;
import app.studente.android.util.UserPreference;
import app.studente.android.util.Utility;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.Source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.selvirix.android.wfform.Form;
import net.selvirix.android.wfform.FormAction;
import net.selvirix.android.wfform.FormBuilder;
import net.selvirix.android.wfform.FormCell;
import net.selvirix.android.wfform.FormSection;
import net.selvirix.android.wfform.action.FormActionExpand;
import net.selvirix.android.wfform.cell.FormCellAction;
import net.selvirix.android.wfform.cell.FormCellDate;
import net.selvirix.android.wfform.cell.FormCellExpander;
import net.selvirix.android.wfform.cell.FormCellField;
import net.selvirix.android.wfform.cell.FormCellInterval;
import net.selvirix.android.wfform.cell.FormCellSegmented;
import net.selvirix.android.wfform.cell.FormCellSwitch;
import net.selvirix.android.wfform.cell.FormCellTabs;
import net.selvirix.android.wfform.cell.FormCellText;

/**
 * Registers itself with the form in onCreate for both submit and cell actions, and all Firestore
 * callbacks act on this same instance through TaskActivity.this.
 */
public class TaskActivity extends AppCompatActivity implements Form.OnSubmitListener, Form.OnActionListener {

    /**
     * Holds one instance of every cell the form can show, whether or not it is currently
     * displayed, so a cell dropped by reloadForm after a category change keeps its value if the
     * category is switched back.
     */
    private static class Cells {
        FormCellAdBanner adBanner;
        FormCellTabs category;
        FormCellField title;
        FormCellSubject subject;
        FormCellText text;
        FormCellTabs tags;
        FormCellExpander organizer_expander;
        FormCellSegmented priority;
        FormCellInterval timeRequired;
        FormCellOrgSchedule organizer_schedule;
        FormCellSwitch done;
        FormCellDate date;
        FormCellReminder reminder;
        FormCellAction delete;
    }

    /**
     * Obtained through ViewModelProvider in onCreate; cells stays null until createCells first
     * runs, and createForm checks that null to decide whether existing cells can be reused.
     */
    public static class TaskViewModel extends ViewModel {
        public Cells cells = null;
    }

    /**
     * Extras read in onCreate: EDIT_ARG as a boolean, TASK_PATH_ARG as a document path only when
     * editing, PROPOSED_DATE_ARG as a Date only when creating.
     */
    public static String EDIT_ARG = "edit";
    public static String PROPOSED_DATE_ARG = "proposedDate";
    public static String TASK_PATH_ARG = "taskPath";

    TaskViewModel model;
    MyForm form;
    /**
     * Set once in onCreate and never changed; nearly every method branches on it between the
     * create and update paths.
     */
    boolean edit = false;
    /**
     * Becomes true on the first createForm call, after which every full build creates fresh cells
     * instead of reusing the view model's.
     */
    boolean restored = false;
    Date proposedDate;
    DocumentReference taskReference;
    FirTaskUser task;
    MultipleListener multipleListener;
    Preference preferenceEntity;
    /**
     * Visible categories, with the task's own hidden category prepended at index 0 on edit;
     * indexes here match the tabs of the category cell one to one.
     */
    List<AbstractCategory> categories;
    List<Tag> tags;
    /**
     * Indexes into tags marking the tags attached to the task, as returned by
     * TagsManager.reloadForTask.
     */
    List<Integer> selectedTagsIndexes;
    /**
     * While false, every listener snapshot leads to a full build; once true, category and tag
     * snapshots update only their own cell.
     */
    boolean createFormDone = false;
    /**
     * Tokens compared by reference in callbacks so that only the latest refresh or reminder load
     * applies its result.
     */
    AsyncRequestID requestID;
    AsyncRequestID reminderRequestID;

    /**
     * With update false refreshInner builds the whole form; with update true it reconfigures only
     * the tag cell or, failing that flag, the category cell.
     */
    private static class RefreshIntent {
        public boolean update = false;
        public boolean updateTags = false;
        public boolean updateCategories = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task);
        model = new ViewModelProvider(this).get(TaskViewModel.class);

        Bundle extra = getIntent().getExtras();
        // Without extras the activity stays in create mode with a null proposedDate.
        if (extra != null) {
            if (extra.containsKey(EDIT_ARG)) {
                this.edit = extra.getBoolean(EDIT_ARG);
            }
            if (this.edit) {
                String taskPath = extra.getString(TASK_PATH_ARG);
                // In edit mode the path extra is resolved straight into a document reference, so a
                // caller passing edit true must also pass the path.
                this.taskReference = FirebaseWrapper.getInstance().db.document(taskPath);
            } else {
                // The date may be absent, leaving proposedDate null; the date, schedule and
                // reminder cells then receive null as their base date.
                this.proposedDate = (Date) extra.getSerializable(PROPOSED_DATE_ARG);
            }
        }

        // Translations

        String newTaskTitle = getString(R.string.new_task);
        String editTaskTitle = getString(R.string.edit_task);

        // Toolbar

        String title = newTaskTitle;
        if (this.edit) {
            title = editTaskTitle;
        }

        MaterialToolbar toolbar = findViewById(R.id.innerToolbar);
        // getSupportActionBar is only non-null after the toolbar is installed here, so the two
        // calls below depend on this order.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(title);

        // Form

        this.form = findViewById(R.id.form);
        this.form.setOnSubmitListener(this);
        this.form.setOnActionListener(this);

        // No cells exist yet when onCreate returns; the form is first built when the listener's
        // snapshots flow through refresh and refreshInner.
        createFirListener();
    }

    /**
     * Reads task, preferenceEntity, categories, tags and selectedTagsIndexes, so it may only run
     * after refresh has filled them; task is null in create mode, hence every task access below is
     * guarded by edit.
     */
    void createCells() {
        model.cells = new Cells();

        FormCellAdBanner adBanner = new FormCellAdBanner();
        adBanner.adUnitId = MyAdvManager.getInstance().tableBannerAdUnitId;
        model.cells.adBanner = adBanner;

        // Category

        FormCellTabs category = new FormCellTabs();
        category.identifier = "category";
        category.reusable = false;
        category.iconDrawableId = R.drawable.ic_category_black_24dp;
        category.buttonEnabled = true;
        category.buttonTitle = getString(R.string.category);
        category.buttonIconId = R.drawable.ic_plus_cat;
        category.requestFirstScroll = true;

        // Must run after the tabs fields above are set, since it overwrites only tabs and
        // selectedIndexes.
        configureCategoryCell(category);

        model.cells.category = category;

        // Subject

        FormCellSubject subject = new FormCellSubject();
        subject.identifier = "subject";
        subject.iconDrawableId = R.drawable.ic_school_black_24dp;
        subject.allowNone = true;

        // The subject is prefilled only for tasks that have subjects enabled; otherwise the cell
        // starts empty and allowNone lets the user keep it that way.
        if (this.edit && this.task.isSubjectEnabled()) {
            subject.subject = this.task.getSubject();
        }

        model.cells.subject = subject;

        // Text

        FormCellText text = new FormCellText();
        text.identifier = "text";
        text.reusable = false;
        text.iconDrawableId = R.drawable.ic_notes_black_24dp;
        text.hintText = getString(R.string.note_placeholder);

        if (this.edit) {
            text.text = this.task.getText();
        }

        model.cells.text = text;

        // Organizer

        FormCellExpander organizer_expander = new FormCellExpander();
        organizer_expander.iconDrawableId = R.drawable.ic_schedule_black_24dp;
        organizer_expander.labelText = getString(R.string.organizer);
        organizer_expander.expanded = false;
        model.cells.organizer_expander = organizer_expander;

        // Priority

        List<String> items = new ArrayList<>();

        List<OrganizerManager.Priority> priorities = OrganizerManager.getInstance().getPriorities();
        for (OrganizerManager.Priority priority : priorities) {
            items.add(priority.label);
        }

        FormCellSegmented priority = new FormCellSegmented();
        priority.identifier = "priority";
        priority.labelText = getString(R.string.priority);
        priority.items = items;

        // Default priority index

        int defaultPriority = OrganizerManager.getInstance().getDefaultPriorityIndex();
        if (this.edit && this.task.isOrganizer()) {
            defaultPriority = task.getPriorityIndex();
        }
        priority.selectedItem = defaultPriority;

        model.cells.priority = priority;

        // Time required

        FormCellInterval timeRequired = new FormCellInterval();
        timeRequired.identifier = "time_required";
        timeRequired.labelText = getString(R.string.time_required);

        // preferenceEntity is non-null here because refresh returns early when preferences fail to
        // load.
        int defaultSeconds = this.preferenceEntity.getTimeRequired();
        if (this.edit && this.task.isOrganizer()) {
            defaultSeconds = this.task.getTimeRequired();
        }

        timeRequired.setSeconds(defaultSeconds);
        model.cells.timeRequired = timeRequired;

        // Organizer schedule

        FormCellOrgSchedule organizer_schedule = new FormCellOrgSchedule();
        organizer_schedule.identifier = "organizer_schedule";

        // The schedule is laid out around the task's stored date on edit, otherwise around the
        // proposed date.
        Date baseDate = this.proposedDate;
        if (this.edit) {
            baseDate = this.task.getDate().toDate();
        }
        organizer_schedule.baseDate = baseDate;

        // Default days

        List<Integer> defaultDays = FirTaskUser.defaultDaysValue();
        if (this.edit && this.task.isOrganizer()) {
            defaultDays = this.task.getDays();
        }
        organizer_schedule.days = defaultDays;

        model.cells.organizer_schedule = organizer_schedule;

        // Done

        FormCellSwitch done = new FormCellSwitch();
        done.identifier = "done";
        done.iconDrawableId = R.drawable.ic_done_black_24dp;
        done.labelText = getString(R.string.done);

        // Tasks without the done flag enabled start unchecked.
        if (this.edit && this.task.isDoneEnabled()) {
            done.checked = this.task.isDone();
        }

        model.cells.done = done;

        // Date

        FormCellDate date = new FormCellDate();
        date.identifier = "date";
        date.iconDrawableId = R.drawable.ic_today_black_24dp;
        date.labelText = getString(R.string.date);

        // On edit the cell shows the stored Firestore Timestamp converted to a Date; on create it
        // shows proposedDate, which may be null.
        if (this.edit) {
            date.setDate(this.task.getDate().toDate());
        } else {
            date.setDate(this.proposedDate);
        }
        model.cells.date = date;

        // Reminder

        FormCellReminder reminder = new FormCellReminder();
        reminder.identifier = "reminder";
        reminder.iconDrawableId = R.drawable.ic_baseline_notifications_none_24;
        reminder.labelText = getString(R.string.reminder);

        Date reminderBaseDate = this.proposedDate;
        if (this.edit) {
            reminderBaseDate = this.task.getDate().toDate();
        }
        reminder.baseDate = reminderBaseDate;

        // On edit the cell stays disabled until getReminder has loaded the existing reminder and
        // enables it.
        if (!this.edit) { // On edit, only when getReminder completes
            reminder.intentEnabled = true;
        }

        model.cells.reminder = reminder;

        // Tags

        FormCellTabs tags = new FormCellTabs();
        tags.identifier = "tags";
        tags.reusable = false;
        tags.iconDrawableId = R.drawable.ic_local_offer_black_24dp;
        tags.tabsStyle = FormCellTabs.TabsStyle.COMPACT;
        tags.allowMultipleTabs = true;
        tags.allowTabDeselection = true;
        tags.buttonEnabled = true;
        tags.buttonTitle = getString(R.string.tag);
        tags.buttonIconId = R.drawable.ic_plus_cat;

        configureTagsCell(tags);

        model.cells.tags = tags;

        // Title

        FormCellField title = new FormCellField();
        title.identifier = "title";
        title.reusable = false;
        title.iconDrawableId = R.drawable.ic_title_black_24dp;
        title.hintText = getString(R.string.title_optional);

        // Only note tasks carry a title; other task types leave the field empty.
        if (this.edit && this.task instanceof FirTaskNote) {
            FirTaskNote note = (FirTaskNote) this.task;
            title.text = note.getTitle();
        }

        model.cells.title = title;

        // Delete

        FormCellAction delete = new FormCellAction();
        delete.identifier = "delete";
        delete.labelText = getString(R.string.button_delete);

        model.cells.delete = delete;
    }

    /**
     * Builds one tab per tag in list order and assigns the selection list itself, so tab positions
     * and selected indexes both index into the tags field.
     */
    void configureTagsCell(FormCellTabs cell) {
        // Generate tab titles and set them

        List<FormCellTabs.Tab> tabs = new ArrayList<>();

        for (Tag tag : this.tags) {
            FormCellTabs.Tab tab = new FormCellTabs.Tab();
            tab.text = tag.getName();
            tabs.add(tab);
        }

        cell.tabs = tabs;
        cell.selectedIndexes = this.selectedTagsIndexes;
    }

    /**
     * Builds one tab per category and selects index 0 unless an edited task's category is found in
     * the list. Because refresh prepends a hidden task category at index 0, such a task also ends
     * up with its category selected.
     */
    void configureCategoryCell(FormCellTabs cell) {
        // Generate tab titles and set them

        List<FormCellTabs.Tab> tabs = new ArrayList<>();

        for (AbstractCategory category : this.categories) {
            FormCellTabs.Tab tab = new FormCellTabs.Tab();
            tab.text = category.label;
            tabs.add(tab);
        }

        cell.tabs = tabs;

        // Set selected category on edit

        int selectedIndex = 0;

        // When indexForCategory returns null, the selection silently falls back to the first
        // category.
        if (this.edit) {
            AbstractCategory category = this.task.getAbstractCategory();
            Integer selectableIndex = CategoriesManager.getInstance().indexForCategory(category, this.categories);
            if (selectableIndex != null) {
                selectedIndex = selectableIndex;
            }
        }

        // Category selection is single, so the list always holds exactly one index.
        cell.selectedIndexes = Arrays.asList(selectedIndex);
    }

    /**
     * Cells are reused only on the very first build and only if the view model already has them,
     * as after a configuration change; every later full build recreates them from the latest data,
     * replacing anything typed since.
     */
    void createForm() {
        // Cells kept by the view model are reused only on the first build
        boolean recreate = true;
        if (!this.restored) {
            if (model.cells != null) {
                recreate = false;
            }
        }
        this.restored = true;

        if (recreate) {
            createCells();
        }

        // Called after the cells exist because reloadForm reads the selected category from the
        // category cell.
        reloadForm();

        this.createFormDone = true;
    }

    /**
     * Assembles the sections in a fixed order: optional ad, category, content fields, optional
     * organizer, completion, and delete on edit. It rebuilds everything on each call, which
     * onAction also relies on when the category tab changes.
     */
    void reloadForm() {
        FormCellTabs categoryCell = model.cells.category;
        // With no selected category there is nothing to decide the layout from, so the form is
        // left unchanged.
        if (categoryCell.selectedIndexes.size() == 0) {
            return;
        }
        int index = categoryCell.selectedIndexes.get(0);
        // The selected tab index maps directly into categories because configureCategoryCell built
        // the tabs from the same list.
        AbstractCategory selectedCategory = this.categories.get(index);

        FormBuilder builder = this.form.createBuilder();

        if (MyAdvManager.getInstance().canPresentAd()) {
            FormSection section = new FormSection();
            section.addCell(model.cells.adBanner);

            builder.addSection(section);
        }

        FormSection topSection = new FormSection();
        topSection.addCell(model.cells.category);

        builder.addSection(topSection);

        FormSection formSection = new FormSection();

        // Only note tasks get a title field, matching the title handling in createCells and
        // onSubmit.
        if (selectedCategory.taskType.equals("note")) {
            formSection.addCell(model.cells.title);
        }

        if (selectedCategory.subjectEnabled) {
            formSection.addCell(model.cells.subject);
        }

        formSection.addCell(model.cells.text);
        formSection.addCell(model.cells.tags);

        builder.addSection(formSection);

        // The hidden flags are synced with the expander before the section is added, so a rebuild
        // keeps the organizer cells collapsed or expanded as the user left them.
        if (selectedCategory.organizerEnabled) {
            boolean hidden = !model.cells.organizer_expander.expanded;
            model.cells.priority.hidden = hidden;
            model.cells.timeRequired.hidden = hidden;
            model.cells.organizer_schedule.hidden = hidden;

            FormSection organizerSection = new FormSection();

            organizerSection.addCell(model.cells.organizer_expander);
            organizerSection.addCell(model.cells.priority);
            organizerSection.addCell(model.cells.timeRequired);
            organizerSection.addCell(model.cells.organizer_schedule);

            builder.addSection(organizerSection);
        }

        FormSection completeSection = new FormSection();

        if (selectedCategory.doneEnabled) {
            completeSection.addCell(model.cells.done);
        }

        completeSection.addCell(model.cells.date);
        completeSection.addCell(model.cells.reminder);

        builder.addSection(completeSection);

        if (this.edit) {
            FormSection otherSection = new FormSection();
            otherSection.addCell(model.cells.delete);
            builder.addSection(otherSection);
        }

        // Applies the sections added to the builder to the on-screen form.
        this.form.reload();
    }

    /**
     * Starts a chain of four asynchronous loads: task, categories, tags for the task, then user
     * preferences. A fresh token is stored first, so if another refresh starts before the last
     * step completes, this chain's results are discarded; a failed task build or null preferences
     * also ends the chain without touching the form.
     */
    void refresh(RefreshIntent intent) {
        this.requestID = new AsyncRequestID();
        AsyncRequestID currentRequest = this.requestID;

        this.reloadTask(new ReloadCallback() {
            @Override
            public void onComplete(boolean success, FirTaskUser taskEntity) {
                if (!success) {
                    return;
                }

                CategoriesManager.getInstance().reloadWithCompletion(new CategoriesManager.ReloadCallback() {
                    @Override
                    public void onComplete(@NonNull List<AbstractCategory> categories) {
                        // Keeps only categories marked visible.
                        List<AbstractCategory> filtered = CategoriesManager.getInstance().filterCategories(categories, new CategoriesManager.FilterCallback() {
                            @Override
                            public boolean onFilter(AbstractCategory category) {
                                if (category.isVisible) {
                                    return true;
                                }

                                return false;
                            }
                        });

                        // A hidden category still in use by the edited task is put back at the
                        // front so the task's current category can be shown and selected;
                        // taskEntity is non-null here because reloadTask reports success with an
                        // entity in edit mode.
                        if (TaskActivity.this.edit) {
                            AbstractCategory taskCategory = taskEntity.getAbstractCategory();
                            if (taskCategory != null && !taskCategory.isVisible) {
                                filtered.add(0, taskCategory);
                            }
                        }

                        // In create mode taskEntity is null, so tags are loaded with no task to
                        // select from.
                        TagsManager.getInstance().reloadForTask(taskEntity, new TagsManager.ReloadForTaskCallback() {
                            @Override
                            public void onComplete(@NonNull List<Tag> tags, @NonNull List<Integer> selectedIndexes) {
                                UserPreference.getInstance().reload(new UserPreference.ReloadCallback() {
                                    @Override
                                    public void onComplete(@Nullable Preference preferenceEntity) {
                                        if (preferenceEntity == null) {
                                            return;
                                        }
                                        
                                        // Checked only after every load has finished, so a newer
                                        // refresh wins even if an older chain completes later.
                                        if (TaskActivity.this.requestID != currentRequest) {
                                            return;
                                        }

                                        // All loaded values are assigned together before
                                        // refreshInner, so createCells and the configure methods
                                        // always see data from the same chain.
                                        TaskActivity.this.preferenceEntity = preferenceEntity;
                                        TaskActivity.this.task = taskEntity;

                                        TaskActivity.this.categories = filtered;
                                        TaskActivity.this.tags = tags;
                                        TaskActivity.this.selectedTagsIndexes = selectedIndexes;

                                        TaskActivity.this.refreshInner(intent);
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * A partial update looks the cell up in the current builder; if the cell is not part of the
     * built form it is skipped and reloadCells receives an empty list. A category update
     * recomputes the selection as configureCategoryCell does, rather than keeping the user's
     * current choice.
     */
    void refreshInner(RefreshIntent intent) {
        if (intent.update) {
            FormBuilder builder = this.form.builder;

            List<FormCell> elements = new ArrayList<>();

            if (intent.updateTags) {
                FormCell cell = builder.findCellById("tags");
                if (cell != null) {
                    configureTagsCell((FormCellTabs) cell);
                    elements.add(cell);
                }
            } else if (intent.updateCategories) {
                FormCell cell = builder.findCellById("category");
                if (cell != null) {
                    configureCategoryCell((FormCellTabs) cell);
                    elements.add(cell);
                }
            }

            this.form.reloadCells(elements);
        } else {
            // A full build also restarts the reminder load, since createForm may have produced a
            // new reminder cell.
            createForm();
            getReminder();
        }
    }

    /**
     * taskEntity is null in create mode and whenever the task could not be built.
     */
    public interface ReloadCallback {
        void onComplete(boolean success, @Nullable FirTaskUser taskEntity);
    }

    /**
     * Create mode completes at once with a null task. Edit mode reads the document from the local
     * cache only, and if no snapshot exists the callback is never called, so the refresh chain
     * simply stops.
     */
    void reloadTask(ReloadCallback fn) {
        if (!this.edit) {
            fn.onComplete(true, null);
            return;
        }

        this.taskReference.get(Source.CACHE).addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (!FirebaseWrapper.documentSnapshotExists(task)) {
                    return;
                }

                // The document is turned into a task object and built before use, so related data
                // such as the category is resolved before refresh reads it.
                FirTaskUser entity = (FirTaskUser) FirTask.createWithDocument(task.getResult());
                entity.build(new FirObject.BuildCallback() {
                    @Override
                    public void onComplete(boolean success) {
                        if (success) {
                            fn.onComplete(true, entity);
                        } else {
                            fn.onComplete(false, null);
                        }
                    }
                });
            }
        });
    }

    /**
     * Registers one listener per query: the task document first on edit, then categories, tags,
     * subjects and preferences. Each snapshot from any of them triggers a refresh, and the query
     * objects are kept in locals so the callback can tell which listener fired.
     */
    void createFirListener() {
        Query categoriesQuery = Category.scheme().query;
        Query tagsQuery = Tag.scheme().query;

        List<Query> queries = new ArrayList<>();

        if (edit) {
            queries.add(FirebaseWrapper.getInstance().documentQuery(FirTask.scheme().collectionReference(), this.taskReference.getId()));
        }

        queries.add(categoriesQuery);
        queries.add(tagsQuery);
        queries.add(Subject.scheme().query);
        queries.add(Preference.scheme().query);

        multipleListener = new MultipleListener();
        multipleListener.queries = queries;
        multipleListener.setListenerCallback(new MultipleListener.ListenerCallback() {
            @Override
            public void onComplete(MultipleListener.AbstractListener listener, QuerySnapshot querySnapshot, FirebaseFirestoreException e) {
                RefreshIntent intent = new RefreshIntent();

                if (createFormDone) {
                    // Query objects are compared by identity, which works because the same
                    // instances were added to the list above.
                    if (listener.query == categoriesQuery || listener.query == tagsQuery) {
                        intent.update = true;

                        if (listener.query == categoriesQuery) {
                            intent.updateCategories = true;
                        } else if (listener.query == tagsQuery) {
                            intent.updateTags = true;
                        }
                    }
                }

                TaskActivity.this.refresh(intent);
            }
        });

        // Listening begins only here, after the queries and callback are in place.
        multipleListener.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds a single Save button to the toolbar.
        Utility.ToolbarButton toolbarButton = new Utility.ToolbarButton(this);
        toolbarButton.setText(R.string.save);
        Utility.inflateToolbarButton(this, menu, toolbarButton);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Saving goes through the form, which was given this activity as its submit listener in
        // onCreate.
        if (item.getItemId() == R.id.itemButton) {
            form.submit();

            return true;
        }
        return false;
    }

    /**
     * Validates, stops listening, reads every cell into a field map, writes the task and its month
     * entry, starts the reminder handling and closes the activity without waiting for the writes.
     */
    @Override
    public void onSubmit(Form form) {
        Form.ValidationResult validation = formValidation();
        if (!validation.success()) {
            Utility.presentValidationDialog(this, validation);
            return;
        }

        // Removing the listeners first means the writes below no longer reach refresh and cannot
        // rebuild the form while the activity is finishing.
        this.multipleListener.remove();

        // Data

        Integer categoryIndex = model.cells.category.selectedIndexes.get(0);
        AbstractCategory category = this.categories.get(categoryIndex);

        String text = model.cells.text.textString();

        boolean completable = category.doneEnabled;
        boolean done = false;
        // The done switch is read only on edit, so a new completable task is always saved with
        // done false.
        if (edit && completable) {
            done = model.cells.done.checked;
        }

        int timeRequired = 0;

        // Defaults kept when the category has no organizer, and the priority fallback when the
        // selected index is past the end of the list.
        int priority = OrganizerManager.getInstance().getDefaultPriority().value;
        List<Integer> days = FirTaskUser.defaultDaysValue();

        boolean organizer = category.organizerEnabled;
        if (organizer) {
            timeRequired = model.cells.timeRequired.getSeconds();

            int index = model.cells.priority.selectedItem;
            List<OrganizerManager.Priority> priorities = OrganizerManager.getInstance().getPriorities();
            if (index < priorities.size()) {
                priority = priorities.get(index).value;
            }

            FormCellOrgSchedule scheduleCell = model.cells.organizer_schedule;
            // An empty day selection falls back to the default days instead of saving an empty
            // list.
            if (scheduleCell.days.size() > 0) {
                days = scheduleCell.days;
            }
        }

        DocumentReference subjectReference = null;
        if (category.subjectEnabled) {
            FormCellSubject subjectCell = model.cells.subject;
            // The subject cell may be left empty because it allows none, in which case null is
            // stored.
            if (subjectCell.subject != null) {
                subjectReference = subjectCell.subject.document.getReference();
            }
        }

        String title = "";

        if (category.taskType.equals("note")) {
            title = model.cells.title.textString();
        }

        // Category ID

        String categoryID = null;
        String dayCategoryID;
        DocumentReference customCategoryReference = null;

        // Built-in categories store their identifier and a null custom reference, while custom
        // categories store their reference and a null identifier. The day type follows: identifier
        // X gives dayID "user-X", and every custom category gives "user-task".
        if (!category.isCustom) {
            categoryID = category.identifier;
            dayCategoryID = categoryID;
        } else {
            customCategoryReference = category.customReference;
            dayCategoryID = "task";
        }

        // Reminder

        FormCellReminder reminderCell = model.cells.reminder;

        // Day ID

        String dayID = "user-" + dayCategoryID;

        // Tags

        FormCellTabs tabsCell = model.cells.tags;

        List<DocumentReference> tagReferences = new ArrayList<>();

        for (Integer selectedIndex : tabsCell.selectedIndexes) {
            // Selected indexes beyond the current tag list are skipped.
            if (selectedIndex < this.tags.size()) {
                Tag tag = this.tags.get(selectedIndex);
                DocumentReference tagReference = tag.document.getReference();
                tagReferences.add(tagReference);
            }
        }

        // Make data

        Date date = model.cells.date.getDate();

        DocumentReference taskReference;
        if (this.edit) {
            taskReference = this.taskReference;
        } else {
            // A new document reference with a generated ID is created before writing, so its ID
            // can key the task's entry in the month document.
            taskReference = FirTask.scheme().collectionReference().document();
        }

        Map<String, Object> taskData = new HashMap<>();

        // Creation-only fields; on edit they already exist and stay untouched.
        if (!this.edit) {
            taskData.put("classes", Arrays.asList("user"));
            taskData.put("owner", FirebaseWrapper.getInstance().currentUserId());
            taskData.put("added", FieldValue.serverTimestamp());
            taskData.put("weight", 0);
            taskData.put("version", 1);
        } else {
            // Moving an existing task to another date resets its weight to 0; an unchanged date
            // leaves weight as stored.
            int result = this.task.getDate().toDate().compareTo(date);
            if (result != 0) {
                taskData.put("weight", 0);
            }
        }

        taskData.put("date", new Timestamp(date));
        taskData.put("type", category.taskType);
        taskData.put("text", text);
        taskData.put("category", categoryID);
        // Both category fields are written every time, so one of them is explicitly set to null.
        taskData.put("categoryCustom", customCategoryReference);
        taskData.put("tags", tagReferences);

        // Every optional field is first marked for deletion, then the blocks below overwrite the
        // entries the new category enables. Example: an organizer task moved to a category without
        // the organizer keeps the delete markers, so update removes its organizer, timeRequired,
        // priority and days fields.
        if (this.edit) {
            List<String> fieldNames = Arrays.asList("organizer", "timeRequired", "priority", "days", "subject", "completable", "done", "title");
            for (String field : fieldNames) {
                taskData.put(field, FieldValue.delete());
            }
        }

        if (category.doneEnabled) {
            taskData.put("completable", true);
            taskData.put("done", done);
        }

        if (category.organizerEnabled) {
            taskData.put("organizer", true);
            taskData.put("timeRequired", timeRequired);
            taskData.put("priority", priority);
            taskData.put("days", days);
        }

        if (category.subjectEnabled) {
            taskData.put("subject", subjectReference);
        }

        if (category.taskType.equals("note")) {
            taskData.put("title", title);
        }

        // Old Month ID

        if (this.edit) {
            // Removes the task's entry from the month document it was previously filed under,
            // before the new entry is written.
            deleteTaskMonthData();
        }

        // New Month ID

        MonthTask.Scheme monthTaskScheme = MonthTask.scheme();

        Map<String, Object> userData = new HashMap<>();
        userData.put("owner", FirebaseWrapper.getInstance().currentUserId());

        // Writes the owner field into the user's document.
        DataUser.scheme().userDocumentReference().set(userData);

        // Selects the month document for the chosen date; its ID and month base date are stored in
        // the month data.
        DocumentReference newMonthReference = monthTaskScheme.userDocumentReferenceDate(date);

        Map<String, Object> newUserMonthData = new HashMap<>();
        newUserMonthData.put("owner", FirebaseWrapper.getInstance().currentUserId());
        newUserMonthData.put("dateID", newMonthReference.getId());
        newUserMonthData.put("date", new Timestamp(monthTaskScheme.monthBaseDate(date)));

        Map<String, Object> newEntry = new HashMap<>();
        newEntry.put("date", new Timestamp(date));
        newEntry.put("type", dayID);

        // New entries get a server timestamp, while edited ones keep the task's original added
        // value.
        Object added = FieldValue.serverTimestamp();
        if (this.edit) {
            added = this.task.getAdded();
        }
        newEntry.put("added", added);

        Map<String, Object> tasks = new HashMap<>();
        // The tasks map is keyed by task ID and written with merge, so entries of other tasks
        // already in the month document are kept.
        tasks.put(taskReference.getId(), newEntry);

        newUserMonthData.put("tasks", tasks);
        // Stores the month document on the task so deleteTaskMonthData can find the entry on a
        // later edit or delete.
        taskData.put("month_data", newMonthReference);

        // Save all

        if (this.edit) {
            // Edits use update, which applies the delete markers; new tasks use set to create the
            // document.
            taskReference.update(taskData);
        } else {
            taskReference.set(taskData);
        }

        newMonthReference.set(newUserMonthData, SetOptions.merge());
        FirebaseWrapper.getInstance().calendarFeedChanged();

        // On create the task field is still null and only the new reference identifies the task;
        // the cell's changed flag and date say whether and when a reminder is set.
        new ReminderNotificationIntent()
                .setEdit(this.edit)
                .setCreatedTask(taskReference)
                .setFirTask(this.task)
                .setReminderChanged(reminderCell.changed)
                .setReminderDate(reminderCell.reminderDate)
                .start();

        finish();
    }

    /**
     * Returns the form's own validation result with no checks added by this activity.
     */
    Form.ValidationResult formValidation() {
        Form.ValidationResult result = form.createValidationResult();
        return result;
    }

    /**
     * Dispatches cell actions by their action identifier and, where needed, by the identifier of
     * the cell that raised them.
     */
    @Override
    public void onAction(Form form, FormAction action) {
        FormCell state = action.state;

        // Toggling the expander shows or hides the three organizer cells without rebuilding the
        // form.
        if (action.identifier.equals(FormCellExpander.actionExpand())) {
            boolean expanded = ((FormActionExpand) action).expanded;

            List<FormCell> organizerCells = Arrays.asList(
                    form.builder.findCellById("time_required"),
                    form.builder.findCellById("priority"),
                    form.builder.findCellById("organizer_schedule")
            );

            if (expanded) {
                form.showCells(organizerCells);
            } else {
                form.hideCells(organizerCells);
            }
        } else if (action.identifier.equals(FormCellExpander.actionSelection())) {
            // Deletion happens only after the user confirms in the dialog.
            if (state.identifierEquals("delete")) {
                Utility.presentDeleteDialog(this, new Utility.DeleteDialogCallback() {
                    @Override
                    public void onDelete() {
                        confirmDelete();
                    }
                });
            }
        } else if (action.identifier.equals(FormCellTabs.actionTabChanged())) {
            // A new category can add or remove fields, so the whole form is rebuilt from the
            // existing cells.
            if (state.identifierEquals("category")) {
                reloadForm();
            }
        } else if (action.identifier.equals(FormCellTabs.actionTabButton())) {
            // Opens the category or tag management screen; changes made there come back through
            // the listener as partial cell updates.
            if (action.state.identifierEquals("category")) {
                Intent intent = new Intent(this, CategoryActivity.class);
                startActivity(intent);
            } else if (action.state.identifierEquals("tags")) {
                Intent intent = new Intent(this, TagActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Loads the edited task's reminder and only then fills and enables the reminder cell; create
     * mode has nothing to load. A newer call replaces the token, so an older load finishing late
     * is ignored.
     */
    void getReminder() {
        if (!this.edit) {
            return;
        }

        this.reminderRequestID = new AsyncRequestID();
        AsyncRequestID currentRequestID = this.reminderRequestID;

        task.buildReminder(new FirObject.BuildCallback() {
            @Override
            public void onComplete(boolean success) {
                if (TaskActivity.this.reminderRequestID != currentRequestID) {
                    return;
                }

                // Stays null when the task has no reminder, which clears any date shown in the
                // cell.
                Date reminderDate = null;
                UserReminder userReminder = TaskActivity.this.task.getReminder();
                if (userReminder != null) {
                    reminderDate = userReminder.getDate().toDate();
                }

                // The cell is looked up in the current builder, since a full build may have
                // replaced the one from createCells; if the reminder cell is not found nothing is
                // changed.
                FormCellReminder reminderCell = (FormCellReminder) TaskActivity.this.form.builder.findCellById("reminder");
                if (reminderCell != null) {
                    reminderCell.reminderDate = reminderDate;
                    reminderCell.intentEnabled = true;

                    List<FormCell> elements = new ArrayList<>();
                    elements.add(reminderCell);
                    TaskActivity.this.form.reloadCells(elements);
                }
            }
        });
    }

    /**
     * Removes this task's key from the tasks map of the month document using a dotted field path.
     * Tasks without a month reference leave everything unchanged.
     */
    void deleteTaskMonthData() {
        if (task.getMonthData() != null) {
            DocumentReference monthReference = task.getMonthData();

            String key = "tasks." + task.document.getId();

            Map<String, Object> monthDeleteData = new HashMap<>();
            monthDeleteData.put(key, FieldValue.delete());

            monthReference.update(monthDeleteData);
        }
    }

    /**
     * Deletion requires a network connection; without one the user gets an alert and the activity
     * stays open. Otherwise listeners are removed first, then the month entry and the task
     * document are deleted and the activity finishes without waiting for the results.
     */
    void confirmDelete() {
        if (ConnectionManager.getInstance().isNetworkAvailable()) {
            this.multipleListener.remove();

            FirebaseWrapper.getInstance().calendarFeedChanged();

            // Delete task from server, with its entry in the month document

            deleteTaskMonthData();
            task.document.getReference().delete();

            finish();
        } else {
            ConnectionManager.getInstance().presentConnectionRequiredAlert(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The listener may still be null if the activity is destroyed before createFirListener
        // ran.
        if (multipleListener != null) {
            multipleListener.remove();
        }
    }
}
