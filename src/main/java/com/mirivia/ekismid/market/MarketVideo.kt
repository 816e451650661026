/*
 * State of a market video: ready with an id that builds its URLs, still pending, or failed; all
 * three are Serializable.
 */
package com.mirivia.ekismid.market

import com.mirivia.ekismid.VideoUploader
import java.io.Serializable

sealed class MarketVideo: Serializable {
    class CloudflareVideo(val cloudFlareId: String): MarketVideo() {
        /**
         * Each URL is rebuilt from VideoUploader.baseUrl on every access.
         */
        val videoUrl: String
            get() = "${VideoUploader.baseUrl}/$cloudFlareId"

        val imageUrl: String
            get() = "${VideoUploader.baseUrl}/$cloudFlareId/thumbnails/thumbnail.gif?duration=4s"

        val previewImageUrl: String
            get() = "${VideoUploader.baseUrl}/$cloudFlareId/thumbnails/thumbnail.jpg?width=72&height=72"
    }
    class PendingVideo: MarketVideo()
    class FailedVideo: MarketVideo()
}
