package com.elvotia.core.login.startup

import android.content.DialogInterface
import android.support.design.widget.TextInputEditText
import android.view.View
import com.elvotia.core.R

/**
 * Class used to listen to button clicks on the dialog which asks for the password
 */
class AskPasswordClickListener(

        val kind: Int,
        val owner: Any,
        val payload: Any
        ) : DialogInterface.OnClickListener {

    companion object {

        /**
         * Identifier for the OK button
         */
        const val OK = 0

        /**
         * Identifier for the CANCEL button
         */
        const val CANCEL = 1
    }

    /**
     * The owner must be a DCSyncFragment. The payload is the dialog view for OK and a Throwable
     * for CANCEL.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {

        when (kind) {

            OK -> {

                // Save the typed password and launch the sync again
                val editText = (payload as View).findViewById<TextInputEditText>(R.id.dialog_ask_for_password_edit_text)
                (owner as DCSyncFragment).viewModel.savePassword(editText.text.toString())
                owner.startSync()
                // The password is saved before startSync so the new attempt runs after it is
                // stored.
                dialog.dismiss()
            }
            CANCEL -> {

                // Cancelling brings back the error snackbar for the original failure.
                dialog.dismiss()
                (owner as DCSyncFragment).showError(payload as Throwable)
            }
        }
    }
}
