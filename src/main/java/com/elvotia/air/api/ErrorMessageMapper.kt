package com.elvotia.air.api

import com.elvotia.air.api.models.DAAError

/**
 * Maps an error to its message alone.
 */
internal object ErrorMessageMapper: (DAAError) -> String {
    override fun invoke(it: DAAError): String {
        return it.message
    }
}
