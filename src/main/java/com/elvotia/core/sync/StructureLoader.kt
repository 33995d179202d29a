/*
 * Fetches one structure version from the server and passes either the saved result or the caller's
 * fallback to the callback.
 */
package com.elvotia.core.sync

import com.elvotia.air.api.models.DAASubmission
import com.elvotia.core.data.ApiDataRepository
import com.elvotia.core.data.model.Structure

internal object StructureLoader {
    internal suspend fun load(
        submission: DAASubmission,
        cb: (Structure?) -> Unit,
        structure: Structure?
    ) {
        val structures = ApiDataRepository.getStructureAsync(
            submission.structureId,
            submission.structureVersion
        )

        // With no structures returned, the caller's structure is passed back, which is null from
        // findOrLoadStructure; otherwise the first saved structure is passed, without joined
        // entities.
        if (structures.structures.isNullOrEmpty()) cb(structure)
        else cb(StructureSaver.save(structures, loadJoinedEntities = false).first())
    }
}
