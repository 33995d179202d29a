package com.elvotia.core.data.model

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

/**
 * @property startState id of the starting [WorkflowState]
 */
@Entity(tableName = "workflow")
data class WorkflowProperties(
    @PrimaryKey
    val id: String,
    val startState: String
)
