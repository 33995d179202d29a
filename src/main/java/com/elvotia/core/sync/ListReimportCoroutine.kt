package com.elvotia.core.sync

/**
 * Same as ListUpdateCoroutine except that it passes true to fetchAndSaveLists.
 */
internal suspend fun ListReimportCoroutine(listId: Long) {
    StructureSaver.fetchAndSaveLists(listId, true)
}
