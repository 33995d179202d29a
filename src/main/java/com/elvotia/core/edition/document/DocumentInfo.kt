/*
 * Holds a document's identity and timestamps, and maps property names to them for lookup.
 */
package com.elvotia.core.edition.document

import com.elvotia.core.common.DAConstants

data class DocumentInfo(val number: Long?,
                        val uuid: String?,
                        val numberInStructure: Long = DAConstants.UNKNOWN_ID,
                        val created_at: Long?,
                        val updated_at: Long?) {

    fun getValueForProperty(property: String): Any? {
        // Matching ignores case. An unknown name gives null, the same as an unset property, so
        // callers cannot tell the two apart.
        return when (property.toLowerCase()) {
            "number" -> number
            "uuid" -> uuid
            "number_in_structure" -> numberInStructure
            "created_at" -> created_at
            "updated_at" -> updated_at
            else -> null
        }
    }
}
