/*
 * Builds Firebase Storage references under the bucket root as animals/animalId/fileName or
 * cares/careId/fileName; only the path is built, with no upload or download.
 */
package com.mirivia.ekismid.util

import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference

fun FirebaseStorage.getAnimalPhotoRef(animalId: String, fileName: String): StorageReference {
    return reference
        .child("animals")
        .child(animalId)
        .child(fileName)
}

fun FirebaseStorage.getCarePhotoRef(careId: String, fileName: String): StorageReference {
    return reference
        .child("cares")
        .child(careId)
        .child(fileName)
}
