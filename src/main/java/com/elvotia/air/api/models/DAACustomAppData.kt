/*
 * Serializable root data record read by Moshi that nests the banner, splash, menu, screen and
 * setting models; snake_case keys such as widget_spacing are bound through field-level Json
 * annotations, and only logo may be null.
 */
package com.elvotia.air.api.models

import com.squareup.moshi.Json
import java.io.Serializable

data class DAACustomAppData (
    @field:Json(name = "created_at") val createdAt: Long,
    @field:Json(name = "updated_at") val updatedAt: Long,
    val id: Long,
    val name: String,
    val logo: String?,
    val banner: DAACustomAppBanner,
    val splash: DAACustomAppSplash,
    val menus: List<DAACustomAppMenu>,
    val screens: List<DAACustomAppScreen>,
    val settings: List<DAACustomAppSetting>,
    val groups: List<Int>,
    @field:Json(name = "widget_spacing") val widgetSpacing: Int,
    @field:Json(name = "button_type") val buttonType: String,
    @field:Json(name = "label_overlay") val labelOverlay: Boolean
) : Serializable
