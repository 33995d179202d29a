/*
 * Swaps the incoming Single for one that emits false; the incoming Single itself is not used.
 */
package com.elvotia.core.sync

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.SingleTransformer

internal object FalseSingleTransformer : SingleTransformer<Any, Boolean> {
    override fun apply(it: Single<Any>): SingleSource<Boolean> = Single.just(false)
}
