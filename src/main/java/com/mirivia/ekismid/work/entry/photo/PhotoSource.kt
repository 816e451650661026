/*
 * A photo is either a reference already in Firebase Storage or a local file, and both kinds give
 * their name the same way.
 */
package com.mirivia.ekismid.work.entry.photo

import com.google.firebase.storage.StorageReference
import java.io.File

sealed class PhotoSource {
    abstract fun getPhotoName(): String

    /**
     * Starts false and is shared by both variants; because it is a var, callers can mark either
     * kind of photo for deletion.
     */
    var needToBeDeleted: Boolean = false

    class StoragePhoto(val storageReference: StorageReference): PhotoSource() {
        override fun getPhotoName(): String {
            return storageReference.name
        }
    }

    class FilePhoto(val file: File): PhotoSource() {
        override fun getPhotoName(): String {
            return file.name
        }
    }
}
