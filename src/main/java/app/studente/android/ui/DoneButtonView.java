/*
 * Wraps an ImageButton inflated from done_button and shows one of two drawables, tinted according
 * to the active flag. Only setActive refreshes the button. The tint setters store colors alone, so
 * a new tint shows up on the next setActive call. The view starts inactive with both tints black.
 */
package app.studente.android.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.studente.android.R;

public class DoneButtonView extends FrameLayout {
    public ImageButton button;
    private int buttonTint;
    private int buttonActiveTint;
    private boolean active;

    public DoneButtonView(@NonNull Context context) {
        super(context);

        this.commonInit();
    }

    public DoneButtonView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        this.commonInit();
    }

    public DoneButtonView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.commonInit();
    }

    public DoneButtonView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        this.commonInit();
    }

    void commonInit() {
        LayoutInflater.from(getContext()).inflate(R.layout.done_button, this);

        // The inflated layout must contain an ImageButton with id button; updateState relies on
        // it.
        this.button = this.findViewById(R.id.button);

        this.setButtonTint(Color.BLACK);
        this.setButtonActiveTint(Color.BLACK);
        this.setActive(false);
    }

    /**
     * Stored only; the button shows it after the next setActive call.
     */
    public void setButtonTint(int tint) {
        this.buttonTint = tint;
    }

    public int getButtonTint() {
        return this.buttonTint;
    }

    public void setButtonActiveTint(int tint) {
        this.buttonActiveTint = tint;
    }

    public int getButtonActiveTint() {
        return this.buttonActiveTint;
    }

    public void setActive(boolean active) {
        this.active = active;
        this.updateState();
    }

    public boolean isActive() {
        return active;
    }

    /**
     * The tint list is set on the ImageButton rather than the drawable, so it still applies after
     * the drawable is swapped on the next line.
     */
    void updateState() {
        int tint = this.buttonTint;

        int resId;
        if (this.active) {
            tint = this.buttonActiveTint;
            resId = R.drawable.ic_done_button2;
        }
        else {
            resId = R.drawable.ic_done_button1;
        }

        this.button.setImageTintList(ColorStateList.valueOf(tint));
        this.button.setImageDrawable(getContext().getDrawable(resId));
    }
}
