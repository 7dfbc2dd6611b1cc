/*
 * Table cell for one overview number with its subtitle, optional percent sign and circular
 * progress ring, built from the number layout; the cell styles the ring on init, and the activity
 * sets its labels, progress and bottom spacing in configureCell.
 */
package app.studente.android.home.grades;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.studente.android.R;
import app.studente.android.ui.CircularProgressView;
import app.studente.android.util.Utility;

import net.selvirix.android.tableview.view.TableCellView;

public class GradesOverviewNumberCellView extends TableCellView {
    public GradesOverviewNumberCellView(View view) {
        super(view);
        // Field initializers run before this line, so containerView is already set when the
        // spacing is cleared.
        setContainerBottomSpacing(false);
    }

    /**
     * Looked up from the inherited content view at construction, so they are ready before init and
     * configureCell run.
     */
    LinearLayout containerView = contentView.findViewById(R.id.containerView);
    TextView numberLabel = contentView.findViewById(R.id.numberLabel);
    TextView subtitleLabel = contentView.findViewById(R.id.subtitleLabel);
    TextView percentLabel = contentView.findViewById(R.id.percentLabel);
    CircularProgressView progressView = contentView.findViewById(R.id.progressView);

    @Override public void init() {
        super.init();

        progressView.setFillColor(getContext().getColor(R.color.fill2));
        progressView.setStartColor(getContext().getColor(R.color.colorAccentCustom));
        progressView.setEndColor(getContext().getColor(R.color.colorAccentCustom));
        progressView.setStrokeWidth(Utility.dpToPx(5));

        setAllowSelection(false);
    }

    /**
     * True applies the block spacing dimension as the bottom margin, false sets it to 0; the other
     * margins are always reset to 0.
     */
    void setContainerBottomSpacing(boolean bottomSpacing) {
        int margin = bottomSpacing ? getContext().getResources().getDimensionPixelSize(R.dimen.grades_overview_block_spacing) : 0;
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) containerView.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, margin);
        containerView.setLayoutParams(layoutParams);
    }
}
