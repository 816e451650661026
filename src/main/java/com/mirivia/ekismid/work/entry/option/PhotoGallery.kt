/*
 * Holds a gallery title together with its photos, given as Firebase Storage references.
 */
package com.mirivia.ekismid.work.entry.option

import com.google.firebase.storage.StorageReference

class PhotoGallery(val title: String, val photos: List<StorageReference>)
