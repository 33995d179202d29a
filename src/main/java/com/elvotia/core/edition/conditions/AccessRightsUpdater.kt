/*
 * Builds access-rights resolvers for visibility, editability and requirement for each document
 * field, from the rules on its structure field, and runs them to pass results to a callback.
 * addFieldPermissions fills the two shared collections and must run before either run method.
 * runConditions evaluates every registered resolver. runCondition evaluates only those indexed
 * under the id of a changed field.
 */
package com.elvotia.core.edition.conditions

import com.elvotia.air.api.models.DAAStructureFieldAccessRightsType
import com.elvotia.air.api.models.DAAStructureFieldAccessRightsTypeCondition
import com.elvotia.air.api.models.DAAStructureFieldAccessRightsTypeConstant
import com.elvotia.core.data.dao.ConditionDAO
import com.elvotia.core.data.localuser.LocalUserRepository
import com.elvotia.core.data.model.Condition
import com.elvotia.core.data.model.Document
import com.elvotia.core.data.repositories.UserRepository
import com.elvotia.core.edition.conditions.FieldAccessRightsResolver.AccessRightsResolver
import com.elvotia.core.edition.conditions.FieldAccessRightsResolver.AccessRightsResolver.ConditionAccessRightsResolver
import com.elvotia.core.edition.conditions.FieldAccessRightsResolver.AccessRightsResolver.ConstantAccessRightsResolver
import com.elvotia.core.edition.document.DocumentField
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class AccessRightsUpdater(
    private val userRepository: UserRepository,
    private val localUserRepository: LocalUserRepository
) {

    // Resolvers indexed by the id of the structure field whose change triggers them
    internal val resolversByFieldId = mutableMapOf<Long, MutableList<FieldAccessRightsResolver>>()
    /**
     * Every resolver registered by addFieldPermissions, in registration order; runConditions walks
     * this list.
     */
    internal val resolvers = mutableListOf<FieldAccessRightsResolver>()

    private fun buildResolver(
        accessRights: DAAStructureFieldAccessRightsType,
        fields: List<DocumentField>,
        document: Document
    ): AccessRightsResolver {
        // A constant rule becomes a fixed-value resolver, and a condition rule becomes a
        // condition-driven resolver; any other subtype throws IllegalStateException through
        // error().
        return if (accessRights is DAAStructureFieldAccessRightsTypeConstant) {
            ConstantAccessRightsResolver(accessRights.value)
        } else if (accessRights is DAAStructureFieldAccessRightsTypeCondition) {
            // Condition ids with no stored match are dropped by mapNotNull, so if none match the
            // resolver is built with an empty list.
            val conditions = accessRights.ids.asSequence().mapNotNull {
                ConditionDAO.getInstance().findFirstByField("uuid", it)
            }.toList()

            val documentConditions =
                DocumentFieldCondition(
                    conditions,
                    userRepository,
                    localUserRepository,
                    document.documentInfo
                )
            conditions.forEach {
                documentConditions.currentState = document.currentState
                // A condition whose fields are null links no document fields.
                it.fields?.let { conditionFields ->
                    documentConditions.addConditionFields(
                        conditionFields,
                        fields
                    )
                }
            }
            ConditionAccessRightsResolver(documentConditions)
        } else {
            error("Type of permission ${accessRights::class.java.canonicalName} should be managed here")
        }
    }

    fun addFieldPermissions(fields: List<DocumentField>, documentField: DocumentField,
                            document: Document) {
        // A field whose structure field has no access rights gets no resolver, so neither run
        // method reports it.
        documentField.structureField.accessRights?.let {
            val fieldResolvers = FieldAccessRightsResolver(
                documentField,
                buildResolver(it.visible, fields, document),
                buildResolver(it.editable, fields, document),
                buildResolver(it.required, fields, document)
            )

            resolvers.add(fieldResolvers)
            // One resolver can be indexed under several trigger ids, and one id can hold several
            // resolvers.
            fieldResolvers.getTriggeredFieldsIfExists().forEach {
                resolversByFieldId.getOrPut(it.structureField.id) {
                    mutableListOf()
                }.add(fieldResolvers)
            }
        }
    }

    /**
     * A null or unregistered sfId finds no list, so nothing runs. runBlocking holds the calling
     * thread until every launched callback has finished.
     */
    fun runCondition(sfId: Long?, end: (FieldAccessRights, DocumentField) -> Unit) {
        runBlocking {
            resolversByFieldId[sfId]?.forEach {
                // Results are computed one by one in list order. Each callback is launched as a
                // child of the runBlocking scope.
                val result = it.executeResolvers()
                launch(coroutineContext) {
                    end(result, it.relatedField)
                }
            }
        }
    }

    /**
     * Works like runCondition, but covers every resolver and not only those for one field id.
     */
    fun runConditions(end: (FieldAccessRights, DocumentField) -> Unit)  {
        runBlocking {
            resolvers.forEach {
                val result = it.executeResolvers()
                launch(coroutineContext) {
                    end(result, it.relatedField)
                }
            }
        }
    }
}
