package com.mirivia.ekismid

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.shadows.ShadowLooper

/** Lets the app's posted work and the stand-ins' background work (Storage, Glide, HTTP) run to their end. */
fun idle(rounds: Int = 20) = repeat(rounds) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }

/** The texts a user sees under [view], in screen order. */
fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** The visible view under [view] that shows [text], for a click as a user would. */
fun findText(view: View, text: String): View? = when {
    view.visibility != View.VISIBLE -> null
    view is TextView && view.text?.toString().equals(text, ignoreCase = true) -> view
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it), text) }
    else -> null
}
