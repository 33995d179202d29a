package com.elvotia.air.api.models

/**
 * Représente une information de transition
 */
data class DAATransition(
    val id: String,
    val from: String,
    val to: String,
    val label: String?
)
