/*
 * Row view that shows a banner ad for the cell's adUnitId. init turns off indentation and sets
 * all-zero custom content margins. create then fixes the container height to one banner, adds a
 * new AdView centered horizontally, and starts loading an ad.
 */
package app.studente.android.form.view;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.studente.android.R;
import app.studente.android.form.cell.FormCellAdBanner;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import net.selvirix.android.wfform.FormCellView;

public class FormCellAdBannerView extends FormCellView {
    RelativeLayout bannerContainer;
    AdView adView;

    public FormCellAdBannerView(View view) {
        super(view);
        bannerContainer = contentView.findViewById(R.id.bannerContainer);
    }

    public void init() {
        super.init();

        setIndentationEnabled(false);
        setCustomContentMargins(new Rect());
    }

    public void create() {
        super.create();

        FormCellAdBanner cell = (FormCellAdBanner)state;

        AdSize adSize = AdSize.BANNER;
        // Pixel height of a standard banner at this device's density. Setting it on the container
        // reserves the space before the ad has loaded.
        int adHeight = adSize.getHeightInPixels(getContext());
        ViewGroup.LayoutParams bl = bannerContainer.getLayoutParams();
        bl.height = adHeight;
        bannerContainer.setLayoutParams(bl);

        adView = new AdView(getContext());
        adView.setAdSize(adSize);
        // The cell's adUnitId must be set before create runs.
        adView.setAdUnitId(cell.adUnitId);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        bannerContainer.addView(adView, layoutParams);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }
}
