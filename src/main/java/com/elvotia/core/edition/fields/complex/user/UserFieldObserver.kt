/*
 * Feeds an emitted user list into a UserFieldView, keeping users that match the field's group
 * filter. The selected ids come from the line's value when it is non-empty, and otherwise from the
 * view's current value; those ids then initialise the adapter.
 */
package com.elvotia.core.edition.fields.complex.user

import android.arch.lifecycle.Observer
import android.text.TextUtils
import com.elvotia.core.data.model.Line
import com.elvotia.core.data.model.User

internal class UserFieldObserver<T>(private val fieldView: UserFieldView, private val line: Line?) : Observer<T> {

    override fun onChanged(t: T?) {
        @Suppress("UNCHECKED_CAST")
        val users = (t as List<User>?)?.filter {
            fieldView.structureField.groupFilter.isEmpty() || it.groups.intersect(fieldView.structureField.groupFilter).isNotEmpty()
        } ?: emptyList()
        fieldView.users = users
        // An empty current value counts as no selection.
        var ids = if (fieldView.value != null && fieldView.value!!.isNotEmpty()) fieldView.value else null
        if (line != null) {
            val lineValue = line.value
            if (lineValue != null) {
                fieldView.line = line
                if (!TextUtils.isEmpty(lineValue)) {
                    ids = lineValue
                    fieldView.setValue(ids)
                }
            }
        }
        ids?.let {
            (fieldView.recyclerView.value.adapter as UserFieldView.UserAdapter).initWithIds(it)
        }
    }
}
