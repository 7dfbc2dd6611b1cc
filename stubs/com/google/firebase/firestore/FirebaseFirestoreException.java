// A small in-memory replacement of Cloud Firestore for this project, not the real library:
// only the members the app calls.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import com.google.firebase.FirebaseException;

/**
 * The failure of a Firestore operation (here only an update of a missing document).
 */
public class FirebaseFirestoreException extends FirebaseException {

    FirebaseFirestoreException(@NonNull String detailMessage) {
        super(detailMessage);
    }
}
