/*
 * Describes a workflow by id, its start state (JSON key start_state), its states and a transitions
 * list that may be null.
 */
package com.elvotia.air.api.models

import com.squareup.moshi.Json

data class DAAWorkflow(
        val id: String,
        @field:Json(name = "start_state")
        val startState: String,
        val states: List<DAAWorkflowState>,
        val transitions: List<DAATransition>?
)
