/*
 * Names a page layout, flags it active or hidden, and lists item positions.
 */
package com.elvotia.air.api.models

import java.io.Serializable

data class DAACustomAppScreenLayout(
    val name: String,
    val active: Boolean,
    val hidden: Boolean,
    val layout: List<DAACustomAppScreenLayoutItem>
): Serializable
