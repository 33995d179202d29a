/*
 * Runs a fixed sequence of one-off data repairs over the local database: list items, logo file
 * names, structure field access rights, document server flags and submission numbers, marked
 * events, sync timestamps and document statuses. Most steps are gated by an AppDataRepository
 * check and run only when it returns true, while the marked-event cleanup, the SYNCED recovery and
 * the undefined-field deletion run on every call. Each step loads records through its DAO, filters
 * them in memory, changes fields and writes each record back one at a time.
 */
package com.elvotia.core.services

import android.util.Log
import com.elvotia.air.api.models.DAAStructureFieldAccessRights
import com.elvotia.air.api.models.DAAStructureFieldAccessRightsTypeCondition
import com.elvotia.air.api.models.DAAStructureFieldAccessRightsTypeConstant
import com.elvotia.air.events.ElvotiaAirEvents
import com.elvotia.core.api.remotemodel.FieldType
import com.elvotia.core.common.DAConstants
import com.elvotia.core.common.application.BaseApplication
import com.elvotia.core.common.helpers.IOUtils
import com.elvotia.core.data.AppDataRepository
import com.elvotia.core.data.TimeDataRepository
import com.elvotia.core.data.dao.DocumentDAO
import com.elvotia.core.data.dao.ListItemDAO
import com.elvotia.core.data.dao.LogoDAO
import com.elvotia.core.data.dao.StructureFieldDAO
import com.elvotia.core.data.model.Document
import com.elvotia.core.data.preferences.EventStorage
import java.io.File
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

/**
 * Object used to perform data migration.
 */
object Migrations : KoinComponent {

    private val eventStorage: EventStorage by inject()

    fun run() {
        // With no database there is nothing to migrate, so every step is skipped, including the
        // ungated ones.
        if (BaseApplication.getInstance().db == null) return

        if ( AppDataRepository.migrateListItemsFlag()) {
            ListItemDAO.getInstance().findAll()
                .filter { it.deletedAt == -1L }
                .forEach {
                    // A deletedAt of -1 is rewritten as null; other values are left as they are.
                    it.deletedAt = null
                    ListItemDAO.getInstance().update(it)
                }
        }

        if (AppDataRepository.migrateLogoFilenamesFlag()) {
            // A null fileName makes the filter compare null with false, so that logo is skipped.
            LogoDAO.getInstance().findAll()
                .filter { it.fileName?.startsWith(IOUtils.getAppImageDir("logos")) == false }
                .forEach {
                    // The logo directory is turned into a file URI with a trailing separator, and
                    // the stored name is appended to it.
                    it.fileName = File(IOUtils.getAppImageDir("logos") + File.separatorChar).toURI().toString() + it.fileName
                    LogoDAO.getInstance().update(it)
                }
        }

        if (AppDataRepository.migrateStructureFieldAccessRightsFlag()) {
            StructureFieldDAO.getInstance().findAll()
                .filter { it.accessRights == null }
                .forEach {
                    // Only fields with no accessRights are rebuilt from oldRights. For example,
                    // conditionsUuids null, enabled null, required true and readOnly true give
                    // visible constant false, required constant true and editable constant false;
                    // any non-null conditionsUuids makes visibility a condition instead.
                    with(it.oldRights) {
                        val accessRightsAvailability = conditionsUuids?.let { uuids ->
                            DAAStructureFieldAccessRightsTypeCondition(uuids)
                        } ?: DAAStructureFieldAccessRightsTypeConstant(enabled ?: false)

                        val accessRightsMandatoryCriteria = DAAStructureFieldAccessRightsTypeConstant(
                            required ?: false
                        )

                        val accessRightsUpdatableCriteria = DAAStructureFieldAccessRightsTypeConstant(
                            !(readOnly ?: false)
                        )

                        it.accessRights = DAAStructureFieldAccessRights(
                            visible = accessRightsAvailability,
                            editable = accessRightsUpdatableCriteria,
                            required = accessRightsMandatoryCriteria
                        )
                    }

                    if(it.type == FieldType.SEPARATOR){
                        // Separators copy the old enabled flag into isSkipValidation, with null
                        // counting as false.
                        it.isSkipValidation = it.oldRights.enabled ?: false
                    }

                    StructureFieldDAO.getInstance().createOrUpdate(it)
                }
        }

        if (AppDataRepository.migrateSavedOnServerAgain()) {
            // Reset "savedOnServer" for documents that still have no submission number.
            with(DocumentDAO.getInstance()) {
                // Only documents marked as saved on the server that still carry UNKNOWN_ID are
                // cleared.
                findAll().filter { doc ->  doc.isSavedOnServer && doc.submissionNumber == DAConstants.UNKNOWN_ID }
                    .forEach {
                        it.isSavedOnServer = false
                        update(it)
                    }
            }
        }

        if (AppDataRepository.migrateSubmissionNumberDuplicates()) {
            // Each submission number shared by more than one document is handled as one group.
            DocumentDAO.getInstance().findSubmissionNumberDuplicates().forEach { submissionNumber ->
                DocumentDAO.getInstance().findAllByField("submission_number", submissionNumber, null).let { documents ->
                    val documentsSuccessfullyPushed = mutableListOf<Document>()
                    val failedDocuments = mutableListOf<Document>()

                    documents.forEach { document ->
                        if (document.sentAt.utcTimeInMillis == 0L) {
                            failedDocuments.add(document)
                        } else {
                            documentsSuccessfullyPushed.add(document)
                        }
                    }

                    // After this destructuring, successUploads holds the documents whose sentAt is
                    // 0 and failedUploads holds those with a nonzero sentAt.
                    val (successUploads, failedUploads) = Pair(failedDocuments, documentsSuccessfullyPushed)

                    // More than one document with a nonzero sentAt under the same number is
                    // reported to Sentry and to the event log, but those documents are not
                    // changed.
                    if (failedUploads.size > 1) {
                        DCSentryManager.capture(
                                "migrateSubmissionNumberDuplicates :: SHOULD NOT HAPPEN :: original submissions are more than 1",
                                Log.ERROR,
                                this,
                                mapOf<String, String?>("original" to failedUploads.toString())
                        )
                        ElvotiaAirEvents.log("DATA_MIGRATION", failedUploads.toString())
                    }

                    // Example: three documents share number 42 and only one has a nonzero sentAt;
                    // the other two get UNKNOWN_ID, and nothing is reported.
                    successUploads.forEach { document ->
                        ElvotiaAirEvents.log("DATA_MIGRATION", "${document.uuid} :: ${document.submissionNumber} --> -1")
                        document.submissionNumber = DAConstants.UNKNOWN_ID
                        DocumentDAO.getInstance().update(document)
                    }
                }
            }
        }

        // A marked uuid is removed when its document is missing or its submission number is
        // UNKNOWN_ID or 0; mapNotNull keeps just those uuids.
        eventStorage.getAllMarkedDocuments().mapNotNull { uuid ->
            // Drop marked documents that are missing or have no submission number
            val shouldRemove = DocumentDAO.getInstance().findByUuid(uuid).let { doc ->
                doc == null || doc.submissionNumber == DAConstants.UNKNOWN_ID || doc.submissionNumber == 0L
            }

            if(shouldRemove) {
                uuid
            } else {
                null
            }
        }.let { toRemove ->
            if (toRemove.isNotEmpty()) {
                // Removal and logging happen only when at least one uuid was collected.
                eventStorage.removeMarkedDocuments(toRemove)
                ElvotiaAirEvents.log("DATA_MIGRATION", "Removed ${toRemove.size} events")
            }
        }

        if (AppDataRepository.migrateForceStructuresAndListsSync()) {
            // Sets the stored SYNC_STRUCTURE time to 0 before list items are reset.
            TimeDataRepository.set("SYNC_STRUCTURE", 0L)
            // Only deleted root items, those with a non-null deletedAt and no rootId, get
            // lastUpdate 0.
            ListItemDAO.getInstance().findAll().filter { it.deletedAt != null && it.rootId == null }.forEach {
                it.lastUpdate = 0
                ListItemDAO.getInstance().update(it)
            }
        }

        // A document that is SYNCED but whose sentAt is 0 was never sent.
        // It is set back to SAVED so that it can be synced again.
        DocumentDAO.getInstance().findAll().filter { it.sentAt.utcTimeInMillis == 0L && it.status == Document.DocumentStatusEnum.SYNCED }
                .forEach {
                    it.status = Document.DocumentStatusEnum.SAVED
                    // The server flag is cleared together with the status, so the document is
                    // again treated as unsaved on the server.
                    it.isSavedOnServer = false
                    DocumentDAO.getInstance().update(it)
                    ElvotiaAirEvents.log("DATA_MIGRATION", "Recovered submission ${it.uuid} from SYNCED to SAVED")
                }

        // Fields whose type column is the text "undefined" are deleted by id, and each deletion is
        // logged.
        StructureFieldDAO.getInstance().findAllByField("type", "undefined", "").forEach {
            StructureFieldDAO.getInstance().delete(it.id)
            ElvotiaAirEvents.log("DATA_MIGRATION", "Delete undefined StructureField $it")
        }
    }

}
