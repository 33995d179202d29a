/*
 * When a connectivity broadcast arrives, this starts a data sync if the device is online, no sync
 * is running and a user is logged in. It uploads documents and, when context sync is enabled,
 * refreshes unsubscriptions, then fetches and saves the user context.
 */
package com.elvotia.core.common.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.elvotia.core.common.application.BaseApplication
import com.elvotia.core.common.helpers.NetworkHelperKt.isConnected
import com.elvotia.core.settings.Settings
import com.elvotia.core.sync.UserContextSaver
import timber.log.Timber

class NetworkChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        isConnected {
            if (it && !BaseApplication.isSyncing() && Settings.getInstance().isLogged()) {
                // The syncing flag is set before any work so that later broadcasts skip while this
                // sync is under way.
                BaseApplication.setSyncing(true)
                Timber.i("Update data on network change")

                BaseApplication.getInstance().uploadDocuments()

                if (Settings.getInstance().isSynchroContext()) {
                    UserContextSaver.updateUnsubscriptions().subscribe(NoOpConsumer.instance, ErrorLogConsumer.instance)
                    UserContextSaver.getAndSave(ContextCountLogger)
                        .doFinally(ResetSyncAction.instance)
                        .subscribe(NoOpConsumer.instance, ErrorLogConsumer.instance)
                } else {
                    // The context branch hands ResetSyncAction to doFinally; this branch clears
                    // the flag directly instead.
                    BaseApplication.setSyncing(false)
                }
            }
        }
    }
}
