/*
 * Moshi fills this Serializable model, mapping JSON created_at and updated_at onto the two Long
 * timestamp fields.
 */
package com.elvotia.air.api.models

import com.squareup.moshi.Json

import java.io.Serializable

data class DAACustomAppSplash(
	@field:Json(name = "created_at")
	val createdAt: Long,
	@field:Json(name = "updated_at")
	val updatedAt: Long,
	val image: String,
	val active: Boolean,
	val color: String,
	val aspect: String
): Serializable
