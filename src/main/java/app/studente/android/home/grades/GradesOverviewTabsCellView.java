/*
 * A table row holding a rounded tab strip, with row selection turned off. ContentView inflates its
 * layout in every constructor and exposes the tab layout as a public field. Callers set up the
 * tabs through that field. Apart from the layout and the child type, it works exactly like the
 * periods cell.
 */
package app.studente.android.home.grades;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import app.studente.android.R;
import app.studente.android.ui.RoundedTabLayout;

import net.selvirix.android.tableview.view.TableCellView;

public class GradesOverviewTabsCellView extends TableCellView {
	public GradesOverviewTabsCellView(View contentView) {
		super(contentView);
	}

	@Override
	public void init() {
		super.init();
		// Taps should reach the tabs rather than highlight the row.
		setAllowSelection(false);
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

		/**
		 * All four constructors end here, so the tab layout is looked up right after inflation.
		 */
		void commonInit() {
			LayoutInflater.from(getContext()).inflate(R.layout.grades_overview_tabs_content, this);
			tabLayout = findViewById(R.id.tabLayout);
		}

		public RoundedTabLayout tabLayout;
	}
}
