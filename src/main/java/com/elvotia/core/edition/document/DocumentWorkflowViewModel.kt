/*
 * Turns a document's workflow state into UI state for choosing the next transition. init loads the
 * status header and the triggers available from the current state, then computes visibility.
 * Later, onTriggerVisibilityUpdated recomputes visibility using the transition ids that conditions
 * disabled. Results are published through LiveData: the visibility mode, the single trigger when
 * exactly one remains, and the enabled ids when several do.
 */
package com.elvotia.core.edition.document

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.graphics.Color
import com.elvotia.air.api.models.DAATrigger
import com.elvotia.core.data.model.Document
import com.elvotia.core.data.model.Structure
import com.elvotia.core.data.repositories.StructureRepository

class DocumentWorkflowViewModel(private val structureRepository: StructureRepository) : ViewModel(), DocumentController.TriggerVisibilityListener {
    private val _triggerSingleChoice = MutableLiveData<DAATrigger>()
    val triggerSingleChoice: LiveData<DAATrigger>
        get() = _triggerSingleChoice
    private val _workflowVisibility = MutableLiveData<WorkflowVisibility>()
    val workflowVisibility: LiveData<WorkflowVisibility>
        get() = _workflowVisibility
    /**
     * Written only when two or more triggers remain enabled; in every other case the previous
     * value is left in place.
     */
    val enabledTriggers = MutableLiveData<Set<String>>()
    private val _workflowStatusHeader = MutableLiveData<WorkflowStatusHeader>()
    val workflowStatusHeader: LiveData<WorkflowStatusHeader>
        get() = _workflowStatusHeader
    private var triggers: List<DAATrigger> = emptyList()

    private fun updateVisibility(disabledTriggers: Set<String>?) {
        // Once init has found no current state or no workflow id, later updates keep NO_WORKFLOW.
        if (workflowVisibility.value == WorkflowVisibility.NO_WORKFLOW) {
            return
        }

        val visibility = when {
            triggers.isEmpty() -> WorkflowVisibility.NO_TRIGGER
            else -> {
                // A null set means no filtering. For example, triggers a, b, c with disabled {b}
                // leave a and c, giving MULTIPLE_TRIGGER; disabled {a, b} leaves only c, giving
                // SINGLE_TRIGGER.
                val enabledOnly = disabledTriggers?.let {
                    triggers.filter { !disabledTriggers.contains(it.transitionId) }
                } ?: triggers

                when {
                    enabledOnly.isEmpty() -> WorkflowVisibility.NO_TRIGGER

                    enabledOnly.size == 1 -> {
                        _triggerSingleChoice.value = enabledOnly[0]
                        WorkflowVisibility.SINGLE_TRIGGER
                    }

                    else -> {
                        enabledTriggers.value = enabledOnly.asSequence().map { it.transitionId }.toSet()
                        WorkflowVisibility.MULTIPLE_TRIGGER
                    }
                }
            }
        }

        _workflowVisibility.value = visibility
    }

    fun init(document: Document, structure: Structure) {
        document.currentState?.let { currentState ->
            structure.workflowId?.let { workflowId ->
                val workflowState = structureRepository.getWorkflowState(currentState, workflowId)
                workflowState?.let { state ->
                    _workflowStatusHeader.value = WorkflowStatusHeader(state.name, state.color?.let {
                        // parseColor throws IllegalArgumentException for a string it cannot parse.
                        Color.parseColor(it)
                    })
                }
                triggers = structureRepository.getAvailableTriggers(currentState, structure)
                updateVisibility(null)
            }
        } ?: let {
            _workflowVisibility.value = WorkflowVisibility.NO_WORKFLOW
        }
    }

    override fun onTriggerVisibilityUpdated(disabledTriggers: Set<String>) {
        updateVisibility(disabledTriggers)
    }
}
