// Stand-in for com.google.firebase.firestore.CollectionReference (Cloud Firestore): a collection of the in-memory store.
package com.google.firebase.firestore;

import java.security.SecureRandom;
import java.util.Collections;

public class CollectionReference extends Query {
    private static final SecureRandom random = new SecureRandom();

    CollectionReference(FirebaseFirestore firestore, String path) { super(firestore, path, Collections.emptyList(), null); }

    public DocumentReference document(String documentPath) { return new DocumentReference(firestore, path, documentPath); }

    /** A reference with a new random 20-character id, as Firestore makes them. */
    public DocumentReference document() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder id = new StringBuilder();
        while (id.length() < 20) id.append(chars.charAt(random.nextInt(chars.length())));
        return document(id.toString());
    }
}
