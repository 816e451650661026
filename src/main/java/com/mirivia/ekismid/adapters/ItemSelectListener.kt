package com.mirivia.ekismid.adapters

import android.view.View
import com.mirivia.ekismid.model.UserAnimalsAccess
import e.a.a.f_2

class ItemSelectListener(private val callback: (UserAnimalsAccess) -> Unit, private val list: List<UserAnimalsAccess>) : f_2.h_2 {
    override fun a(dialog: f_2?, view: View?, which: Int, text: CharSequence?) {
        // `which` is the tapped row's index, so list must be in the order the items were shown.
        callback.invoke(list[which])
    }
}
