/*
 * A table row view for a grade with date, type and number labels. init gives the number label a
 * medium sans-serif typeface and a size taken from a dimension resource. The static helpers expose
 * that same size and typeface, and setNumberContainerWidth applies a given pixel width to the
 * number's container.
 */
package app.studente.android.home.grades;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.studente.android.R;

import net.selvirix.android.tableview.view.TableCellView;

public class GradeCellView extends TableCellView {

    TextView dateLabel;
    TextView typeLabel;
    TextView numberLabel;
    ViewGroup numberContainer;

    public GradeCellView(View view) {
        super(view);

        this.dateLabel = contentView.findViewById(R.id.dateLabel);
        this.typeLabel = contentView.findViewById(R.id.typeLabel);
        this.numberLabel = contentView.findViewById(R.id.numberLabel);
        this.numberContainer = contentView.findViewById(R.id.numberContainer);
    }

    @Override
    public void init() {
        super.init();

        this.numberLabel.setTypeface(numberTypeFace());
        // getDimension returns pixels, so the size is applied in COMPLEX_UNIT_PX to avoid scaling
        // it a second time.
        this.numberLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, GradeCellView.numberTextSize(getContext()));
    }

    public static float numberTextSize(Context context) {
        return context.getResources().getDimension(R.dimen.grade_cell_number_size);
    }
    public static Typeface numberTypeFace() {
        return Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }

    /**
     * Changes only the width of the container's existing layout params; reapplying them triggers a
     * new layout.
     */
    public void setNumberContainerWidth(int numberContainerWidth) {
        ViewGroup.LayoutParams params = numberContainer.getLayoutParams();
        params.width = numberContainerWidth;
        numberContainer.setLayoutParams(params);
    }
}
