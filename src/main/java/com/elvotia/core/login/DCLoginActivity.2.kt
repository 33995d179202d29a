package com.elvotia.core.login

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.support.v4.app.Fragment

import androidx.navigation.NavOptions

import com.elvotia.core.R

const val EXTRA_LOGIN_ICON = "com.elvotia.air.core.LOGIN_ICON"

val navOptions: NavOptions = NavOptions.Builder()
    .setEnterAnim(R.anim.slide_in_right)
    .setExitAnim(R.anim.slide_out_left)
    .setPopEnterAnim(R.anim.slide_in_left)
    .setPopExitAnim(R.anim.slide_out_right)
    .build()

val navOptionsReverse: NavOptions = NavOptions.Builder()
    .setEnterAnim(R.anim.slide_in_left)
    .setExitAnim(R.anim.slide_out_right)
    .setPopEnterAnim(R.anim.slide_in_right)
    .setPopExitAnim(R.anim.slide_out_left)
    .build()

/**
 * Scoped to the activity, so all its fragments share one view model instance.
 */
fun Fragment.getLoginStateVM(): DCLoginStateViewModel {
    return ViewModelProviders.of(requireActivity()).get(DCLoginStateViewModel::class.java)
}

/**
 * Observes with the fragment as lifecycle owner; null emissions are skipped, and cb runs with the
 * state as receiver.
 */
fun Fragment.onLoginStateUpdate(cb: DCLoginStateViewModel.DCLoginState.() -> Unit) {
    getLoginStateVM().loginState.observe(this, Observer {
        it?.let {
            cb(it)
        }
    })
}
