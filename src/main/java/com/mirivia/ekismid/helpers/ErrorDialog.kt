package com.mirivia.ekismid.helpers

import android.app.Dialog
import android.content.Context
import com.mirivia.ekismid.R
import e.a.a.f_2

object ErrorDialog {

    /**
     * Retry calls onRetry, and OK calls onOk when it is given. The message is a fixed French
     * string, not a resource.
     */
    fun showRetryDialog(context: Context, onRetry: () -> Unit, onOk: (() -> Unit)?): Dialog {
        val dialogBuilder = f_2.d_2(context)
        dialogBuilder.b(false)
        dialogBuilder.c(false)
        dialogBuilder.y(R.string.error)
        dialogBuilder.g("Une erreur s'est produite")
        // Retry
        dialogBuilder.u(R.string.action_retry)
        dialogBuilder.t(f_2.m_2 { dialog, which -> onRetry() })
        // Ok
        dialogBuilder.n(android.R.string.ok)
        dialogBuilder.r(f_2.m_2 { dialog, which -> onOk?.invoke() })

        val dialog = dialogBuilder.x()
        return dialog
    }
}
