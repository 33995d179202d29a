package com.elvotia.core.data.model

import android.arch.persistence.room.Embedded
import android.arch.persistence.room.Relation
import com.elvotia.air.api.models.DAAWorkflow

/**
 * Wrapper class allowing DAO to fetch all entries and their mapped [WorkflowState] and [WorkflowTransition]
 * in a single query.
 *
 * @property workflowProperties related [WorkflowProperties] for this workflow
 * @property states all their mapped [WorkflowState]
 * @property transitions all their mapped [WorkflowTransition]
 */
class Workflow {
    @Embedded
    lateinit var workflowProperties: WorkflowProperties

    @Relation(
        entity = WorkflowState::class,
        parentColumn = "id",
        entityColumn = "workflowId"
    )
    /**
     * Room fills these lateinit lists after construction; reading one before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var states: List<WorkflowState>

    @Relation(
        entity = WorkflowTransition::class,
        parentColumn = "id",
        entityColumn = "workflowId"
    )
    lateinit var transitions: List<WorkflowTransition>

    /**
     * Gets the associated [WorkflowState] from the given id, null if none was found.
     */
    fun getStateFromId(stateId: String): WorkflowState? = states.find { it.id == stateId }

    companion object {
        /**
         * Creates a workflow from remotely fetched source.
         */
        fun fromRemote(daaWorkflow: DAAWorkflow) = Workflow().apply {
            workflowProperties = WorkflowProperties(
                id = daaWorkflow.id,
                startState = daaWorkflow.startState
            )
            // Each child is tagged with the parent id so the workflowId relations join it back;
            // states are required, while missing transitions become an empty list.
            states = daaWorkflow.states.map { WorkflowState.fromRemote(daaWorkflow.id, it) }
            transitions = daaWorkflow.transitions
                ?.map { WorkflowTransition.fromRemote(daaWorkflow.id, it) }.orEmpty()
        }
    }
}
