/*
 * Calls a named Firebase callable function and reduces the outcome to a success flag, the raw
 * result and an Error, handed to a Result callback. Set the function name and payload, then call
 * request; the listener runs once the task completes. A reply counts as success only when the task
 * succeeded and its data is a Map whose success key is true. A failed task gives an INTERNAL error
 * with the exception's message; any other reply gives a DATA error with the generic server_error
 * text.
 */
package app.studente.android.firebase;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import app.studente.android.R;
import app.studente.android.util.AppManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableReference;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.Map;

public class FirebaseServerRequest {
    private Object data;
    private String functionName;

    /**
     * The payload starts as null, so a function can be called without arguments.
     */
    public FirebaseServerRequest() {
        this.setData(null);
    }

    public void request(Result callback){
        FirebaseFunctions functions = FirebaseFunctions.getInstance();
        HttpsCallableReference httpsCallable = functions.getHttpsCallable(functionName);
        Task<HttpsCallableResult> task = httpsCallable.call(data);
        task.addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
            @Override
            public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                boolean isSuccess = false;
                boolean isError = false;
                // getResult() throws on a failed task, so only read it on success
                HttpsCallableResult result = task.isSuccessful() ? task.getResult() : null;
                if (task.isSuccessful() && result != null) {
                    Object data = result.getData();
                    if (data instanceof Map) {
                        Map dataMap = (Map)data;
                        // The success key must be present and true; a reply without it leaves
                        // isSuccess false and becomes a DATA error.
                        if (dataMap.containsKey("success") && (Boolean)dataMap.get("success")) {
                            isSuccess = true;
                        }
                    }
                } else {
                    isError = true;
                }

                if (isSuccess) {
                    callback.onComplete(true, result, null);
                } else {
                    // Default text, used for a reply that arrived but did not report success.
                    String errorMessage = getContext().getString(R.string.server_error);
                    Error error = new Error();
                    error.source = Error.Source.DATA;

                    // A failed task switches the source to INTERNAL and, when an exception is
                    // present, uses its message instead.
                    if (isError) {
                        error.source = Error.Source.INTERNAL;
                        if (task.getException() != null) {
                            errorMessage =  task.getException().getLocalizedMessage();
                        }
                    }

                    error.message = errorMessage;

                    // For a failed task result is null here; for a DATA error it still holds the
                    // server reply.
                    callback.onComplete(false, result, error );
                }
            }
        });
    }

    /**
     * Shows an error-titled alert whose only button, OK, just closes it; AlertDialog needs a
     * context that can show a window, such as an activity.
     */
    public static void errorDialog(Context context, String errorMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.error)
                .setMessage(errorMessage)
                .setPositiveButton(android.R.string.ok, null );
        builder.show();

    }

    /**
     * The request has no context of its own, so string lookups use the app-wide context held by
     * AppManager.
     */
    Context getContext() {
        return AppManager.getInstance().context;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public interface Result {
        void onComplete(boolean success, HttpsCallableResult result, @Nullable Error error);
    }

    public static class Error {

        public enum Source {
            INTERNAL,
            // error on data returned by server
            DATA,
        }

        public String message;
        public Source source = Source.INTERNAL;
    }
}
