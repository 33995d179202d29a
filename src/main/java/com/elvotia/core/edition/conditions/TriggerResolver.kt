/*
 * Pairs a trigger with the condition whose result decides it.
 */
package com.elvotia.core.edition.conditions

import com.elvotia.air.api.models.DAATrigger

class TriggerResolver(val relatedTrigger: DAATrigger, private val dcCondition: DocumentFieldCondition) {
    fun executeResolvers() = dcCondition.exec()
}
