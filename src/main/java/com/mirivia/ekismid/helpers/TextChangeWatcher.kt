/*
 * Adapts a single lambda to TextWatcher: each edit passes the field's current text to the
 * callback, while the before and after hooks do nothing.
 */
package com.mirivia.ekismid.helpers

import android.text.Editable
import android.text.TextWatcher

class TextChangeWatcher(private val onTextChanged: (CharSequence?) -> Unit) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        onTextChanged.invoke(s)
    }

    override fun afterTextChanged(s: Editable?) {
    }

}
