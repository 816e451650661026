package com.mirivia.ekismid.util

import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build

/**
 * Applies a source-atop color filter to the drawable. This filter is used to tint the drawable
 * with the provided color.
 *
 * @param color The color to be used for the tint.
 */
fun Drawable.applySrcAtopColorFilter(color: Int) {
    // BlendModeColorFilter exists only from API 29 (Q).
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        colorFilter = BlendModeColorFilter(color, BlendMode.SRC_ATOP)
    } else {
        // Resolves to Drawable's two-argument member, so this extension does not call itself.
        setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
    }
}
