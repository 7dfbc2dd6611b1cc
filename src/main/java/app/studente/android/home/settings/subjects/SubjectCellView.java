/*
 * Table cell for one subject: a text label plus a colored circle inside a left container whose
 * width follows the table's indent width. init gives the circle an oval GradientDrawable
 * background, which SubjectsActivity recolors for each row. It also sets content margins from the
 * table's own margins, using the indented left edge. layout resizes the left container each time
 * the cell is laid out.
 */
package app.studente.android.home.settings.subjects;

import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.studente.android.R;

import net.selvirix.android.tableview.view.TableCellView;

public class SubjectCellView extends TableCellView {

    TextView label1;
    FrameLayout circle1;
    ViewGroup leftContainer;

    public SubjectCellView(View contentView) {
        super(contentView);
        label1 = this.contentView.findViewById(R.id.label1);
        circle1 = this.contentView.findViewById(R.id.circle1);
        leftContainer = this.contentView.findViewById(R.id.leftContainer);
    }

    GradientDrawable circleDrawable;

    @Override
    public void init() {
        super.init();
        circleDrawable = new GradientDrawable();
        circleDrawable.setShape(GradientDrawable.OVAL);
        circle1.setBackground(circleDrawable);

        Rect rIndent = tableView.getIndentContentMargins();
        // Copied so that changing left does not alter the table's own margins rectangle.
        Rect r = new Rect(tableView.getContentMargins());
        r.left = rIndent.left;
        setCustomContentMargins(r);
    }

    @Override
    public void layout() {
        super.layout();
        ViewGroup.LayoutParams params = leftContainer.getLayoutParams();
        params.width = tableView.getIndentInnerWidth();
        leftContainer.setLayoutParams(params);
    }
}
