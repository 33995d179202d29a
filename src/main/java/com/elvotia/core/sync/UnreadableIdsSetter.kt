/*
 * Callback that passes only the Long entries of a list to ListItemDAO.setUnreadable, together with
 * the item's allItemsReadable flag, or false when there is no item.
 */
package com.elvotia.core.sync

import com.elvotia.core.data.dao.ListItemDAO
import com.elvotia.core.data.model.ListItem

internal class UnreadableIdsSetter(private val item: ListItem?) : (List<*>) -> Unit {
    override fun invoke(ids: List<*>) {
        ListItemDAO.getInstance().setUnreadable(0, ids.filterIsInstance<Long>(), item?.allItemsReadable ?: false)
    }
}
