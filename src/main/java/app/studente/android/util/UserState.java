package app.studente.android.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.studente.android.firebase.FirebaseWrapper;
import app.studente.android.firebase.model.User;
import app.studente.android.license.StudenteLicense;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;

/**
 * State of the signed-in user that screens read synchronously: the license type. It follows
 * sign-in changes once start() has run.
 */
public class UserState {

    private static UserState instance = null;
    public static UserState state() {
        if (instance == null) {
            instance = new UserState();
        }
        return instance;
    }

    /**
     * Free until the user's users document says otherwise; never null. Only that document can
     * set Pro, either live or through the per-user cache written from it.
     */
    public StudenteLicense.Type licenseType = StudenteLicense.Type.Free;

    private boolean started = false;
    private String userId = null;
    private ListenerRegistration userListener = null;

    /**
     * Needs AppManager's context and FirebaseWrapper.configure() first. Further calls do nothing.
     * The cached license is applied at once, so it is available offline.
     */
    public void start() {
        if (started) {
            return;
        }
        started = true;

        userChanged();

        FirebaseAuth.getInstance().addAuthStateListener(new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                userChanged();
            }
        });
    }

    /**
     * Runs for every auth event; nothing changes while the same user stays signed in. On a switch
     * the previous user's listener is removed and the license starts again from the new user's
     * cache (Free when there is none).
     */
    private void userChanged() {
        String currentUserId = FirebaseWrapper.getInstance().currentUserId();
        if (currentUserId == null ? userId == null : currentUserId.equals(userId)) {
            return;
        }

        if (userListener != null) {
            userListener.remove();
            userListener = null;
        }
        userId = currentUserId;
        licenseType = StudenteLicense.Type.Free;

        if (currentUserId == null) {
            return;
        }

        StudenteLicense.Type cachedLicenseType = LocalPreference.getInstance().readLicenseTypeCache();
        if (cachedLicenseType != null) {
            licenseType = cachedLicenseType;
        }

        final String listenedUserId = currentUserId;
        userListener = User.scheme().query.addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@Nullable QuerySnapshot value, @Nullable FirebaseFirestoreException error) {
                // Errors keep the last known type. Events for a user who has since signed out are
                // ignored.
                if (value == null || !listenedUserId.equals(userId)) {
                    return;
                }

                // No users document means no license, hence Free.
                StudenteLicense.Type type = StudenteLicense.Type.Free;
                if (!value.getDocuments().isEmpty()) {
                    User user = User.createWithDocument(value.getDocuments().get(0));
                    type = StudenteLicense.Type.toMyEnum(user.getLicense());
                }

                licenseType = type;
                LocalPreference.getInstance().saveLicenseTypeCache(type);
            }
        });
    }
}
