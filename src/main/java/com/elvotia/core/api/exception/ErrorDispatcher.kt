/*
 * Carries error messages to a screen. dispatchError wraps a message in an Event and posts it to a
 * LiveData, which errorLiveData exposes read-only. processErrorEvent shows the content of a
 * received event as a long error snackbar on the given activity, and shows nothing when the event
 * or its content is null.
 */
package com.elvotia.core.api.exception

import android.app.Activity
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.support.design.widget.Snackbar
import android.util.TypedValue

import com.elvotia.core.common.lifecycle.Event

import de.mateware.snacky.Snacky

class ErrorDispatcher {

    private val errorMutable = MutableLiveData<Event<String>>()

    val errorLiveData: LiveData<Event<String>>
        get() = errorMutable

    fun dispatchError(message: String){
        // postValue can be called from any thread; if several messages are posted before delivery,
        // only the last reaches observers.
        errorMutable.postValue(Event(message))
    }

    fun processErrorEvent(activity: Activity, event: Event<String>?) {
        event?.getContent()?.also { message ->
            Snacky.builder()
                    .setText(message)
                    .setActivity(activity)
                    .setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                    .setDuration(Snackbar.LENGTH_LONG)
                    .error()
                    .show()
        }
    }
}
