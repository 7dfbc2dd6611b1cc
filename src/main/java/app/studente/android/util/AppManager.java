/*
 * Lazily created singleton that holds the application Context for the other helpers and reports
 * whether the system is in night mode.
 */
package app.studente.android.util;

import android.content.Context;
import android.content.res.Configuration;

public class AppManager {
    private static AppManager instance = null;
    public static AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    /**
     * Must be set before any caller reads resources through it, such as userInterfaceStyle or the
     * category and color helpers.
     */
    public Context context;
    public boolean lazyServicesLoaded = false;

    public UserInterfaceStyle userInterfaceStyle() {
        // Masking uiMode keeps only the night bits; any value other than night-yes, including
        // undefined, maps to LIGHT.
        int currentNightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
            return UserInterfaceStyle.DARK;
        }
        return UserInterfaceStyle.LIGHT;
    }

    public enum UserInterfaceStyle {
        LIGHT, DARK
    }
}
