package com.elvotia.air.api

import kotlin.jvm.internal.Ref

// Marks the shared flag as set when invoked.
internal class SetFlagAction(private val flag: Ref.BooleanRef) : () -> Unit {
    /**
     * This only ever sets the flag to true and never resets it.
     */
    override fun invoke() {
        flag.element = true
    }
}
