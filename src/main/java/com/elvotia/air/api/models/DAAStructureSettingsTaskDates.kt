/*
 * Holds the start and end strings of a task's date range.
 */
package com.elvotia.air.api.models

data class DAAStructureSettingsTaskDates(val start : String,
                                         val end : String)
