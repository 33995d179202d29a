/*
 * Holds a structure's settings as Moshi reads them from JSON, nesting representation, task and
 * title objects; the JSON keys "cloneable_fields" and "functionnalStatus" fill cloneableFields and
 * functionalStatus.
 */
package com.elvotia.air.api.models

import com.squareup.moshi.Json

/**
 * Image is the only nullable property; every other property is declared non-null.
 */
data class DAAStructureSettings(@field:Json(name = "cloneable_fields") val cloneableFields : List<String>,
                                val color : String,
                                val description : String,
                                val firstLevel : Boolean,
                                @field:Json(name = "functionnalStatus") val functionalStatus : String,
                                val icon : String,
                                val image : String?,
                                val location : String,
                                val representation : DAAStructureSettingsRepresentation,
                                val tags : List<String>,
                                val task : DAAStructureSettingsTask,
                                val title :DAAStructureSettingsTitle)
