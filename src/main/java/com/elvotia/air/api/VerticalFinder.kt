package com.elvotia.air.api

import com.elvotia.air.api.models.DAAVertical
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function

/**
 * Picks the vertical whose short name is [shortName]; fails with NoSuchElementException when the
 * user is not a member of it.
 */
internal class VerticalFinder(private val shortName: String) : Function<List<DAAVertical>, SingleSource<DAAVertical>> {
    override fun apply(verticals: List<DAAVertical>): SingleSource<DAAVertical> {
        val vertical = verticals.firstOrNull { it.shortName == shortName }
        return if (vertical != null) Single.just(vertical) else Single.error(NoSuchElementException("No vertical $shortName"))
    }
}
