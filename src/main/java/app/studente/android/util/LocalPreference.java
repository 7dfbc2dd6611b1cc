/*
 * Keeps small local settings in Android SharedPreferences, split between an app-wide file and a
 * per-user file. The app-wide file holds the set of notification topics and the notification
 * database, serialized to JSON with Gson. The per-user file is named after the signed-in user's id
 * from FirebaseWrapper and caches whether the intro was completed and the license type. Per-user
 * calls do nothing or return null while nobody is signed in. Every write uses apply, which updates
 * memory at once and writes to disk in the background.
 */
package app.studente.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import app.studente.android.firebase.FirebaseWrapper;
import app.studente.android.license.StudenteLicense;
import app.studente.android.notifications.NotificationsDb;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LocalPreference {

    private static LocalPreference instance = null;
    public static LocalPreference getInstance() {
        if (instance == null)
            instance = new LocalPreference();
        return instance;
    }

    private Context getContext() {
        return AppManager.getInstance().context;
    }

    /**
     * Base name built from the package name; both files add their own suffix to it.
     */
    private String preferencesFilename() {
        return getContext().getPackageName() + ".preferences";
    }

    //App base filename
    private SharedPreferences sharedPreferences() {
        String filename = this.preferencesFilename() + ".app";
        return getContext().getSharedPreferences(filename, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when nobody is signed in. Each user id gets its own file, so cached values
     * never carry over between accounts.
     */
    private SharedPreferences userSharedPreferences() {
        if (FirebaseWrapper.getInstance().logged()) {
            String filename = this.preferencesFilename() + ".user." + FirebaseWrapper.getInstance().currentUserId();
            return getContext().getSharedPreferences(filename, Context.MODE_PRIVATE);
        }
        return null;
    }


    private String INTRO_COMPLETED_CACHE_KEY = "User.cacheIntro";
    public void saveIntroCompletedCache() {
        SharedPreferences userSharedPreferences = this.userSharedPreferences();

        if (userSharedPreferences != null) {
            SharedPreferences.Editor editor = userSharedPreferences.edit();
            editor.putBoolean(INTRO_COMPLETED_CACHE_KEY, true);
            editor.apply();
        }
    }
    /**
     * Returns null rather than false when nobody is signed in or nothing was saved, so callers can
     * tell unknown from completed; only true is ever written.
     */
    public Boolean readIntroCompletedCache() {
        SharedPreferences userSharedPreferences = this.userSharedPreferences();
        if (userSharedPreferences != null && userSharedPreferences.contains(INTRO_COMPLETED_CACHE_KEY)) {
            return userSharedPreferences.getBoolean(INTRO_COMPLETED_CACHE_KEY, true);
        }
        return null;
    }


    private String NOTIFICATIONS_TOPICS_KEY = "Notifications.topics";
    /**
     * Returns a fresh list copied from the stored set, so changing it leaves the set held by
     * SharedPreferences untouched. The order is not preserved.
     */
    public List<String> notificationsTopics() {
        SharedPreferences sharedPreferences = this.sharedPreferences();

        Set<String> emptySet = new HashSet<>();
        Set<String> set = sharedPreferences.getStringSet(NOTIFICATIONS_TOPICS_KEY, emptySet);

        List<String> list = new ArrayList<>(set);
        return list;
    }
    /**
     * Does nothing if the topic is already stored; otherwise it rewrites the whole set with the
     * topic added.
     */
    public void addNotificationsTopic(String topic) {
        if (this.notificationsTopicIndex(topic) == null) {
            List<String> list = this.notificationsTopics();
            list.add(topic);
            Set<String> set = new HashSet<>(list);

            SharedPreferences sharedPreferences = this.sharedPreferences();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putStringSet(NOTIFICATIONS_TOPICS_KEY, set);
            editor.apply();
        }
    }
    public void removeNotificationsTopic(String topic) {
        if (this.notificationsTopicIndex(topic) != null) {
            List<String> list = this.notificationsTopics();
            list.remove(topic);
            Set<String> set = new HashSet<>(list);

            SharedPreferences sharedPreferences = this.sharedPreferences();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putStringSet(NOTIFICATIONS_TOPICS_KEY, set);
            editor.apply();
        }
    }
    /**
     * Stores an empty set rather than removing the key; reads then give an empty list either way.
     */
    public void resetNotificationsTopics() {
        Set<String> set = new HashSet<>();

        SharedPreferences sharedPreferences = this.sharedPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putStringSet(NOTIFICATIONS_TOPICS_KEY, set);
        editor.apply();
    }
    /**
     * The index points into an unordered copy, so only null versus non-null is meaningful to
     * callers.
     */
    public Integer notificationsTopicIndex(String topic) {
        int index = this.notificationsTopics().indexOf(topic);
        if (index >= 0)
            return index;
        return null;
    }


    private String NOTIFICATIONS_DB_KEY = "Notifications.db";
    /**
     * Returns an empty Data when nothing is stored or the JSON parses to null. Malformed JSON
     * makes Gson throw, and this method does not catch it.
     */
    public NotificationsDb.Data notificationsDbData() {
        NotificationsDb.Data dbData = new NotificationsDb.Data();

        SharedPreferences sharedPreferences = this.sharedPreferences();
        String dbJsonString = sharedPreferences.getString(NOTIFICATIONS_DB_KEY, null);

        if (dbJsonString != null) {
            Gson gson = new Gson();
            NotificationsDb.Data resultData = gson.fromJson(dbJsonString, NotificationsDb.Data.class);
            if (resultData != null)
                dbData = resultData;
        }

        return dbData;
    }
    public void saveNotificationsDbData(NotificationsDb.Data dbData) {
        Gson gson = new Gson();
        String dbJson = gson.toJson(dbData);

        SharedPreferences sharedPreferences = this.sharedPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(NOTIFICATIONS_DB_KEY, dbJson);
        editor.apply();
    }


    private String LICENSE_TYPE_CACHE_KEY = "User.cacheLicenseType";
    /**
     * Stores the enum constant's name; nothing is saved when nobody is signed in.
     */
    public void saveLicenseTypeCache(StudenteLicense.Type cacheLicenseType) {
        SharedPreferences userSharedPreferences = this.userSharedPreferences();

        if (userSharedPreferences != null) {
            SharedPreferences.Editor editor = userSharedPreferences.edit();
            editor.putString(LICENSE_TYPE_CACHE_KEY, cacheLicenseType.name());
            editor.apply();
        }
    }
    /**
     * Returns null when nobody is signed in or nothing was cached. The Free default passed to
     * getString is never used, because the key's presence is checked first.
     */
    public StudenteLicense.Type readLicenseTypeCache() {
        SharedPreferences userSharedPreferences = this.userSharedPreferences();

        if (userSharedPreferences != null) {
            if (userSharedPreferences.contains(LICENSE_TYPE_CACHE_KEY)) {
                String licenseTypeString = userSharedPreferences.getString(LICENSE_TYPE_CACHE_KEY, StudenteLicense.Type.Free.name());
                return StudenteLicense.Type.toMyEnum(licenseTypeString);
            }
        }
        return null;
    }
}
