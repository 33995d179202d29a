/*
 * Holds a Long structure id, unlike the string ids elsewhere, plus a color string.
 */
package com.elvotia.air.api.models

data class DAAStructureFieldStructureId(val structureId: Long, val color : String)
