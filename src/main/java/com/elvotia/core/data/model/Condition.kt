/*
 * Holds a condition's name, uuid, cdt and fields. They are copied from a RemoteCondition, or taken
 * from an empty RemoteCondition and then overwritten from a DAAStructureCondition. The create and
 * update hooks are empty.
 */
package com.elvotia.core.data.model

import com.elvotia.air.api.models.DAAStructureCondition
import com.elvotia.core.api.remotemodel.RemoteCondition

data class Condition (private val remoteCondition : RemoteCondition) : AbstractModel() {
    var name: String? = remoteCondition.name
    var uuid: String? = remoteCondition.uuid
    var cdt: String? = remoteCondition.cdtJS
    var fields: List<String>? = remoteCondition.fields

    constructor() : this(RemoteCondition())

    constructor(cdt: DAAStructureCondition) : this() {
        name = cdt.name
        uuid = cdt.uuid
        this.cdt = cdt.cdt
        fields = cdt.fields
    }

    override fun beforeCreate() {

    }

    override fun beforeUpdate() {

    }
}
