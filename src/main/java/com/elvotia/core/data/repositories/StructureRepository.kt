/*
 * Answers workflow questions about structures using the structure DAO and a WorkflowLocalSource
 * obtained from Koin on each call. State lookups match a state id against a workflow's states.
 * Trigger lookups keep a structure's triggers whose transition leaves the current state. Missing
 * ids, structures or workflows give null or an empty list rather than an error, and saveWorkflows
 * converts remote workflows before storing them.
 */
package com.elvotia.core.data.repositories

import com.elvotia.air.api.models.DAATrigger
import com.elvotia.air.api.models.DAAWorkflow
import com.elvotia.core.data.dao.StructureDAO
import com.elvotia.core.data.dao.WorkflowLocalSource
import com.elvotia.core.data.model.Structure
import com.elvotia.core.data.model.Workflow
import com.elvotia.core.data.model.WorkflowState
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

class StructureRepository(private val structureDao: StructureDAO) : KoinComponent {
    /**
     * Resolved through Koin on every call instead of being held, so each call uses whatever
     * instance Koin then provides.
     */
    private fun workflowLocalSource(): WorkflowLocalSource = get()

    fun getTopLevelStructure(): List<Structure> {
        return structureDao.findTopLevelStructures()
    }

    fun getWorkflowState(currentState: String?, workflowId: String?): WorkflowState? {
        if (currentState != null && workflowId != null) {
            val workflow = workflowLocalSource().getWorkflow(workflowId)
            if (workflow != null) {
                // Returns the first state with the matching id, or null when there is none.
                return workflow.states.firstOrNull { it.id == currentState }
            }
        }
        return null
    }

    fun getWorkflowStateByStructureId(currentState: String?, structureId: Long): WorkflowState? {
        if (currentState == null) return null

        val structure = structureDao.findByPrimaryKey(structureId) ?: return null
        val workflowId = structure.workflowId ?: return null

        return workflowLocalSource().getWorkflow(workflowId)?.states?.firstOrNull { it.id == currentState }
    }

    fun getAvailableTriggers(currentState: String, structure: Structure): List<DAATrigger> {
        val workflowId = structure.workflowId ?: return emptyList()
        val workflow = workflowLocalSource().getWorkflow(workflowId) ?: return emptyList()
        // Example: transition t1 leaves A and t2 leaves B. With currentState A, this gives [t1],
        // and only triggers whose transitionId is t1 are kept.
        val transitions = workflow.transitions
                .asSequence()
                .filter { it.from == currentState }
                .map(TransitionIdMapper)
                .toList()

        // A structure with null triggers gives an empty list.
        return structure.triggers?.filter { transitions.contains(it.transitionId) } ?: emptyList()
    }

    fun getStartState(structureId: Long): String? {
        val startStateFromWorkflow: String? = run {
            val structure = structureDao.findStructure(structureId)
            // A missing workflow id, workflow or properties gives null.
            val workflowId = structure.workflowId ?: return@run null
            val workflow = workflowLocalSource().getWorkflow(workflowId) ?: return@run null
            return@run workflow.workflowProperties?.startState
        }
        return startStateFromWorkflow
    }

    fun saveWorkflows(workflowList: List<DAAWorkflow>) {
        workflowLocalSource().insertAll(workflowList.map { Workflow.fromRemote(it) })
    }
}
