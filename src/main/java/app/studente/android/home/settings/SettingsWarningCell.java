/*
 * Cell view for the warning row: on init it gives its container a rounded background in the
 * warning color and turns indentation off. Both child views are looked up from the content view
 * when the object is constructed.
 */
package app.studente.android.home.settings;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.studente.android.R;
import app.studente.android.util.Utility;

import net.selvirix.android.tableview.view.TableCellView;

public class SettingsWarningCell extends TableCellView {
    ViewGroup container1 = contentView.findViewById(R.id.container1);
    TextView label1 = contentView.findViewById(R.id.label1);

    public SettingsWarningCell(View contentView) {
        super(contentView);
    }

    @Override
    public void init() {
        super.init();

        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // 8 dp is converted to pixels, so the corner rounding looks the same at any screen
        // density.
        drawable.setCornerRadius(Utility.dpToPx(8.0f));
        drawable.setColor(getContext().getColor(R.color.warningBackgroundColor));

        container1.setBackground(drawable);

        // Overrides the table-wide indentation the settings screen turns on, so the warning card
        // is not indented.
        setIndentationEnabled(false);
    }
}
