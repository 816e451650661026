/*
 * Strips accents, e.g. "é" to "e", by splitting letters into base letter plus combining marks and
 * then deleting the marks.
 */
package com.mirivia.ekismid.util

import java.text.Normalizer

fun String.removeDiacriticalMarks(): String {
    val normalizedString = Normalizer.normalize(this, Normalizer.Form.NFD)

    return normalizedString.replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
}
