/*
 * Handles the signed-in user's profile. Its single shared instance locates the profile document by
 * the current user id, reads it (from the cache by default) and builds it before reporting it. It
 * also loads the profile picture from Firebase Storage into an ImageView with Glide, falling back
 * to a placeholder drawable.
 */
package app.studente.android.util;

import android.content.Context;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.studente.android.GlideApp;
import app.studente.android.R;
import app.studente.android.firebase.FirebaseWrapper;
import app.studente.android.firebase.model.FirObject;
import app.studente.android.firebase.model.Profile;
import app.studente.android.firebase.model.ProfilePicture;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Source;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

public class ProfileHelper {

    private static ProfileHelper instance;

    @NonNull
    public static ProfileHelper getInstance() {
        if(instance == null) {
            instance = new ProfileHelper();
        }

        return instance;
    }

    /**
     * The profile document id is the current user's id.
     */
    public DocumentReference profileReference() {
        return Profile.scheme().collectionReference().document(FirebaseWrapper.getInstance().currentUserId());
    }

    public interface ReloadCallback {
        /**
         * @param profile profile == null indica che non è stato possibile trovare un profilo valido
         * */
        void onComplete(@Nullable Profile profile);
    }

    /**
     * Reads from the local cache only; pass Source.SERVER or Source.DEFAULT to the overload for
     * fresh data.
     */
    public void reload(ReloadCallback reloadCallback) {
        reload(reloadCallback, Source.CACHE);
    }

    public void reload(ReloadCallback reloadCallback, Source source) {

        // With no signed-in user, the callback receives null right away and nothing is read.
        if(FirebaseWrapper.getInstance().logged()) {

            profileReference().get(source).addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if(FirebaseWrapper.documentSnapshotExists(task)) {

                        Profile profileInstance = Profile.createWithDocument(task.getResult());
                        // The callback runs after the build whatever its success flag, so the
                        // profile may be partly built.
                        profileInstance.build(new FirObject.BuildCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                reloadCallback.onComplete(profileInstance);
                            }
                        });

                    }
                    else {

                        //il profilo non esiste...
                        reloadCallback.onComplete(null);

                    }
                }
            });

        }
        else {

            //completa immediatamente.
            reloadCallback.onComplete(null);

        }

    }

    /**
     * With a picture, Glide loads its storage path and shows the placeholder while loading. If the
     * context fails the Glide validity check, the image view is left untouched. Without a picture,
     * the placeholder is set directly.
     */
    public void downloadProfilePicture(Context context, @Nullable ProfilePicture profilePicture, ImageView imageView) {

        int placeholderDrawable = defaultPictureResId();

        if(profilePicture != null) {

            StorageReference storageReference = FirebaseStorage.getInstance().getReference().child(profilePicture.path);

            if(Utility.validGlideContext(context)) {
                GlideApp.with(context)
                        .load(storageReference)
                        .placeholder(placeholderDrawable)
                        .into(imageView);
            }

        }
        else {

            imageView.setImageDrawable(context.getResources().getDrawable(placeholderDrawable, context.getTheme()));

        }

    }

    /**
     * Storage path for a file under the current user's folder, for example profilePicture/<user
     * id>/a.jpg.
     */
    public String picturePath(String file) {
        return "profilePicture/" + FirebaseWrapper.getInstance().currentUserId() + "/" + file;
    }

    public int defaultPictureResId() {
        return R.drawable.account_placeholder;
    }

}
