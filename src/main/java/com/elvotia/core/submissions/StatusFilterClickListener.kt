/*
 * Handles clicks in the status section of MyDocumentsFilterDialogFragment: mode 0 for one status
 * row and mode 1 for Select All. Both modes keep the fragment's statusFilters in step with the row
 * checkboxes, keyed by the id parsed from each row's tag, and any other mode throws.
 */
package com.elvotia.core.submissions

import android.view.View
import android.widget.CheckBox

import com.elvotia.core.R

/**
 * target must be a MyDocumentsFilterDialogFragment, or the casts below throw ClassCastException.
 */
class StatusFilterClickListener(val mode: Int, val target: Any) : View.OnClickListener {
    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                (view.findViewById<View>(R.id.check) as CheckBox).toggle()
                // The row tag's text must parse as a Long, or a NumberFormatException is thrown.
                val statusId = view.tag.toString().toLong()
                (target as MyDocumentsFilterDialogFragment).statusFilters.remove(statusId)
                target.statusFilters[statusId] = (view.findViewById<View>(R.id.check) as CheckBox).isChecked

                // Select All is checked/unchecked according to whether there is a single uncheck item
                target.selectAllStatusCheck.isChecked = !target.statusFilters.containsValue(false)
            }
            // Select All flips first, and then every row copies its new state. If Select All was
            // unchecked, every status becomes true.
            1 -> {
                (target as MyDocumentsFilterDialogFragment).selectAllStatusCheck.toggle()
                for (i in 0 until target.containerStatus.childCount) {
                    val container = target.containerStatus.getChildAt(i)
                    val itemCheckBox = container.findViewById<View>(R.id.check) as CheckBox
                    itemCheckBox.isChecked = target.selectAllStatusCheck.isChecked
                    val statusId = container.tag.toString().toLong()
                    target.statusFilters.remove(statusId)
                    target.statusFilters[statusId] =
                        target.selectAllStatusCheck.isChecked
                }
            }
            else -> throw NullPointerException()
        }
    }
}
