package com.elvotia.core.data.model

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey
import com.elvotia.air.api.models.DAAWorkflowState

/**
 * @property workflowId id of the related [WorkflowProperties]
 * @property end is this the (or one of the) end state(s) ?
 */
@Entity(tableName = "workflow_state")
data class WorkflowState(
    @PrimaryKey
    val id: String,
    val workflowId: String,
    val name: String,
    val color: String?,
    val end: Boolean?
) {
    /**
     * workflowId comes from the parent workflow, not the remote state; end is nullable, so null
     * must be handled apart from false.
     */
    companion object {
        /**
         * Creates a workflow state from remotely fetched source.
         */
        fun fromRemote(workflowId: String, daaState: DAAWorkflowState) = WorkflowState(
            id = daaState.id,
            workflowId = workflowId,
            name = daaState.name,
            color = daaState.color,
            end = daaState.end
        )
    }
}
