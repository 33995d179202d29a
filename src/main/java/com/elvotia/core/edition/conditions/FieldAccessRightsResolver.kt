/*
 * Works out a document field's access rights from three resolvers, one per flag. Each resolver is
 * either a fixed boolean or a DocumentFieldCondition whose exec result is used. executeResolvers
 * evaluates them and combines the flags, while getTriggeredFieldsIfExists gathers the fields that
 * the condition-backed resolvers depend on.
 */
package com.elvotia.core.edition.conditions

import android.support.annotation.WorkerThread
import com.elvotia.core.edition.document.DocumentField

class FieldAccessRightsResolver(val relatedField: DocumentField, val visibleResolver: AccessRightsResolver, val editableResolver: AccessRightsResolver, val requiredResolver: AccessRightsResolver) {

    sealed class AccessRightsResolver {
        class ConstantAccessRightsResolver(val value: Boolean) : AccessRightsResolver()
        class ConditionAccessRightsResolver(val documentFieldCondition: DocumentFieldCondition) : AccessRightsResolver()
    }

    private val resolvers: List<AccessRightsResolver> = listOf(visibleResolver, editableResolver, requiredResolver)

    private fun evaluate(resolver: AccessRightsResolver): Boolean {
        return when (resolver) {
            is AccessRightsResolver.ConstantAccessRightsResolver -> {
                resolver.value
            }
            is AccessRightsResolver.ConditionAccessRightsResolver -> {
                resolver.documentFieldCondition.exec()
            }
        }
    }

    /**
     * Editable needs visible, and required needs both, so visible=false, editable=true,
     * required=true gives all three false.
     */
    @WorkerThread
    fun executeResolvers(): FieldAccessRights {
        val visible = evaluate(visibleResolver)
        val editable = evaluate(editableResolver)
        val required = evaluate(requiredResolver)
        return FieldAccessRights(visible, editable && visible, required && editable && visible)
    }

    /**
     * Concatenates the triggeredFields of the condition resolvers in visible, editable, required
     * order, and is empty when all three are constant.
     */
    fun getTriggeredFieldsIfExists(): List<DocumentField> =
        resolvers.asSequence()
            .filter { it is AccessRightsResolver.ConditionAccessRightsResolver }
            .map {
                (it as AccessRightsResolver.ConditionAccessRightsResolver).documentFieldCondition.triggeredFields
            }
            .toList()
            .flatten()

}
