package com.elvotia.core.sync

/**
 * Same as ListReimportCoroutine except that it passes false to fetchAndSaveLists.
 */
internal suspend fun ListUpdateCoroutine(listId: Long) {
    StructureSaver.fetchAndSaveLists(listId, false)
}
