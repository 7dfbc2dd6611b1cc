/*
 * Cell model carrying the ad unit id its view loads. Its constructor binds the banner layout and
 * FormCellAdBannerView and marks the cell neither reusable nor selectable.
 */
package app.studente.android.form.cell;

import app.studente.android.R;
import app.studente.android.form.view.FormCellAdBannerView;

import net.selvirix.android.wfform.FormCell;

public class FormCellAdBanner extends FormCell {
    public String adUnitId;

    @SuppressWarnings("WeakerAccess")
    public FormCellAdBanner() {
        super();
        layoutId = R.layout.form_cell_ad_banner;
        viewClass = FormCellAdBannerView.class;

        reusable = false;
        allowSelection = false;
    }
}
