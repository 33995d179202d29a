/*
 * Wraps a decoded JSON object as a string-keyed map, possibly null.
 */
package com.elvotia.air.api.models

data class DAAItems(val map: Map<String, Any>?)
