/*
 * Wraps a table cell's icon image and the container around it, sizing both from the owning
 * TableView's icon metrics and applying the drawable and tint. The constructor resets every
 * setting through the setters, so a new icon starts hidden, top-aligned and tinted with the
 * default colour. Each tint setter pushes the tint to the image view at once. Gravity is only
 * stored and takes effect on the next layout() call, which must run after the container is
 * attached to a LinearLayout parent.
 */
package net.selvirix.android.tableview.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.selvirix.android.tableview.R;
import net.selvirix.android.tableview.TableView;

public class TableIcon {

    public enum Gravity {TOP, CENTER}

    public ImageView imageView;
    public View container;

    TableView tableView;
    Context context;

    private Drawable drawable;
    /**
     * Null means the default cellIconTint colour is used while tinting is enabled.
     */
    private Integer tintColor = null;
    private boolean tintEnabled;
    private Gravity gravity;

    public TableIcon(TableView tableView, View container) {
        this.tableView = tableView;
        this.container = container;
        imageView = container.findViewById(R.id.iconImageView);

        this.context = container.getContext();

        setDrawable(null);
        setGravity(Gravity.TOP);
        setTintColor(null);
        setTintEnabled(true);
    }

    public void layout() {
        int iconWidth = tableView.getIconWidth();
        int iconReferenceWidth = tableView.getIconWidthReference();
        int iconMarginEnd = tableView.getIconMarginEnd();
        int smallHeight = context.getResources().getDimensionPixelSize(R.dimen.cell_small_height);
        // Centres the icon within a small cell's height: a small height of 44 px and icon width 24
        // px give (44 - 24) / 2 = 10 px. Integer division drops odd remainders, and an icon wider
        // than the small height yields a negative margin.
        int marginTop = (smallHeight - iconWidth) / 2;

        // Image
        ViewGroup.LayoutParams imageViewParams = imageView.getLayoutParams();
        imageViewParams.width = iconWidth;
        imageView.setLayoutParams(imageViewParams);

        // Container
        LinearLayout.LayoutParams containerParams = (LinearLayout.LayoutParams) container.getLayoutParams();
        // The slot width comes from the reference width plus the end margin, not from iconWidth,
        // so the image can be narrower than its slot: reference 32 and margin 16 give 48 px.
        containerParams.width = iconReferenceWidth + iconMarginEnd;
        // A null gravity matches neither branch and leaves the previous margins and gravity in
        // place.
        if (gravity == Gravity.TOP) {
            containerParams.setMargins(0, marginTop, 0, 0);
            containerParams.gravity = android.view.Gravity.TOP;
        } else if (gravity == Gravity.CENTER) {
            containerParams.setMargins(0, 0, 0, 0);
            containerParams.gravity = android.view.Gravity.CENTER;
        }
        container.setLayoutParams(containerParams);
    }

    public void setDrawableResource(Integer drawableResId) {
        Drawable drawable = null;
        // A null id clears the icon; any other id is resolved through the context and can throw if
        // it names no drawable.
        if (drawableResId != null) {
            drawable = context.getDrawable(drawableResId);
        }
        setDrawable(drawable);
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;

        // Visible is set first and then overridden, so only a null drawable hides the image;
        // INVISIBLE keeps its space in the layout.
        imageView.setVisibility(View.VISIBLE);
        if (drawable == null) {
            imageView.setVisibility(View.INVISIBLE);
        }
        imageView.setImageDrawable(drawable);
    }

    public void setTintEnabled(boolean tintEnabled) {
        this.tintEnabled = tintEnabled;
        updateIconTint();
    }

    public void setTintColor(Integer tintColor) {
        this.tintColor = tintColor;
        updateIconTint();
    }

    public void setTintColorResource(int tintColorResId) {
        // Stores the resolved colour, so getTintColor returns a colour value, not the resource id.
        setTintColor(context.getColor(tintColorResId));
    }

    public Integer getTintColor() {
        return tintColor;
    }

    private void updateIconTint() {
        // With tinting on, an explicit tintColor wins over the default colour; with it off the
        // tint list is cleared and the drawable shows its own colours.
        if (tintEnabled) {
            int defaultTint = context.getColor(R.color.cellIconTint);
            int colorToUse = defaultTint;
            if (this.tintColor != null) {
                colorToUse = this.tintColor;
            }
            imageView.setImageTintList(ColorStateList.valueOf(colorToUse));
        } else {
            imageView.setImageTintList(null);
        }
    }

    public boolean getTintEnabled() {
        return tintEnabled;
    }

    public void setGravity(Gravity gravity) {
        this.gravity = gravity;
    }

    public Gravity getGravity() {
        return gravity;
    }

}
