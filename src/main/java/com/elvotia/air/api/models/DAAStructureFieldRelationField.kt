/*
 * Pairs a field string with a structure id string; neither is nullable.
 */
package com.elvotia.air.api.models

data class DAAStructureFieldRelationField(
    val field: String,
    val structureId: String
)
