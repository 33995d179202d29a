/*
 * Wraps a value with its load status and an optional error message; the pending and error
 * factories can still carry previously loaded local data.
 */
package com.elvotia.core.common.helpers

data class Resource<out T>(val data: T? = null, val status: ResourceStatus, val error: String? = null) {
    companion object {
        fun <T> success(data: T): Resource<T> = Resource(data, ResourceStatus.SUCCESS)
        fun <T> pending(localData: T? = null): Resource<T> = Resource(localData, ResourceStatus.PENDING)
        fun <T> error(error: String, localData: T? = null): Resource<T> = Resource(localData, ResourceStatus.ERROR, error)
    }
}
