package com.elvotia.core.data.model

/**
 * StructureFieldRelations
 *
 * Link fields to structure relations
 *
 */
data class StructureFieldRelations(var sfId:Long = 0, var relationId:Long = 0): AbstractModel() {

    /**
     * Nothing to prepare before persisting. Both ids default to 0.
     */
    override fun beforeCreate() {
    }

    override fun beforeUpdate() {
    }

}
