/*
 * Inflates list_empty_view into itself and shows a message in its TextView, starting with the
 * list_empty_text string. Both setMessage overloads store the message and update the text view at
 * once; the resource-ID overload resolves the string and delegates.
 */
package app.studente.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.studente.android.R;

public class ListEmptyView extends FrameLayout {
    private String message;
    private TextView textView;

    public ListEmptyView(@NonNull Context context) {
        super(context);

        this.commonInit();
    }

    public ListEmptyView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        this.commonInit();
    }

    public ListEmptyView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.commonInit();
    }

    public ListEmptyView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        this.commonInit();
    }

    public void commonInit() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.list_empty_view, this);
        // The text view must be found before setMessage runs below, since setMessage writes to it.
        this.textView = view.findViewById(R.id.textView);

        this.setMessage(R.string.list_empty_text);
    }

    public void setMessage(String message) {
        this.message = message;
        this.textView.setText(message);
    }

    /**
     * Resolves the resource string and passes it to the String overload; an unknown ID throws from
     * getString.
     */
    public void setMessage(int id) {
        String message = getContext().getResources().getString(id);
        this.setMessage(message);
    }
}
