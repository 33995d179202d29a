/*
 * Status values a Resource carries: loaded, failed, or still loading.
 */
package com.elvotia.core.common.helpers

enum class ResourceStatus {
    SUCCESS,
    ERROR,
    PENDING
}
