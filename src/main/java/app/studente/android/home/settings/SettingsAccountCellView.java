/*
 * An account row in the settings table with a round avatar, a label and a left column. The cell
 * turns indentation off. On each layout it sizes the left column to the table's indent inner
 * width. ContentView inflates the layout, clips the avatar to a circle and shows the default
 * profile picture from the ProfileHelper singleton. layout() requires the cell's static view to be
 * a ContentView.
 */
package app.studente.android.home.settings;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.studente.android.R;
import app.studente.android.util.ProfileHelper;

import net.selvirix.android.tableview.view.TableCellView;

public class SettingsAccountCellView extends TableCellView {
	public SettingsAccountCellView(View contentView) {
		super(contentView);
	}

	@Override
	public void init() {
		super.init();
		setIndentationEnabled(false);
	}

	@Override
	public void layout() {
		super.layout();

		// A static view of any other type throws ClassCastException here.
		ContentView contentView = (ContentView)staticView;
		ViewGroup.LayoutParams params = contentView.leftContainer.getLayoutParams();
		// Indentation is off for this cell, so the left column's width is set from the table's
		// indent inner width instead. Setting the params again makes the new width take effect.
		params.width = tableView.getIndentInnerWidth();
		contentView.leftContainer.setLayoutParams(params);
	}


	public static class ContentView extends FrameLayout {
		public ContentView(Context context) {
			super(context);
			commonInit();
		}

		public ContentView(Context context, AttributeSet attrs) {
			super(context, attrs);
			commonInit();
		}

		public ContentView(Context context, AttributeSet attrs, int defStyleAttr) {
			super(context, attrs, defStyleAttr);
			commonInit();
		}

		public ContentView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
			super(context, attrs, defStyleAttr, defStyleRes);
			commonInit();
		}

		void commonInit() {
			LayoutInflater.from(getContext()).inflate(R.layout.cell_account_content, this);
			label1 = findViewById(R.id.label1);
			leftContainer = findViewById(R.id.leftContainer);
			avatarView = findViewById(R.id.avatarView);

			// Apply the round-shaped mask to the avatar's image view.
			{
				// With no outline provider set, a view's outline comes from its background. The
				// oval background therefore gives an oval outline, and clipping to it crops the
				// image to a circle when the view is square.
				GradientDrawable maskDrawable = new GradientDrawable();
				maskDrawable.setShape(GradientDrawable.OVAL);
				avatarView.setBackground(maskDrawable);
				avatarView.setClipToOutline(true);
			}

			// The default picture is shown straight away, so the avatar is never empty after
			// construction.
			int pictureResId = ProfileHelper.getInstance().defaultPictureResId();
			avatarView.setImageDrawable(getResources().getDrawable(pictureResId, getContext().getTheme()));
		}

		TextView label1;
		ImageView avatarView;
		ViewGroup leftContainer;
	}
}
