/*
 * Dialog button handler that has the fragment dismiss the dialog and the soft keyboard, whichever
 * button was pressed.
 */
package com.elvotia.core.login.startup

import android.content.DialogInterface
import android.view.inputmethod.InputMethodManager

internal class DismissClickListener(private val fragment: DCLoginBottomSheetFragment,
                                    private val inputMethodManager: InputMethodManager) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        fragment.dismissAlertAndKeyboard(inputMethodManager, dialog)
    }

}
