/*
 * Holds fixed app settings and debug switches: the privacy-policy address chosen by the localized
 * language id, the build environment, timetable granularity, support contact and version. Most
 * values are static methods; the ad and debug checks are instance methods reached through
 * getInstance.
 */
package app.studente.android.util;

import app.studente.android.R;

public class AppConfig {

    public enum Environment {
        PRODUCTION, DEVELOPMENT
    }

    private static AppConfig instance = null;
    public static AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    private static boolean DEBUG_INTRO = false;
    private static boolean DEBUG_REVIEW = false;
    private static boolean DEBUG = false;

    /**
     * Returns the Italian page when the language_id string resource is "it", otherwise the English
     * one.
     */
    public static String policyURL() {
        return languageIdentifer().equals("it") ? "http://publisher.example/it/app/studente/privacy" : "http://publisher.example/en/app/studente/privacy";
    }

    public static String languageIdentifer() {
        return AppManager.getInstance().context.getString(R.string.language_id);
    }

    public static Environment environment() {
        return Environment.PRODUCTION;
    }

    public static int minimumTimetableMinutes() {
        return 15;
    }

    public static String supportEmail() {
        return "support@publisher.example";
    }

    public static String versionName() {
        return "1.6";
    }

    /**
     * Ads are off in debug mode or in the development environment; with environment fixed to
     * PRODUCTION, only the debug flag decides.
     */
    public boolean disableAd() {
        return debug() || environment() == Environment.DEVELOPMENT;
    }

    public boolean debug() {
        return DEBUG;
    }
    /**
     * Each specific debug switch takes effect only when the master DEBUG flag is also on.
     */
    public boolean debugIntro() {
        return (debug() && DEBUG_INTRO);
    }

    public boolean debugReview() {
        return (debug() && DEBUG_REVIEW);
    }
}
