/*
 * Holds the filter state for the document list and publishes the matching top-level documents
 * through LiveData. initDocumentFilters rebuilds the status and structure maps from a selected
 * structure, an optional filter string and saved preferences. updateFilters replaces both maps
 * with caller-supplied ones and saves them to Settings. Both end in refreshDocuments, which hands
 * the maps, the filter mode and an optional search query to the repository. The maps are public
 * and mutable, so a caller that edits them directly must call refreshDocuments itself to see the
 * change.
 */
package com.elvotia.core.submissions

import android.annotation.SuppressLint
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations
import android.arch.lifecycle.ViewModel
import android.content.res.Resources

import com.elvotia.core.R
import com.elvotia.core.data.model.Document
import com.elvotia.core.data.repositories.DocumentRepository
import com.elvotia.core.data.repositories.DocumentRepository.FilterMode
import com.elvotia.core.data.repositories.StructureRepository
import com.elvotia.core.settings.Settings

/**
 * Silences the lint hint to use sparse arrays for the Long-keyed HashMaps below.
 */
@SuppressLint("UseSparseArrays")
class MyDocumentsViewModel(
    private val documentRepository: DocumentRepository,
    private val structureRepository: StructureRepository,
    private val settings: Settings,
    private val resources: Resources
) : ViewModel() {
    private val _documents: MutableLiveData<List<Document>> = MutableLiveData()
    val documents: LiveData<List<Document>>
        get() = _documents

    /**
     * A null list counts as 0, so observers always receive a number; a list of 3 documents gives
     * 3.
     */
    val documentCount: LiveData<Int> = Transformations.map(_documents) { it?.size ?: 0 }

    /**
     * Status keys are indices into the document_status array, as set in initDocumentFilters;
     * structure keys are structure ids. Each value is an on/off flag passed to the repository.
     */
    val statusFilters = HashMap<Long, Boolean>()
    val structureFilters = HashMap<Long, Boolean>()

    private var filterMode = FilterMode.NO_FILTER

    val filterByAssignee: Boolean
        get() = filterMode == FilterMode.ASSIGNED_TO_USER

    /**
     * A selectedStructure of 0 means none is selected. For example, initDocumentFilters(5) leaves
     * structureFilters as {5=true} with NO_FILTER and skips the structure preferences.
     */
    fun initDocumentFilters(selectedStructure: Long, filter: String? = null) {
        statusFilters.clear()
        structureFilters.clear()
        filterMode = FilterMode.NO_FILTER

        // A selected structure is the only structure filtered on
        if (selectedStructure != 0L)
            structureFilters[selectedStructure] = true

        // A non-null filter also stops the structure preferences from loading below.
        filter?.let { filterMode = FilterMode.fromValue(it) }

        // Without a selected structure or filter, structure filters come from preferences and default to true.
        if (selectedStructure == 0L && filter == null) {
            val filterPref = settings.structureFilterPref
            structureRepository.getTopLevelStructure().forEach {
                structureFilters[it.id] = filterPref?.get(it.id) ?: true
            }
        }

        val statuses = resources.getStringArray(R.array.document_status)
        val statusFilterPref = settings.statusFilterPref
        // Saved status flags are used only when their key count equals the number of statuses.
        // With 4 statuses and a saved map of 3 keys, every index from 0 to 3 is set to true
        // instead.
        if (statusFilterPref != null && statusFilterPref.keys.size == statuses.size) {
            statusFilters.putAll(statusFilterPref)
        }
        else {
            statuses.forEachIndexed { index, _ ->
                statusFilters[index.toLong()] = true
            }
        }

        // Documents are refreshed according to the filters set.
        refreshDocuments()
    }

    /**
     * Generates a no-argument overload for Java callers.
     */
    @JvmOverloads
    fun refreshDocuments(searchQuery: String? = null) {
        _documents.value = documentRepository.getFilteredTopLevelDocument(statusFilters, structureFilters, filterMode, searchQuery)
    }

    fun updateFilters(status: HashMap<Long, Boolean>, structures: HashMap<Long, Boolean>, filterByAssignee: Boolean) {
        statusFilters.clear()
        statusFilters.putAll(status)
        structureFilters.clear()
        structureFilters.putAll(structures)
        // Only these two modes are reachable here, so a mode set from a filter string is replaced.
        filterMode = if (filterByAssignee) FilterMode.ASSIGNED_TO_USER else FilterMode.NO_FILTER
        // Saving before the refresh lets a later initDocumentFilters call pick these flags up.
        settings.setStatusFilter(statusFilters)
        settings.setStructureFilter(structureFilters)
        refreshDocuments()
    }
}
