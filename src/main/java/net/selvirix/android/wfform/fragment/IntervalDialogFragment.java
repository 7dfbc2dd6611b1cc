/*
 * Lets the user pick an hour count and a minute value snapped to a fixed step, using two
 * NumberPickers in an AlertDialog. Hour, minute and step must be set before onCreateDialog, since
 * setupContent reads them once to size and seed the pickers. The minute picker works on indices
 * into minuteValues and shows the minute numbers as labels, and its listener maps the chosen index
 * back to minutes. Each wheel change updates hour or minute and calls notifyChange, which reports
 * to the data listener and then to the optional view listener.
 */
package net.selvirix.android.wfform.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import net.selvirix.android.wfform.R;
import net.selvirix.android.wfform.cell.FormCellInterval;

public class IntervalDialogFragment extends DialogFragment {
    // state
    public FormCellInterval state;
    // configuration
    private Integer maximumHour = null;
    private int hour = 0;
    private int minute = 0;
    /**
     * Must be positive, because 60 / minuteStep sizes the minute picker and zero would throw on
     * the division.
     */
    private int minuteStep = 5;
    /**
     * Holds the minute that each minute picker index stands for, and is rebuilt in each
     * setupContent call.
     */
    private List<Integer> minuteValues;

    // views
    TextView labelHour;
    TextView labelMinute;
    NumberPicker pickerHour;
    NumberPicker pickerMinute;

    private OnChangedListener changedListener;
    private OnChangedViewListener changedViewListener = null;

    public IntervalDialogFragment() {
        // Retaining the instance keeps hour, minute, step and listeners across configuration
        // changes.
        setRetainInstance(true);
        // A no-op default lets notifyChange call changedListener unconditionally.
        setOnChangedListener(new OnChangedListener() {
            @Override
            public void onChanged(IntervalDialogFragment fragment, int hour, int minute) { // do nothing
            }
        });

    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public void setMinuteStep(int value) {
        this.minuteStep = value;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View contentView = inflater.inflate(R.layout.dialog_interval, null);
        setupContent(contentView);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton(android.R.string.ok, null);

        builder.setView(contentView);
        Dialog dialog = builder.create();
        return dialog;
    }

    private void setupContent(View contentView) {
        labelHour = contentView.findViewById(R.id.labelHour);
        labelMinute = contentView.findViewById(R.id.labelMinute);
        pickerHour = contentView.findViewById(R.id.pickerHour);
        pickerMinute = contentView.findViewById(R.id.pickerMinute);

        int maxHour;
        if (maximumHour != null) {
            maxHour = maximumHour;
        } else {
            maxHour = 12;
        }

        int currentHour = hour;
        // Highest index of the minute picker: with a step of 5, 60 / 5 - 1 gives 11, whose label
        // is 55.
        int maxMinuteIndex = 60 / minuteStep - 1;
        // Snaps the stored minute to the nearest step and clamps it to the last index. For
        // example, minute 7 rounds 1.4 to index 1 (5 minutes), and minute 58 rounds 11.6 to 12,
        // which is clamped to 11 (55 minutes).
        int currentMinuteIndex = Math.min(Math.round((float) minute / minuteStep), maxMinuteIndex);

        pickerHour.setMinValue(0);
        pickerHour.setMaxValue(maxHour);
        pickerHour.setWrapSelectorWheel(false);
        pickerHour.setMinValue(0);
        pickerMinute.setMaxValue(maxMinuteIndex);

        minuteValues = new ArrayList<>();
        List<String> strings = new ArrayList<>();
        for (Integer i = 0; i <= maxMinuteIndex; i++) {
            Integer value = i * minuteStep;
            String label = Integer.toString(value);
            minuteValues.add(value);
            strings.add(label);
        }

        // The loop builds one label per index from 0 to maxMinuteIndex, so the displayed labels
        // cover the picker's whole range.
        pickerMinute.setDisplayedValues(strings.toArray(new String[0]));
        pickerHour.setValue(currentHour);
        pickerMinute.setValue(currentMinuteIndex);


        pickerHour.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        pickerMinute.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        pickerHour.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                hour = newVal;
                notifyChange();
            }
        });

        pickerMinute.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                // The bound check keeps the lookup inside minuteValues before the index is turned
                // back into minutes.
                if (newVal < minuteValues.size()) {
                    Integer value = minuteValues.get(newVal);
                    minute = value;
                    notifyChange();
                }
            }
        });
    }

    void notifyChange() {
        changedListener.onChanged(this, hour, minute);
        if (changedViewListener != null) {
            changedViewListener.onChangedView(IntervalDialogFragment.this);
        }
    }

    public void setOnChangedListener(OnChangedListener l) {
        this.changedListener = l;
    }

    public void setOnChangedViewListener(OnChangedViewListener l) {
        this.changedViewListener = l;
    }

    public interface OnChangedListener {
        void onChanged(IntervalDialogFragment fragment, int hour, int minute);
    }

    public interface OnChangedViewListener {
        void onChangedView(IntervalDialogFragment fragment);
    }
}
