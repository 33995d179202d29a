/*
 * View click handler that sends the typed company code, the keyboard manager and the dialog to the
 * fragment's checkCompanyCode, with a callback that reveals the error label.
 */
package com.elvotia.core.login.startup

import android.support.v7.app.AlertDialog
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

internal class CheckCompanyCodeClickListener(private val fragment: DCLoginBottomSheetFragment,
                                             private val nameField: EditText,
                                             private val inputMethodManager: InputMethodManager,
                                             private val dialog: AlertDialog,
                                             private val errorText: TextView,
                                             ) : View.OnClickListener {
    override fun onClick(view: View) {
        val name = nameField.text.toString()
        // The trailing lambda only makes errorText visible; checkCompanyCode decides when, or
        // whether, it is called.
        fragment.checkCompanyCode(name, inputMethodManager, dialog) {
            errorText.visibility = View.VISIBLE
        }
    }

}
