package com.elvotia.core.sync

/**
 * Same as StructureSaveFlagCoroutine except that it passes false to fetchAndSaveLists.
 */
internal suspend fun StructureSaveCoroutine(structureId: Long) {
    StructureSaver.fetchAndSaveLists(structureId, false)
}
