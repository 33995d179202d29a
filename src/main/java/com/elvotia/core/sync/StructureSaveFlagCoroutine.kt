package com.elvotia.core.sync

/**
 * Same as StructureSaveCoroutine except that it passes true to fetchAndSaveLists.
 */
internal suspend fun StructureSaveFlagCoroutine(structureId: Long) {
    StructureSaver.fetchAndSaveLists(structureId, true)
}
