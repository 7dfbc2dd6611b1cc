/*
 * Robolectric tests that put a TableView into a themed AppCompatActivity, feed it the in-memory
 * Source, run the main looper so layout happens, and then read the laid-out view holders or a
 * bitmap the table draws. Source keeps sections as parallel lists of titles and row texts and
 * records the last tapped path, and tests set its fields (sticky, background, the rows themselves)
 * before the table is shown. showTable registers the two cell prototypes and sets the data source
 * before the table is attached, and reloads only after the table is attached. The tests cover
 * grouped layout and tap routing, drag reordering, pinned sticky headers and filler separator
 * lines.
 */
package net.selvirix.android.tableview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import net.selvirix.android.tableview.view.HeaderGroupedDefaultView;
import net.selvirix.android.tableview.view.StickyHeaderView;
import net.selvirix.android.tableview.view.TableCellView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A TableView shows the sections and rows of its data source and reports taps, reorders and
 * sticky headers the way the app's lists (settings, tags, diary, organizer) use them. A plain
 * Application: the library needs nothing of the app's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TableViewTest {

    /** Sections of text rows; each row shows its text in android.R.id.text1. */
    static class Source extends TableDataSource {
        /**
         * titles and rows are indexed by the same section number; each inner list is a mutable
         * ArrayList, which onCellMove needs to remove and insert rows.
         */
        List<String> titles = new ArrayList<>();
        List<List<String>> rows = new ArrayList<>();
        /**
         * Chooses between stickyHeaderTypeAt returning the "sticky" type and returning null for
         * every section.
         */
        boolean sticky = false;
        /**
         * Passed to every configured cell; only the first test sets it, to yellow, and then checks
         * that colour on a row.
         */
        Integer background = null;
        TableView.Path selected;

        /**
         * Copies the texts into a new ArrayList because Arrays.asList is fixed-size and would
         * reject the remove and add in onCellMove; returns this so sections can be chained.
         */
        Source section(String title, String... texts) {
            titles.add(title);
            rows.add(new ArrayList<>(Arrays.asList(texts)));
            return this;
        }

        /**
         * Counts come straight from the lists, so the section count is the number of section(...)
         * calls; a title may be null when section(null, ...) is used.
         */
        @Override public int numberOfSections() { return rows.size(); }
        @Override public int numberOfRowsInSection(int section) { return rows.get(section).size(); }
        @Override public String titleForHeaderAt(int section) { return titles.get(section); }

        @Override public String cellTypeAt(TableView.Path path) {
            // The first row of a section may be a taller kind, as the organizer's overview row.
            return rows.get(path.section).get(path.row).startsWith("tall") ? "tall" : "row";
        }

        /**
         * Both simple_list_item_1 and simple_list_item_2 contain android.R.id.text1, so one
         * configure step serves both cell types.
         */
        @Override public void configureCell(TableCellView view, TableView.Path path) {
            ((TextView) view.contentView.findViewById(android.R.id.text1)).setText(rows.get(path.section).get(path.row));
            view.setBackgroundColor(background);
        }

        @Override public void didSelectCell(TableView.Path path) { selected = path; }

        @Override public void onCellMove(TableView.Path fromPath, TableView.Path toPath) {
            // As the diary: the moved row is taken out and put back at its new place.
            List<String> section = rows.get(fromPath.section);
            // Traced for the drag test, moving row 0 to row 2 in [A, B, C, D]: the remove leaves
            // [B, C, D] and the insert at 2 gives [B, C, A, D].
            section.add(toPath.row, section.remove(fromPath.row));
        }

        @Override public String stickyHeaderTypeAt(int section) { return sticky ? "sticky" : null; }
        /**
         * The fixed 40 is the height the sticky test expects for each section's placeholder row.
         */
        @Override public int stickyHeaderHeightAt(int section) { return 40; }

        @Override public void configureStickyHeader(StickyHeaderView view, int section) {
            // Section 0 paints blue and every other section green, so a single pixel shows which
            // section's header is pinned.
            view.contentView.setBackgroundColor(section == 0 ? Color.BLUE : Color.GREEN);
        }
    }

    /**
     * The theme is set on the activity before setup() runs its creation, so the views inflated
     * afterwards resolve the app theme.
     */
    private static AppCompatActivity createActivity() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(app.studente.android.R.style.AppTheme);
        return controller.setup().get();
    }

    private static TableView showTable(Source source, boolean groupSections) {
        AppCompatActivity activity = createActivity();
        TableView table = new TableView(activity);
        table.setGroupSections(groupSections);
        // "row" uses the one-line list layout and "tall" the two-line one; cellTypeAt picks "tall"
        // for texts starting with "tall".
        table.tableAdapter().registerPrototype(new TablePrototype.Cell("row", android.R.layout.simple_list_item_1, TableCellView.class));
        table.tableAdapter().registerPrototype(new TablePrototype.Cell("tall", android.R.layout.simple_list_item_2, TableCellView.class));
        table.tableAdapter().setDataSource(source);
        activity.setContentView(table, new ViewGroup.LayoutParams(320, 400));
        // The reload comes after setContentView, and idle() then runs the posted layout passes so
        // holders exist for the assertions.
        table.tableAdapter().reload();
        idle();
        return table;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView.ViewHolder holderAt(TableView table, int position) {
        // Gives null for a position that is not laid out; the tests only ask for positions that
        // fit on screen.
        return table.findViewHolderForAdapterPosition(position);
    }

    private static String textAt(TableView table, int position) {
        TextView text = holderAt(table, position).itemView.findViewById(android.R.id.text1);
        return text.getText().toString();
    }

    private static Bitmap draw(TableView table) {
        // The bitmap matches the table's laid-out size, so this must run after layout, when width
        // and height are no longer zero.
        Bitmap bitmap = Bitmap.createBitmap(table.getWidth(), table.getHeight(), Bitmap.Config.ARGB_8888);
        table.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void showsSectionsAndRowsAndHandsATappedRowToTheDataSource() {
        Source source = new Source().section("Fruit", "Apple", "Pear").section("Vegetables", "Leek");
        source.background = Color.YELLOW;
        TableView table = showTable(source, true);
        // The colour a row is given while configured shows at once.
        assertEquals(Color.YELLOW, ((ColorDrawable) holderAt(table, 1).itemView.getBackground()).getColor());

        // Grouped: each section is its header, its rows and a footer, laid out top to bottom.
        assertEquals(7, table.getChildCount());
        // Adapter positions for the grouped table: 0 Fruit header, 1 Apple, 2 Pear, 3 footer, 4
        // Vegetables header, 5 Leek, 6 footer, which is the 7 children counted above.
        assertEquals("Fruit", ((HeaderGroupedDefaultView) holderAt(table, 0)).getTitle());
        assertEquals("Apple", textAt(table, 1));
        assertEquals("Pear", textAt(table, 2));
        assertEquals("Vegetables", ((HeaderGroupedDefaultView) holderAt(table, 4)).getTitle());
        assertEquals("Leek", textAt(table, 5));
        // Each item's top must equal the previous item's bottom, so there is no gap or overlap
        // anywhere in the list.
        for (int i = 1; i < 7; i++) {
            View above = holderAt(table, i - 1).itemView;
            View row = holderAt(table, i).itemView;
            assertEquals(above.getBottom(), row.getTop());
        }

        // Position 5 becomes Path(1, 0) because headers and footers are not rows; position 2
        // becomes Path(0, 1).
        holderAt(table, 5).itemView.performClick();
        assertEquals(new TableView.Path(1, 0), source.selected);
        holderAt(table, 2).itemView.performClick();
        assertEquals(new TableView.Path(0, 1), source.selected);
    }

    @Test
    public void dragReorderLeavesDataInTheDisplayedOrder() {
        // Rows 0 to 2 can move and row 3 ("D") cannot, which the isEditingEnabled checks below
        // confirm.
        Source source = new Source() {
            // The last row stays where it is.
            @Override public boolean canMoveAt(TableView.Path path) { return path.row < 3; }
        }.section(null, "A", "B", "C", "D");
        TableView table = showTable(source, false);
        table.tableAdapter().setEditingEnabled(true);
        assertEquals(true, ((TableCellView) holderAt(table, 0)).isEditingEnabled());
        assertFalse(((TableCellView) holderAt(table, 3)).isEditingEnabled());

        // A fast drag can jump over a row; then a slow one moves a row by one.
        table.touchCallback.onMove(table, holderAt(table, 0), holderAt(table, 2));
        idle();
        // Second move on [B, C, A, D], from 1 to 0: removing C leaves [B, A, D] and inserting it
        // at 0 gives [C, B, A, D], the order asserted below.
        table.touchCallback.onMove(table, holderAt(table, 1), holderAt(table, 0));
        idle();

        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 4; i++) shown.add(textAt(table, i));
        assertEquals(Arrays.asList("C", "B", "A", "D"), shown);
        // The data source's list must match the rows on screen, not just the displayed holders.
        assertEquals(shown, source.rows.get(0));

        // A tap still reaches the row that is shown there.
        holderAt(table, 1).itemView.performClick();
        // After the reorder, position 1 shows B, and the tap is reported with the current path (0,
        // 1).
        assertEquals(new TableView.Path(0, 1), source.selected);
    }

    @Test
    public void stickyHeaderOfTheTopSectionStaysPinned() {
        // Twenty rows in a 400px-high table leave room to scroll through both sections.
        Source source = new Source();
        source.sticky = true;
        source.section(null, "a1", "a2", "a3", "a4", "a5", "a6", "a7", "a8", "a9", "a10");
        source.section(null, "b1", "b2", "b3", "b4", "b5", "b6", "b7", "b8", "b9", "b10");
        AppCompatActivity activity = createActivity();
        // Built by hand rather than with showTable because sticky headers must be enabled and a
        // StickyHeader prototype registered.
        TableView table = new TableView(activity);
        table.setStickyHeaderEnabled(true);
        table.tableAdapter().registerPrototype(new TablePrototype.Cell("row", android.R.layout.simple_list_item_1, TableCellView.class));
        table.tableAdapter().registerStickyHeader(new StickyHeader("sticky", android.R.layout.simple_list_item_1, StickyHeaderView.class));
        table.tableAdapter().setDataSource(source);
        activity.setContentView(table, new ViewGroup.LayoutParams(320, 400));
        table.tableAdapter().reload();
        idle();

        // Each section starts with a placeholder as high as its header.
        assertEquals(40, holderAt(table, 0).itemView.getHeight());
        // The pixel at (5, 5) lies inside the 40px header band at the top-left corner.
        assertEquals(Color.BLUE, draw(table).getPixel(5, 5));

        // Scrolled into section 0, its header stays on top.
        table.scrollBy(0, 200);
        idle();
        assertEquals(Color.BLUE, draw(table).getPixel(5, 5));

        // Scrolled into section 1, that one's header replaces it.
        table.layoutManager.scrollToPositionWithOffset(table.tableAdapter().positionFromPath(new TableView.Path(1, 3)), 0);
        idle();
        assertEquals(Color.GREEN, draw(table).getPixel(5, 5));
    }

    @Test
    public void fillerLinesFollowTheLastRowHeight() {
        // "tall overview" gets the two-line type and "task" the one-line type, so the two rows
        // differ in height, as asserted below.
        Source source = new Source().section(null, "tall overview", "task");
        TableView table = showTable(source, false);
        // Turned on after the table is shown; idle() lets it lay out again.
        table.setFillEmptySpace(true);
        idle();

        View first = holderAt(table, 0).itemView;
        View last = holderAt(table, 1).itemView;
        assertNotEquals(first.getHeight(), last.getHeight());

        // Below the last row, lines continue at that row's height.
        Bitmap bitmap = draw(table);
        int separator = table.getContext().getColor(R.color.table_separator);
        // x = 160 is the middle of the 320px width; separators one and two row heights below the
        // last row show the filler spacing comes from the last row, not the first.
        assertEquals(separator, bitmap.getPixel(160, last.getBottom() + last.getHeight()));
        assertEquals(separator, bitmap.getPixel(160, last.getBottom() + 2 * last.getHeight()));
    }
}
