package com.elvotia.core.data.model

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey
import com.elvotia.air.api.models.DAATransition

/**
 * @property workflowId id of the related [WorkflowProperties]
 * @property from id of the corresponding [WorkflowState]
 * @property to id of the corresponding [WorkflowState]
 */
@Entity(tableName = "workflow_transition")
data class WorkflowTransition(
    @PrimaryKey
    val id: String,
    val workflowId: String,
    val from: String, //id
    val to: String, //id
    val label: String?
){
    /**
     * from and to are state ids that nothing here checks against the workflow's states;
     * Workflow.getStateFromId returns null for an unknown id.
     */
    companion object {
        /**
         * Creates a workflow transition from remotely fetched source.
         */
        fun fromRemote(workflowId: String, daaTransition: DAATransition) = WorkflowTransition(
            id = daaTransition.id,
            workflowId = workflowId,
            from = daaTransition.from,
            to = daaTransition.to,
            label = daaTransition.label
        )
    }
}
