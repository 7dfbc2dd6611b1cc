package app.studente.android.adv;

import androidx.annotation.Nullable;

import app.studente.android.util.AppManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.UUID;

/**
 * Keeps one interstitial loaded ahead of time and counts weighted user actions between two
 * presentations. Subclasses give the ad unit id, the threshold and the policy (canPresentAd).
 * Every method runs on the main thread.
 */
public class AdvManager {

    public interface ShowInterstitialListener {
        /**
         * The listener shows the ad itself, and only when ready; interstitialAd is null otherwise.
         * uid identifies this presentation.
         */
        void showInterstitial(boolean ready, @Nullable InterstitialAd interstitialAd, UUID uid);
    }

    private InterstitialAd interstitialAd = null;
    private float actions = 0;

    protected String interstitialAdUnitId() {
        return null;
    }

    /**
     * Total action weight that makes an interstitial due.
     */
    protected float actionsThreshold() {
        return 1;
    }

    public boolean canPresentAd() {
        return true;
    }

    /**
     * Creates the interstitial once and starts a load unless one is loaded or loading, so repeated
     * calls don't pile up requests. Does nothing when ads can't be presented.
     */
    public void prepareInterstitial() {
        if (!canPresentAd()) {
            return;
        }

        if (interstitialAd == null) {
            // The application context, so the ad outlives the activity that prepared it.
            interstitialAd = new InterstitialAd(AppManager.getInstance().context);
            interstitialAd.setAdUnitId(interstitialAdUnitId());
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Preload the next one.
                    loadInterstitial();
                }
            });
        }

        loadInterstitial();
    }

    private void loadInterstitial() {
        if (!interstitialAd.isLoaded() && !interstitialAd.isLoading()) {
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    public void addAction(float weight) {
        actions += weight;
    }

    public boolean shouldPresentInterstitial() {
        return actions >= actionsThreshold();
    }

    /**
     * When an ad is loaded the counter restarts and the listener gets it to show. Otherwise the
     * counter is kept, so the next action tries again, and a load is started.
     */
    public void showInterstitial(ShowInterstitialListener listener) {
        UUID uid = UUID.randomUUID();

        if (interstitialAd != null && interstitialAd.isLoaded()) {
            actions = 0;
            listener.showInterstitial(true, interstitialAd, uid);
        } else {
            prepareInterstitial();
            listener.showInterstitial(false, null, uid);
        }
    }
}
