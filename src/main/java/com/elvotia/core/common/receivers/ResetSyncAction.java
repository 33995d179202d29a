/*
 * An RxJava Action whose run clears the application-wide syncing flag; one shared instance serves
 * every subscriber.
 */
package com.elvotia.core.common.receivers;

import com.elvotia.core.common.application.BaseApplication;

import io.reactivex.functions.Action;

final class ResetSyncAction implements Action {
    public static final ResetSyncAction instance = new ResetSyncAction();

    ResetSyncAction() {
    }

    public final void run() {
        BaseApplication.setSyncing(false);
    }
}
