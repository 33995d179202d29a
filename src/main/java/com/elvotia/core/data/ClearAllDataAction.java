/*
 * Singleton action that asks for all data to be cleared in the background. perform ignores params,
 * builds an intent aimed at PictBaseWakeFullReceiver with the clear-all task id, and hands it to
 * the application's startBackgroundTask together with a please-wait message.
 */
package com.elvotia.core.data;

import android.content.Context;
import android.content.Intent;

import com.elvotia.core.R;
import com.elvotia.core.common.BgTasksService;
import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.common.receivers.PictBaseWakeFullReceiver;
import com.elvotia.core.customisation.IAction;

public final class ClearAllDataAction implements IAction {
    public final static ClearAllDataAction INSTANCE;

    private ClearAllDataAction() {
    }

    static {
        INSTANCE = new ClearAllDataAction();
    }

    @Override
    public final void perform(Context context, Object[] params) {
        Intent intent = new Intent(context, PictBaseWakeFullReceiver.class);
        intent.setAction("clear_all");
        intent.putExtra("TASK_ID", BgTasksService.TaskEnum.CLEAR_ALL_TASK);
        // The calling context's runtime class goes along as a Serializable extra. The application
        // context must be a BaseApplication, or the cast below throws ClassCastException.
        intent.putExtra("ACTIVITY_CLASS", context.getClass());
        ((BaseApplication) context.getApplicationContext())
                .startBackgroundTask(intent, context.getString(R.string.please_wait));
    }
}
