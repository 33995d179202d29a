/*
 * A ViewModel that starts task saves on request and keeps their subscriptions, so they are
 * disposed when it is cleared.
 */
package com.elvotia.core.submissions.tasks

import android.arch.lifecycle.ViewModel
import com.elvotia.air.api.models.DAATask
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * UserTasksViewModel is a [ViewModel] which send request to the server to recover
 * the user's tasks.
 */
class UserTasksViewModel : ViewModel(){
    private val disposables = CompositeDisposable()

    fun refresh(onSuccess: (response: List<DAATask>, finishedTasks: LongArray, finishedModels: LongArray) -> Unit,
                onError: (error: Throwable) -> Unit) {
        // The work is subscribed on the io scheduler. The caller's callbacks are invoked from save
        // itself, while SuccessConsumer and ErrorLogger only end the subscription.
        disposables.add(UserTasksSaver.save(onSuccess, onError)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .subscribe(SuccessConsumer, ErrorLogger))
    }

    override fun onCleared() {
        // Stops any fetch still in flight once the owner is gone.
        disposables.clear()
        super.onCleared()
    }
}
