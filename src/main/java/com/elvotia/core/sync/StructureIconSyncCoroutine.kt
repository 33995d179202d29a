package com.elvotia.core.sync

import com.elvotia.core.data.ApiDataRepository
import com.elvotia.core.data.dao.StructureDAO
import com.elvotia.core.data.model.Structure

internal class StructureIconSyncCoroutine(private val structure: Structure) {

    suspend fun run() {
        // The callback stores the result in iconUrl, then saves the structure, creating it if it
        // does not exist.
        ApiDataRepository.getStructureIcon(structure, structure.structureSettings.icon) {
            structure.iconUrl = it
            StructureDAO.getInstance().createOrUpdate(structure)
        }
    }
}
