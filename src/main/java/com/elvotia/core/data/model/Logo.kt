/*
 * Describes a structure field's logo: its url, the ids of its owners and a local file name derived
 * from them.
 */
package com.elvotia.core.data.model

import com.elvotia.core.common.helpers.FileHelper

class Logo() : AbstractModel() {

    var url : String? = null

    var structureFieldId : Long? = null

    var structureId : Long? = null

    var fileName : String? = null

    constructor(structure: StructureField) : this() {
        url = structure.logoUrl
        structureFieldId = structure.id
        structureId = structure.structureId
        // Joins the structure id, the field id and the name guessed from the url with underscores,
        // e.g. "3_7_" followed by the guessed name.
        fileName = "${structure.structureId}_${structure.id}_${FileHelper.guessFileName(url)}"
    }

    override fun beforeCreate() {

    }

    override fun beforeUpdate() {

    }
}
