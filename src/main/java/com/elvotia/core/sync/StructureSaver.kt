package com.elvotia.core.sync

import com.elvotia.air.api.models.DAAListAccessSet
import com.elvotia.air.api.models.DAAListUpdateItem
import com.elvotia.air.api.models.DAAStructureArray
import com.elvotia.air.api.models.DAAStructureFieldType
import com.elvotia.air.api.models.DAAStructureSettings
import com.elvotia.core.common.helpers.BroadcastHelper
import com.elvotia.core.data.ApiDataRepository
import com.elvotia.core.data.dao.ConditionDAO
import com.elvotia.core.data.dao.ListItemDAO
import com.elvotia.core.data.dao.StructureDAO
import com.elvotia.core.data.dao.StructureFieldDAO
import com.elvotia.core.data.model.Condition
import com.elvotia.core.data.model.Structure
import com.elvotia.core.data.model.StructureField
import com.squareup.moshi.Json
import java.util.Locale

/**
 * Saves the structures of the server into the local tables (structure, fields, conditions, relations) and
 * keeps the lists their fields use up to date (items, images, access sets).
 */
object StructureSaver {

    /**
     * Ids of the list items saved by the current list sync (filled by ListSyncConsumer).
     */
    val createdListItems: MutableList<Long> = mutableListOf()

    /**
     * The type name the local FieldType uses, which is the server's JSON name, e.g. FILE → "file".
     */
    fun toLegacyTypeString(type: DAAStructureFieldType): String =
            DAAStructureFieldType::class.java.getField(type.name).getAnnotation(Json::class.java)?.name
                    ?: type.name.toLowerCase(Locale.ROOT)

    /**
     * Saves every structure of the array with its fields and master-detail relations, and returns
     * them in the array's order. Structures the server marks deleted are removed instead. With
     * loadJoinedEntities, the required linked lists and the structure icons are fetched as well.
     */
    suspend fun save(array: DAAStructureArray, loadJoinedEntities: Boolean = true): List<Structure> {
        val saved = mutableListOf<Structure>()
        array.structures.forEachIndexed { index, daaStructure ->
            BroadcastHelper.broadcastStructuresSyncProgress(index, array.structures.size)
            if (daaStructure.deletedAt != null) {
                StructureDAO.getInstance().delete(daaStructure.id, daaStructure.version)
                return@forEachIndexed
            }
            val structure = Structure(daaStructure)
            StructureDAO.getInstance().createOrUpdate(structure)

            // Same page numbering as the stored fields: a separator starts the next page.
            var pageNumber = 0
            daaStructure.fields.forEach { daaField ->
                if (daaField.type == DAAStructureFieldType.SEPARATOR) {
                    pageNumber++
                }
                val field = StructureField(daaField, daaStructure, pageNumber)
                StructureFieldDAO.getInstance()
                        .findByStructureIdVersionAndName(structure.id, structure.version, field.name)
                        ?.let { field.id = it.id }
                StructureFieldDAO.getInstance().createOrUpdate(field)
                structure.addStructureField(field)
                // The structure becomes searchable as soon as any one of its fields is.
                if (field.isSearchable) structure.isSearchable = true
                // linking structure and fields (functional status, task start and end dates)
                val settings: DAAStructureSettings? = daaStructure.settings
                if (field.name == settings?.functionalStatus) structure.functionalStatus = field.id
                if (field.name == settings?.task?.dates?.start) structure.startTaskFieldId = field.id
                if (field.name == settings?.task?.dates?.end) structure.endTaskFieldId = field.id
            }
            StructureDAO.getInstance().createOrUpdate(structure)
            // Conditions are stored by uuid (the incoming one replaces the stored one), as the
            // field access rights and triggers look them up; those without a uuid are skipped.
            daaStructure.conditions.filter { it.uuid != null }.forEach { daaCondition ->
                ConditionDAO.getInstance().findFirstByField(ConditionDAO.UUID, daaCondition.uuid)
                        ?.let { ConditionDAO.getInstance().delete(it.id) }
                ConditionDAO.getInstance().createOrUpdate(Condition(daaCondition))
            }
            Structure.handleRelation(structure)
            saved.add(structure)
        }

        if (loadJoinedEntities) {
            LinkedListSyncCoroutine(array).run()
            saved.forEach { StructureIconSyncCoroutine(it).run() }
        }
        return saved
    }

    /**
     * Asks the server which of the lists used by the stored fields changed (lists delta check)
     * and fetches those: updated lists from their last update, re-imported lists whole, and the
     * changed access sets. Lists never fetched before are fetched whole.
     */
    suspend fun syncLists() {
        createdListItems.clear()
        val listIds = StructureFieldDAO.getInstance().findAllListIds().filterNotNull().distinct()
        val neverFetched = mutableListOf<Long>()
        val states = listIds.map { listId ->
            val root = ListItemDAO.getInstance().findByPrimaryKey(listId)
            if (root == null) {
                neverFetched.add(listId)
            }
            DAAListUpdateItem(listId,
                    root?.lastUpdate?.takeIf { it > 0 } ?: 0L,
                    root?.readableUpdateAt?.takeIf { it > 0 } ?: 0L)
        }
        val update = ApiDataRepository.getUpdatedListItems(states)
        (update.listsToUpdate - update.listsToReimport).forEach { ListUpdateCoroutine(it) }
        (update.listsToReimport + (neverFetched - update.listsToUpdate - update.listsToReimport))
                .forEach { ListReimportCoroutine(it) }
        update.accessSetToUpdate.forEach { ListAccessSetLoader(it) }
    }

    /**
     * Fetches every page of one list and saves its items (deleted items are removed when unused),
     * with the images of the items that have one. reimport fetches the whole list, otherwise only
     * what changed since the list's last update.
     */
    suspend fun fetchAndSaveLists(listId: Long, reimport: Boolean) {
        val updatedSince = if (reimport) null else
            ListItemDAO.getInstance().findByPrimaryKey(listId)?.lastUpdate?.takeIf { it > 0 }
        var page = 0
        do {
            val array = ApiDataRepository.getList(listId, updatedSince, page)
            BroadcastHelper.broadcastListsSyncProgress()
            ListSyncConsumer.instance.accept(array)
            array.lists.filter { it.hasImage && it.deletedAt == null }.forEach { list ->
                ListItemDAO.getInstance().findByPrimaryKey(list.id)?.let { item -> ListImageFetcher(item) }
            }
            page = array.nextPage
        } while (page > 0)
    }

    /**
     * Marks the items of the access set's list that are not selectable as unreadable.
     */
    fun saveListAccessSet(accessSet: DAAListAccessSet) {
        val root = ListItemDAO.getInstance().findByPrimaryKey(accessSet.rootId)
        val unreadableIds = ListItemDAO.getInstance().findAllForRoot(accessSet.rootId)
                .map { it.id }
                .filter { it != accessSet.rootId && it !in accessSet.selectableIds }
        if (unreadableIds.isNotEmpty()) {
            UnreadableItemsUpdater(accessSet, root)(unreadableIds)
        } else {
            BroadcastHelper.broadcastListAccessSetsSyncProgress()
        }
    }
}
