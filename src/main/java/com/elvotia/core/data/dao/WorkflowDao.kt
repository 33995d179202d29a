/*
 * Room DAO that reads one workflow by its text id, returning null when no row matches.
 */
package com.elvotia.core.data.dao

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Query
import android.arch.persistence.room.Transaction
import com.elvotia.core.data.model.Workflow

@Dao
interface WorkflowDao {
    /**
     * Runs the read inside one transaction, so any related rows Room loads with it come from the
     * same snapshot.
     */
    @Transaction
    @Query("SELECT * FROM workflow WHERE id = :workflowId")
    fun loadWorkflow(workflowId: String) : Workflow?
}
