/*
 * Turns a broadcast into a wakeful service start. The upload-documents action starts the uploader
 * service, and any other non-empty action starts the background tasks service with the broadcast's
 * task id and activity class extras. Nothing starts while the app is in background, or when the
 * context, intent or action is missing.
 */
package com.elvotia.core.common.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import com.elvotia.core.common.BackgroundUploaderService;
import com.elvotia.core.common.BgTasksService;
import com.elvotia.core.common.application.BaseApplication;

/**
 * Starts the document upload service or the background tasks service for the
 * received action, only while the application is in foreground.
 **/
public class PictBaseWakeFullReceiver extends WakefulBroadcastReceiver {
    public static final String UPLOAD_DOCUMENTS = "upload_documents";
    public static final String CLEAR_ALL = "clear_all";

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (!BaseApplication.getInstance().appIsInForeground()) {
            return;
        }
        if (context != null && intent != null) {
            final String action = intent.getAction();
            if (action != null && !TextUtils.isEmpty(action)) {
                final Intent apiServiceIntent = new Intent(context, BgTasksService.class);
                // These extras go only on the tasks-service intent; the uploader intent is built
                // with no extras.
                apiServiceIntent.putExtra("TASK_ID", intent.getSerializableExtra("TASK_ID"));
                apiServiceIntent.putExtra("ACTIVITY_CLASS", intent.getSerializableExtra("ACTIVITY_CLASS"));
                final Intent targetIntent;
                if (action.equals(UPLOAD_DOCUMENTS)) {
                    targetIntent = new Intent(context, BackgroundUploaderService.class);
                } else {
                    targetIntent = apiServiceIntent;
                }
                // startWakefulService holds a wake lock until the started service releases it
                // through completeWakefulIntent.
                startWakefulService(context, targetIntent);
            }
        }
    }
}
