package com.elvotia.core.sync

import com.elvotia.core.api.remotemodel.FieldType
import com.elvotia.core.data.model.Structure

/**
 * Adds to detailUuids the uuids of the submissions that the relation fields of one submission
 * point to (only fields named in fieldNames), so those detail documents are kept.
 */
internal class UnassignedStructureHandler(
    private val items: Map<String, Any>,
    private val detailUuids: MutableSet<String>,
    private val fieldNames: List<String>
) : (Structure?) -> Unit {

    override fun invoke(structure: Structure?) {
        structure?.fields
            ?.filter { it.type == FieldType.RELATION && it.name in fieldNames }
            ?.forEach { field ->
                ((items[field.name] as? Map<*, *>)?.get("submissions") as? List<*>)?.forEach { related ->
                    ((related as? Map<*, *>)?.get("id") as? String)?.let { detailUuids.add(it) }
                }
            }
    }
}
