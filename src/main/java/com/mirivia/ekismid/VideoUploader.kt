package com.mirivia.ekismid

import android.content.Context
import android.net.Uri
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.BlobDataPart
import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.fuel.core.Request
import com.mirivia.ekismid.market.MarketVideo
import com.mirivia.ekismid.model.Result
import com.mirivia.ekismid.model.TextContent
import java.io.FileNotFoundException

/**
 * Sends market videos to the video server and deletes them there; the server also serves their
 * watch pages and thumbnails (MarketVideo). Its base URL is the system property
 * "ekismid.video.url" (this machine unless set).
 */
object VideoUploader {

    val baseUrl: String
        get() = System.getProperty("ekismid.video.url", "http://localhost:8080/videos")

    fun buildVideoRequest(video: MarketVideo.CloudflareVideo): Request =
        Fuel.delete("$baseUrl/${video.cloudFlareId}", null)

    /**
     * Blocks until the upload ends, so it must run off the main thread. The server tags the video
     * with the animal id; progress is reported as the loading text.
     */
    fun uploadVideo(uri: Uri, context: Context, animalId: String, onLoadingStateChanged: (TextContent?) -> Unit): Result<String> {
        val title = context.getString(R.string.loading_title_upload_video)
        val input = context.contentResolver.openInputStream(uri)
            ?: return Result.Failure(FileNotFoundException(uri.toString()))
        val (_, _, result) = input.use {
            Fuel.upload(baseUrl, Method.POST, listOf("animal_id" to animalId))
                .add(BlobDataPart(it, name = "file", filename = uri.lastPathSegment ?: "video"))
                .requestProgress { read, total ->
                    onLoadingStateChanged(TextContent(title, if (total > 0) "${read * 100 / total} %" else null))
                }
                .responseString()
        }
        val (data, error) = result
        return if (error != null) Result.Failure(error) else Result.Success(data ?: "")
    }
}
