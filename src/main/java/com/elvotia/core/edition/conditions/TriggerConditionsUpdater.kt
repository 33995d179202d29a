/*
 * Collects the field conditions attached to workflow triggers and evaluates them in one pass. Each
 * addTriggerPermission call looks up the trigger's condition by uuid, binds it to the document's
 * state and fields, and stores a resolver. runConditions executes every stored resolver and hands
 * the callback a map from transition id to result. Resolvers accumulate across calls and are never
 * cleared here.
 */
package com.elvotia.core.edition.conditions

import com.elvotia.air.api.models.DAATrigger
import com.elvotia.core.data.dao.ConditionDAO
import com.elvotia.core.data.localuser.LocalUserRepository
import com.elvotia.core.data.model.Document
import com.elvotia.core.data.repositories.UserRepository
import com.elvotia.core.edition.document.DocumentField
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class TriggerConditionsUpdater(private val userRepository: UserRepository, private val localUserRepository: LocalUserRepository) {
    private val resolvers = arrayListOf<TriggerResolver>()

    fun addTriggerPermission(fields: List<DocumentField>, trigger: DAATrigger, document: Document) {
        // A trigger with no condition id, or whose id matches no stored condition, adds no
        // resolver and so is absent from the result map.
        trigger.conditionId?.let {
            ConditionDAO.getInstance().findFirstByField("uuid", it)?.apply dbCondition@{
                val condition = DocumentFieldCondition(listOf(this), userRepository, localUserRepository, document.documentInfo).apply {
                    currentState = document.currentState
                    this@dbCondition.fields?.let {
                        addConditionFields(it, fields)
                    }
                }

                val triggerResolver = TriggerResolver(trigger, condition)
                resolvers.add(triggerResolver)
            }
        }
    }

    fun runConditions(end: (Map<String, Boolean>) -> Unit) {
        runBlocking {
            val resultsByTransitionId = mutableMapOf<String, Boolean>()
            resolvers.forEach {
                // If two triggers share a transition id, only the later result is kept.
                resultsByTransitionId[it.relatedTrigger.transitionId] = it.executeResolvers()
            }

            // runBlocking waits for this child coroutine, so the callback runs before
            // runConditions returns, on the calling thread.
            launch(coroutineContext) {
                end(resultsByTransitionId)
            }
        }
    }
}
