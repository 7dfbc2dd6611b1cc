/*
 * Builds the placeholder box shown where a new event can be added: a rounded container with a plus
 * icon and two drag handles. Every constructor runs commonInit, which inflates the layout into
 * this FrameLayout, finds the child views and styles them from the theme background and the
 * secondary color.
 */
package app.studente.android.home.timetable;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.studente.android.R;
import app.studente.android.util.Colors;
import app.studente.android.util.Utility;

public class TimetablePlaceholderView extends FrameLayout {

    ViewGroup rootView;
    ViewGroup innerContainer;
    ViewGroup containerView;
    ImageView plusIcon;
    ViewGroup dragIndicator1;
    ViewGroup dragIndicator2;
    int plusBackgroundColor;

    public TimetablePlaceholderView(@NonNull Context context) {
        super(context);
        commonInit();
    }

    public TimetablePlaceholderView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public TimetablePlaceholderView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit();
    }

    public TimetablePlaceholderView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        commonInit();
    }

    /**
     * plusBackgroundColor must be computed before createDragDrawable runs, because the handle
     * outlines use it.
     */
    void commonInit() {
        inflate(getContext(), R.layout.timetable_placeholder, this);
        this.rootView = findViewById(R.id.rootView);
        this.innerContainer = findViewById(R.id.innerContainer);
        this.containerView = findViewById(R.id.containerView);
        this.plusIcon = findViewById(R.id.plusIcon);
        this.dragIndicator1 = findViewById(R.id.dragIndicator1);
        this.dragIndicator2 = findViewById(R.id.dragIndicator2);

        TypedValue backgroundColor = new TypedValue();
        // resolveAttribute fills the TypedValue from the current theme, and its data field holds
        // the resolved color.
        getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, backgroundColor, true);
        int background = backgroundColor.data;

        int colorSecondary = getContext().getColor(R.color.colorSecondary);
        int overlayColor = Colors.colorWithAlpha(colorSecondary, 0.25f);
        // A 25% tint of the secondary color, blended over the theme background, used for both the
        // container fill and the handle outlines.
        this.plusBackgroundColor = Colors.blendColor(overlayColor, background);

        dragIndicator1.setBackground(createDragDrawable());
        dragIndicator2.setBackground(createDragDrawable());

        GradientDrawable gd = new GradientDrawable();
        // Same corner radius as the event box cells, so the placeholder matches them.
        gd.setCornerRadius(TimetableBoxCell.cornerSize());
        gd.setColor(plusBackgroundColor);
        containerView.setBackground(gd);

        plusIcon.setImageTintList(ColorStateList.valueOf(colorSecondary));
    }

    /**
     * White circle with a 1 dp outline in plusBackgroundColor; each call returns a new drawable,
     * so the two handles do not share one.
     */
    GradientDrawable createDragDrawable() {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        gd.setColor(Color.WHITE);
        gd.setStroke(Math.round(Utility.dpToPx(1)), plusBackgroundColor);
        return gd;
    }
}
