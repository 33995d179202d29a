/*
 * Holds a structure's representation image, value and list of field names.
 */
package com.elvotia.air.api.models

data class DAAStructureSettingsRepresentation(val image : String,
                                              val value : String,
                                              val fields : List<String>)
