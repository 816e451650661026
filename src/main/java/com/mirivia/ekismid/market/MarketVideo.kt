package com.mirivia.ekismid.market

import java.io.Serializable

/**
 * A video is ready with a Cloudflare Stream id, still pending, or failed. Only the ready case
 * carries URLs.
 */
sealed class MarketVideo: Serializable {
    class CloudflareVideo(val cloudFlareId: String): MarketVideo() {
        val videoUrl: String
            get() = "https://watch.cloudflarestream.com/$cloudFlareId"

        val imageUrl: String
            get() = "https://videodelivery.net/$cloudFlareId/thumbnails/thumbnail.gif?duration=4s"

        /**
         * A 72x72 JPEG, while imageUrl is an animated GIF.
         */
        val previewImageUrl: String
            get() = "https://videodelivery.net/$cloudFlareId/thumbnails/thumbnail.jpg?width=72&height=72"
    }
    class PendingVideo: MarketVideo()
    class FailedVideo: MarketVideo()
}
