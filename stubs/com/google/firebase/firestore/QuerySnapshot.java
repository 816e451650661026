// Stand-in for com.google.firebase.firestore.QuerySnapshot (Cloud Firestore): the documents a query matched.
package com.google.firebase.firestore;

import java.util.List;

public class QuerySnapshot {
    private final List<DocumentSnapshot> documents;

    QuerySnapshot(List<DocumentSnapshot> documents) { this.documents = documents; }

    public List<DocumentSnapshot> getDocuments() { return documents; }
}
