/*
 * Removes one stored local user's data: it resets that user's sync timestamps, destroys its
 * database, deletes its context files and finally deletes the user record.
 */
package com.elvotia.core.login.startup

import android.app.Application
import android.arch.lifecycle.AndroidViewModel

import com.elvotia.core.common.helpers.IOUtils
import com.elvotia.core.data.PictbaseDB
import com.elvotia.core.data.localuser.LocalUser
import com.elvotia.core.data.localuser.LocalUserDAO
import com.elvotia.core.settings.Settings

class DCMultiUsersViewModel(private val app: Application) : AndroidViewModel(app) {

    fun deleteUser(user: LocalUser) {
        Settings.getInstance().setLastStructureSynchronizationTimestamp(user.platformUrl, user.getDbId(), "0")
        Settings.getInstance().setLastTaskSynchronizationTimestamp(user.platformUrl, user.getDbId(), "0")
        PictbaseDB.getInstance().destroyDb(app, user)
        IOUtils.deleteUserContextFiles(user)
        // The record is deleted last, so the user object's URL and db id stay usable while the
        // earlier steps run.
        LocalUserDAO.getInstance().delete(user.id)
    }
}
