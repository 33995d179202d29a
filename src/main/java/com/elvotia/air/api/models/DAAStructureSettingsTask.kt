/*
 * Holds a structure's task settings: start and end dates, the delay from JSON key "delay_late", an
 * enable flag, field names and nfc.
 */
package com.elvotia.air.api.models

import com.squareup.moshi.Json

data class DAAStructureSettingsTask(val dates : DAAStructureSettingsTaskDates,
                                    @field:Json(name = "delay_late")
                                    val delayLate : Int,
                                    val enable : Boolean,
                                    val fields : List<String>,
                                    val nfc : String)
