/*
 * Wraps a list of outgoing submissions under the property submissions.
 */
package com.elvotia.air.api.models

data class DAASubmissionArrayToSend(
    val submissions: List<DAASubmissionToSend>
)
