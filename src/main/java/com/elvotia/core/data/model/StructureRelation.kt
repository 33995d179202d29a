/*
 * Describes a link from a master structure to a detail structure with a name, a color and
 * capability flags; the secondary constructor builds one from a StructureField entry, and
 * beforeCreate and beforeUpdate do nothing.
 */
package com.elvotia.core.data.model

data class StructureRelation(
        var masterStructureId: Long,
        var detailStructureId: Long,
        var masterStructureVersion: Int = 0,
        var name: String = "",
        var color: String = "",
        var isCreate: Boolean = false,
        var isSelect: Boolean = false,
        var isEdit: Boolean = false,
        var isMulti: Boolean = false,
        var isGridview: Boolean = false,
        var isCountable: Boolean = false,
        var isSupportPos: Boolean = false
) : AbstractModel() {

    /**
     * Takes the index-th entry of detailStructureId: its key becomes the detail structure id and
     * its value the color, or an empty string when null; e.g. entry (12, "red") gives detail id 12
     * and color "red".
     */
    constructor(structureFieldV2: StructureField, index: Int, structureVersion: Int) : this(structureFieldV2.structureId,
            structureFieldV2.detailStructureId.keyAt(index).toLong(), structureVersion,
            structureFieldV2.name,
            structureFieldV2.detailStructureId.valueAt(index) ?: "",
            structureFieldV2.isCreate,
            structureFieldV2.isSelect,
            structureFieldV2.isEdit,
            structureFieldV2.isMultiple,
            structureFieldV2.isGrid,
            structureFieldV2.isCountable,
            structureFieldV2.isSupport
    )

    override fun beforeCreate() {
    }

    override fun beforeUpdate() {
    }

}
