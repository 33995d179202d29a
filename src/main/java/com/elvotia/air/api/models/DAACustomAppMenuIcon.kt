/*
 * Icon model whose type and value strings may both be null.
 */
package com.elvotia.air.api.models

import java.io.Serializable

data class DAACustomAppMenuIcon (
    val type: String?,
    val value: String?
) : Serializable
