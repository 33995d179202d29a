/*
 * Counts and lists documents for the screens that show them. countItemFromTargetInfo picks its
 * count source from the target parameters, using the DAO singletons. getFilteredTopLevelDocument
 * instead builds an SQL condition string from the filter maps. It then queries the injected
 * documentDAO for top-level submissions newest first and turns the cursor into Document objects.
 */
package com.elvotia.core.data.repositories

import android.text.TextUtils
import com.elvotia.core.customisation.model.ElvotiaURITargetParameters
import com.elvotia.core.data.dao.DocumentDAO
import com.elvotia.core.data.dao.TaskDAO
import com.elvotia.core.data.model.Document
import timber.log.Timber

class DocumentRepository(private val documentDAO: DocumentDAO) {

    fun countItemFromTargetInfo(elvotiaURITargetParameters: ElvotiaURITargetParameters?) : Int {

        // A null target returns -1, the same value as a failed count.
        elvotiaURITargetParameters ?: return -1

        // A null isTask counts as false. This call sits outside the try, so its exceptions
        // propagate to the caller.
        if(elvotiaURITargetParameters.isTask == true){
            return TaskDAO.getInstance().countNonCompletedTasks()
        }

        return try {
            if(elvotiaURITargetParameters.structureId != null){
                DocumentDAO.getInstance().getCountByStructureId(elvotiaURITargetParameters.structureId, elvotiaURITargetParameters.withAssignedToMeFilter)
            }
            else{
                DocumentDAO.getInstance().allCount
            }
        }catch (e : Exception){
            Timber.d(e)
            -1
        }
    }

    /**
     * Map values mean true = include the id and false = exclude it. For example, structures
     * {3:false, 5:true} with ASSIGNED_TO_USER give "isLocal = 1 AND structure_id NOT IN (3) AND
     * structure_id IN (5) AND is_assigned_to_me= 1".
     */
    fun getFilteredTopLevelDocument(statusFilters: HashMap<Long, Boolean>, structureFilters: HashMap<Long, Boolean>, filterMode : FilterMode, search: String? = null): List<Document>{
        val sqlConditions = StringBuilder("isLocal = 1")

        // Structure filters
        if (structureFilters.size > 0) {
            // Each clause is added only when a matching value exists, so no empty "IN ()" list is
            // produced.
            if (structureFilters.containsValue(false)) {
                sqlConditions.append(" AND ").append("structure_id").append(" NOT IN (").append(structureFilters.keys.filter { key ->
                    structureFilters[key] == false
                }.joinToString(",")).append(")")
            }
            if (structureFilters.containsValue(true)) {
                sqlConditions.append(" AND ").append("structure_id").append(" IN (").append(structureFilters.keys.filter { key ->
                    structureFilters[key] == true
                }.joinToString(",")).append(")")
            }
        }

        // Status filters
        if (statusFilters.size > 0) {
            if (statusFilters.containsValue(true)) {
                sqlConditions.append(" AND ").append("status").append(" IN (").append(statusFilters.keys.filter{ key ->
                    statusFilters[key] == true
                }.joinToString(",")).append(")")
            }
            if (statusFilters.containsValue(false)) {
                sqlConditions.append(" AND ").append("status").append(" NOT IN (").append(statusFilters.keys.filter { statusId ->
                    statusFilters[statusId] == false
                }.joinToString(",")).append(")")
            }
        }

        // Assigned to me
        if(filterMode === FilterMode.ASSIGNED_TO_USER){
            sqlConditions.append(" AND ").append("is_assigned_to_me").append("= 1");
        }

        // TextUtils.isEmpty is true for both null and "", so either one skips the search query.
        val cursor = if(TextUtils.isEmpty(search)){
            documentDAO.findTopLevelSubmissionsCursor("updated_at DESC", sqlConditions.toString())
        }
        else{
            documentDAO.findTopLevelSubmissionsCursorWithSearch("updated_at DESC", search, sqlConditions.toString())
        }
        return documentDAO.allFromCursor(cursor)
    }

    enum class FilterMode {
        ASSIGNED_TO_USER, NO_FILTER;
        companion object {
            /**
             * Only "assignedToUser" selects ASSIGNED_TO_USER. Null and every other string fall
             * back to NO_FILTER.
             */
            fun fromValue(value : String?): FilterMode{
                return when(value){
                    "assignedToUser" -> ASSIGNED_TO_USER
                    else -> NO_FILTER
                }
            }
        }
    }
}
