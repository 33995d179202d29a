/*
 * Dispatches incoming FCM data messages by their event key. A message is first filtered: when it
 * carries vertical, base_url or user_email, each must equal the current Settings value ignoring
 * case, or the whole message is dropped. Debug events switch verbose logging on or off.
 * Notification events post a notification, which may be linked to an imported submission. Sync
 * events go to a lazily created executor that starts a unique worker for each event type, and they
 * are ignored while the user is logged out or a sync is already flagged.
 */
package com.elvotia.core.api.worker

import android.app.PendingIntent
import android.net.Uri
import android.os.Bundle
import com.elvotia.air.events.ElvotiaAirEvents
import com.elvotia.core.api.servicetask.ImportSubmissionTask
import com.elvotia.core.common.application.BaseApplication
import com.elvotia.core.common.extensions.createIntentWithBackStack
import com.elvotia.core.data.dao.DocumentDAO
import com.elvotia.core.edition.document.DocumentActivity
import com.elvotia.core.services.DCNotificationManager
import com.elvotia.core.settings.Settings
import timber.log.Timber

object FCMService {

    /**
     * Maps each sync event name to the worker class started for it; an event name missing from
     * this map starts nothing.
     */
    private val eventWorkers = mapOf(
        "context_changed" to FCMContextChangedWorker::class.java,
        "tasks_changed" to FCMTasksChangedWorker::class.java,
        "submission_assigned" to FCMSubmissionAssignedWorker::class.java
    )

    /**
     * Built on first use through ExecutorFactory, so the pool exists only once a sync event has
     * been dispatched.
     */
    private val executor by lazy(ExecutorFactory)

    /**
     * Every message is recorded in the analytics events and the log before any filtering,
     * including messages later dropped.
     */
    fun onMessageReceived(data: Map<String, String>) {
        ElvotiaAirEvents.log("FCM_NEW_MESSAGE", data.toString())

        Timber.i("FCM message received: %s", data.toString())

        // A message without an event key is logged and otherwise ignored.
        data["event"]?.let { event ->

            // Check the information matches current settings
            data["vertical"]?.let {
                // A missing key skips this check; only a value that is present but different drops
                // the message, and the return leaves onMessageReceived entirely.
                if (it.toLowerCase() != Settings.getInstance().verticalMetier.shortName.toLowerCase()) {
                    Timber.w("Not the same vertical: %s != %s", it, Settings.getInstance().verticalMetier.shortName)
                    return
                }
            }

            data["base_url"]?.let {
                if (it.toLowerCase() != Settings.getInstance().platformURL.toLowerCase()) {
                    Timber.w("Not the same base URL: %s != %s", it, Settings.getInstance().platformURL)
                    return
                }
            }

            data["user_email"]?.let {
                // connectedUserEmail may be null, and a non-null string never equals null, so any
                // message naming a user is dropped while nobody is connected.
                if (it.toLowerCase() != Settings.getInstance().connectedUserEmail?.toLowerCase()) {
                    Timber.w("Not the same user email: %s != %s", it, Settings.getInstance().connectedUserEmail)
                    return
                }
            }

            when (event) {
                "enable_debug" -> {
                    // A missing or non-numeric timeout falls back to 300: "60" gives 60, while
                    // "abc" gives 300.
                    val timeout = data["timeout"]?.toIntOrNull() ?: 300
                    BaseApplication.getInstance().setLogLevelToVerbose(timeout)
                }
                "disable_debug" -> BaseApplication.getInstance().unsetLogLevelToVerbose()

                "action_notification_mobile" -> {
                    val title = data["title"]
                    val content = data["body"]
                    val linkUrl = data["link_url"]

                    // A notification needs a title or a body; a missing one is sent as an empty
                    // string.
                    if (title != null || content != null) {
                        BaseApplication.getInstance().applicationContext.also { context ->
                            // Try to display Notification by intent link
                            var intent: PendingIntent? = null

                            if (linkUrl != null) {

                                try {
                                    val uri = Uri.parse(linkUrl)
                                    // Only links whose host is submission get a click intent; any
                                    // other link, or a parse failure, leaves intent null and the
                                    // notification is still posted without it.
                                    if (uri.host == "submission") {
                                        // A last path segment equal to submission counts as a
                                        // missing UUID; the exception is caught below and only
                                        // logged.
                                        if (uri.lastPathSegment == "submission") {
                                            throw IllegalStateException("Cannot handle a submission Uri without UUID (current : $uri)")
                                        }
                                        // The submission is imported first, then a
                                        // DocumentActivity intent is built, carrying the same
                                        // segment under DOCUMENT_UUID.
                                        ImportSubmissionTask(context, uri.lastPathSegment).perform()
                                        val bundle = Bundle()
                                        bundle.putString("DOCUMENT_UUID", uri.lastPathSegment)
                                        intent = context.createIntentWithBackStack(DocumentActivity::class.java, bundle)
                                    }
                                } catch (error: Exception) {
                                    Timber.e(error)
                                }
                            }

                            DCNotificationManager.sendUpdateNotification(
                                context,
                                32,
                                title ?: "",
                                content ?: "",
                                intent = intent
                            )

                        }
                    }
                }

                "context_changed", "submission_assigned", "tasks_changed" -> if (Settings.getInstance().isLogged && !BaseApplication.isSyncing()) {
                    // submission_assigned is skipped when DocumentDAO reports that the assigned
                    // document was updated by this user; the other two events always proceed once
                    // logged in and not syncing.
                    if (event != "submission_assigned" || !DocumentDAO.getInstance().isAssignedDocumentUpdatedByMe(data)) {
                        // The event name is handed to the executor along with the task, and the
                        // task starts the worker class looked up in eventWorkers.
                        executor.execute(event) { eventWorkers[event]?.let { WorkerStarter.startUniqueWorker(it) } }
                    }
                }

                else -> Timber.i("Unknown/unsupported FCM event: %s", event)
            }
        }
    }

}
