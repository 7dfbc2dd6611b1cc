/*
 * Shows a single NumberPicker inside an AlertDialog so that a whole number can be chosen within
 * configured bounds. The caller sets the value, the bounds and the listeners before the dialog is
 * created, because setupContent reads them only once, when onCreateDialog builds the view. Every
 * wheel movement updates value and calls notifyChange at once. notifyChange reports to the data
 * listener first and then to the optional view listener, so the OK button only closes the dialog.
 */
package net.selvirix.android.wfform.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import net.selvirix.android.wfform.R;
import net.selvirix.android.wfform.cell.FormCellAmount;

public class AmountDialogFragment extends DialogFragment {

    // state
    protected OnChangedListener changedListener;
    public FormCellAmount state;
    // configuration
    private Integer value = 0;
    private Integer minimumValue = 0;
    /**
     * A null maximum makes setupContent skip setMaxValue.
     */
    private Integer maximumValue = null;
    // views
    NumberPicker picker;
    public OnChangedViewListener changedViewListener = null;

    public AmountDialogFragment() {
        // Retaining the instance keeps state, the bounds and the listeners across configuration
        // changes. This is why the owning cell view detaches and reattaches only the view
        // listener.
        setRetainInstance(true);
        // A no-op default lets notifyChange call changedListener without a null check.
        setOnChangedListener(new OnChangedListener() {
            @Override
            public void onChanged(AmountDialogFragment fragment, int value) { // do nothing
            }
        });

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View contentView = inflater.inflate(R.layout.dialog_amount, null);
        setupContent(contentView);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton(android.R.string.ok, null);

        builder.setView(contentView);
        Dialog dialog = builder.create();
        return dialog;
    }

    private void setupContent(View contentView) {
        picker = contentView.findViewById(R.id.picker1);
        picker.setWrapSelectorWheel(false);
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so the
        // value is changed by scrolling the wheel rather than by typing.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        if (minimumValue != null) {
            picker.setMinValue(minimumValue);
        }

        if (maximumValue != null) {
            picker.setMaxValue(maximumValue);
        }

        if (value != null) {
            picker.setValue(value);
        }

        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                value = newVal;
                notifyChange();
            }
        });
    }

    void notifyChange() {
        changedListener.onChanged(this, value);
        if (changedViewListener != null) {
            changedViewListener.onChangedView(this);
        }
    }

    public void setValue(int value) {
        this.value = value;
    }

    public void setMinimumValue(int minimumValue) {
        this.minimumValue = minimumValue;
    }

    public void setMaximumValue(int maximumValue) {
        this.maximumValue = maximumValue;
    }

    public void setOnChangedListener(OnChangedListener l) {
        this.changedListener = l;
    }

    public void setOnChangedViewListener(OnChangedViewListener l) {
        this.changedViewListener = l;
    }

    public interface OnChangedListener {
        void onChanged(AmountDialogFragment fragment, int value);
    }

    public interface OnChangedViewListener {
        void onChangedView(AmountDialogFragment fragment);
    }
}
