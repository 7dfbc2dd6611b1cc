package app.studente.android.home.timetable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import app.studente.android.R;

/**
 * Weekday label cell for the top bar. editText is null until onFinishInflate has run.
 */
public class TimetableTopbarCell extends TimetableCell {
    public TextView editText;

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
        // The field is named editText but is bound to R.id.textView.
        editText = (TextView) findViewById(R.id.textView);
    }
}
