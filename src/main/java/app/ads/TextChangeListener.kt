/*
 * TextWatcher whose before and after hooks do nothing; each onTextChanged passes the current text
 * to onTextUpdated, the only method implementers must write.
 */
package app.ads

import android.text.Editable
import android.text.TextWatcher

interface TextChangeListener : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun afterTextChanged(s: Editable?) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        onTextUpdated(s?.toString())
    }

    fun onTextUpdated(text: String?)

}
