package com.elvotia.core.data.model

/**
 * Photo
 *
 * A photo file path with an optional comment.
 */
data class Photo(val filepath: String, var comment: String? = null) {

}
