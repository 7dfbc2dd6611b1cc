/*
 * A FrameLayout base for timetable cells whose four constructors each call commonInit right after
 * the superclass constructor, giving subclasses one setup hook whichever way the view is created.
 */
package app.studente.android.home.timetable;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

public class TimetableCell extends FrameLayout {

    public TimetableCell(Context context) {
        super(context);

        commonInit();
    }

    public TimetableCell(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        commonInit();
    }

    public TimetableCell(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        commonInit();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public TimetableCell(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        commonInit();
    }

    /**
     * Empty here. Because it is called from the constructors, an override runs before the
     * subclass's own field initializers and constructor body.
     */
    void commonInit() {

    }
}
