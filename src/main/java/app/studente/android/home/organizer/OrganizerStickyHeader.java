/*
 * A sticky section header whose inner container is re-padded on each layout. Both its start and
 * end padding are set to the table's adjusted left content margin, while top and bottom padding
 * stay unchanged.
 */
package app.studente.android.home.organizer;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.studente.android.R;

import net.selvirix.android.tableview.view.StickyHeaderView;

public class OrganizerStickyHeader extends StickyHeaderView {
	public OrganizerStickyHeader(View contentView) {
		super(contentView);
	}


	TextView textView = contentView.findViewById(R.id.textView);

	ViewGroup innerContainer = contentView.findViewById(R.id.innerContainer);

	@Override
	public void layout() {
		super.layout();

		Rect indents = getAdjustedContentMargins();

		// indents.left serves as both start and end padding, so the header content is inset
		// equally on both sides.
		innerContainer.setPaddingRelative(indents.left,
				innerContainer.getPaddingTop(),
				indents.left,
				innerContainer.getPaddingBottom());
	}
}
