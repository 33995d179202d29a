/*
 * Read and write flags of a permission, filled from the rights object.
 */
package com.elvotia.air.api.models

data class DAAPermissionRights(
    val read: Boolean,
    val write: Boolean
)
