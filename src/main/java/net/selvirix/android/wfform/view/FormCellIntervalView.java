/*
 * Shows an interval cell as a title and an hours:minutes value, and opens an
 * IntervalDialogFragment to edit it when the row is selected. The dialog writes hour and minute
 * into the cell state through an OnChangedListener and asks this view to redraw through
 * OnChangedViewListener. The dialog can outlive a particular binding, so build reattaches the view
 * to a dialog already showing for the same state object, and onDestroy detaches it.
 */
package net.selvirix.android.wfform.view;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.concurrent.TimeUnit;

import net.selvirix.android.tableview.TableView;
import net.selvirix.android.wfform.FormCellView;
import net.selvirix.android.wfform.R;
import net.selvirix.android.wfform.cell.FormCellInterval;
import net.selvirix.android.wfform.fragment.IntervalDialogFragment;

public class FormCellIntervalView extends FormCellView implements IntervalDialogFragment.OnChangedViewListener {

    private static String DIALOG_ID = "interval_dialog";

    TextView titleLabel = contentView.findViewById(R.id.titleLabel);
    TextView subtitleLabel = contentView.findViewById(R.id.subtitleLabel);

    public FormCellIntervalView(View view) {
        super(view);
    }

    @Override
    public void build(){
        super.build();

        FormCellInterval state = (FormCellInterval) this.state;

        titleLabel.setText(state.labelText);

        refreshLabel();

        IntervalDialogFragment activeDialog = getActiveDialog();
        if (activeDialog != null) {
            activeDialog.setOnChangedViewListener(this);
        }
    }

    void refreshLabel(){
        FormCellInterval state = (FormCellInterval) this.state;

        // Minutes come from what is left after whole hours, and leftover seconds are dropped: 5430
        // seconds gives 1 hour, 1830 remaining seconds and 30 minutes, shown as "01:30".
        long seconds = state.getSeconds();
        long hours = TimeUnit.SECONDS.toHours(seconds);
        long remainMinute = seconds - TimeUnit.HOURS.toSeconds(hours);
        long minutes = TimeUnit.SECONDS.toMinutes(remainMinute);

        String text = String.format("%02d:%02d", hours, minutes);
        subtitleLabel.setText(text);
    }

    @Override
    protected void didSelect(TableView.Path path){
        super.didSelect(path);

        FormCellInterval state = (FormCellInterval) this.state;
        AppCompatActivity activity = this.form.getActivity();

        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        String dialogId = this.form.generateFragmentTag(DIALOG_ID);
        // Any dialog already under this tag is removed in the same transaction before the new one
        // is shown, so only one stays open; the back stack entry lets Back pop the dialog.
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(dialogId);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        IntervalDialogFragment newFragment = new IntervalDialogFragment();
        newFragment.state = state;
        newFragment.setHour(state.hour);
        newFragment.setMinute(state.minute);
        newFragment.setMinuteStep(state.getMinuteStep());
        // The listener writes into the state captured at selection time, so edits still land in
        // the right cell if this view is rebound to another state while the dialog is open.
        newFragment.setOnChangedListener(new IntervalDialogFragment.OnChangedListener() {
                    @Override
                    public void onChanged(IntervalDialogFragment intervalDialogFragment, int hour, int minute) {
                        state.hour = hour;
                        state.minute = minute;
                    }
                });
        newFragment.setOnChangedViewListener(this);
        newFragment.show(ft, dialogId);
    }

    IntervalDialogFragment getActiveDialog() {
        AppCompatActivity activity = this.form.getActivity();

        String dialogId = this.form.generateFragmentTag(DIALOG_ID);
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(dialogId);
        if (prev != null) {
            IntervalDialogFragment dialog = (IntervalDialogFragment) prev;
            // Identity comparison keeps a dialog opened for another cell's state from being
            // attached to this view.
            if (dialog.state == this.state) {
                return dialog;
            }
        }
        return null;
    }

    @Override
    public void onChangedView(IntervalDialogFragment intervalDialogFragment) {
        refreshLabel();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        IntervalDialogFragment activeDialog = getActiveDialog();
        if (activeDialog != null) {
            activeDialog.setOnChangedViewListener(null);
        }
    }
}
