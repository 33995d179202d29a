/*
 * Holds one map layer record: id, name, active flag, file, settings and two Long timestamps.
 */
package com.elvotia.air.api.models

data class DAAMapLayerItem(
    val id: Int,
    val name: String,
    val active: Boolean,
    val file: DAAMapLayerFile,
    val settings: DAAMapLayerSettings,
    val created_at: Long,
    val updated_at: Long
)
