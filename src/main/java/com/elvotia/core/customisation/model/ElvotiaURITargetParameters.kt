/*
 * Derives screen filters from a parsed link. Submission links carry the id_structure parameter and
 * whether filter equals assignedToUser, task links are flagged as tasks, and any other link gives
 * null.
 */
package com.elvotia.core.customisation.model

class ElvotiaURITargetParameters private constructor(val structureId: String?, val isTask: Boolean?, val withAssignedToMeFilter: Boolean) {
    companion object {
        fun createFromUri(uri: ElvotiaURI): ElvotiaURITargetParameters? {
            if (uri.actionPath.contains("my_submission")) {
                return ElvotiaURITargetParameters(uri.parameters["id_structure"], false, uri.parameters["filter"] == "assignedToUser")
            }

            if (uri.actionPath.contains("my_tasks")) {
                return ElvotiaURITargetParameters(null, true, false)
            }

            return null
        }
    }
}
