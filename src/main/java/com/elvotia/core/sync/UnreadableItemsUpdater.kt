/*
 * Callback that broadcasts list-access sync progress, then passes the received ids to
 * setUnreadable with the access set's serverTime.
 */
package com.elvotia.core.sync

import com.elvotia.air.api.models.DAAListAccessSet
import com.elvotia.core.common.helpers.BroadcastHelper
import com.elvotia.core.data.dao.ListItemDAO
import com.elvotia.core.data.model.ListItem

/**
 * Object that update unreadable listItems
 */
internal class UnreadableItemsUpdater(private val accessSet: DAAListAccessSet, private val listItem: ListItem?) : (List<*>) -> Unit {

    override fun invoke(listItemsIds: List<*>) {
        BroadcastHelper.broadcastListAccessSetsSyncProgress()
        // Entries that are not Long are dropped. A null listItem passes false as allItemsReadable.
        ListItemDAO.getInstance().setUnreadable(accessSet.serverTime, listItemsIds.filterIsInstance<Long>(), listItem?.allItemsReadable ?: false)
    }
}
