package com.mirivia.ekismid.util

import android.content.Context
import android.graphics.Bitmap
import id.zelory.compressor.Compressor
import java.io.File
import java.io.IOException

/**
 * Compresses the given image file to a JPEG next to it and returns the compressed file object.
 *
 * @param context The context in which the function is called.
 * @return The compressed File object. If the compression fails, the function returns null.
 */
fun File.compressImage(context: Context): File? {
    return try {
        val compressedImgFile = Compressor(context).apply {
            setQuality(90)
            setCompressFormat(Bitmap.CompressFormat.JPEG)
            // The file needs a parent directory. Otherwise parentFile is null, and that exception
            // is not caught below.
            setDestinationDirectoryPath(this@compressImage.parentFile.path)
        }.compressToFile(this, "compressed_${this.name}")

        compressedImgFile
    } catch (e: IOException) {
        null
    }
}
