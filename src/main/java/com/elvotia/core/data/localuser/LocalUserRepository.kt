/*
 * Looks up the connected user by the id stored in settings; currentUserId is null when no user is
 * found.
 */
package com.elvotia.core.data.localuser

import com.elvotia.core.settings.Settings

class LocalUserRepository(val settings: Settings) {

    val currentUserId: Long?
        get() = currentUser?.elvotiaId

    val currentUser: LocalUser?
        get() = LocalUserDAO.getInstance().findByPrimaryKey(settings.connectedUser)
}
