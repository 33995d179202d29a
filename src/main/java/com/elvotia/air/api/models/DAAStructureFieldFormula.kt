/*
 * Holds a formula value string alongside a list of field strings.
 */
package com.elvotia.air.api.models

data class DAAStructureFieldFormula(
    val value: String,
    val fields: List<String>
)
