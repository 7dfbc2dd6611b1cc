/*
 * Displays a numeric form cell as a title plus its current value, and opens an
 * AmountDialogFragment when the row is selected. The dialog writes each new number into the cell
 * state through its data listener. It then calls this view's onChangedView, so the subtitle is
 * redrawn from that state. The dialog is retained and can outlive this view, so build reattaches
 * the view listener to any open dialog for the same state, and onDestroy detaches it.
 */
package net.selvirix.android.wfform.view;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import net.selvirix.android.tableview.TableView;
import net.selvirix.android.wfform.FormCellView;
import net.selvirix.android.wfform.R;
import net.selvirix.android.wfform.cell.FormCellAmount;
import net.selvirix.android.wfform.fragment.AmountDialogFragment;

public class FormCellAmountView extends FormCellView implements AmountDialogFragment.OnChangedViewListener {
    private static String DIALOG_ID = "amount_dialog";
    // views
    TextView titleLabel;
    TextView subtitleLabel;

    public FormCellAmountView(View view) {
        super(view);

        titleLabel = contentView.findViewById(R.id.titleLabel);
        subtitleLabel = contentView.findViewById(R.id.subtitleLabel);
    }

    @Override
    public void build() {
        super.build();
        FormCellAmount s = (FormCellAmount) state;
        titleLabel.setText(s.labelText);
        refreshNumber();

        // Reconnects a dialog that survived the recreation of this view, so later changes keep
        // updating this row.
        AmountDialogFragment dialog = getActiveDialog();
        if (dialog != null) {
            dialog.setOnChangedViewListener(this);
        }
    }

    private void refreshNumber() {
        FormCellAmount s = (FormCellAmount) state;
        String value = s.value.toString();
        subtitleLabel.setText(value);
    }

    @Override
    protected void didSelect(TableView.Path path) {
        super.didSelect(path);
        FormCellAmount s = (FormCellAmount) state;
        AppCompatActivity activity = form.getActivity();
        String tag = form.generateFragmentTag(DIALOG_ID);

        // transaction
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        // Removing a dialog left under the same tag keeps at most one amount dialog per generated
        // tag.
        Fragment oldFragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (oldFragment != null) {
            transaction.remove(oldFragment);
        }
        transaction.addToBackStack(null);

        // dialog
        AmountDialogFragment dialog = new AmountDialogFragment();
        dialog.state = s;
        dialog.setValue(s.value);
        dialog.setMinimumValue(s.minimumValue);
        dialog.setMaximumValue(s.maximumValue);

        // notifyChange calls this listener before the view listener, so s.value is already updated
        // when refreshNumber reads it.
        dialog.setOnChangedListener(new AmountDialogFragment.OnChangedListener() {
            @Override
            public void onChanged(AmountDialogFragment fragment, int value) {
                s.value = value;
            }
        });

        dialog.setOnChangedViewListener(this);

        // go
        dialog.show(transaction, tag);
    }

    AmountDialogFragment getActiveDialog() {
        AppCompatActivity activity = form.getActivity();
        String tag = form.generateFragmentTag(DIALOG_ID);
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            AmountDialogFragment dialog = (AmountDialogFragment) fragment;
            // Matching by state identity stops a recycled view from hooking into a dialog that
            // edits a different cell.
            if (dialog.state == state) {
                return dialog;
            }
        }
        return null;
    }

    @Override
    public void onChangedView(AmountDialogFragment fragment) {
        refreshNumber();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AmountDialogFragment dialog = getActiveDialog();
        if (dialog != null) {
            // Clearing the view listener keeps the retained dialog from calling back into a
            // destroyed view.
            dialog.setOnChangedViewListener(null);
        }
    }

}
