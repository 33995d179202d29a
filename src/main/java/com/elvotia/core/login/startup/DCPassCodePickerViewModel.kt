/*
 * Checks a typed passcode against a user stored on the device and, if it fits, restores that
 * user's session. endWithSync compares MultiUserHelper.decrypt of the salt and code with dbId. It
 * then finds a device account with the same email, sets API credentials and fills Settings before
 * onSuccess.
 */
package com.elvotia.core.login.startup

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import com.elvotia.air.api.ElvotiaApi
import com.elvotia.air.api.models.DAAVertical
import com.elvotia.core.common.application.BaseApplication
import com.elvotia.core.data.ApiDataRepository
import com.elvotia.core.data.localuser.LocalUserDAO
import com.elvotia.core.login.multiuser.MultiUserHelper
import com.elvotia.core.settings.Settings
import org.jetbrains.anko.accountManager

class DCPassCodePickerViewModel(private val app: Application) : AndroidViewModel(app) {

    val maxPassCodeSize = 4

    fun endWithSync(
        userDbId: Long,
        passCode: String,
        onSuccess: (passCode: String) -> Unit,
        onError: () -> Unit
    ): Boolean {
        // No stored user gives false, and neither callback runs.
        LocalUserDAO.getInstance().findByPrimaryKey(userDbId)?.let {
            if (MultiUserHelper.decrypt(it.salt, passCode) == it.dbId) {
                val accountManager = app.accountManager
                val account = accountManager.getAccountsByType(BaseApplication.getAccountType()).firstOrNull { account -> account.name.toLowerCase() == it.email.toLowerCase() }

                // With no matching account, true is returned without a callback.
                account?.let { account ->
                    val password = accountManager.getPassword(account)
                    ElvotiaApi.setCredentials(it.email, password)

                    val metier = DAAVertical(it.verticalMetier)
                    Settings.getInstance().connectedUser = it.id
                    Settings.getInstance().connectedUserEmail = it.email
                    Settings.getInstance().deviceId = it.dbId
                    Settings.getInstance().appId = it.appId
                    Settings.getInstance().setVerticalMetier(metier)
                    ApiDataRepository.setPlatformUrl(it.platformUrl)
                    onSuccess(passCode)
                }
                return true
            }
            onError()
            return true
        }
        return false
    }

}
