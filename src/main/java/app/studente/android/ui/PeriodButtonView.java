package app.studente.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.studente.android.R;

import com.google.android.material.button.MaterialButton;

/**
 * Holds the button that shows the current period. Its owner sets the label and the click
 * listener, which opens the periods menu anchored on the button.
 */
public class PeriodButtonView extends FrameLayout {
    public MaterialButton button;

    public PeriodButtonView(@NonNull Context context) {
        super(context);

        this.commonInit();
    }

    public PeriodButtonView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        this.commonInit();
    }

    public PeriodButtonView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.commonInit();
    }

    public PeriodButtonView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        this.commonInit();
    }

    void commonInit() {
        // Merges the period_button layout into this view; it must contain a MaterialButton with
        // ID button.
        LayoutInflater.from(getContext()).inflate(R.layout.period_button, this);

        this.button = this.findViewById(R.id.button);
    }
}
