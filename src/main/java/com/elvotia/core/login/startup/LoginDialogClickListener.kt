package com.elvotia.core.login.startup

import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.view.inputmethod.InputMethodManager

/**
 * Button click listener for all dialogs shown by [DCLoginBottomSheetFragment]
 *
 * @param kind the "id" of the listener : [CANCEL_REGION_DIALOG] or [INVALID_REGION_DIALOG]
 */
class LoginDialogClickListener(
        val kind: Int,
        val owner: Any,
        val payload: Any
    ) : DialogInterface.OnClickListener {

    companion object {
        const val CANCEL_REGION_DIALOG = 0
        const val INVALID_REGION_DIALOG = 1
    }

    /**
     * The payload type depends on kind: InputMethodManager for CANCEL_REGION_DIALOG,
     * AlertDialog.Builder for INVALID_REGION_DIALOG. The owner must be a
     * DCLoginBottomSheetFragment or the cast throws. Other kinds are ignored.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {

        when (kind) {

            CANCEL_REGION_DIALOG -> {
                (owner as DCLoginBottomSheetFragment).dismissAlertAndKeyboard(payload as InputMethodManager, dialog)
            }
            INVALID_REGION_DIALOG -> {
                (owner as DCLoginBottomSheetFragment).showAddRegionDialog(payload as AlertDialog.Builder)
            }
        }
    }
}
