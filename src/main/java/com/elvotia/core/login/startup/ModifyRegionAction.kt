package com.elvotia.core.login.startup

/**
 * This "function" is called when the user wants to modify his region which results to:
 * - Notifying the activity;
 * - Dismissing the fragment;
 *
 * @param owner this [DCLoginBottomSheetFragment]
 */
internal class ModifyRegionAction(private val owner : DCLoginBottomSheetFragment) : () -> Unit {

    /**
     * The activity is notified before the dismiss. Unlike RegionModifiedAction, there is no dialog
     * or keyboard to close.
     */
    override fun invoke() {

        // Notify the activity
        owner.listener.onModifyRegion()
        // Dismiss the fragment
        owner.dismiss()
    }
}
