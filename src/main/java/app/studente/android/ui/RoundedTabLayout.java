package app.studente.android.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.studente.android.R;
import app.studente.android.util.Utility;

import com.google.android.material.tabs.TabLayout;

/**
 * A TabLayout drawn as a rounded track with the selected tab as a pill in the tabs tint colour.
 * The selected label uses the inverse label colour so it stays readable on the pill.
 */
public class RoundedTabLayout extends TabLayout {

    public RoundedTabLayout(@NonNull Context context) {
        super(context);

        this.commonInit();
    }

    public RoundedTabLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        this.commonInit();
    }

    public RoundedTabLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.commonInit();
    }

    void commonInit() {
        // A radius larger than half the height is cut down to it, which rounds the ends fully.
        float radius = Utility.dpToPx(100);

        GradientDrawable track = new GradientDrawable();
        track.setCornerRadius(radius);
        track.setColor(getContext().getColor(R.color.fill2));
        this.setBackground(track);

        // STRETCH gives the indicator the full height of the tab strip, so it becomes the pill.
        GradientDrawable indicator = new GradientDrawable();
        indicator.setCornerRadius(radius);
        this.setSelectedTabIndicator(indicator);
        this.setSelectedTabIndicatorGravity(INDICATOR_GRAVITY_STRETCH);
        this.setTabIndicatorFullWidth(true);

        this.setTabsTintColor(getContext().getColor(R.color.colorPrimary));
    }

    /**
     * Takes a resolved colour value, e.g. a subject colour.
     */
    public void setTabsTintColor(int color) {
        this.setSelectedTabIndicatorColor(color);
        this.setTabTextColors(getContext().getColor(R.color.labelColor), getContext().getColor(R.color.labelColorInverse));
    }
}
