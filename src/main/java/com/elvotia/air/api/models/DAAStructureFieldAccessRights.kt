/*
 * Groups the visible, editable and required rights, each typed by the sealed rights class.
 */
package com.elvotia.air.api.models

data class DAAStructureFieldAccessRights(
    val visible : DAAStructureFieldAccessRightsType,
    val editable : DAAStructureFieldAccessRightsType,
    val required : DAAStructureFieldAccessRightsType
)
