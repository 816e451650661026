package com.mirivia.ekismid.util

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Extension functions for the FirebaseFirestore class to easily access collections and
 * documents within the app's Firestore database.
 */

fun FirebaseFirestore.collectionMarkets(): CollectionReference {
    return collection("market")
}

fun FirebaseFirestore.documentStats(): DocumentReference {
    // All market statistics live in the single fixed document market_stats/stats.
    return collection("market_stats").document("stats")
}

fun FirebaseFirestore.collectionMessages(): CollectionReference {
    return collection("messages")
}

fun FirebaseFirestore.newDocumentMessage(): DocumentReference {
    // Each call makes a new random ID locally. Nothing is stored until this reference is written.
    return collectionMessages().document()
}

fun FirebaseFirestore.documentMarket(marketId: String): DocumentReference {
    return collectionMarkets().document(marketId)
}
