/*
 * Collects app-wide Firebase helpers behind a singleton created on first use. It reports the
 * current FirebaseAuth user's sign-in state, gives Firestore access, marks the calendar feed as
 * changed, sends email verification and turns Firebase exceptions into localized messages.
 * configure must run before db is used, because db stays null until then. User changes are
 * announced as CurrentUserChangeMessage on the default EventBus, and calendarFeedChanged writes
 * only for Pro licences.
 */
package app.studente.android.firebase;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import app.studente.android.R;
import app.studente.android.firebase.model.CalendarFeed;
import app.studente.android.license.StudenteLicense;
import app.studente.android.util.AppManager;
import app.studente.android.util.UserState;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthEmailException;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldPath;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.SetOptions;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class FirebaseWrapper {

    private static String TAG = "FirebaseWrapper";
    private static FirebaseWrapper instance;
    public FirebaseFirestore db;

    /**
     * Created on the first call; later calls return the same object.
     */
    public static FirebaseWrapper getInstance() {
        if (instance == null) {
            instance = new FirebaseWrapper();
        }
        return instance;
    }

    /**
     * Makes Firebase Auth emails use the device language, then fetches the Firestore instance into
     * db.
     */
    public void configure() {
        // Load default language for Firebase emails
        FirebaseAuth.getInstance().useAppLanguage();

        this.db = FirebaseFirestore.getInstance();

    }

    /**
     * True for any signed-in user, anonymous ones included.
     */
    public boolean logged() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        return auth.getCurrentUser() != null;
    }

    /**
     * False both when signed out and when signed in with a non-anonymous account.
     */
    public boolean anonymous() {
        boolean anonymous = false;
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth.getCurrentUser() != null) {
            anonymous = auth.getCurrentUser().isAnonymous();
        }
        return anonymous;
    }

    /**
     * Null when nobody is signed in.
     */
    public String currentUserId() {
        String id = null;
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth.getCurrentUser() != null) {
            id = auth.getCurrentUser().getUid();
        }
        return id;
    }

    /**
     * Builds a query that matches at most one document, by its id, so a single document can be
     * handled like any other query.
     */
    public Query documentQuery(CollectionReference collectionReference, String documentId) {
        return collectionReference.whereEqualTo(FieldPath.documentId(), documentId);
    }

    /**
     * Skipped unless the user has a Pro licence. set with merge first creates the feed document
     * with its owner if it is missing, because update alone fails on a document that does not
     * exist. The update then stamps lastChangeDate with the server time, and neither write's
     * result is awaited.
     */
    public void calendarFeedChanged() {
        if (UserState.state().licenseType != StudenteLicense.Type.Pro) {
            return;
        }

        DocumentReference reference = CalendarFeed.scheme().feedReference();
        Map<String, String > data = new HashMap<String, String >();
        data.put("owner", FirebaseWrapper.getInstance().currentUserId());
        reference.set(data, SetOptions.merge());

        Map<String, Object> updateData = new HashMap<String, Object>();
        updateData.put("lastChangeDate", FieldValue.serverTimestamp());
        reference.update(updateData);
    }

    /**
     * False when the task failed, returned no document, or the document does not exist; getResult
     * is read only after the success check because it throws on a failed task.
     */
    public static boolean documentSnapshotExists(Task<DocumentSnapshot> task) {
        boolean exists = false;

        if (task.isSuccessful()) {
            DocumentSnapshot document = task.getResult();
            if (document != null && document.exists()) {
                exists = true;
            }
        }

        return exists;
    }

    /**
     * Does nothing when signed out; the completion listener is empty, so a failed send is not
     * reported.
     */
    public void sendEmailVerification() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        if (user != null) {
            user.sendEmailVerification().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                }
            });
        }
    }

    /**
     * Only posts the message; any refresh is up to subscribers of CurrentUserChangeMessage.
     */
    public void triggerCurrentUserChange() {
        EventBus.getDefault().post(new CurrentUserChangeMessage());
    }

    /**
     * Starts from the generic message wrapping the exception's own text, then replaces it for
     * known auth cases. Weak password is a kind of invalid credentials, so it is checked inside
     * that branch and its reason goes into the message. A user collision changes the message only
     * for ERROR_EMAIL_ALREADY_IN_USE, and any other exception keeps the generic text.
     */
    public String readableFirebaseException(Exception exception) {
        Context context = AppManager.getInstance().context;
        String message = context.getString(R.string.fir_error_generic, exception.getLocalizedMessage());

        Log.d(TAG, "exception class " + exception.getClass().getName());

        if (exception instanceof FirebaseException) {
            if (exception instanceof FirebaseAuthEmailException) {
                message = context.getString(R.string.fir_error_sending_email);
            } else if (exception instanceof FirebaseAuthInvalidCredentialsException){
                FirebaseAuthInvalidCredentialsException invalidCredentialsException = (FirebaseAuthInvalidCredentialsException) exception;
                message = context.getString(R.string.fir_error_invalid_credentials);
                if (invalidCredentialsException instanceof FirebaseAuthWeakPasswordException) {
                    FirebaseAuthWeakPasswordException weakPasswordException = (FirebaseAuthWeakPasswordException) exception;
                    message = context.getString(R.string.fir_error_weak_password, weakPasswordException.getReason());
                }
            } else if (exception instanceof FirebaseAuthUserCollisionException) {
                FirebaseAuthUserCollisionException collisionException = (FirebaseAuthUserCollisionException) exception;
                if (collisionException.getErrorCode().equals("ERROR_EMAIL_ALREADY_IN_USE")) {
                    message = context.getString(R.string.fir_error_email_in_use);
                }
            }
        }

        return message;

    }

    public static class CurrentUserChangeMessage {

    }
}
