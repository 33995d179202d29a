package com.elvotia.air.api.models

import retrofit2.HttpException

data class DAAError(
	var code: Int = 0,
	var message: String = "",
	var messageCode: DAAOAuthErrorValue = DAAOAuthErrorValue.NO_CODE,
	var errors: List<DAAError> = arrayListOf()
) {

	constructor(httpException: HttpException): this() {
		this.code = httpException.code()
		this.message = httpException.message ?: ""
		//L'enum sera mappé uniquement dans le cas où se trouve dans enum, sinon, il est déclaré dans la valeur NO_CODE.
		try {
			// valueOf needs the exact constant name, so only a message spelled like a constant
			// maps; anything else becomes NO_CODE.
			this.messageCode = DAAOAuthErrorValue.valueOf(httpException.message ?: "")
		}catch (e: IllegalArgumentException) {
			this.messageCode = DAAOAuthErrorValue.NO_CODE
		}
	}
}
