/*
 * Converts an OAuth error into DAAError: invalid_client maps to code 401, any other error to 400,
 * and only invalid_grant gets a message code other than NO_CODE.
 */
package com.elvotia.air.api.models

//-------------------------------------------------------------
//Oauth error
//-------------------------------------------------------------
fun DAAOAuthError.toDAAError(): DAAError {
	val code = when (this.error) {
		"invalid_client" -> 401
		else -> 400
	}
	val errorValue = when (this.error) {
		"invalid_grant" -> DAAOAuthErrorValue.INVALID_GRANT
		else -> DAAOAuthErrorValue.NO_CODE
	}

	return DAAError(code = code, message = errorDescription, messageCode = errorValue)
}
