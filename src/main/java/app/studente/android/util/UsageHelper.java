/*
 * Decides when to ask the user for an app review. It keeps an attempt count and the time of the
 * last request in a private SharedPreferences file, and its single shared instance answers from
 * these two values. updateAskReview should follow each request, since it bumps the count and
 * resets the time.
 */
package app.studente.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import java.util.Date;

/**
 * Gestisce le preferenze di utilizzo relative alla richiesta di recensione
 * */
public class UsageHelper {

    private static UsageHelper instance;

    private static String TAG = "UsageHelper";

    /**
     * Stored as milliseconds since the epoch.
     */
    private String REVIEW_TIME_KEY = "review_time"; //questa chiave contiene il (long timestamp) della data dell'ultima richiesta di recensione
    /**
     * Number of review requests made so far; it is treated as 0 when absent.
     */
    private String REVIEW_ATTEMPT_KEY = "review_attempt";

    @NonNull
    public static UsageHelper getInstance() {
        if(instance == null) {
            instance = new UsageHelper();
        }
        return instance;
    }

    private Context getContext() {
        return AppManager.getInstance().context;
    }

    private SharedPreferences sharedPreferences() {
        // The file name is the package name followed by ".usage".
        String prefsKey = getContext().getPackageName() + ".usage";
        return getContext().getSharedPreferences(prefsKey, Context.MODE_PRIVATE);
    }

    /**
     * The first creation stores the current time, so the first request comes only after a full
     * waiting period.
     */
    public UsageHelper() {
        if(readReviewTime() == null) {
            saveReviewTime(new Date()); //inizializza la data
        }
    }

    /**
     * The debug flag forces true. Otherwise attempt 0 waits more than 1 day and attempt 1 more
     * than 2 days; from attempt 2 on it never asks. For example, attempt 1 asked 3 days ago gives
     * 259200000 ms > 172800000 ms, which is true.
     */
    public boolean shouldAskReview() {

        if(AppConfig.getInstance().debugReview()) {
            return true;
        }

        int currentAttempt = readReviewAttempt();

        if(currentAttempt < 2) {
            //ha fatto meno delle volte necessarie

            Date lastReviewDate = readReviewTime();

            Date currentDate = new Date();

            long currentTimestamp = currentDate.getTime();
            long lastReviewDateTimestamp = lastReviewDate.getTime();

            long difference = currentTimestamp - lastReviewDateTimestamp;

            long limitTime = 0;

            switch (currentAttempt) {
                case 1:
                    // 172,800,000 ms, which fits in an int.
                    limitTime = 24*60*60*1000*2; //dopo 2 giorni
                    break;
                default:
                    limitTime = 24*60*60*1000; //dopo 1 giorno
                    break;
            }

            if(difference > limitTime) {

                //la differenza fra le due date è maggiore di limit time
                //avvisa di richiedere la recensione

                return true;

            }

        }

        return false;

    }

    /**
     * Call after showing the review request: the next check then waits from this moment with the
     * longer limit.
     */
    public void updateAskReview() {

        int newAttemptValue = readReviewAttempt() + 1;

        saveReviewAttempt(newAttemptValue);

        saveReviewTime(new Date());

    }

    private Date readReviewTime() {
        Date date = null;
        // Checking contains first tells a missing value (null) apart from a stored 0.
        if(sharedPreferences().contains(REVIEW_TIME_KEY)) {
            long timestamp = sharedPreferences().getLong(REVIEW_TIME_KEY, 0);
            date = new Date(timestamp);
        }
        return date;
    }

    private void saveReviewTime(@NonNull Date date) {
        SharedPreferences.Editor editor = sharedPreferences().edit();
        editor.putLong(REVIEW_TIME_KEY, date.getTime());
        editor.apply();
    }

    private int readReviewAttempt() {
        return sharedPreferences().getInt(REVIEW_ATTEMPT_KEY, 0);
    }

    private void saveReviewAttempt(int value) {
        SharedPreferences.Editor editor = sharedPreferences().edit();
        editor.putInt(REVIEW_ATTEMPT_KEY, value);
        editor.apply();
    }

}
