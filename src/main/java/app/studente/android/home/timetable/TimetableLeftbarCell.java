/*
 * Left-bar grid cell that exposes the TextView it holds for its label. The view is found in
 * onFinishInflate, which Android calls only after inflating the cell from XML, so textView stays
 * null for a cell made directly through a constructor.
 */
package app.studente.android.home.timetable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import app.studente.android.R;

public class TimetableLeftbarCell extends TimetableCell {
    public TextView textView;

    public TimetableLeftbarCell(Context context) {
        super(context);
    }

    public TimetableLeftbarCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimetableLeftbarCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TimetableLeftbarCell(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        textView = findViewById(R.id.textView);
    }
}
