/*
 * A non-selectable table row with a primary and a secondary label. The labels are looked up in the
 * content view given to the constructor.
 */
package app.studente.android.home.organizer;

import android.view.View;
import android.widget.TextView;

import app.studente.android.R;

import net.selvirix.android.tableview.view.TableCellView;

public class OrganizerOverviewCellView extends TableCellView {
	public OrganizerOverviewCellView(View contentView) {
		super(contentView);
	}

	/**
	 * Field initializers run after the superclass constructor returns, before the rest of this
	 * constructor.
	 */
	TextView primaryLabel = contentView.findViewById(R.id.primaryLabel);
	TextView secondaryLabel = contentView.findViewById(R.id.secondaryLabel);

	@Override
	public void init() {
		super.init();

		setAllowSelection(false);
	}
}
