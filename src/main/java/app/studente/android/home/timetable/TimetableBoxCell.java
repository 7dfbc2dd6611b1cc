/*
 * A timetable cell view that, once its layout is inflated, looks up its child views by id and
 * gives the outer container a rounded-rectangle background. It clips that container to the
 * background's outline so children stay inside the rounded corners; the radius comes from
 * cornerSize.
 */
package app.studente.android.home.timetable;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import app.studente.android.R;
import app.studente.android.util.Utility;

import com.google.android.material.shape.MaterialShapeDrawable;

public class TimetableBoxCell extends TimetableCell {

    /**
     * Child views resolved in onFinishInflate; each stays null until inflation has finished.
     */
    ViewGroup containerView;
    ViewGroup innerContainer;
    TextView subjectLabel;
    TextView subtitleLabel;
    MaterialShapeDrawable backgroundShape;
    View indicatorView;

    public TimetableBoxCell(Context context) {
        super(context);
    }

    public TimetableBoxCell(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TimetableBoxCell(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public TimetableBoxCell(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // These lookups must wait until inflation completes, because the constructors run before
        // the XML children are added, so the lookups happen here rather than in commonInit.
        containerView = findViewById(R.id.containerView);
        innerContainer = findViewById(R.id.innerContainer);
        subjectLabel = findViewById(R.id.subjectLabel);
        subtitleLabel = findViewById(R.id.subtitleLabel);
        indicatorView = findViewById(R.id.indicator);

        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(cornerSize());
        containerView.setBackground(gd);

        // Clipping to the outline uses the GradientDrawable's rounded shape set just above, so
        // content drawn near the corners is cut to the 2dp radius instead of spilling square.
        containerView.setClipToOutline(true);
        containerView.setClipChildren(true);
    }

    /**
     * Static so the radius can be read without an instance; the 2dp value is converted to pixels
     * by Utility.dpToPx for the current screen.
     */
    public static float cornerSize() {
        return Utility.dpToPx(2.0f);
    }
}
