/*
 * Room DAO for workflow properties, using only the shared insert, update and delete.
 */
package com.elvotia.core.data.dao

import android.arch.persistence.room.Dao
import com.elvotia.core.data.dao.database.RoomBaseDao
import com.elvotia.core.data.model.WorkflowProperties

@Dao
interface WorkflowPropertiesDao : RoomBaseDao<WorkflowProperties>
