/*
 * Converts the snapshot-or-error pair that Firestore listeners deliver into CollectionResult or
 * DocumentResult values, and logs each result before returning it. The caller supplies the
 * parsing, so one mapper serves every model type.
 */
package com.mirivia.ekismid.helpers

import com.mirivia.ekismid.CollectionResult
import com.mirivia.ekismid.CollectionResult.CollectionFailure
import com.mirivia.ekismid.CollectionResult.CollectionSuccess
import com.mirivia.ekismid.DocumentResult
import com.mirivia.ekismid.DocumentResult.DocumentFailure
import com.mirivia.ekismid.DocumentResult.DocumentNotFound
import com.mirivia.ekismid.DocumentResult.DocumentSuccess
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot

@Suppress("UNUSED")
object FirestoreResultMapper {

    fun <T> fromQuerySnapshot(
        querySnapshot: QuerySnapshot?,
        error: FirebaseFirestoreException?,
        parser: (DocumentSnapshot) -> T?,
        transform: ((List<T>) -> List<T>)?
    ): CollectionResult<T> {
        // An error wins over any snapshot. Otherwise the snapshot must be non-null, as the !!
        // requires.
        val result: CollectionResult<T> = if (error != null) {
            CollectionFailure(error)
        } else {
            // mapNotNull drops documents the parser rejects by returning null, so three documents
            // with one unparsable one give two items.
            val items = querySnapshot!!.documents.mapNotNull(parser)
            // The optional transform runs only on the parsed list. When it is absent the list is
            // used unchanged.
            val transformed = transform?.invoke(items) ?: items
            CollectionSuccess(transformed)
        }
        result.log()
        return result
    }

    fun <T> fromDocumentSnapshot(
        documentSnapshot: DocumentSnapshot?,
        error: FirebaseFirestoreException?,
        parser: (DocumentSnapshot) -> T
    ): DocumentResult<T> {
        val result: DocumentResult<T> = when {
            error != null -> DocumentFailure(error)
            // A snapshot that does not exist is not parsed and becomes DocumentNotFound carrying
            // its id.
            documentSnapshot!!.exists() -> DocumentSuccess(parser(documentSnapshot))
            else -> DocumentNotFound(documentSnapshot.id)
        }
        result.log()
        return result
    }

}
