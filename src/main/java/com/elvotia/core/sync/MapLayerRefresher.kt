/*
 * Ignores the submission array it receives, asks the view model's map layer repository to update
 * from remote, then emits true.
 */
package com.elvotia.core.sync

import com.elvotia.air.api.models.DAASubmissionArray
import io.reactivex.Single
import io.reactivex.functions.Function

internal class MapLayerRefresher(private val viewModel: SyncViewModel) : Function<DAASubmissionArray, Single<Boolean>> {
    override fun apply(it: DAASubmissionArray): Single<Boolean> {
        viewModel.mapLayerRepository.updateWithRemote()
        return Single.just(true)
    }
}
