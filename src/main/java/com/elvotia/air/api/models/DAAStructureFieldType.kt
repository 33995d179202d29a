/*
 * Lists the field kinds. Each @Json name is the exact string Moshi reads and writes, so renaming a
 * constant leaves the JSON unchanged, while changing a @Json name stops old values from matching.
 */
package com.elvotia.air.api.models

import com.squareup.moshi.Json

enum class DAAStructureFieldType {
    @Json(name = "file")
    FILE,
    @Json(name = "boolean")
    BOOLEAN,
    @Json(name = "date")
    DATE,
    @Json(name = "duration")
    DURATION,
    @Json(name = "email")
    EMAIL,
    @Json(name = "formula")
    FORMULA,
    @Json(name = "image")
    IMAGE,
    @Json(name = "label")
    LABEL,
    @Json(name = "list")
    LIST,
    @Json(name = "listItem")
    LISTITEM,
    @Json(name = "location")
    LOCATION,
    @Json(name = "logo")
    LOGO,
    @Json(name = "number")
    NUMBER,
    @Json(name = "separator")
    SEPARATOR,
    @Json(name = "phone")
    PHONE,
    @Json(name = "relation")
    RELATION,
    @Json(name = "relationItem")
    RELATIONITEM,
    @Json(name = "signature")
    SIGNATURE,
    /**
     * This wire name is all lower case, unlike the camel-case listItem and relationItem.
     */
    @Json(name = "statictext")
    STATICTEXT,
    @Json(name = "string")
    STRING,
    @Json(name = "user")
    USER
}
