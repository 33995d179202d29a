/*
 * Applies a fetched page of lists. For each list it sends a sync progress broadcast. A live list
 * is created or updated and its id recorded in StructureSaver.createdListItems. A deleted list
 * goes to deleteIfNotUsed with its deletion time.
 */
package com.elvotia.core.sync

import com.elvotia.air.api.models.DAAListArray
import com.elvotia.core.common.helpers.BroadcastHelper
import com.elvotia.core.data.dao.ListItemDAO
import com.elvotia.core.data.model.ListItem
import io.reactivex.functions.Consumer

internal class ListSyncConsumer private constructor() : Consumer<DAAListArray> {
    override fun accept(value: DAAListArray) {
        value.lists.forEach { list ->
            BroadcastHelper.broadcastListAccessSetsSyncProgress()
            if (list.deletedAt == null) {
                val item = ListItem(list)
                ListItemDAO.getInstance().createOrUpdate(item)
                // A null id after saving is not recorded.
                item.id?.let { StructureSaver.createdListItems.add(it.toLong())}
            } else {
                ListItemDAO.getInstance().deleteIfNotUsed(list.id, list.deletedAt)
            }
        }
    }

    companion object {
        val instance = ListSyncConsumer()
    }
}
