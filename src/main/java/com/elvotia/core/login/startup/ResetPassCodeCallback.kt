/*
 * Callback that re-enters the pass code picker without animation, then sets the shared isDone flag
 * to true.
 */
package com.elvotia.core.login.startup

import com.elvotia.core.R
import kotlin.jvm.internal.Ref

internal class ResetPassCodeCallback(private val fragment: DCPassCodePickerFragment, private val isDone: Ref.BooleanRef) : () -> Unit {
    override fun invoke() {
        fragment.navigateTo(R.id.DCPassCodePickerFragment, animate = false)
        isDone.element = true
    }
}
