/*
 * Maps a workflow transition to its id, for matching triggers against transitions.
 */
package com.elvotia.core.data.repositories

import com.elvotia.core.data.model.WorkflowTransition

object TransitionIdMapper : (WorkflowTransition) -> Any? {
    override fun invoke(transition: WorkflowTransition) = transition.id
}
