/*
 * Applies one span across the whole string and returns it for chaining.
 */
package com.mirivia.ekismid.util

import android.text.SpannableString
import android.text.Spanned

fun SpannableString.setSelfSpan(span: Any): SpannableString {
    setSpan(span, 0, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

    return this
}
