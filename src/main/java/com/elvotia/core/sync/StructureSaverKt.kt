/*
 * Returns Single.just(false) when the collection is empty; otherwise zips the Singles with cb and
 * composes FalseSingleTransformer.
 */
package com.elvotia.core.sync

import io.reactivex.Single

fun Collection<Single<*>>.zipIfNotEmpty(cb: (List<*>) -> Unit): Single<Boolean> = if (isEmpty()) Single.just(false)
else Single.zip(this, { cb(it.toList()) }).compose(FalseSingleTransformer)
