/*
 * Passes the item at the chosen index of a MaterialDialog list to a callback, so the list order
 * must match the names shown.
 */
package com.mirivia.ekismid.adapters

import android.view.View
import com.mirivia.ekismid.model.UserAnimalsAccess
import com.afollestad.materialdialogs.MaterialDialog

class ItemSelectListener(private val callback: (UserAnimalsAccess) -> Unit, private val list: List<UserAnimalsAccess>) : MaterialDialog.ListCallback {
    override fun onSelection(dialog: MaterialDialog?, view: View?, which: Int, text: CharSequence?) {
        callback.invoke(list[which])
    }
}
