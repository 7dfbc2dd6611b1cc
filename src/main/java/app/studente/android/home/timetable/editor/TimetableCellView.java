/*
 * Binds a timetable row's title, check icon, edit button and left container from the inflated
 * content view, and forwards edit-button taps to a listener the owner sets. During init it gives
 * the cell the table's content margins, but with the left edge taken from the indent margins. On
 * each layout it sizes the left container to the table's indent inner width.
 */
package app.studente.android.home.timetable.editor;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.studente.android.R;

import com.google.android.material.button.MaterialButton;

import net.selvirix.android.tableview.view.TableCellView;

public class TimetableCellView extends TableCellView {

    TextView titleLabel;
    ImageView checkmarkIcon;
    private MaterialButton editButton;
    ViewGroup leftContainer;

    public TimetableCellView(View contentView) {
        super(contentView);

        titleLabel = contentView.findViewById(R.id.titleLabel);
        checkmarkIcon = contentView.findViewById(R.id.checkmarkIcon);
        editButton = contentView.findViewById(R.id.editButton);
        leftContainer = contentView.findViewById(R.id.leftContainer);
    }

    @Override
    public void init() {
        super.init();

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener may be unset, and then a tap on the edit button does nothing.
                if (editButtonListener != null) {
                    editButtonListener.onClickEditButton(TimetableCellView.this);
                }
            }
        });

        Rect indentMargins = tableView.getIndentContentMargins();
        // Copied into a new Rect, so overriding the left edge does not alter the Rect the table
        // returned.
        Rect margin = new Rect(tableView.getContentMargins());
        margin.left = indentMargins.left;
        setCustomContentMargins(margin);
    }

    @Override
    public void layout() {
        super.layout();

        ViewGroup.LayoutParams lp = leftContainer.getLayoutParams();
        // Runs on every layout, so the container width follows the table's current indent inner
        // width.
        lp.width = tableView.getIndentInnerWidth();
        leftContainer.setLayoutParams(lp);
    }

    /**
     * Interfaccia di callback che notifica il bottone modifica cliccato
     */
    public interface OnClickEditButton {
        void onClickEditButton(TimetableCellView timetableCellView);
    }

    /**
     * Null until setOnClickEditButton is called. TimetableEditor's data source sets it on every
     * configureCell.
     */
    private TimetableCellView.OnClickEditButton editButtonListener = null;

    /**
     * Set della callback che riceverà la notifica del bottone edit cliccato
     * @param listener OnClickEditButton callback che notifica il bottone edit cliccato
     */
    void setOnClickEditButton(TimetableCellView.OnClickEditButton listener) {
        editButtonListener = listener;
    }
}
