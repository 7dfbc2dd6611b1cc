/*
 * Represents a grade document with its value, weight, type and scale, resolving the type and scale
 * objects from GradesManager during construction. build then loads the linked subject from the
 * local cache only. readValue converts the stored value into another scale through that scale. Its
 * Scheme queries the grades collection, filtered to the current user.
 */
package app.studente.android.firebase.model;

import app.studente.android.firebase.FirebaseWrapper;
import app.studente.android.util.GradesManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Source;

import java.util.Date;

public class Grade extends FirObject {

    private Date date;
    private double value;
    private double weight;
    /**
     * Defaults to false and stays false when the field is absent or null; weight itself is read
     * separately.
     */
    private boolean weightExists = false;
    private Timestamp added;
    private String type;
    private String note;
    private String system;
    private DocumentReference subjectReference;
    private Subject subject;
    private GradesManager.Type typeObject;
    private GradesManager.Scale scale;

    protected Grade(DocumentSnapshot document) {
        super(document);

        // getDate converts the stored timestamp to a java.util.Date, keeping millisecond
        // precision.
        this.date = document.getDate("date");
        this.value = document.getDouble("value");
        this.weight = document.getDouble("weight");
        if (!fieldIsNull("weightExists")) {
            this.weightExists = document.getBoolean("weightExists");
        }

        // ESTIMATE fills a pending server timestamp with a local estimate instead of null.
        this.added = document.getTimestamp("added", DocumentSnapshot.ServerTimestampBehavior.ESTIMATE);
        this.type = document.getString("type");
        this.note = document.getString("note");
        this.system = document.getString("system");

        // Resolved once here from the type and system strings. setType and setSystem do not
        // re-resolve them later, so the matching object setters are needed to keep them in step.
        this.typeObject = GradesManager.getInstance().findTypeById(this.getType());
        this.scale = GradesManager.getInstance().findScaleById(this.getSystem());

        if (!fieldIsNull("subject")) {
            this.subjectReference = document.getDocumentReference("subject");
        }
    }

    /**
     * Each call builds a new Scheme, which reruns build and so reads the current user id at that
     * moment.
     */
    public static Grade.Scheme scheme() {
        return new Grade.Scheme();
    }

    /**
     * Always gives a plain Grade; callers run build afterwards to attach the subject.
     */
    public static Grade createWithDocument(DocumentSnapshot document) {
        return new Grade(document);
    }

    /**
     * Delegates to the target scale, passing this grade's raw value and its own scale so the
     * target can convert from it.
     */
    public double readValue(GradesManager.Scale scale) {
        return scale.readValue(this.getValue(), this.getScale());
    }

    @Override
    public void build(final FirObject.BuildCallback callback) {
        // Reads only from cache (Source.CACHE), so a subject that is not cached locally leaves
        // subject unchanged; the callback gets true in every branch.
        if (this.getSubjectReference() != null) {
            this.getSubjectReference().get(Source.CACHE).addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(Task<DocumentSnapshot> task) {
                    if (FirebaseWrapper.documentSnapshotExists(task)) {
                        DocumentSnapshot snapshot = task.getResult();
                        Grade.this.subject = Subject.createWithDocument(snapshot);
                    }
                    callback.onComplete(true);
                }
            });

        } else {
            callback.onComplete(true);
        }
    }

    public Date getDate() {
        return date;
    }

    /**
     * The setters only change in-memory fields; nothing here writes back to Firestore.
     */
    public void setDate(Date date) {
        this.date = date;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public boolean isWeightExists() {
        return weightExists;
    }

    public void setWeightExists(boolean weightExists) {
        this.weightExists = weightExists;
    }

    public Timestamp getAdded() {
        return added;
    }

    public void setAdded(Timestamp added) {
        this.added = added;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getSystem() {
        return system;
    }

    public void setSystem(String system) {
        this.system = system;
    }

    public GradesManager.Type getTypeObject() {
        return typeObject;
    }

    public void setTypeObject(GradesManager.Type typeObject) {
        this.typeObject = typeObject;
    }

    public GradesManager.Scale getScale() {
        return scale;
    }

    public void setScale(GradesManager.Scale scale) {
        this.scale = scale;
    }

    public DocumentReference getSubjectReference() {
        return subjectReference;
    }

    public void setSubjectReference(DocumentReference subjectReference) {
        this.subjectReference = subjectReference;
    }

    public Subject getSubject() {
        return subject;
    }

    public void setSubject(Subject subject) {
        this.subject = subject;
    }

    public static class Scheme extends FirObject.Scheme {

        @Override
        protected void build() {
            // Runs from the FirObject.Scheme constructor, so query is ready once scheme() returns.
            super.build();
            this.query = this.privateQuery(FirebaseWrapper.getInstance().db.collection(this.collection()));
        }

        @Override
        public String collection() {
            return "grades";
        }
    }
}
