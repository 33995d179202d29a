/*
 * Handles clicks in the structure section of MyDocumentsFilterDialogFragment: mode 0 for one
 * structure row and mode 1 for Select All. Each click rewrites the fragment's structureFilters so
 * that its entries match the row checkboxes, using ids parsed from the row tags, and any other
 * mode throws.
 */
package com.elvotia.core.submissions

import android.view.View
import android.widget.CheckBox

import com.elvotia.core.R

/**
 * target is cast to MyDocumentsFilterDialogFragment in both modes, so any other type causes a
 * ClassCastException.
 */
class StructureFilterClickListener(val mode: Int, val target: Any) : View.OnClickListener {
    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                (view.findViewById<View>(R.id.check) as CheckBox).toggle()
                // The tag text must be a valid Long.
                val structureId = view.tag.toString().toLong()
                (target as MyDocumentsFilterDialogFragment).structureFilters.remove(structureId)
                target.structureFilters[structureId] = (view.findViewById<View>(R.id.check) as CheckBox).isChecked

                // Select All is checked/unchecked according to whether there is a single uncheck item
                target.selectAllStructureCheck.isChecked =
                    !target.structureFilters.containsValue(false)
            }

            // After the toggle, every child of containerStructures takes the Select All state. If
            // Select All was checked, all structures become false.
            1 -> {
                (target as MyDocumentsFilterDialogFragment).selectAllStructureCheck.toggle()
                for (i in 0 until target.containerStructures.childCount) {
                    val container = target.containerStructures.getChildAt(i)
                    val itemCheckBox = container.findViewById<View>(R.id.check) as CheckBox
                    itemCheckBox.isChecked = target.selectAllStructureCheck.isChecked
                    val structureId = container.tag.toString().toLong()
                    target.structureFilters.remove(structureId)
                    target.structureFilters[structureId] = target.selectAllStructureCheck.isChecked
                }
            }

            else -> throw NullPointerException()
        }
    }
}
