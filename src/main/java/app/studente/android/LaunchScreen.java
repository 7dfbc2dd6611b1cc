/*
 * Decides where a launch goes once a Firebase user exists. onCreate runs the one-time setup
 * guarded by the AppManager flag, then either routes at once or routes after an anonymous sign-in
 * succeeds. route checks a debug switch, then the local cache, then a Firestore query, and shows
 * the intro whenever none of these confirms the intro is done.
 */
package app.studente.android;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import app.studente.android.firebase.FirebaseWrapper;
import app.studente.android.firebase.model.User;
import app.studente.android.intro.IntroActivity;
import app.studente.android.notifications.StudenteNotifications;
import app.studente.android.util.AppConfig;
import app.studente.android.util.AppManager;
import app.studente.android.util.LocalPreference;
import app.studente.android.util.UserState;
import app.studente.android.util.Utility;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.QuerySnapshot;

/**
 * The launcher entry, also opened by a reminder notification, logout and account deletion. It
 * starts the lazy services once per process, signs in anonymously when nobody is signed in, then
 * opens the intro or home and finishes.
 */
public class LaunchScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppManager appManager = AppManager.getInstance();
        // The flag lives on the AppManager singleton and is set only after the starts, so
        // reopening or recreating this activity does not start the services again.
        if (!appManager.lazyServicesLoaded) {
            StudenteNotifications.getInstance().startService();
            if (!AppConfig.getInstance().disableAd()) {
                MobileAds.initialize(getApplicationContext());
            }
            UserState.state().start();
            appManager.lazyServicesLoaded = true;
        }

        if (FirebaseWrapper.getInstance().logged()) {
            route();
        } else {
            // Passing the activity ties the listener to it, so the listener is dropped if the
            // activity stops before the sign-in completes.
            FirebaseAuth.getInstance().signInAnonymously().addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    if (task.isSuccessful()) {
                        route();
                    } else {
                        // With no user there is nothing to route to, so the activity just closes.
                        finish();
                    }
                }
            });
        }
    }

    /**
     * The intro is complete when the local cache says so, else when the users document does;
     * openHomeActivity caches it for the next start.
     */
    void route() {
        if (AppConfig.getInstance().debugIntro()) {
            openIntro();
            return;
        }

        // A cache that was never written reads as null and counts as not completed.
        if (Boolean.TRUE.equals(LocalPreference.getInstance().readIntroCompletedCache())) {
            Utility.openHomeActivity(this, false);
            finish();
            return;
        }

        User.scheme().query.get().addOnCompleteListener(this, new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                // Only the first returned document is checked. A failed query, an empty result or
                // a false flag all fall through to the intro.
                if (task.isSuccessful() && !task.getResult().getDocuments().isEmpty()
                        && User.createWithDocument(task.getResult().getDocuments().get(0)).isIntro()) {
                    Utility.openHomeActivity(LaunchScreen.this, false);
                    finish();
                } else {
                    openIntro();
                }
            }
        });
    }

    void openIntro() {
        startActivity(new Intent(this, IntroActivity.class));
        finish();
    }
}
