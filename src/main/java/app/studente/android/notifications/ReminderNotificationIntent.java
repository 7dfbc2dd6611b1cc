package app.studente.android.notifications;

import app.studente.android.firebase.FirebaseWrapper;
import app.studente.android.firebase.model.FirObject;
import app.studente.android.firebase.model.FirTask;
import app.studente.android.firebase.model.FirTaskUser;
import app.studente.android.firebase.model.UserReminder;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.Source;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * This class works with {@link FirTask} and {@link UserReminder}
 * to create, update, edit or delete the reminder for the task.
 *
 * Steps to create or edit a reminder:
 * 1) builds a FirTask.
 * 2) (only if edit == true)
 *    If the reminder was change or the title and description has
 *    changed, delete the current user reminder.
 * 3) (only if the date is specified)
 *      a) create the user reminder document
 *      b) create the user reminder from the cached document
 *      c) schedule the user reminder notification
 *      d) set the reminder field on the task document.
 *
 * Steps to delete a reminder:
 * 1) set the reminder field on the task document to
 * {@link FieldValue#delete()}.
 */
public class ReminderNotificationIntent {
    private boolean edit;
    private FirTaskUser firTask;
    private DocumentReference createdTask;
    private boolean reminderChanged;
    private Date reminderDate;

    public ReminderNotificationIntent setEdit(boolean edit) {
        this.edit = edit;
        return this;
    }

    public boolean isEdit() {
        return edit;
    }

    public ReminderNotificationIntent setFirTask(FirTaskUser firTask) {
        this.firTask = firTask;
        return this;
    }

    public FirTaskUser getFirTask() {
        return firTask;
    }

    public ReminderNotificationIntent setCreatedTask(DocumentReference createdTask) {
        this.createdTask = createdTask;
        return this;
    }

    public DocumentReference getCreatedTask() {
        return createdTask;
    }

    public ReminderNotificationIntent setReminderChanged(boolean reminderChanged) {
        this.reminderChanged = reminderChanged;
        return this;
    }

    public boolean isReminderChanged() {
        return reminderChanged;
    }

    public ReminderNotificationIntent setReminderDate(Date reminderDate) {
        this.reminderDate = reminderDate;
        return this;
    }

    public Date getReminderDate() {
        return reminderDate;
    }

    /**
     * Reads the task from the local cache only. If the cached document is absent, the whole flow
     * stops and no reminder is written or deleted.
     */
    public void start() {
        DocumentReference taskDoc = getCreatedTask();

        Task<DocumentSnapshot> task = taskDoc.get(Source.CACHE);

        task.addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                if (!FirebaseWrapper.documentSnapshotExists(task))
                    return;

                DocumentSnapshot doc = task.getResult();
                FirTask firTask = FirTask.createWithDocument(doc);
                // This firTask is the freshly built task. getFirTask() still returns the task
                // passed in through setFirTask, and the comparison below relies on that. The
                // success flag is not checked.
                firTask.build(new FirObject.BuildCallback() {
                    @Override
                    public void onComplete(boolean success) {
                        boolean createUserReminder;
                        String reminderTitle = firTask.taskReminderTitle();
                        String reminderBody = firTask.taskReminderBody();

                        if (isReminderChanged())
                        {
                            /**
                             * If the {@link #reminderChanged} is true,
                             * we always need to create a new one.
                             */
                            createUserReminder = true;
                        }
                        else
                        {
                            /**
                             *  If ({@link #reminderChanged} is false and
                             * we are updating an existing task (this.edit == true)
                             * we might want to change the reminder title or
                             * body.
                             */
                            if(isEdit()) {
                                String taskTitle = getFirTask().taskReminderTitle();
                                String taskBody = getFirTask().taskReminderBody();

                                // In edit mode getFirTask() must be set, since its title and body
                                // are dereferenced here.
                                boolean sameTitle = taskTitle.equals(reminderTitle);
                                boolean sameBody = taskBody.equals(reminderBody);

                                if (!sameTitle || !sameBody) {
                                    createUserReminder = true;
                                } else {
                                    createUserReminder = false;
                                }
                            } else {
                                createUserReminder = false;
                            }
                        }

                        // When this is false nothing is written. The existing reminder document
                        // and the task's reminder field stay as they are.
                        if(createUserReminder)
                        {
                            /**
                             * Delete the existing user reminder, if any.
                             */
                            if(isEdit()) {
                                // The old reminder document is deleted and its scheduled
                                // notification cancelled before a replacement is created. The
                                // notification sid is derived from the document id.
                                DocumentReference userReminderDocument = getFirTask().getReminderReference();
                                if(userReminderDocument != null) {
                                    userReminderDocument.delete();

                                    String sid = UserReminder.notificationID(userReminderDocument.getId());
                                    StudenteNotifications.getInstance().cancelNotification(sid);
                                }
                            }

                            // create the user reminder if the date was set:
                            Map<String,Object> updateMap = new HashMap<>();
                            // With a null date on a new task, updateMap stays empty and the update
                            // below writes no fields.
                            if(getReminderDate() != null) {
                                Map<String, Object> docData = new HashMap<>();
                                docData.put("owner", FirebaseWrapper.getInstance().currentUserId());
                                docData.put("date", new Timestamp(getReminderDate()));
                                docData.put("title", reminderTitle);
                                docData.put("body", reminderBody);
                                docData.put("task", createdTask);
                                // The server fills this in on write, not the device clock.
                                docData.put("added", FieldValue.serverTimestamp());

                                // document() picks a new id locally. set() applies to the local
                                // cache at once, which is what lets the cache read below find the
                                // document before the server confirms.
                                final DocumentReference createdReminder = UserReminder.scheme().collectionReference().document();
                                createdReminder.set(docData);
                                // The task's reminder field points at the new reminder document.
                                updateMap.put("reminder", createdReminder);
                                createdReminder.get(Source.CACHE).addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                    @Override
                                    public void onComplete(Task<DocumentSnapshot> task) {
                                        if(!FirebaseWrapper.documentSnapshotExists(task)) return;

                                        DocumentSnapshot doc = task.getResult();
                                        UserReminder userReminder = UserReminder.createWithDocument(doc);
                                        StudenteNotifications.getInstance().scheduleUserReminder(userReminder);
                                    }
                                });
                            } else if(isEdit()) {
                                // Editing without a date removes the reminder field from the task.
                                updateMap.put("reminder", FieldValue.delete());
                            }
                            // Neither this update nor the writes above are awaited here.
                            createdTask.update(updateMap);
                        }
                    }
                });
            }
        });
    }
}
