/*
 * Builds one diary row with a title, a subtitle and a done toggle, which sits in a fixed-width
 * column to the left of the text. The constructor finds the child views, and init() sets the size
 * of that column, offsets the button inside it, sets the button tints and enables long click. A
 * tap on the toggle is passed to whatever listener was set last, so the owner can toggle the task.
 * The column width comes from the static doneContainerWidth(), so other code can line separators
 * up with the text without a cell instance.
 */
package app.studente.android.home.diary;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.studente.android.R;
import app.studente.android.ui.DoneButtonView;
import app.studente.android.util.AppManager;

import net.selvirix.android.tableview.view.TableCellView;

public class DiaryEventCellView extends TableCellView {

    /**
     * Receives the tapped cell itself, so the owner can read its table path and update its button.
     */
    public interface OnClickDoneButton {
        void onClickDoneButton(DiaryEventCellView cell);
    }

    TextView titleLabel;
    TextView subtitleLabel;
    DoneButtonView doneButton;
    ViewGroup doneContainer;

    /**
     * Stays null until an owner sets it; taps made before then are ignored.
     */
    OnClickDoneButton doneButtonListener = null;

    public DiaryEventCellView(View view) {
        super(view);

        titleLabel = this.contentView.findViewById(R.id.titleLabel);
        subtitleLabel = this.contentView.findViewById(R.id.subtitleLabel);
        doneButton = this.contentView.findViewById(R.id.doneButton);
        doneContainer = this.contentView.findViewById(R.id.doneContainer);
    }

    @Override
    public void init() {
        super.init();

        // Copies the adjusted margins before zeroing the left edge, so the done column can reach
        // the left edge while the other margins keep their values.
        Rect customContentMargins = new Rect(getAdjustedContentMargins());
        customContentMargins.left = 0;
        setCustomContentMargins(customContentMargins);

        Resources resources = this.getContext().getResources();

        int horizontalMargin = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        int doneMarginStart = resources.getDimensionPixelSize(R.dimen.diary_event_done_margin_start);
        int doneMarginTop = resources.getDimensionPixelSize(R.dimen.diary_event_done_margin_top);
        int donePadding = resources.getDimensionPixelSize(R.dimen.diary_event_done_padding);
        int doneSize = resources.getDimensionPixelSize(R.dimen.diary_event_done_size);

        ViewGroup.LayoutParams containerLayoutParams = doneContainer.getLayoutParams();
        containerLayoutParams.width = doneContainerWidth();
        // The height adds the top margin both above and below the button, giving equal space
        // around it.
        containerLayoutParams.height = doneSize + doneMarginTop + doneMarginTop;
        doneContainer.setLayoutParams(containerLayoutParams);

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) doneButton.getLayoutParams();
        // The button's padding is subtracted so the padded touch area still leaves the visible
        // glyph at horizontalMargin + doneMarginStart; with 16, 4 and 6 px the margin is 14.
        layoutParams.leftMargin = horizontalMargin + doneMarginStart - donePadding;
        layoutParams.topMargin = doneMarginTop - donePadding;
        doneButton.setLayoutParams(layoutParams);

        doneButton.setButtonTint(getContext().getColor(R.color.tertiaryLabelColor));
        doneButton.setButtonActiveTint(getContext().getColor(R.color.colorAccent));

        // Only the inner button gets the click handler, so a tap on it toggles done instead of
        // selecting the row.
        doneButton.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (doneButtonListener != null) {
                    doneButtonListener.onClickDoneButton(DiaryEventCellView.this);
                }
            }
        });

        setLongClickEnabled(true);
    }

    /**
     * Reads dimensions through the app-wide context, so it works before any cell exists; with 16,
     * 4, 24 and 12 px it returns 56.
     */
    public static int doneContainerWidth() {
        Resources resources = AppManager.getInstance().context.getResources();
        int horizontalMargin = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        int doneSize = resources.getDimensionPixelSize(R.dimen.diary_event_done_size);
        int doneMarginStart = resources.getDimensionPixelSize(R.dimen.diary_event_done_margin_start);
        int doneMarginRight = resources.getDimensionPixelSize(R.dimen.diary_event_done_margin_end);
        return horizontalMargin + doneMarginStart + doneSize + doneMarginRight;
    }

    public void setDoneButtonListener(OnClickDoneButton listener) {
        this.doneButtonListener = listener;
    }
}
