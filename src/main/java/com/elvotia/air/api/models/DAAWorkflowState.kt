/*
 * Describes one workflow state with an id and a name; the color and the end flag may be null.
 */
package com.elvotia.air.api.models

data class DAAWorkflowState(
        val id: String,
        val name: String,
        val color: String?,
        val end: Boolean?
)
