package com.elvotia.air.api.models

import com.squareup.moshi.Json

/**
 * The map constructor needs id as a Double and truncates it to Long, so a missing id throws.
 * Timestamps may be any number and are truncated to Long. List element types go unchecked until the
 * elements are read.
 */
data class DAAUser constructor(
    val id: Long,
    val email: String?,
    val groups: List<Int>?,
    @field:Json(name = "system_groups") val systemGroups: List<Int>?,
    val active: Boolean?,
    @field:Json(name = "first_name") val firstName: String?,
    @field:Json(name = "last_name") val lastName: String?,
    @field:Json(name = "created_at") val createdAt: Long?,
    @field:Json(name = "updated_at") val updatedAt: Long?,
    val settings: DAAUserSettings?
) {

    // Construction depuis une Map (l'id y est un Double)
    @Suppress("UNCHECKED_CAST")
    constructor(map: Map<String, Any?>): this(
        id = (map["id"] as Double).toLong(),
        email = map["email"] as String?,
        groups = map["groups"] as List<Int>?,
        systemGroups = map["system_groups"] as List<Int>?,
        active = map["active"] as Boolean?,
        firstName = map["first_name"] as String?,
        lastName = map["last_name"] as String?,
        createdAt = (map["created_at"] as Number?)?.toLong(),
        updatedAt = (map["updated_at"] as Number?)?.toLong(),
        settings = (map["settings"] as Map<String, Any?>?)?.let { DAAUserSettings(it["locale"] as String?, it["pin"] as String?, it["phone"] as String?) }
    )
}
