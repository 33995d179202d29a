/*
 * Callback that ignores its string argument and calls fragment.end().
 */
package com.elvotia.core.login.startup

internal class PassCodeEndCallback(private val fragment: DCPassCodePickerFragment) : (String) -> Unit {
    override fun invoke(it: String) {
        fragment.end()
    }
}
