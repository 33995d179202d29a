/*
 * Holds a condition record whose four properties may all be null.
 */
package com.elvotia.air.api.models

data class DAAStructureCondition(
    val uuid : String?,
    val name : String?,
    val cdt : String?,
    val fields : List<String>?
)
