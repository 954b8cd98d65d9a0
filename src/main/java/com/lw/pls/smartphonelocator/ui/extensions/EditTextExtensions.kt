/*
 * Adds an onChange extension that registers a TextWatcher on the EditText and passes the whole
 * current text, as a String, to the callback after each edit.
 */
package com.lw.pls.smartphonelocator.ui.extensions

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Hands the whole text to the callback after each change.
 */
fun EditText.onChange(callback: (String) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        // Only afterTextChanged is needed; the other two hooks are required by the interface and
        // do nothing.
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable) {
            callback(s.toString())
        }
    })
}
