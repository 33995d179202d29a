/*
 * Builds the token request body that Moshi writes as JSON: the primary constructor makes a
 * password grant, while the refresh-token constructor blanks both credentials and switches
 * grant_type.
 */
package com.elvotia.air.api.models

import com.squareup.moshi.Json

data class DAATokenBody constructor(
    private var username: String,
    private var password: String
) {

    // Infos de l'application
    @field:Json(name = "grant_type") private var grantType = "password"
    @field:Json(name = "refresh_token") private var refreshToken = ""

    @field:Json(name = "client_id")
    val clientId = "YOUR_CLIENT_ID"
    @field:Json(name = "client_secret")
    val clientSecret = "YOUR_CLIENT_SECRET"

    constructor(refreshToken: String): this("", "") {
        grantType = "refresh_token"
        this.refreshToken = refreshToken
    }

    /**
     * Prints only the username, keeping the password and tokens out of the string form.
     */
    override fun toString(): String = "DAATokenBody(username=$username)"
}
