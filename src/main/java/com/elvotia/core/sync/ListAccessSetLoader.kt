package com.elvotia.core.sync

import com.elvotia.core.data.ApiDataRepository

/**
 * Fetches the list's access sets and passes them unchanged to StructureSaver.saveListAccessSet.
 */
internal suspend fun ListAccessSetLoader(listId: Long) {
    ApiDataRepository.getListAccessSets(listId).let(StructureSaver::saveListAccessSet)
}
