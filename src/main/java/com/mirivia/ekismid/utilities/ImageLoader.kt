/*
 * Loads images into an ImageView with Glide in three ways: plainly, center-cropped with a
 * placeholder, or center-cropped with rounded corners. Each method first tries toFileUri, which
 * swaps a StorageReference for a content URI of a cached local file so the image can load from
 * disk. Any other source is passed to Glide as given.
 */
package com.mirivia.ekismid.utilities

import android.content.Context
import android.net.Uri
import android.widget.ImageView
import androidx.core.content.FileProvider
import com.mirivia.ekismid.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.storage.StorageReference
import java.io.File

object ImageLoader {

    fun loadImage(sourceToLoad: Any, imageView: ImageView) {
        val requestSource = sourceToLoad.toFileUri(imageView.context) ?: sourceToLoad
        // Using the application context ties the request to the application lifecycle rather than
        // to the hosting activity.
        Glide.with(imageView.context.applicationContext)
            .load(requestSource)
            .into(imageView)
    }

    fun loadImageWithPlaceholder(sourceToLoad: Any, imageView: ImageView) {
        val requestSource = sourceToLoad.toFileUri(imageView.context) ?: sourceToLoad
        // DiskCacheStrategy.ALL caches both the fetched data and the transformed result, and the
        // grey photo icon shows until loading finishes.
        Glide.with(imageView.context.applicationContext)
            .load(requestSource)
            .apply((RequestOptions.bitmapTransform(CenterCrop())
                .diskCacheStrategy(DiskCacheStrategy.ALL) as RequestOptions)
                .placeholder(R.drawable.ic_photo_grey_24dp))
            .into(imageView)
    }

    fun loadRoundedImage(sourceToLoad: Any, imageView: ImageView) {
        val requestSource = sourceToLoad.toFileUri(imageView.context) ?: sourceToLoad
        Glide.with(imageView.context.applicationContext)
            .load(requestSource)
            .apply((RequestOptions.bitmapTransform(MultiTransformation(
                CenterCrop(),
                RoundedCorners(Helpers.dpToPx(imageView.context.applicationContext, 8))))
                .diskCacheStrategy(DiskCacheStrategy.ALL) as RequestOptions)
                .placeholder(R.drawable.ic_photo_grey_24dp))
            .into(imageView)
    }

    // Returns a content URI for a locally cached copy of the storage file, if one exists
    private fun Any.toFileUri(context: Context): Uri? {
        return when (this) {
            is StorageReference -> {
                // The cached copy is looked up under cacheDir/EasyImage/, keyed by the reference's
                // name.
                val photoPath = context.cacheDir.absolutePath + "/EasyImage/" + this.name
                val photoFile = File(photoPath)
                if (photoFile.exists() && photoFile.isFile) {
                    // FileProvider returns a content URI for the file. It throws
                    // IllegalArgumentException if no configured path covers the cache directory.
                    FileProvider.getUriForFile(context, "com.mirivia.ekismid", photoFile)
                } else null
            }

            else -> null
        }
    }

}
