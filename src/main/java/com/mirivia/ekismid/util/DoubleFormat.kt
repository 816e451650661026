package com.mirivia.ekismid.util

import java.text.NumberFormat

/**
 * Formats the double value as a string, using the locale-appropriate representation.
 *
 * @return The formatted string representation of the double value.
 *
 * If the formatting fails, the original double value is returned as a string.
 */
fun Double.formatNumber(): String {
    return try {
        // Uses the default locale and at most three fraction digits, so 1234.5678 may read
        // "1,234.568".
        NumberFormat.getInstance().format(this)
    } catch (e: Exception) {
        toString()
    }
}
