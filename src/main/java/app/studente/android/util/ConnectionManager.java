package app.studente.android.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.appcompat.app.AlertDialog;

import app.studente.android.R;

/**
 * Tells whether a network is available, for the actions that need the server (such as deletes),
 * and shows the alert when it is not.
 */
public class ConnectionManager {

    private static ConnectionManager instance = null;
    public static ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    /**
     * True when the active network is connected. Reads the system service through AppManager's
     * context, which must be set.
     */
    public boolean isNetworkAvailable() {
        Context context = AppManager.getInstance().context;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public void presentConnectionRequiredAlert(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.connection_required_title)
                .setMessage(R.string.connection_required_message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
