/*
 * Room DAO for workflow states, using only the shared insert, update and delete.
 */
package com.elvotia.core.data.dao

import android.arch.persistence.room.Dao
import com.elvotia.core.data.dao.database.RoomBaseDao
import com.elvotia.core.data.model.WorkflowState

@Dao
interface WorkflowStateDao : RoomBaseDao<WorkflowState>
