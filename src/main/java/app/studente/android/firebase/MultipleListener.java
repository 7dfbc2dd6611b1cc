/*
 * Attaches one Firestore snapshot listener per query and holds back callbacks until every query
 * has delivered its first event. Add queries, set a ListenerCallback, then call commit; remove
 * detaches every registration. Once each query has reported, every event is passed on together
 * with the AbstractListener that received it. Events that arrive before that point are not
 * forwarded.
 */
package app.studente.android.firebase;

import androidx.annotation.Nullable;

import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;

public class MultipleListener {

    public List<Query> queries = new ArrayList<>();
    private ListenerCallback listenerCallback = null;

    List<AbstractListener> abstractListeners = new ArrayList<>();


    public void setListenerCallback(ListenerCallback listenerCallback) {
        this.listenerCallback = listenerCallback;
    }

    /**
     * Builds the whole listener list before registering any of them, so firstGroupCompleted sees
     * every query from the first snapshot on; with no queries nothing is registered.
     */
    public void commit() {
        abstractListeners = new ArrayList<>();
        for (int i = 0; i < this.queries.size(); i++) {
            Query query = this.queries.get(i);
            final AbstractListener listener = new AbstractListener();
            listener.query = query;
            this.abstractListeners.add(listener);
        }
        for (int i = 0; i < this.abstractListeners.size(); i++) {
            final AbstractListener listener = this.abstractListeners.get(i);
            listener.firListener = listener.query.addSnapshotListener(new EventListener<QuerySnapshot>() {
                @Override
                public void onEvent(@Nullable QuerySnapshot snapshots, @Nullable FirebaseFirestoreException exception) {
                    // Marks this query as heard from before checking the group, so the last query
                    // to report sends the first forwarded event.
                    listener.groupFirstResult = true;
                    if (firstGroupCompleted()) {
                        if (listenerCallback != null) {
                            listenerCallback.onComplete(listener, snapshots, exception);
                        }
                    }
                    // Cleared after the callback, so a callback sees firstResult true only during
                    // this listener's very first event.
                    listener.firstResult = false;
                }
            });
        }
    }

    /**
     * Detaches the registrations but keeps the listener list.
     */
    public void remove() {
        for (int i = 0; i < this.abstractListeners.size(); i++) {
            AbstractListener listener = this.abstractListeners.get(i);
            if (listener.firListener != null) {
                listener.firListener.remove();
            }
        }
    }

    /**
     * True only when every listener has had at least one event; an empty list also gives true.
     */
    private boolean firstGroupCompleted() {
        for (int i = 0; i < this.abstractListeners.size(); i++) {
            if (!this.abstractListeners.get(i).groupFirstResult) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ties a query to its registration and to its first-event flags.
     */
    public static class AbstractListener {
        public Query query;

        ListenerRegistration firListener = null;
        private boolean groupFirstResult = false;
        public boolean firstResult = true;
    }

    public interface ListenerCallback {
        void onComplete(AbstractListener abstractListener, QuerySnapshot snapshots, FirebaseFirestoreException exception);
    }
}
