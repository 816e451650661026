/*
 * Wraps Firestore outcomes in sealed types, so callers branch with when over success, absence and
 * failure instead of catching exceptions. The Nothing-typed cases fit any DocumentResult<T> or
 * CollectionResult<T> through covariance. Each log writes one Timber line under its own tag: debug
 * for success, error with the exception for failure.
 */
package com.mirivia.ekismid

import com.google.firebase.firestore.FirebaseFirestoreException
import timber.log.Timber

/**
 * Outcome of reading one Firestore document: the parsed document, its absence, or a failure.
 */
sealed class DocumentResult<out T> {
    class DocumentSuccess<T>(val document: T) : DocumentResult<T>()
    /**
     * Keeps the requested id, since there is no document to show.
     */
    class DocumentNotFound(val id: String) : DocumentResult<Nothing>()
    class DocumentFailure(val error: FirebaseFirestoreException) : DocumentResult<Nothing>()

    fun log() {
        when (this) {
            is DocumentSuccess -> Timber.tag("DocumentResult").d("success: %s", document)
            is DocumentNotFound -> Timber.tag("DocumentResult").d("not found: %s", id)
            is DocumentFailure -> Timber.tag("DocumentResult").e(error)
        }
    }
}

/**
 * Outcome of a Firestore query: the parsed items or a failure.
 */
sealed class CollectionResult<out T> {
    class CollectionSuccess<T>(val items: List<T>) : CollectionResult<T>()
    class CollectionFailure(val error: FirebaseFirestoreException) : CollectionResult<Nothing>()

    fun log() {
        /**
         * Success logs only the count, for three items "success: 3 items".
         */
        when (this) {
            is CollectionSuccess -> Timber.tag("CollectionResult").d("success: %d items", items.size)
            is CollectionFailure -> Timber.tag("CollectionResult").e(error)
        }
    }
}

/**
 * Outcome of a Firestore write.
 */
sealed class VoidResult {
    class VoidSuccess : VoidResult()
    class VoidFailure(val error: FirebaseFirestoreException) : VoidResult()

    fun log() {
        when (this) {
            is VoidSuccess -> Timber.tag("VoidResult").d("success")
            is VoidFailure -> Timber.tag("VoidResult").e(error)
        }
    }
}
