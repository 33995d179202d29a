/*
 * Sends the FCM token to the server along with the device identifier, name, OS version and app
 * version. startIfPossible enqueues a one-time request only when a token exists; the request
 * requires a connected network and carries the token as input data. doWork then posts the token
 * and reports any error as RETRY rather than FAILURE.
 */
package com.elvotia.core.api.worker

import android.content.pm.PackageManager
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.Worker.WorkerResult as Result
import com.elvotia.air.api.ElvotiaApi
import com.elvotia.air.api.models.DAAPushKeyBody
import com.elvotia.core.data.DeviceDataRepository
import com.elvotia.core.settings.Settings
import io.reactivex.schedulers.Schedulers

class FCMTokenSendWorker : Worker() {

    @Throws(PackageManager.NameNotFoundException::class)
    override fun doWork(): Result {
        // result starts as SUCCESS, and only the doOnError callback changes it, to RETRY; the
        // blocking call below makes sure that callback has run before the return.
        var result = Result.SUCCESS
        val token = inputData.getString("FIREBASE_TOKEN_KEY", null) ?: ""
        val deviceIdentifier = Settings.getInstance().deviceIdentifier
        val deviceName = DeviceDataRepository.deviceName
        val osVersion = DeviceDataRepository.osVersion
        val version = "A1-" + DeviceDataRepository.getAppVersion()

        // Although subscribeOn and observeOn move the work to other schedulers, blockingGet makes
        // doWork wait until the post has finished.
        ElvotiaApi.postPushKey(DAAPushKeyBody(token, deviceIdentifier, deviceName, osVersion, version))
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.computation())
            .doOnError {
                // In case of error
                result = Result.RETRY
            }
            // blockingGet would rethrow the error, and WorkManager would record FAILURE instead of RETRY.
            .onErrorReturnItem(Unit)
            .blockingGet()

        return result
    }

    companion object {

        fun startIfPossible() {
            DeviceDataRepository.getFirebaseToken()?.let { token ->
                val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()

                val data = Data.Builder().putString("FIREBASE_TOKEN_KEY", token).build()

                val work = OneTimeWorkRequest.Builder(FCMTokenSendWorker::class.java)
                    .setConstraints(constraints)
                    .setInputData(data)
                    .build()

                // Enqueued as plain rather than unique work, so each call adds another request.
                WorkManager.getInstance().enqueue(work)
            }
        }

    }

}
