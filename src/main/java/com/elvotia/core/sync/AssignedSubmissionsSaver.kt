/*
 * Fetches the submissions assigned to the connected user and mirrors them into the local document
 * store. save() first unsubscribes marked documents, then pages through assigned submissions into
 * one list, which saveSubmissionArray either holds back for the user (when the open document is
 * affected) or turns into a cold save observable. Each submission's structure is resolved through
 * findOrLoadStructure, which caches field-populated structures by id and version, and saveLines
 * turns each structure field's value into a Line. List item ids unknown locally build up in
 * missingListItems during a run; save clears them and getMissingListItems requests them.
 */
package com.elvotia.core.sync

import android.text.TextUtils
import com.elvotia.air.api.DAAConstants
import com.elvotia.air.api.models.DAAFileField
import com.elvotia.air.api.models.DAAListArray
import com.elvotia.air.api.models.DAALocationField
import com.elvotia.air.api.models.DAARelationField
import com.elvotia.air.api.models.DAASubmission
import com.elvotia.air.api.models.DAASubmissionArray
import com.elvotia.air.api.models.DAASupportField
import com.elvotia.air.api.models.DAAUser
import com.elvotia.core.api.exception.ServiceException
import com.elvotia.core.api.remotemodel.FieldType
import com.elvotia.core.common.DAConstants
import com.elvotia.core.common.application.BaseApplication
import com.elvotia.core.common.extensions.deleteRecursive
import com.elvotia.core.common.helpers.IOUtils
import com.elvotia.core.common.helpers.NetworkHelper
import com.elvotia.core.data.ApiDataRepository
import com.elvotia.core.data.dao.DocumentDAO
import com.elvotia.core.data.dao.DocumentRelationDAO
import com.elvotia.core.data.dao.LineDAO
import com.elvotia.core.data.dao.ListItemDAO
import com.elvotia.core.data.dao.StructureDAO
import com.elvotia.core.data.dao.StructureFieldDAO
import com.elvotia.core.data.dao.StructureFieldRelationsDAO
import com.elvotia.core.data.dao.StructureRelationDAO
import com.elvotia.core.data.dao.SupportDAO
import com.elvotia.core.data.localuser.LocalUserDAO
import com.elvotia.core.data.model.Document
import com.elvotia.core.data.model.DocumentRelation
import com.elvotia.core.data.model.Line
import com.elvotia.core.data.model.Structure
import com.elvotia.core.data.model.Support
import com.elvotia.core.data.preferences.EventStorage
import com.elvotia.core.edition.ImageUtils
import com.elvotia.core.edition.document.DocumentActivity
import com.elvotia.core.settings.Settings
import io.reactivex.Observable
import io.reactivex.Single
import kotlinx.coroutines.runBlocking
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import timber.log.Timber
import java.io.File
import java.math.BigDecimal

/**
 * As a Kotlin object, missingListItems and structureCache are shared by every caller in the
 * process and keep their contents between calls unless cleared.
 */
object AssignedSubmissionsSaver : KoinComponent {

    /**
     * Maps a list item id to the first Line that referenced it; later references to the same id do
     * not replace the entry.
     */
    internal val missingListItems: MutableMap<Long, Line> = mutableMapOf()

    private val eventStorage: EventStorage by inject()

    /**
     * Keyed by "structureId-structureVersion", for example "12-3"; a stored structure already has
     * its fields attached from StructureFieldDAO.
     */
    private val structureCache: MutableMap<String, Structure?> = mutableMapOf()

    /**
     * Depth-first: each detail contributes its own descendants' uuids before its own, and the root
     * id itself is excluded. With A → B → C, collecting A gives [C.uuid, B.uuid].
     */
    private fun collectDocumentUuids(id: Long): List<String> =
        DocumentDAO.getInstance().findDetails(id).flatMap { document ->
            collectDocumentUuids(document.id) + document.uuid
        }

    /**
     * The first page is turned into an Observable and each emitted page passes through
     * SubmissionPageLoader with the given reduce and cb.
     */
    internal fun Single<DAASubmissionArray>.chain(
        reduce: (List<DAASubmission>) -> Unit,
        cb: () -> Observable<DAASubmissionArray>
    ): Observable<DAASubmissionArray> =
        toObservable().concatMap(SubmissionPageLoader(reduce, cb))

    internal fun getMissingListItems() {
        // Skips the request entirely when no list item was found missing.
        if (missingListItems.isNotEmpty()) {
            // An error is swapped for an empty DAAListArray, so the subscription completes
            // normally; MissingListItemsCompletion runs on either outcome through doFinally.
            ApiDataRepository.getDeletedListItems(missingListItems.keys.toList())
                .doFinally(MissingListItemsCompletion.instance)
                .doOnSuccess(DeletedListItemsConsumer.instance)
                .onErrorReturnItem(DAAListArray())
                .subscribe()
        }
    }

    // Unchanged assigned documents are deleted, locally modified ones are requested again
    internal fun handleUnassignedSubmissions(submissions: List<DAASubmission>, cb: () -> Unit) {
        val submissionIds = submissions.map { it.id }
        // Collects field names from every submission into one flat list, so each structure handler
        // sees the names of all submissions, not only its own.
        val fieldNames = submissions.map { it.items?.map?.keys as Set<String> }.flatten()
        val detailUuids = mutableSetOf<String>()

        // Each received submission with a local document adds all of that document's nested detail
        // uuids to detailUuids.
        submissions.forEach { submission ->
            val document = DocumentDAO.getInstance().findByUuid(submission.id)
            if (document != null) {
                detailUuids.addAll(collectDocumentUuids(document.id))
            }
            // The same detailUuids set instance is later passed to UnassignedDocumentFilter.
            findOrLoadStructure(
                submission,
                UnassignedStructureHandler(submission.items?.map as Map<String, Any>, detailUuids, fieldNames)
            )
        }

        // Equal UTC millis means the document was not edited locally since the last server sync;
        // for example updatedAt 1000 and serverUpdatedAt 1000 is deleted, while 1500 against 1000
        // is re-requested.
        val (unchangedDocuments, modifiedDocuments) = DocumentDAO.getInstance().assignedDocuments
            .asSequence()
            .filter(UnassignedDocumentFilter(submissionIds, detailUuids))
            .partition { it.updatedAt.getUTCTimeInMillis() == it.serverUpdatedAt.getUTCTimeInMillis() }

        unchangedDocuments.forEach { DocumentDAO.getInstance().deleteWithDetails(it.id) }

        // Each refresh is subscribed asynchronously and is not awaited.
        modifiedDocuments.forEach { document ->
            ApiDataRepository.getSubmission(document.uuid)
                .subscribe(SubmissionRefreshConsumer.instance, SubmissionRefreshErrorConsumer.instance)
        }

        // Runs right after the deletions and after the refreshes are scheduled, possibly before
        // any refresh finishes.
        cb()
    }

    @Throws(ServiceException::class)
    internal fun saveLines(submission: DAASubmission, document: Document, structure: Structure) {
        // Every structure field gets a Line, reusing the stored one for this document and field or
        // creating a new one.
        structure.fields.forEach { structureField ->
            val line = LineDAO.getInstance().findByDocumentIdAndFieldId(document.id, structureField.id)
                ?: Line(document.id, structureField.id)

            val value = submission.items?.map?.get(structureField.name)

            // Null values and empty lists skip conversion, but the line is still persisted below,
            // keeping whatever value it already had.
            if (value != null && (value !is List<*> || value.isNotEmpty())) {
                when (structureField.type) {
                    // Value and label are both the raw value's toString, so a Double 5.0 becomes
                    // "5.0".
                    FieldType.EMAIL, FieldType.FORMULA, FieldType.PHONE_NUMBER, FieldType.STRING -> {
                        val text = submission.items?.map?.get(structureField.name).toString()
                        line.value = text
                        line.label = text
                    }

                    FieldType.BOOLEAN -> line.value = if (value as Boolean) "1" else "0"

                    // Truncates toward zero: 90.7 becomes "90".
                    FieldType.DURATION -> line.value = (value as Double).toLong().toString()

                    // The raw map is re-serialized to JSON with the shared Moshi adapter.
                    FieldType.LOCATION -> line.value = DAAConstants.moshi
                        .adapter(DAALocationField::class.java)
                        .toJson(DAALocationField(value as Map<String, Any>))

                    FieldType.USER -> {
                        val users = (value as List<Map<String, Any>>).map { DAAUser(it) }
                        // Value holds the comma-joined ids; the label drops users whose first and
                        // last names are both missing, since those format to a single space. Users
                        // (7, Ann, Lee) and (9, null, null) give value "7,9" and label "Ann Lee".
                        line.value = users.map { it.id }.joinToString(",")
                        line.label = users
                            .map { "%s %s".format(it.firstName ?: "", it.lastName ?: "") }
                            .filter { it != " " }
                            .joinToString(",")
                    }

                    FieldType.DATE -> {
                        // The server sends seconds, lines store milliseconds
                        val timestamp = ((value as Double) * 1000).toLong()
                        line.value = timestamp.toString()
                        line.label = DAConstants.DATE_FORMAT.format(timestamp)
                    }

                    FieldType.NUMBER -> {
                        // The label is always the Double's text; only the value depends on the
                        // mask.
                        val label = (value as Double).toString()
                        line.label = label
                        // "0.00" keeps 12.5 as "12.5"; "percent" turns 0.25 into "25.000", because
                        // BigDecimal scales 2 and 1 add up to 3; any other mask truncates 12.9 to
                        // "12".
                        line.value = when (structureField.formatMask) {
                            "0.00" -> label
                            "percent" -> BigDecimal.valueOf(value.toDouble())
                                .multiply(BigDecimal.valueOf(100.0))
                                .toString()
                            else -> value.toDouble().toInt().toString()
                        }
                    }

                    FieldType.SIGNATURE -> {
                        // Only the first file is used; first() cannot fail here because empty
                        // lists were excluded above.
                        val file = (value as List<Map<String, Any>>).map { DAAFileField(it) }.first()
                        val filepath = NetworkHelper.downloadFile(
                            Settings.getInstance().verticalMetier.shortName,
                            document.uuid,
                            file.id,
                            IOUtils.generateImageFilename(file.id)
                        )
                        // A failed download leaves the line's previous value untouched.
                        if (!TextUtils.isEmpty(filepath)) {
                            line.value = filepath
                        }
                    }

                    FieldType.ATTACHED_FILE -> {
                        val files = (value as List<Map<String, Any>>).map { DAAFileField(it) }
                        val filepaths = mutableListOf<String>()
                        // Each file is saved under a path built from the structure id, the field
                        // id and the file name.
                        files.forEach { file ->
                            val filepath = NetworkHelper.downloadAttachedFile(
                                Settings.getInstance().verticalMetier.shortName,
                                document.uuid,
                                file.id,
                                IOUtils.generateAttachedFilePath(
                                    structure.id.toString(),
                                    structureField.id.toString(),
                                    file.name
                                )
                            )
                            // Failed downloads are skipped, so if every download fails the value
                            // is "[]".
                            if (!TextUtils.isEmpty(filepath)) {
                                filepaths.add(filepath)
                            }
                        }
                        line.value = JSONArray(filepaths).toString()
                    }

                    FieldType.IMAGE -> {
                        val files = (value as List<Map<String, Any>>).map { DAAFileField(it) }
                        val images = JSONArray()
                        files.forEach { file ->
                            val image = JSONObject()
                            if (file.comment != null) {
                                image.put("comment", file.comment)
                            }
                            val filepath = NetworkHelper.downloadFile(
                                Settings.getInstance().verticalMetier.shortName,
                                document.uuid,
                                file.id,
                                IOUtils.generateImageFilename(file.id)
                            )
                            // An image whose download fails is dropped entirely, comment included.
                            if (!TextUtils.isEmpty(filepath)) {
                                image.put("filepath", filepath)
                                images.put(image)
                            }
                        }
                        // When no image was downloaded, the exception leaves the forEach, so no
                        // line is saved for this field or for any field after it.
                        if (images.optJSONObject(0) == null) {
                            throw ServiceException("No data in image JSON!")
                        }
                        line.value = images.toString()
                        // Parsed as (no cover yet and images present) or (this field is the
                        // structure's designated image field); the designated field therefore
                        // always replaces the cover.
                        if (document.imageFilePath == null && images.length() > 0
                            || structureField.name == structure.structureSettings?.image
                        ) {
                            document.imageFilePath = (images.get(0) as JSONObject).getString("filepath")
                            // Persisted immediately through updateWithServerUpdatedAt, separately
                            // from the line save.
                            DocumentDAO.getInstance().updateWithServerUpdatedAt(document)
                        }
                    }

                    FieldType.LIST -> {
                        val ids = mutableListOf<String>()
                        val captions = mutableListOf<String>()
                        (value as List<Number>).forEach { number ->
                            val itemId = number.toLong()
                            val item = ListItemDAO.getInstance().findByPrimaryKey(itemId)
                            // An item is accepted only if it exists locally and the field either
                            // has no listId or the item's rootId matches it.
                            if (item != null && (structureField.listId == null || structureField.listId == item.rootId)) {
                                ids.add(item.id.toString())
                                captions.add(item.caption ?: "")
                            }
                            // Items unknown locally are remembered to be requested later
                            if (item == null) {
                                if (!missingListItems.keys.contains(itemId)) {
                                    missingListItems[itemId] = line
                                }
                            }
                        }
                        // Ids and captions stay in parallel order: items 4 "Red" and 8 "Blue" give
                        // value "4,8" and label "Red,Blue".
                        line.value = ids.joinToString(",")
                        line.label = captions.joinToString(",")
                    }

                    FieldType.RELATION -> {
                        // All relations of this master and field are removed first and rebuilt
                        // from the received submissions, so the stored set matches the server.
                        val relationsToDelete = DocumentRelationDAO.getInstance()
                            .findByMasterAndStructureField(document.id, structureField.id)
                        relationsToDelete.forEach { DocumentRelationDAO.getInstance().delete(it.id) }

                        val relationValue = value as Map<String, Any>

                        val supports = (relationValue["supports"] as List<Map<String, Any>>?)
                            ?.map { DAASupportField(it) }

                        // Local supports whose uuid is missing from the received list lose their
                        // tiles directory and their references in relations, then are deleted.
                        // When the payload has no "supports" key, none are deleted.
                        SupportDAO.getInstance().getByMasterAndSf(document.id, structureField.id)
                            .filter { support -> supports != null && supports.none { it.id == support.uuid } }
                            .forEach { supportToDelete ->
                                File(supportToDelete.tilesSource).deleteRecursive()
                                DocumentRelationDAO.getInstance()
                                    .findAllByField("support_id", supportToDelete.id.toString(), null)
                                    .forEach { DocumentRelationDAO.getInstance().update(it.removeSupport()) }
                                SupportDAO.getInstance().delete(supportToDelete.id)
                            }

                        // Supports are saved before relations are built, so the uuid lookup for
                        // relation.supportId can find supports created in this pass.
                        supports?.forEach { supportField ->
                            var support = SupportDAO.getInstance().findFirstByField("uuid", supportField.id)
                            if (support == null) {
                                support = Support()
                                val tilesDir = File(IOUtils.getTilesFilesDir())
                                if (!tilesDir.exists()) {
                                    tilesDir.mkdirs()
                                }
                                // A new support's image is downloaded to a temporary file and
                                // split into tiles; if the download fails, the support is still
                                // saved without image or tiles paths.
                                val filepath = NetworkHelper.downloadFile(
                                    Settings.getInstance().verticalMetier.shortName,
                                    document.uuid,
                                    supportField.file.id,
                                    IOUtils.getTmpTileFileName()
                                )
                                if (!TextUtils.isEmpty(filepath)) {
                                    val source = ImageUtils.generateTiles(supportField.id, filepath)
                                    support.imgSource = source.path
                                    support.tilesSource = IOUtils.getTilesFilesDir() + File.separator + supportField.id
                                }
                                support.uuid = supportField.id
                                support.masterId = document.id
                                support.sfId = structureField.id
                            }
                            // Name and level are refreshed for existing supports as well as new
                            // ones.
                            support.name = supportField.name
                            support.level = supportField.position
                            SupportDAO.getInstance().createOrUpdate(support)
                        }

                        val relatedSubmissions = (relationValue["submissions"] as List<Map<String, Any>>?)
                            ?.map { DAARelationField(it) }

                        relatedSubmissions?.forEach { relationField ->
                            val subDocumentRef = Ref.ObjectRef<Document?>()
                            // A sub-document missing locally is fetched synchronously;
                            // RelatedSubmissionConsumer is given the ref, and the element is read
                            // only after the blocking call returns.
                            subDocumentRef.element = DocumentDAO.getInstance().findByUuid(relationField.id)
                            if (subDocumentRef.element == null) {
                                try {
                                    ApiDataRepository.getSubmission(relationField.id)
                                        .doOnSuccess(RelatedSubmissionConsumer(subDocumentRef, relationField))
                                        .doOnError(RelatedSubmissionErrorConsumer.instance)
                                        .blockingGet()
                                } catch (e: Exception) {
                                    // Already reported by doOnError; the sub-document stays null.
                                }
                            }

                            val localRelation = StructureFieldRelationsDAO.getInstance()
                                .findAllByField("structure_field_id", structureField.id.toString(), null)

                            val subDocument = subDocumentRef.element
                            if (subDocument != null && localRelation.isNotEmpty()) {
                                // Selects the field relation whose detail structure matches the
                                // sub-document's structure; without one, no relation is created.
                                val fieldRelation = localRelation.firstOrNull {
                                    StructureRelationDAO.getInstance()
                                        .findByPrimaryKey(it.relationId)
                                        .detailStructureId == subDocument.structureId
                                }
                                if (fieldRelation != null) {
                                    val relation = DocumentRelation(document.id, subDocument.id, fieldRelation.id)
                                    relation.count = relationField.count?.toLong()
                                    relation.x = relationField.x
                                    relation.y = relationField.y
                                    relation.supportIndex = relationField.index
                                    // The server's support uuid is mapped to the local support id;
                                    // an unknown uuid leaves supportId null.
                                    relation.supportId = relationField.supportId
                                        ?.let { SupportDAO.getInstance().findFirstByField("uuid", it) }
                                        ?.id
                                    DocumentRelationDAO.getInstance().create(relation)
                                }
                            }
                        }
                    }

                    else -> line.value = structureField.name
                }
            }

            // Saved whether or not the submission carried a value for this field.
            LineDAO.getInstance().createOrUpdate(line)
        }
    }

    internal fun saveSubmissionArray(submissionArray: List<DAASubmission>): Observable<DAASubmissionArray> {
        // A lazy sequence; contains below walks the ids only when a DocumentActivity is in the
        // foreground.
        val submissionIds = submissionArray.asSequence().map { it.id }
        val foregroundActivity = BaseApplication.getInstance().foregroundActivity

        // The document being edited is changed remotely: the user decides before saving
        if (foregroundActivity != null && foregroundActivity is DocumentActivity) {
            // If the open document was received or is assigned to the connected user, the dialog's
            // two tasks take over the whole array, and an empty observable means nothing is saved
            // now.
            if (submissionIds.contains(foregroundActivity.documentUuid)
                || DocumentDAO.getInstance().isAssignedToMe(foregroundActivity.documentUuid)
            ) {
                foregroundActivity.showAlteredCurrentDocumentDialog(
                    OpenDocumentFilterTask(submissionArray, foregroundActivity),
                    ReloadDocumentTask(foregroundActivity, submissionArray)
                )
                return Observable.empty()
            }
        }

        return createSaveObservable(submissionArray)
    }

    private fun findOrLoadStructure(
        submission: DAASubmission,
        cb: (Structure?) -> Unit
    ) {
        // Built from the structure id and version, matching the keys in structureCache.
        val cacheKey = submission.structureId.toString() + "-" + submission.structureVersion.toString()
        val structure = StructureDAO.getInstance()
            .findByIdAndVersion(submission.structureId, submission.structureVersion)

        when {
            // The structure is not in the local database, so it is loaded from the server with the
            // calling thread blocked; null is passed as the fallback, and the loaded result is not
            // cached here.
            structure == null -> runBlocking {
                StructureLoader.load(submission, cb, structure)
            }

            // The first use of a stored version attaches its fields and caches it; later uses skip
            // the field query but still run the DAO lookup above.
            structureCache[cacheKey] == null -> {
                StructureFieldDAO.getInstance()
                    .findAllByStructureIdAndVersion(submission.structureId, submission.structureVersion)
                    .forEach { field -> structure.addStructureField(field) }

                structureCache[cacheKey] = structure

                cb(structure)
            }

            else -> cb(structureCache[cacheKey])
        }
    }

    internal fun saveSubmission(
        submission: DAASubmission,
        cb: () -> Unit = NoOpAction
    ) {
        // Looked up before the document is rebuilt from the server data, so local-only attributes
        // can be carried over.
        val originalDocument = DocumentDAO.getInstance().findByUuid(submission.id)
        Timber.i("Saving ${submission.id}")

        val document = DocumentDAO.getInstance().fromDAASubmission(submission)

        // Keep the values of the existing local document
        if (originalDocument != null) {
            // Reusing the local id makes the save update the existing row instead of inserting a
            // new document.
            document.id = originalDocument.id
            document.sentAt = originalDocument.sentAt
            document.imageFilePath = originalDocument.imageFilePath
            document.type = originalDocument.type
            document.taskId = originalDocument.taskId
            document.nbNfcScansValidated = originalDocument.nbNfcScansValidated

            // The old lines are removed, so this document's lines are rebuilt from the submission
            // rather than merged.
            LineDAO.getInstance().deleteByField("document_id", document.id.toString())
        }

        // The connected user's elvotiaId, or null when no local user matches.
        val userId = LocalUserDAO.getInstance()
            .findByPrimaryKey(Settings.getInstance().connectedUser)?.elvotiaId

        findOrLoadStructure(submission, DocumentSyncUpdater(cb, document, submission, userId))
    }

    /**
     * fullSubmissionsList defaults to the same list as submissions; nothing runs until the
     * Observable.create result is subscribed.
     */
    internal fun createSaveObservable(
        submissions: List<DAASubmission>,
        fullSubmissionsList: List<DAASubmission> = submissions,
        onComplete: () -> Unit = NoOpAction
    ): Observable<DAASubmissionArray> =
        Observable.create(SubmissionSyncSubscriber(fullSubmissionsList, submissions, onComplete))

    fun save(): Single<DAASubmissionArray> {
        // Resets the missing items left over from a previous run.
        missingListItems.clear()

        val submissions = mutableListOf<DAASubmission>()
        val setOfMarkedDocuments = mutableListOf<String>()

        // Each marked document is unsubscribed one at a time with the thread blocked; only uuids
        // whose call succeeded are collected.
        eventStorage.getAllMarkedDocuments().forEach { documentUuid ->
            try {
                ApiDataRepository.unsubscribeSubmission(documentUuid)
                    .doOnSuccess {
                        setOfMarkedDocuments.add(documentUuid)
                    }
                    .doOnError(ErrorLogConsumer.instance)
                    .blockingGet()
            } catch (e: Exception) {
                // Already logged by doOnError; the uuid stays marked for the next run.
            }
        }

        // Only the successfully unsubscribed uuids are unmarked; failed ones stay marked for the
        // next run.
        eventStorage.removeMarkedDocuments(setOfMarkedDocuments)

        // Starts at page 0; SubmissionListCollector gathers every page into submissions, and
        // SaveArrayAction saves that collected list. single emits an empty DAASubmissionArray when
        // the stream produces nothing and fails if it produces more than one item.
        return ApiDataRepository.getAssignedSubmissions(0)
            .toObservable()
            .concatMap(
                SubmissionPageLoader(
                    reduce = SubmissionListCollector(submissions),
                    cb = SaveArrayAction(submissions)
                )
            )
            .single(DAASubmissionArray())
    }
}
