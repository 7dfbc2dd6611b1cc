package app.studente.android;

import android.app.Application;

import app.studente.android.firebase.FirebaseWrapper;
import app.studente.android.util.AppManager;

import com.google.firebase.FirebaseApp;

/**
 * Runs first in every process, also one that a receiver or the messaging service starts with no
 * activity, so the managers that read resources or Firestore through AppManager and
 * FirebaseWrapper find them set.
 */
public class StudenteApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        AppManager.getInstance().context = getApplicationContext();

        // The options come from the google_* string resources.
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this);
        }
        FirebaseWrapper.getInstance().configure();
    }
}
