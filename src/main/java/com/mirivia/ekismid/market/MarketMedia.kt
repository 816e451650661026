/*
 * Wraps either a plain Uri or a MarketVideo as one media item.
 */
package com.mirivia.ekismid.market

import android.net.Uri

sealed class MarketMedia {
    class UriMedia(val uri: Uri): MarketMedia()
    class VideoMedia(val marketVideo: MarketVideo): MarketMedia()
}
