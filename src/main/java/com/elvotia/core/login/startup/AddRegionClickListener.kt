/*
 * Dialog button handler that hands the typed name and URL, with the keyboard manager and the
 * dialog, to the fragment's addRegion.
 */
package com.elvotia.core.login.startup

import android.content.DialogInterface
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

internal class AddRegionClickListener(private val fragment: DCLoginBottomSheetFragment,
                                      private val nameField: EditText,
                                      private val urlField: EditText,
                                      private val inputMethodManager: InputMethodManager,
                                      ) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Both fields are read at click time, so edits made after this listener was built are
        // included.
        val name = nameField.text.toString()
        val url = urlField.text.toString()
        fragment.addRegion(name, url, inputMethodManager, dialog)
    }

}
