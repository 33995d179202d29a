package com.elvotia.core.sync

import com.elvotia.core.data.ApiDataRepository
import com.elvotia.core.data.dao.StructureDAO
import com.elvotia.core.data.model.Structure

internal class StructureIconSyncCoroutine(private val structure: Structure) {

    suspend fun run() {
        // The callback stores the result in iconUrl, then saves the structure, creating it if it
        // does not exist. A structure without settings or icon has nothing to fetch.
        val icon = structure.structureSettings?.icon
        if (icon.isNullOrEmpty()) return
        ApiDataRepository.getStructureIcon(structure, icon) {
            structure.iconUrl = it
            StructureDAO.getInstance().createOrUpdate(structure)
        }
    }
}
