package com.elvotia.core.sync

import com.elvotia.core.data.ApiDataRepository

/**
 * Fetches the list's access sets and passes them to StructureSaver.saveListAccessSet, with the
 * list id as their root id (the response does not carry it).
 */
internal suspend fun ListAccessSetLoader(listId: Long) {
    ApiDataRepository.getListAccessSets(listId).apply { rootId = listId }.let(StructureSaver::saveListAccessSet)
}
