/*
 * Manages an uploads folder inside the app's cache directory. It creates the folder when the
 * shared instance is first built and hands out randomly named paths inside it.
 */
package app.studente.android.util;

import android.content.Context;

import java.io.File;
import java.util.UUID;

public class MyFileManager {

    private static MyFileManager instance;

    private Context getContext() {
        return AppManager.getInstance().context;
    }

    public static MyFileManager getInstance() {
        if (instance == null)
            instance = new MyFileManager();
        return instance;
    }

    MyFileManager() {
        this.createUploadsDir();
    }

    public File getUploadsDir() {
        File cacheDir = getContext().getCacheDir();
        File uploadsDir = new File(cacheDir, "uploads");
        return uploadsDir;
    }

    /**
     * Only builds a path from a random UUID; no file is created on disk.
     */
    public File randomUploadsFile() {
        String randomFileUUID = UUID.randomUUID().toString();
        File uploadsDir = this.getUploadsDir();
        File file = new File(uploadsDir, randomFileUUID);
        return file;
    }

    public void createUploadsDir() {
        File dir = this.getUploadsDir();
        // mkdir creates just this one level, under the existing cache directory.
        if (!dir.exists())
            dir.mkdir();
    }
}
