/*
 * Pairs a user with its company in one value, and neither part may be null.
 */
package com.elvotia.air.api.models

data class DAAUserData(
    val user: DAAUser,
    val company: DAAUserCompany
)
