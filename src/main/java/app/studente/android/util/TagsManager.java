/*
 * Loads the user's tags from the local cache and orders them for a given task. Its single shared
 * instance puts tags already attached to the task before all others, keeping query order within
 * each group. The callback also receives the positions of the attached tags, which are always the
 * leading indices.
 */
package app.studente.android.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.studente.android.firebase.model.FirTaskUser;
import app.studente.android.firebase.model.Tag;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;

import java.util.ArrayList;
import java.util.List;

public class TagsManager {

    private static TagsManager instance;

    @NonNull
    public static TagsManager getInstance() {

        if (instance == null) {
            instance = new TagsManager();
        }

        return instance;
    }

    /**
     * A null task selects nothing: every tag lands in the not-selected group and suggestedIndices
     * is empty.
     */
    public void reloadForTask(@Nullable FirTaskUser task, ReloadForTaskCallback callback) {
        //riordina i tag seguendo considerazioni logiche in base al task fornito.

        Tag.scheme().query.get(Source.CACHE).addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> queryTask) {

                List<Tag> profileTagsUnsorted = new ArrayList<>();
                // A failed or empty read still reaches the callback, with empty lists.
                if(queryTask.isSuccessful()) {
                    if(queryTask.getResult() != null) {
                        for(DocumentSnapshot documentSnapshot : queryTask.getResult()) {
                            profileTagsUnsorted.add(Tag.createWithDocument(documentSnapshot));
                        }
                    }
                }

                //smista in base al task fornito
                //i tag già assegnati vanno in "selected", gli altri in "not selected"

                List<Tag> selectedTags = new ArrayList<>();
                List<Tag> notSelectedTags = new ArrayList<>();

                for(Tag tag : profileTagsUnsorted) {
                    boolean selectedTag = false;

                    if(task != null) {
                        for(DocumentReference documentReference : task.getTagsReferences()) {
                            //check if selected

                            if(tag.document.getReference().equals(documentReference)) {
                                //questo tag è selezionato
                                selectedTag = true;
                                break;
                            }
                        }
                    }

                    if(selectedTag) {
                        selectedTags.add(tag);
                    }
                    else {
                        notSelectedTags.add(tag);
                    }

                }

                List<Tag> resultTags = new ArrayList<>();

                // Selected tags come first, so positions 0 to selectedTags.size() - 1 are exactly
                // the selected ones.
                resultTags.addAll(selectedTags);
                resultTags.addAll(notSelectedTags);

                List<Integer> suggestedIndices = new ArrayList<>();

                // For example, with 2 selected tags out of 5 the suggested indices are [0, 1].
                for(int i = 0; i < selectedTags.size(); i++) {
                    suggestedIndices.add(i);
                }

                callback.onComplete(resultTags, suggestedIndices);

            }
        });

    }

    public interface ReloadForTaskCallback {
        void onComplete(@NonNull List<Tag> tags, @NonNull List<Integer> suggestedIndices);
    }

}
