/*
 * Fetches and saves every required linked list that is not stored locally.
 */
package com.elvotia.core.sync

import com.elvotia.air.api.models.DAAStructureArray
import com.elvotia.core.data.dao.ListItemDAO

/**
 * Fetch lists linked from structure's field that are required
 */
internal class LinkedListSyncCoroutine(private val array: DAAStructureArray) {

    /**
     * Returns null when required or linkedListIds is null, otherwise Unit. Ids already found by
     * primary key are skipped.
     */
    suspend fun run(): Unit? {
        return array.required?.linkedListIds?.forEach { listId ->
            ListItemDAO.getInstance().findByPrimaryKey(listId) ?: StructureSaver.fetchAndSaveLists(listId, false)
        }
    }
}
