package com.mirivia.ekismid.util

import com.mirivia.ekismid.DocumentResult
import com.mirivia.ekismid.DocumentResult.DocumentFailure
import com.mirivia.ekismid.DocumentResult.DocumentNotFound
import com.mirivia.ekismid.DocumentResult.DocumentSuccess
import com.mirivia.ekismid.VoidResult
import com.mirivia.ekismid.VoidResult.VoidFailure
import com.mirivia.ekismid.VoidResult.VoidSuccess
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestoreException
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Resumes on completion whether the task succeeded or failed; the parser is invoked only for an
 * existing document.
 */
suspend inline fun <T> Task<DocumentSnapshot>.awaitDocument(noinline parser: (DocumentSnapshot) -> T): DocumentResult<T> {
    return suspendCoroutine { continuation ->
        addOnCompleteListener { continuation.resume(it.toDocumentResult(parser)) }
    }
}

suspend fun Task<Void>.awaitVoidResult(): VoidResult {
    return suspendCoroutine { continuation ->
        addOnCompleteListener { task ->
            if (task.exception != null) {
                continuation.resume(VoidFailure(task.exception as FirebaseFirestoreException))
            } else {
                continuation.resume(VoidSuccess())
            }
        }
    }
}

fun <T> Task<DocumentSnapshot>.toDocumentResult(parser: (DocumentSnapshot) -> T): DocumentResult<T> {
    val documentResult = if (isSuccessful) {
        val result = result!!

        when {
            // A successful read of a missing path still yields a snapshot, so exists() decides
            // between success and DocumentNotFound, which carries the document id.
            result.exists() -> DocumentSuccess(parser(result))
            else -> DocumentNotFound(result.id)
        }
    } else {
        DocumentFailure(exception as FirebaseFirestoreException)
    }

    documentResult.log()

    return documentResult
}
