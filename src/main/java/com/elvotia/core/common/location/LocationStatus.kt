/*
 * States LastLocationLiveData publishes: a fix, no provider, or waiting.
 */
package com.elvotia.core.common.location

enum class LocationStatus {
    SUCCESS,
    MISSING_LOCATION_PROVIDER,
    PENDING
}
