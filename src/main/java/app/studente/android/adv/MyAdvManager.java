package app.studente.android.adv;

import app.studente.android.license.StudenteLicense;
import app.studente.android.util.AppConfig;
import app.studente.android.util.UserState;

/**
 * The app's ad units and policy: ads are shown to Free users only, and never when AppConfig
 * disables them. The unit ids are Google's public test units.
 */
public class MyAdvManager extends AdvManager {

    private static MyAdvManager instance = null;
    public static MyAdvManager getInstance() {
        if (instance == null) {
            instance = new MyAdvManager();
        }
        return instance;
    }

    /**
     * Banner shown as a form cell.
     */
    public String tableBannerAdUnitId = "ca-app-pub-3940256099942544/6300978111";

    private String interstitialAdUnitId = "ca-app-pub-3940256099942544/1033173712";

    /**
     * An interstitial is due after this many section changes.
     */
    private static float ACTIONS_THRESHOLD = 5;

    @Override
    protected String interstitialAdUnitId() {
        return interstitialAdUnitId;
    }

    @Override
    protected float actionsThreshold() {
        return ACTIONS_THRESHOLD;
    }

    @Override
    public boolean canPresentAd() {
        if (AppConfig.getInstance().disableAd()) {
            return false;
        }
        return UserState.state().licenseType != StudenteLicense.Type.Pro;
    }
}
