package net.selvirix.android.simplechart;

import android.animation.TimeInterpolator;
import android.view.animation.PathInterpolator;

/*
 * Animation settings.
 */
public class Animation {
    /**
     * Specifies the initial value of content animating from.
     * example:
     * If <b>0.0</b> provided, the content will be animated from bottom of chart view or zero-axis.
     * If <b>0.5</b> provided, the content will be animated from half of height of chart view or zero-axis.
     * If <b>1.0</b> provided, the content will be animated from top of chart view or zero-axis.
     */
    public double startValue = 0.5f;

    /**
     * Total duration of the animation
     */
    public long duration = 800;

    /**
     * The delay amount of the animation.
     */
    public long delay = 0;

    /**
     * Time interpolator of the animation.
     */
    public TimeInterpolator timeInterpolator = new PathInterpolator(0.165f, 0.85f, 0.44f, 1.00f);

}
