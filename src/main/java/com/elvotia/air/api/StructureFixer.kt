package com.elvotia.air.api

import com.elvotia.air.api.models.DAAStructureArray
import io.reactivex.functions.Consumer

/**
 * Some responses fill only structure. Copying it into structures lets callers read a single field,
 * as ElvotiaApi.getStructureAsync does.
 */
internal object StructureFixer : Consumer<DAAStructureArray> {
    override fun accept(array: DAAStructureArray) {
        @Suppress("SENSELESS_COMPARISON")
        if (array.structures == null && array.structure != null) {
            array.structures = array.structure
        }
    }
}
