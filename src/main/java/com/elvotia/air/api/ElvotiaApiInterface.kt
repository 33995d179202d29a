/*
 * Callback contract through which a refreshed token is handed to an implementer.
 */
package com.elvotia.air.api

import com.elvotia.air.api.models.DAAToken

interface ElvotiaApiInterface {
    fun onTokenRefresh(token: DAAToken)
}
