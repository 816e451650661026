/*
 * Shares one stored image. Glide downloads it on the IO dispatcher and the file is copied into a
 * temporary JPEG in the cache directory. That file is then exposed through FileProvider and
 * offered in a share chooser. The job field lets only one share run at a time, and all work runs
 * in a scope whose supervisor job is cancelled when the model is cleared.
 */
package com.mirivia.ekismid.images

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import com.mirivia.ekismid.R
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.google.firebase.storage.StorageReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.io.File

class ImagesViewModel : ViewModel() {

    /**
     * Holds the latest share; while it is active, further calls only log and return.
     */
    private var job: Job? = null
    private val supervisorJob = SupervisorJob()
    /**
     * The Main dispatcher lets the chooser be started on the main thread, and the supervisor keeps
     * one failed share from cancelling the scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + supervisorJob)

    override fun onCleared() {
        super.onCleared()
        // Cancels any share still running, so no chooser opens after the model is gone.
        supervisorJob.cancel()
    }

    fun share(context: Context, storageReference: StorageReference) {
        if (job?.isActive == true) {
            Timber.tag("share").d("ko")
        } else {
            Timber.tag("share").d("ok")
            job = scope.launch {
                // submit().get() blocks until the download ends, so the download and the copy run
                // on the IO dispatcher.
                val file = withContext(Dispatchers.IO) {
                    val source = try {
                        Glide.with(context)
                            .asFile()
                            .apply(RequestOptions().skipMemoryCache(false))
                            .load(storageReference)
                            .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get()
                    } catch (e: Exception) {
                        Timber.tag("share").e(e)
                        null
                    }

                    source?.let {
                        return@withContext try {
                            // createTempFile adds its own random part to the timestamp prefix, so
                            // two shares in the same millisecond still get distinct files.
                            val dest = File.createTempFile(
                                "IMG_" + System.currentTimeMillis(),
                                ".jpeg",
                                context.cacheDir
                            )
                            // true allows overwriting; the temp file already exists, empty, when
                            // copyTo runs.
                            source.copyTo(dest, true)
                            dest
                        } catch (e: Exception) {
                            // Fall back to the downloaded file when the copy fails
                            Timber.tag("share").e(e)
                            source
                        }
                    } ?: run {
                        // A failed download gives null, and then nothing is shared.
                        return@withContext null
                    }
                }
                file?.let {
                    Timber.tag("share").d("${it.name}")
                    val uri =
                        FileProvider.getUriForFile(context, "com.mirivia.ekismid", it)
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    shareIntent.type = "image/jpeg"
                    shareIntent.putExtra(
                        Intent.EXTRA_SUBJECT,
                        context.getString(R.string.action_share)
                    )
                    // The receiving app reads the image through this content URI, not through a
                    // file path.
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                    context.startActivity(
                        Intent.createChooser(
                            shareIntent,
                            "Share image"
                        )
                    )
                }
            }
        }
    }
}
