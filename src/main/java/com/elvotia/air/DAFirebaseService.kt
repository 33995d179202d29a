package com.elvotia.air

import com.elvotia.core.api.worker.FCMService
import com.elvotia.core.api.worker.FCMTokenSendWorker
import com.elvotia.core.data.DeviceDataRepository
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Forwards Firebase messages and refreshed tokens to the core services.
 */
class DAFirebaseService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        super.onMessageReceived(remoteMessage)

        // Messages without a data map are dropped. Only the data payload is forwarded, not the
        // notification part.
        remoteMessage?.data?.let {
            FCMService.onMessageReceived(it)
        }
    }

    override fun onNewToken(refreshedToken: String?) {
        super.onNewToken(refreshedToken)

        // A null token is stored as is and replaces the previous value.
        DeviceDataRepository.setFirebaseToken(refreshedToken)
        // Registers the new token with the server.
        FCMTokenSendWorker.startIfPossible()
    }
}
