package com.elvotia.core.sync

import com.elvotia.air.api.models.DAAListArray
import com.elvotia.core.data.dao.LineDAO
import com.elvotia.core.data.dao.ListItemDAO
import com.elvotia.core.data.model.ListItem
import io.reactivex.functions.Consumer

/**
 * Saves the list items that submissions referenced but the device lacked (deleted ones included,
 * so the values stay readable), and adds each to the line that referenced it.
 */
internal class DeletedListItemsConsumer private constructor() : Consumer<DAAListArray> {
    override fun accept(array: DAAListArray) {
        array.lists.forEach { list ->
            val item = ListItem(list)
            ListItemDAO.getInstance().createOrUpdate(item)
            AssignedSubmissionsSaver.missingListItems[list.id]?.let { line ->
                line.value = listOfNotNull(line.value?.takeIf { it.isNotEmpty() }, list.id.toString()).joinToString(",")
                line.label = listOfNotNull(line.label?.takeIf { it.isNotEmpty() }, list.name).joinToString(",")
                LineDAO.getInstance().createOrUpdate(line)
            }
        }
    }

    companion object {
        val instance = DeletedListItemsConsumer()
    }
}
