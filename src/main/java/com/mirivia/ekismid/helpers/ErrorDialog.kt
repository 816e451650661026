/*
 * Shows a blocking error dialog that offers Retry and OK and routes each button to its own
 * caller-supplied callback.
 */
package com.mirivia.ekismid.helpers

import android.app.Dialog
import android.content.Context
import com.mirivia.ekismid.R
import com.afollestad.materialdialogs.MaterialDialog

object ErrorDialog {

    fun showRetryDialog(context: Context, onRetry: () -> Unit, onOk: (() -> Unit)?): Dialog {
        val dialogBuilder = MaterialDialog.Builder(context)
        // With both cancel paths disabled, the dialog closes only through a button, so exactly one
        // of onRetry or onOk handles the outcome.
        dialogBuilder.cancelable(false)
        dialogBuilder.canceledOnTouchOutside(false)
        dialogBuilder.title(R.string.error)
        dialogBuilder.content("Une erreur s'est produite")
        // Retry
        dialogBuilder.positiveText(R.string.action_retry)
        dialogBuilder.onPositive(MaterialDialog.SingleButtonCallback { dialog, which -> onRetry() })
        // Ok
        dialogBuilder.negativeText(android.R.string.ok)
        // When onOk is null, OK simply closes the dialog.
        dialogBuilder.onNegative(MaterialDialog.SingleButtonCallback { dialog, which -> onOk?.invoke() })

        val dialog = dialogBuilder.show()
        return dialog
    }
}
