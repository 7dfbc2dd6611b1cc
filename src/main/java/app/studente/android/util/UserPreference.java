package app.studente.android.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.studente.android.firebase.FirebaseWrapper;
import app.studente.android.firebase.model.FirObject;
import app.studente.android.firebase.model.Preference;
import app.studente.android.firebase.model.Timetable;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Source;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads and updates the signed-in user's preference document.
 */
public class UserPreference {

    private static UserPreference instance;

    @NonNull
    public static UserPreference getInstance() {
        if(instance == null) {
            instance = new UserPreference();
        }

        return instance;
    }

    /**
     * The preference document id is the current user id (preferences/{uid}), so this only makes
     * sense while logged in.
     */
    public DocumentReference preferenceReference() {
        return Preference.scheme().collectionReference().document(FirebaseWrapper.getInstance().currentUserId());
    }

    public interface ReloadCallback {
        /**
         * @param preference null when not logged in or when the cache has no preference document
         */
        void onComplete(@Nullable Preference preference);
    }

    /**
     * Reads only the local cache. The callback always fires exactly once, on the main thread: with
     * null when not logged in or when no document is cached, otherwise with the preference after
     * its build finishes.
     */
    public void reload(ReloadCallback reloadCallback) {

        if(FirebaseWrapper.getInstance().logged()) {

            preferenceReference().get(Source.CACHE).addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if(FirebaseWrapper.documentSnapshotExists(task)) {

                        Preference preference = Preference.createWithDocument(task.getResult());
                        // The preference is delivered even when the build reports success false.
                        preference.build(new FirObject.BuildCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                reloadCallback.onComplete(preference);
                            }
                        });

                    }
                    else {

                        reloadCallback.onComplete(null);

                    }
                }
            });

        }
        else {

            reloadCallback.onComplete(null);

        }

    }

    /**
     * Stores a reference to the timetable's document in the "timetable" field. The write is not
     * awaited.
     */
    public void saveTimetable(Timetable timetable) {
        Map<String, Object> data = new HashMap<>();
        data.put("timetable", timetable.document.getReference());
        preferenceReference().update(data);
    }

}
