package com.elvotia.core.login.startup

import android.content.DialogInterface
import android.view.inputmethod.InputMethodManager

/**
 * This "function" is used to perform the action on a region
 *
 * @param owner this [DCLoginBottomSheetFragment]
 * @param code the region code
 * @param inputManager the [InputMethodManager]
 * @param dialog the [DialogInterface] instance
 */
internal class RegionSelectAction(

        val owner: DCLoginBottomSheetFragment,
        val code: String,
        val inputManager: InputMethodManager,
        val dialog: DialogInterface

) : () -> Unit {

    /**
     * Selects the region matching the code
     */
    override fun invoke() {
        // RegionModifiedAction runs once the view model has selected the region, and reuses this
        // action's dialog and input manager.
        owner.viewModel.selectRegion(code, RegionModifiedAction(this))
    }
}
