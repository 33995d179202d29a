/*
 * Holds condition UUIDs and enabled, read-only and required flags, all nullable.
 */
package com.elvotia.core.data.model

data class StructureFieldOldRights(
        val conditionsUuids: List<String>?,
        val enabled: Boolean?,
        val readOnly: Boolean?,
        val required: Boolean?
)
