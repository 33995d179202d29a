/*
 * Mirrors the JSON shape of one right; the adapter reads its type tag.
 */
package com.elvotia.air.api.models

data class DAAStructureFieldAccessRightsGeneric(
    val type : String,
    val value : Boolean? = null,
    val ids : List<String>? = null
) : DAAStructureFieldAccessRightsType()
