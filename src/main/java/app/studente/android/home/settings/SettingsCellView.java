/*
 * A settings table row with one label. Tinting is turned off for the row's icon.
 */
package app.studente.android.home.settings;

import android.view.View;
import android.widget.TextView;

import app.studente.android.R;

import net.selvirix.android.tableview.view.TableCellView;

public class SettingsCellView extends TableCellView {
	public SettingsCellView(View contentView) {
		super(contentView);
	}


	@Override
	public void init() {
		super.init();
		// Runs after the base init, so the icon can already be reached through getIcon().
		getIcon().setTintEnabled(false);
	}

	TextView label1 = contentView.findViewById(R.id.label1);
}
