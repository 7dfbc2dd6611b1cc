package app.studente.android;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.StorageReferenceLoader;

import java.io.InputStream;

/**
 * The app's Glide module. Glide's annotation processor generates app.studente.android.GlideApp from
 * it; the loader lets GlideApp load a StorageReference (ProfileHelper.downloadProfilePicture).
 */
@GlideModule
public final class StudenteGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        registry.append(StorageReference.class, InputStream.class, new StorageReferenceLoader.Factory());
    }
}
