package com.elvotia.core.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.TextView;

import com.elvotia.core.R;
import com.elvotia.core.common.BgTasksService;
import com.elvotia.core.common.application.BaseApplication;

/**
 * Progress screen shown by {@link BaseApplication#startBackgroundTask} while a background task of
 * {@link BgTasksService} runs. It shows the PROGRESS_MESSAGE_KEY text and listens to the task's
 * broadcast (action = the TASK_ID name). Once the task is completed or in error, the task's target
 * activity is started through {@link BaseApplication#startTargetActivity} and this screen closes.
 */
public class ProgressTaskActivity extends AppCompatActivity {

    public static final String TASK_ID = "TASK_ID";
    public static final String PROGRESS_MESSAGE_KEY = "PROGRESS_MESSAGE_KEY";

    private BgTasksService.TaskEnum taskId;

    private final BroadcastReceiver taskReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BaseApplication.TaskStatus status = (BaseApplication.TaskStatus) intent.getSerializableExtra("TASK_STATUS");
            if (status == BaseApplication.TaskStatus.COMPLETED || status == BaseApplication.TaskStatus.ERROR) {
                ((BaseApplication) getApplication()).startTargetActivity(ProgressTaskActivity.this, taskId);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress_task);
        setFinishOnTouchOutside(false);

        taskId = (BgTasksService.TaskEnum) getIntent().getSerializableExtra(TASK_ID);
        String message = getIntent().getStringExtra(PROGRESS_MESSAGE_KEY);
        if (!TextUtils.isEmpty(message)) {
            ((TextView) findViewById(R.id.progress_message)).setText(message);
        }
        if (taskId == null) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (taskId != null) {
            registerReceiver(taskReceiver, new IntentFilter(taskId.name()));
            // A task that ended while this screen was not listening opens its target now; a task
            // still running opens nothing.
            ((BaseApplication) getApplication()).startTargetActivity(this, taskId);
        }
    }

    @Override
    protected void onPause() {
        if (taskId != null) {
            unregisterReceiver(taskReceiver);
        }
        super.onPause();
    }
}
