/*
 * Carries one page of users and the next page number, read from the JSON key next_page.
 */
package com.elvotia.air.api.models

import com.squareup.moshi.Json

data class DAAUsers(
        val users: List<DAAUser>,
        @field:Json(name = "next_page")
        val nextPage: Int
)
