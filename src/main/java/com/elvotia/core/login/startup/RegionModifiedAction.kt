package com.elvotia.core.login.startup

/**
 * This "function" is called when the region has been modified to perform the process on the [owner]
 * It is part of the [RegionSelectAction]
 *
 * @param owner the [RegionSelectAction] instance
 */
internal class RegionModifiedAction(private val owner: RegionSelectAction) : () -> Unit {

    /**
     * Perform the final actions
     */
    override fun invoke() {

        // Notify the activity
        owner.owner.listener.onModifyRegion()
        // Hide the keyboard and the region alert
        owner.owner.dismissAlertAndKeyboard(owner.inputManager, owner.dialog)
        // The alert and the keyboard are closed before the bottom sheet itself is dismissed.
        owner.owner.dismiss()
    }
}
