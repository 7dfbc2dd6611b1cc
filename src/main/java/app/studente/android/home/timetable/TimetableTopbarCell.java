/*
 * Top-bar grid cell holding the weekday label; TimetableFragment's data source sets its text per
 * column and leaves it blank for columns past the weekday list.
 */
package app.studente.android.home.timetable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import app.studente.android.R;

/**
 * Weekday label cell for the top bar. textView is null until onFinishInflate has run.
 */
public class TimetableTopbarCell extends TimetableCell {
    public TextView textView;

    public TimetableTopbarCell(Context context) {
        super(context);
    }

    public TimetableTopbarCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimetableTopbarCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TimetableTopbarCell(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Looked up in the inflated layout, so the cell's XML must contain a view with id
        // textView.
        textView = findViewById(R.id.textView);
    }
}
