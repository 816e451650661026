/*
 * Builds Realtime Database references for a fixed tree: animals/{animalId} with profile, trainings
 * and cares beneath it, and users/{userId} with animals, trainings, cares, requests and profile.
 * Each deeper helper calls the helper one level above and appends child keys, so renaming a
 * segment in a parent helper moves every path below it. The only read here is awaitSingleValue,
 * which suspends a coroutine until one value event arrives and hands the snapshot to a parser the
 * caller supplies.
 */
package com.mirivia.ekismid.util

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

// region Animals ref
fun FirebaseDatabase.getAnimalsRef(): DatabaseReference = this.getReference("animals")
// endregion

// region Animal refs
fun FirebaseDatabase.getAnimalRef(animalId: String): DatabaseReference = getAnimalsRef().child(animalId)

/**
 * Resolves to animals/{animalId}/profile; the access helpers below build on this node.
 */
fun FirebaseDatabase.getAnimalProfileRef(animalId: String): DatabaseReference {
    return getAnimalRef(animalId).child("profile")
}

fun FirebaseDatabase.getAnimalTrainingsRef(animalId: String): DatabaseReference {
    return getAnimalRef(animalId).child("trainings")
}

fun FirebaseDatabase.getAnimalTrainingRef(animalId: String, trainingId: String): DatabaseReference {
    return getAnimalTrainingsRef(animalId).child(trainingId)
}

fun FirebaseDatabase.getAnimalCaresRef(animalId: String): DatabaseReference {
    return getAnimalRef(animalId).child("cares")
}

fun FirebaseDatabase.getAnimalCareRef(animalId: String, careId: String): DatabaseReference {
    return getAnimalCaresRef(animalId).child(careId)
}
// endregion

// region Animal profile refs
fun FirebaseDatabase.getAnimalProfileAccessRef(animalId: String): DatabaseReference {
    return getAnimalProfileRef(animalId).child("access")
}

fun FirebaseDatabase.getAnimalProfileAccessRequestUserRef(
    animalId: String,
    userId: String
): DatabaseReference {
    // Resolves to animals/{animalId}/profile/access/requests/{userId}, one entry per requesting
    // user.
    return getAnimalProfileAccessRef(animalId).child("requests").child(userId)
}

fun FirebaseDatabase.getAnimalProfileAccessSharingUserRef(
    animalId: String,
    userId: String
): DatabaseReference {
    // Uses the same access node as requests but under sharings, so a user's request and sharing
    // are separate entries keyed by the same userId.
    return getAnimalProfileAccessRef(animalId).child("sharings").child(userId)
}
// endregion

// region Users refs
private fun FirebaseDatabase.getUsersRef(): DatabaseReference = this.getReference("users")
// endregion

// region User refs
fun FirebaseDatabase.getUserRef(userId: String): DatabaseReference = getUsersRef().child(userId)

fun FirebaseDatabase.getUserAnimalsRef(userId: String): DatabaseReference {
    return getUserRef(userId).child("animals")
}

fun FirebaseDatabase.getUserAnimalRef(userId: String, animalId: String): DatabaseReference {
    return getUserAnimalsRef(userId).child(animalId)
}

fun FirebaseDatabase.getUserTrainingsRef(userId: String): DatabaseReference {
    return getUserRef(userId).child("trainings")
}

fun FirebaseDatabase.getUserTrainingRef(userId: String, trainingId: String): DatabaseReference {
    return getUserTrainingsRef(userId).child(trainingId)
}

fun FirebaseDatabase.getUserCaresRef(userId: String): DatabaseReference {
    return getUserRef(userId).child("cares")
}

fun FirebaseDatabase.getUserCareRef(userId: String, careId: String): DatabaseReference {
    return getUserCaresRef(userId).child(careId)
}

fun FirebaseDatabase.getUserRequestsRef(userId: String): DatabaseReference {
    return getUserRef(userId).child("requests")
}
// endregion

// region User profile refs
fun FirebaseDatabase.getUserProfileRef(userId: String): DatabaseReference {
    return getUserRef(userId).child("profile")
}

fun FirebaseDatabase.getUserProfileNotificationTokenRef(
    userId: String,
    token: String
): DatabaseReference {
    // The token string itself is the key, so storing the same token twice addresses the same node
    // rather than adding a second one.
    return getUserProfileRef(userId).child("notificationTokens").child(token)
}
// endregion

suspend inline fun <T> DatabaseReference.awaitSingleValue(crossinline parser: (DataSnapshot) -> T): T {
    // The single-value listener fires once, so the continuation is resumed once: with the parser's
    // result when data arrives, or by throwing the DatabaseError, converted to an exception, at
    // the suspension point.
    return suspendCoroutine { continuation ->
        addListenerForSingleValueEvent(
            FunctionalValueListener(
                onDataChangeCallback = { continuation.resume(parser(it)) },
                onErrorCallback = { continuation.resumeWithException(it.toException()) }
            )
        )
    }
}
