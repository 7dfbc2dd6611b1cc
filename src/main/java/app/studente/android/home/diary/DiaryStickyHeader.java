/*
 * A sticky header whose inner container takes the adjusted left and right content margins on each
 * layout, while the separator takes only the left margin. The fields read contentView in their
 * initializers, which run after the super constructor returns, so contentView must be set by then.
 */
package app.studente.android.home.diary;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.studente.android.R;

import net.selvirix.android.tableview.view.StickyHeaderView;

public class DiaryStickyHeader extends StickyHeaderView {
  TextView textView = contentView.findViewById(R.id.textView);
  ViewGroup innerContainer = contentView.findViewById(R.id.innerContainer);
  View separatorView = contentView.findViewById(R.id.separatorView);

  public DiaryStickyHeader(View maskView) {
    super(maskView);
  }

  @Override
  public void layout() {
    super.layout();
    Rect adjustedMargins = getAdjustedContentMargins();
    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) innerContainer.getLayoutParams();
    params.leftMargin = adjustedMargins.left;
    params.rightMargin = adjustedMargins.right;
    innerContainer.setLayoutParams(params);
    params = (ViewGroup.MarginLayoutParams) separatorView.getLayoutParams();
    params.leftMargin = adjustedMargins.left;
    separatorView.setLayoutParams(params);
  }

}
