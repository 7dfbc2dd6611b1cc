/*
 * Dialog that lists subjects from a live Firestore query, optionally followed by a none row, and
 * reports the tapped choice to a listener. onCreateDialog builds an AlertDialog around an empty
 * ListAdapter. onActivityCreated then subscribes to the query, and each snapshot replaces the
 * adapter's item list; onDestroyView unsubscribes. A subject row reports that subject and the none
 * row reports null. allowNone and the listener are read when a snapshot or a click arrives, not
 * when they are set.
 */
package app.studente.android.form.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.studente.android.R;
import app.studente.android.firebase.model.Subject;
import app.studente.android.form.cell.FormCellSubject;

import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;

public class SubjectsDialogFragment extends DialogFragment {
    /**
     * Created anew in each onCreateDialog. The snapshot listener writes into it, which relies on
     * onCreateDialog running before onActivityCreated.
     */
    ListAdapter adapter;
    public FormCellSubject state;
    /**
     * Null until onActivityCreated subscribes; kept so onDestroyView can unsubscribe.
     */
    ListenerRegistration firListener = null;

    private boolean allowNone = false;
    private OnChangedSubjectListener listener = null;

    public SubjectsDialogFragment() {
        super();
        // Keeps this instance across configuration changes, so allowNone and the listener survive
        // a rotation while the dialog and adapter are rebuilt.
        setRetainInstance(true);
    }

    // MARK: - Lifecycle

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        adapter = new ListAdapter(getContext());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.subjects_dialog_title);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no listener set, a tap reports nothing.
                if (listener != null) {
                    // which is the row position, and rows are read from the same list the adapter
                    // displays.
                    Item item = adapter.items().get(which);
                    if (item instanceof SubjectItem) {
                        SubjectItem subjectItem = (SubjectItem)item;
                        listener.onChangedSubject(subjectItem.subject);
                    } else if (item instanceof SimpleItem) {
                        SimpleItem simpleItem = (SimpleItem)item;
                        // Only the none id maps to a null subject. A SimpleItem with any other id
                        // reports nothing.
                        if (simpleItem.id.equals("none")) {
                            listener.onChangedSubject(null);
                        }
                    }
                }
            }
        });
        return builder.create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Each snapshot rebuilds the whole list from scratch. The registration is removed in
        // onDestroyView, which a rotation also runs before this method runs again.
        this.firListener = Subject.scheme().query.addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot snapshot, FirebaseFirestoreException e) {
                // A failed query delivers a null snapshot with an exception, and the list already
                // shown is then kept as it is.
                if (snapshot != null) {
                    List<Subject> subjects = new ArrayList<>();
                    for (QueryDocumentSnapshot doc: snapshot) {
                        Subject subject = Subject.createWithDocument(doc);
                        subjects.add(subject);
                    }

                    // Subject rows keep the query's order, and the none row, when allowed, always
                    // comes last.
                    List<Item> items = new ArrayList<>();

                    for (Subject subject: subjects) {
                        SubjectItem item = new SubjectItem();
                        item.subject = subject;
                        items.add(item);
                    }

                    if (allowNone) {
                        SimpleItem noneItem = new SimpleItem();
                        noneItem.id = "none";
                        noneItem.labelText = getString(R.string.subject_none);
                        items.add(noneItem);
                    }

                    // Swaps in a new list rather than editing the old one, then redraws every row.
                    adapter.subjectItems = items;
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    // MARK: -

    public void setAllowNone(boolean allow) {
        // Takes effect at the next snapshot; the list already shown is not rebuilt.
        allowNone = allow;
    }

    public void setOnChangedSubjectListener(OnChangedSubjectListener newListener) {
        // Replaces any earlier listener; null turns off reporting.
        listener = newListener;
    }

    // MARK: -

    public void onDestroyView() {
        super.onDestroyView();

        // Stops Firestore updates once the dialog is gone, for good or until a rotation rebuilds
        // it. The field is still null if onActivityCreated never ran.
        if (this.firListener != null) {
            this.firListener.remove();
        }
    }

    // MARK: - Inner types

    public interface OnChangedSubjectListener {
        /**
         * Receives null when the none row is chosen.
         */
        void onChangedSubject(Subject subject);
    }

    /**
     * Marker base type; getItemViewType and getView branch on its subclasses.
     */
    static class Item {

    }
    static class SubjectItem extends Item {
        Subject subject;
    }
    static class SimpleItem extends Item {
        String labelText;
        String id;
    }

    /**
     * Row view cache stored as the row's tag. The drawable is made once per inflated row, so
     * binding only changes its color.
     */
    static class SubjectHolder {
        TextView titleLabel;
        View circle1;
        GradientDrawable circleDrawable;
    }
    static class SimpleHolder {
        TextView titleLabel;
    }

    /**
     * The ArrayAdapter's own list stays empty. getCount, getItemViewType and getView all work from
     * subjectItems instead.
     */
    static class ListAdapter extends ArrayAdapter<SubjectHolder> {
        public List<Item> subjectItems = new ArrayList<>();

        public ListAdapter(Context context) {
            super(context, 0, new ArrayList<SubjectHolder>());
        }

        @Override
        public int getViewTypeCount() {
            // Two types keep recycled rows apart. SimpleItem rows are type 1 and all others type
            // 0, so a convertView handed to getView carries the holder class its branch casts to.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            Item item = items().get(position);
            if (item instanceof SimpleItem) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public int getCount() {
            return items().size();
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            Item item = items().get(position);

            LayoutInflater inflater = LayoutInflater.from(getContext());

            View view;
            if (item instanceof SubjectItem) {
                SubjectItem subjectItem = (SubjectItem)item;
                if (convertView == null) {
                    view = inflater.inflate(R.layout.dialog_subject_cell, parent, false);
                    SubjectHolder holder = new SubjectHolder();

                    holder.titleLabel = view.findViewById(R.id.titleLabel);
                    holder.circle1 = view.findViewById(R.id.circle1);

                    // A fresh oval drawable per inflated row, set as the circle's background.
                    // Later binds recolor it instead of creating another.
                    holder.circleDrawable = new GradientDrawable();
                    holder.circleDrawable.setShape(GradientDrawable.OVAL);
                    holder.circle1.setBackground(holder.circleDrawable);

                    view.setTag(holder);
                } else {
                    view = convertView;
                }

                // Read back from the tag, so a recycled row needs no findViewById calls.
                SubjectHolder holder = (SubjectHolder)view.getTag();

                holder.titleLabel.setText(subjectItem.subject.getName());
                holder.circleDrawable.setColor(subjectItem.subject.safeColor().dynamicColor());
            } else if (item instanceof SimpleItem) {
                SimpleItem simpleItem = (SimpleItem)item;
                if (convertView == null) {
                    view = inflater.inflate(R.layout.dialog_subject_simple, parent, false);
                    SimpleHolder holder = new SimpleHolder();

                    holder.titleLabel = view.findViewById(R.id.titleLabel);
                    view.setTag(holder);
                } else {
                    view = convertView;
                }

                SimpleHolder simpleHolder = (SimpleHolder)view.getTag();
                simpleHolder.titleLabel.setText(simpleItem.labelText);
            } else {
                view = convertView;
            }

            return view;
        }

        // MARK: - Accessors

        public List<Item> items() {
            // Returns the live list itself, so click positions and getView positions index the
            // same items.
            return subjectItems;
        }
    }
}
