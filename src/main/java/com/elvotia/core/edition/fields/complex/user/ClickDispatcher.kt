package com.elvotia.core.edition.fields.complex.user

import android.view.View

/**
 * Click handler for [UserFieldView]: indexes 0 and 1 open the user picker, index 2 clears the selection.
 */
class ClickDispatcher(val index: Int, val target: Any) : View.OnClickListener {

    /**
     * Indexes 0 and 1 open the picker and 2 clears the field. Any other index throws.
     */
    override fun onClick(v: View?) {
        when (index) {
            0, 1 -> UserFieldView.requestUserResult(target as UserFieldView)
            2 -> {
                val fieldView = target as UserFieldView
                val adapter = fieldView.recyclerView.value.adapter as UserFieldView.UserAdapter
                // The list is emptied before the value is nulled, so the displayed rows and the
                // stored value both end up empty.
                adapter.clear()
                fieldView.setValue(null)
            }
            else -> throw NullPointerException()
        }
    }

}
