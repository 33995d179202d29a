/*
 * OAuth error body whose error_description key maps to errorDescription; both fields have
 * defaults.
 */
package com.elvotia.air.api.models

import com.squareup.moshi.Json

data class DAAOAuthError(
    val error: String = "",
    @field:Json(name = "error_description")
    val errorDescription: String = ""
)
