/*
 * Hosts a TableView that shows a FormBuilder's sections and cells, with the inner data source
 * reading only visible sections and cells on every query. Callers create a builder, fill it, then
 * call reload(), which marks the form ready, recomputes paths, registers cell prototypes and
 * reloads the table. showCells and hideCells flip hidden flags, reindex and ask the adapter to
 * insert or delete just the affected rows. The builder is also kept in a FormViewModel so
 * restore() can take it back. Cell views report selections and long clicks through sendAction to
 * the action listener.
 */
package net.selvirix.android.wfform;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.selvirix.android.tableview.TableDataSource;
import net.selvirix.android.tableview.TablePrototype;
import net.selvirix.android.tableview.TableView;
import net.selvirix.android.tableview.view.HeaderGroupedDefaultView;
import net.selvirix.android.tableview.view.TableCellView;
import net.selvirix.android.tableview.view.TableHeaderGroupedView;

public class Form extends FrameLayout {

    public TableView tableView;
    public FormBuilder builder;
    /**
     * Set only by reload(); until then submit() does nothing.
     */
    boolean ready;

    FormViewModel viewModel;
    protected OnSubmitListener submitListener;
    protected OnActionListener actionListener;

    /**
     * Prototype names already registered with the adapter, so each is registered once for the life
     * of this view.
     */
    private List<String> registeredPrototypes;

    private int secondaryColor;
    private int destructiveTint;

    public Form(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public Form(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public Form(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(@NonNull Context context) {
        registeredPrototypes = new ArrayList<>();
        LayoutInflater.from(context).inflate(R.layout.form, this);

        // The view model comes from the enclosing AppCompatActivity. getActivity() returns null
        // when the context chain contains none; the form then keeps a view model of its own, and
        // restore() finds no builder.
        AppCompatActivity activity = getActivity();
        if (activity != null) {
            setViewModel(activity);
        } else {
            viewModel = new FormViewModel();
        }

        // No-op defaults let submit() and sendAction() call the listeners without null checks.
        setOnSubmitListener(new OnSubmitListener() {
            @Override
            public void onSubmit(Form form) {
                // Do nothing on default submit listener
            }
        });

        setOnActionListener(new OnActionListener() {
            @Override
            public void onAction(Form form, FormAction action) {
                // Do nothing on default action listener
            }
        });

        tableView = findViewById(R.id.tableView);
        tableView.setIndentationEnabled(true);
        tableView.setGroupSections(true);

        // Runs before the data source is attached; an override that skips super leaves both
        // colours at 0.
        customInit();

        // MyDataSource dereferences builder on every query, so createBuilder() or restore() must
        // have set it before the table asks for rows.
        tableView.tableAdapter().setDataSource(new MyDataSource());
    }

    protected void customInit() {
        setSecondaryColorResource(R.color.formSecondaryColor);
        setDestructiveTintResource(R.color.formDestructiveTint);
    }

    public AppCompatActivity getActivity() {
        Context context = getContext();
        // Unwraps wrappers such as a theme wrapper around the activity via getBaseContext, and
        // stops with null at the first context that is not a ContextWrapper.
        while (context instanceof ContextWrapper) {
            if (context instanceof AppCompatActivity) {
                return (AppCompatActivity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }

    public void setViewModel(ViewModelStoreOwner viewModelStoreOwner) {
        setViewModel(viewModelStoreOwner, FormViewModel.class);
    }

    public void setViewModel(ViewModelStoreOwner viewModelStoreOwner, Class<? extends FormViewModel> viewModelClass) {
        // ViewModelProvider returns the same instance for the same owner and class, so two forms
        // in one activity using the default class share one view model and its builder.
        viewModel = new ViewModelProvider(viewModelStoreOwner).get(viewModelClass);
    }

    public void setOnSubmitListener(OnSubmitListener listener) {
        submitListener = listener;
    }

    public void setOnActionListener(OnActionListener listener) {
        actionListener = listener;
    }

    public FormBuilder createBuilder() {
        // Each call replaces the builder in both the form and the view model; the table keeps
        // showing the old rows until reload().
        builder = new FormBuilder();
        viewModel.builder = builder;
        return builder;
    }

    public void reload() {
        ready = true;
        // Reindexing comes before the adapter reload so that paths and prototypes exist when the
        // adapter asks for cell types.
        reindex();
        tableView.tableAdapter().reload();
    }

    /**
     * Only targets that are visible and currently have a bound FormCellView are rebuilt; the rest
     * are skipped silently.
     */
    public void reloadCells(List<FormCell> targets) {
        for (FormCell target : targets) {
            if (cellExists(target)) {
                // Relies on the cell's stored path, so reindex must have run since visibility last
                // changed.
                Integer position = tableView.tableAdapter().positionFromPath(target.path);
                if (position != null) {
                    RecyclerView.ViewHolder holder = tableView.findViewHolderForAdapterPosition(position);
                    if (holder instanceof FormCellView) {
                        FormCellView cellView = (FormCellView)holder;
                        cellView.build();
                    }
                }
            }
        }
    }

    protected void reindex() {
        // Paths come first; the loop then registers prototypes for every cell, hidden ones
        // included, so a cell shown later already has its prototype.
        builder.reindex();

        for (int s = 0; s < builder.sections.size(); ++s) {
            FormSection section = builder.sections.get(s);
            for (int r = 0; r < section.cells.size(); ++r) {
                FormCell cell = section.cells.get(r);

                String prototypeName = cell.prototypeIdentifier();

                boolean alreadyRegistered = false;
                for (String registered : registeredPrototypes) {
                    if (registered.equals(prototypeName)) {
                        alreadyRegistered = true;
                        break;
                    }
                }

                if (!alreadyRegistered ) {
                    // Non-reusable cells carry their identifier in the prototype name, so each
                    // gets its own prototype with that cell's layout and view class.
                    tableView.tableAdapter().registerPrototype(new TablePrototype.Cell(prototypeName, cell.layoutId, cell.viewClass));
                    registeredPrototypes.add(prototypeName);
                }
            }
        }
    }

    public void submit() {
        if (ready) {
            submitListener.onSubmit(this);
        }
    }

    public void sendAction(FormAction action) {
        actionListener.onAction(this, action);
    }

    /**
     * Returns null when the cell is hidden or has no bound view holder, for example when it is
     * scrolled off screen.
     */
    public FormCellView cellViewFor(FormCell cell) {
        if (cellExists(cell)) {
            Integer position = tableView.tableAdapter().positionFromPath(cell.path);
            if (position != null) {
                RecyclerView.ViewHolder holder = tableView.findViewHolderForAdapterPosition(position);
                if (holder instanceof FormCellView) {
                    return (FormCellView) holder;
                }
            }
        }
        return null;
    }

    public boolean cellExists(FormCell cell) {
        // Matches by reference, not identifier, and rebuilds the visible lists on every call.
        for (FormSection section : builder.visibleSections()) {
            for (FormCell currCell : section.visibleCells()) {
                if (currCell == cell) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Insert paths are worked out from the pre-reindex state: rowCount counts visible cells
     * earlier in the same section, including ones shown earlier in this loop. With A visible and
     * hidden targets B and C after it, B gets row 1 and C row 2. Targets that are already visible
     * are ignored.
     */
    public void showCells(List<FormCell> cellsToShow) {
        if (cellsToShow.size() > 0) {
            List<TableView.Path> paths = new ArrayList<>();

            List<FormSection> sections = builder.sections;
            for (int s = 0; s < sections.size(); ++s) {
                FormSection section = sections.get(s);
                int rowCount = 0;
                for (int c = 0; c < section.cells.size(); ++c) {
                    FormCell cell = section.cells.get(c);

                    // Cells that are already visible count toward rowCount, as do newly shown
                    // ones.
                    boolean visible = true;
                    if (cell.hidden) {
                        boolean shouldShow = false;
                        for (FormCell cellTargetedToUnhide : cellsToShow) {
                            if (cellTargetedToUnhide == cell) {
                                shouldShow = true;
                                break;
                            }
                        }
                        if (shouldShow) {
                            cell.hidden = false;

                            int addedRowPosition = 0;
                            if (rowCount > 0) {
                                addedRowPosition = rowCount;
                            }
                            // The section part is the section's place among the visible ones,
                            // as the data source counts them and FormBuilder.reindex() sets it.
                            paths.add(new TableView.Path(section.position, addedRowPosition));
                        } else {
                            visible = false;
                        }
                    }

                    if (visible) {
                        rowCount++;
                    }
                }
            }

            // Reindex after the flags change so new paths and prototypes exist before the adapter
            // inserts rows.
            reindex();

            if (paths.size() > 0) {
                tableView.tableAdapter().insertRows(paths);
            }
        }
    }

    public void hideCells(List<FormCell> cellsToHide) {
        if (cellsToHide.size() > 0) {
            List<TableView.Path> paths = new ArrayList<>();

            // Paths are read before reindex clears them, so deleteRows receives the positions the
            // table currently shows.
            List<FormCell> cells = builder.cells();
            for (int c = 0; c < cells.size(); ++c) {
                FormCell cell = cells.get(c);

                if (!cell.hidden) {
                    boolean shouldHide = false;
                    for (FormCell cellTargetedToHide : cellsToHide) {
                        if (cellTargetedToHide == cell) {
                            shouldHide = true;
                            break;
                        }
                    }


                    if (shouldHide) {
                        cell.hidden = true;
                        paths.add(cell.path);
                    }
                }

            }

            reindex();

            if (paths.size() > 0) {
                tableView.tableAdapter().deleteRows(paths);
            }
        }
    }

    public void setSecondaryColor(int color) {
        secondaryColor = color;
    }

    public void setSecondaryColorResource(int colorResId) {
        secondaryColor = getContext().getColor(colorResId);
    }

    public int getSecondaryColor() {
        return secondaryColor;
    }

    public void setDestructiveTint(int tint) {
        destructiveTint = tint;
    }

    public void setDestructiveTintResource(int tintResourceId) {
        destructiveTint = getContext().getColor(tintResourceId);
    }

    public int getDestructiveTint() {
        return destructiveTint;
    }

    public boolean restore() {
        // Only swaps the builder in; reload() is still needed to display it.
        if (viewModel.builder != null) {
            builder = viewModel.builder;
            return true;
        } else {
            return false;
        }
    }

    // region Helpers

    public String generateFragmentTag(String tag) {
        // Prefixes the tag with the runtime class's package. For example, "date" on a Form gives
        // "net.selvirix.android.wfform:date".
        return this.getClass().getPackage().getName() + ":" + tag;
    }

    // endregion

    // region Validation

    public static class ValidationResult {
        public List<ValidationError> errors = new ArrayList<>();

        /**
         * The error is already in the list when returned, so the caller only fills in its
         * description.
         */
        public ValidationError createError() {
            ValidationError error = new ValidationError();
            errors.add(error);
            return error;
        }

        public boolean success() {
            // Succeeds exactly when no error has been created.
            return errors.size() <= 0;
        }
    }

    public static class ValidationError {
        public String description;
    }

    public ValidationResult createValidationResult() {
        return new ValidationResult();
    }

    // endregion

    // region Listeners

    public interface OnSubmitListener {
        void onSubmit(Form form);
    }

    public interface OnActionListener {
        void onAction(Form form, FormAction action);
    }

    // endregion

    // region ViewModel

    public static class FormViewModel extends ViewModel {
        public FormBuilder builder = null;
    }

    // endregion

    // region Helpers

    public static float dpToPx(float dp) {
        // Uses system-wide display metrics, so no Context is needed: 16 dp at density 2.0 gives
        // 32.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    // endregion

    // region Data source

    class MyDataSource extends TableDataSource {

        @Override public int numberOfSections() {
            return builder.visibleSections().size();
        }

        @Override public int numberOfRowsInSection(int section) {
            return builder.visibleSections().get(section).visibleCells().size();
        }

        /**
         * Matches the prototype name registered in reindex(), so the adapter finds a registered
         * prototype for this row.
         */
        @Override public String cellTypeAt(TableView.Path path) {
            return builder.visibleSections().get(path.section).visibleCells().get(path.row).prototypeIdentifier();
        }

        /**
         * form and state are assigned on every bind because a recycled holder may last have shown
         * another cell. create() runs once per view; build() runs when the cell is reusable or
         * when either the view or the state has never been built, so a non-reusable cell whose
         * view and state are both built skips build() on rebind.
         */
        @Override public void configureCell(TableCellView cell, TableView.Path path) {
            FormCell state = builder.visibleSections().get(path.section).visibleCells().get(path.row);
            FormCellView cellView = (FormCellView)cell;

            cellView.form = Form.this;
            cellView.state = state;

            if (!cellView.created) {
                cellView.create();
                cellView.created = true;
            }

            boolean shouldBuild = state.reusable || !cellView.built || !state.built;
            if (shouldBuild) {
                cellView.build();

                cellView.built = true;
                state.built = true;
            }
        }

        @Override public String titleForHeaderAt(int section) {
            return builder.visibleSections().get(section).headerTitle;
        }

        @Override public String titleForFooterAt(int section) {
            return builder.visibleSections().get(section).footerTitle;
        }

        @Override public void configureHeader(TableHeaderGroupedView headerView, int section) {
            // The base header setup runs first, then indentation is overridden per section, but
            // only for the default grouped header view.
            super.configureHeader(headerView, section);

            FormSection state = builder.visibleSections().get(section);
            if (headerView instanceof HeaderGroupedDefaultView) {
                ((HeaderGroupedDefaultView)headerView).setIndentationEnabled(state.indentationEnabled);
            }
        }

        /**
         * A row can be swiped exactly when its cell has a swipe action.
         */
        @Override public boolean canSwipeAt(TableView.Path path) {
            return builder.visibleSections().get(path.section).visibleCells().get(path.row).swipeAction != null;
        }

        @Override public TableCellView.SwipeAction swipeActionAt(TableView.Path path) {
            return builder.visibleSections().get(path.section).visibleCells().get(path.row).swipeAction;
        }

    }

    // endregion

}
