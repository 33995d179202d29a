/*
 * Merges an API permission list into the stored permissions, which are loaded once before the
 * loop. A matching stored record has its read and write flags updated; otherwise a new record is
 * created. Stored records that are missing from the response are left as they are.
 */
package com.elvotia.core.sync

import com.elvotia.air.api.models.DAAPermissionArray
import com.elvotia.core.data.dao.PermissionDAO

object PermissionSaver {
    fun save(permissionArray: DAAPermissionArray) {
        PermissionDAO.getInstance().findAll().let { oldPermissionArray ->
            permissionArray.permissions.forEach { newPermission ->
                oldPermissionArray.find {
                    // Structure permissions match on resourceId and channel permissions on
                    // resourceChannel; any other resourceType never matches, so it always takes
                    // the create branch.
                    when (newPermission.resourceType) {
                        "structure" -> newPermission.resourceId == it.resourceId
                        "submission_channel" -> newPermission.resourceId == it.resourceChannel
                        else -> false
                    }
                }.let {
                    if (it != null) {
                        // Skips the update call when both flags already agree.
                        if (it.isRead != newPermission.rights.read || it.isWrite != newPermission.rights.write) {
                            it.isRead = newPermission.rights.read
                            it.isWrite = newPermission.rights.write
                            //on update
                            PermissionDAO.getInstance().update(it)
                        }
                    } else {
                        //on create
                        PermissionDAO.getInstance().create(PermissionDAO.getInstance().fromDAAPermission(newPermission))
                    }
                }
            }
        }
    }
}
