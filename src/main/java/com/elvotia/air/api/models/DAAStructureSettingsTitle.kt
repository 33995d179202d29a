/*
 * Holds a structure title's value string and a list of field names.
 */
package com.elvotia.air.api.models

data class DAAStructureSettingsTitle(val value : String,
                                     val fields: List<String>)
