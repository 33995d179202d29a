/*
 * Carries only the String id of one submission to send.
 */
package com.elvotia.air.api.models

data class DAASubmissionToSend(
    val id: String
)
