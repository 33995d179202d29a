/*
 * Room entity for a user that can be built from a remote DAAUser, filling gaps with defaults, and
 * written out as a partial JSON object.
 */
package com.elvotia.core.data.model

import android.arch.persistence.room.Embedded
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey
import com.elvotia.air.api.models.DAAUser
import com.elvotia.air.api.models.DAAUserSettings
import com.elvotia.core.common.extensions.colorGenerator
import java.util.Date
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Entity(tableName = "users")
data class User(
    @PrimaryKey
    val id: Long,
    val email: String,
    val groups: List<Int>,
    val active: Boolean = false,
    val firstName : String ="",
    val lastName: String="",
    val createdAt: Date,
    val updatedAt: Date,

    @Embedded
    val settings: DAAUserSettings?
){
    /**
     * Declared in the body, so the data class's equals, hashCode and copy ignore it, and a copy
     * recomputes it from the email.
     */
    var color = colorGenerator.getColor(email)

    /**
     * Missing remote values become empty strings or false, groups lists groups then systemGroups
     * with duplicates kept, and a null timestamp becomes the current time.
     */
    constructor(source: DAAUser): this(
        id = source.id,
        email = source.email ?: "",
        groups = source.groups.orEmpty() + source.systemGroups.orEmpty(),
        active = source.active ?: false,
        firstName = source.firstName ?: "",
        lastName = source.lastName ?: "",
        createdAt = Date(source.createdAt ?: Date().time),
        updatedAt = Date(source.updatedAt ?: Date().time),
        settings = source.settings
    )

    @Throws(JSONException::class)
    fun toJsonObject(): JSONObject {
        // Leaves out createdAt, updatedAt, settings and color.
        return JSONObject().apply {
            put("id", id)
            put("email", email)
            put("groups", JSONArray(groups))
            put("active", active)
            put("firstName", firstName)
            put("lastName", lastName)
        }
    }
}
