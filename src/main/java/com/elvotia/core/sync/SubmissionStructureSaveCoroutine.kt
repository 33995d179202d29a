/*
 * Fetches a submission's structure by its id and version, saves it with the flag false, and passes
 * the first saved result to callback.
 */
package com.elvotia.core.sync

import com.elvotia.air.api.models.DAASubmission
import com.elvotia.core.data.ApiDataRepository
import com.elvotia.core.data.model.Structure

internal suspend fun SubmissionStructureSaveCoroutine(
    submission: DAASubmission,
    callback: (result: Structure) -> Unit
) {
    val structure = ApiDataRepository.getStructureAsync(
        submission.structureId,
        submission.structureVersion
    )

    callback(StructureSaver.save(structure, false).first())
}
