/*
 * Draws one vertical chart bar as a top-to-bottom primary-colour gradient. Clipping to a rounded
 * outline shows only the bottom fraction of the view set by progress. setProgress stores the
 * fraction and asks for a new outline and a redraw. The outline provider reads the current
 * progress each time the view requests the outline.
 */
package app.studente.android.home.organizer;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import app.studente.android.R;

public class OrganizerChartBarView extends FrameLayout {
	public OrganizerChartBarView(Context context) {
		super(context);
		commonInit();
	}

	public OrganizerChartBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit();
	}

	public OrganizerChartBarView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		commonInit();
	}

	public OrganizerChartBarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		commonInit();
	}


	void commonInit() {
		int color1 = getContext().getColor(R.color.colorPrimary);
		int color2 = getContext().getColor(R.color.colorPrimarySaturated);

		GradientDrawable gradient = new GradientDrawable();
		gradient.setShape(GradientDrawable.RECTANGLE);
		gradient.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
		gradient.setColors(new int[]{color1, color2});
		gradient.setShape(GradientDrawable.RECTANGLE);
		setBackground(gradient);


		mViewOutlineProvider = new ViewOutlineProvider() {
			@Override
			public void getOutline(View view, Outline outline) {
				// A radius of half the width gives the bar fully rounded ends.
				float cornerRadius = view.getWidth() / 2.0f;
				int width = view.getWidth();
				int maxHeight = view.getHeight();
				int height = Math.round(maxHeight * progress);
				// A non-zero bar in a view taller than it is wide is never shorter than its width,
				// so its rounded ends still fit. For example, with width 20, height 100 and
				// progress 0.1, the rounded height is 10, raised to 20. That gives the rect 0..20
				// by 80..100 with radius 10, a circle. Progress 0 keeps height 0, so nothing is
				// shown.
				if (progress > 0 && maxHeight > width) {
					height = Math.max(height, width);
				}
				// The bar is anchored to the bottom edge and grows upward.
				int y = maxHeight - height;
				outline.setRoundRect(
						0,
						y,
						view.getWidth(),
						y + height,
						cornerRadius);
			}
		};
		setOutlineProvider(mViewOutlineProvider);
		// Without clipping the gradient would fill the whole view whatever the progress.
		setClipToOutline(true);
	}
	ViewOutlineProvider mViewOutlineProvider;

	public void setProgress(float progress) {
		this.progress = progress;
		progressDidChange();
	}

	void progressDidChange() {
		// The outline is cached by the view: it is asked for again only on request.
		invalidateOutline();
		// Redraws the view with the new clipping.
		invalidate();
	}

	/**
	 * Fraction of the view height shown, where 0.5 is the default and 1 is the full height.
	 */
	private float progress = 0.5f;
}
