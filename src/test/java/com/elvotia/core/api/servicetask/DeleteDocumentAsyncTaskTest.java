package com.elvotia.core.api.servicetask;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.R;
import com.elvotia.core.common.BgTasksService;
import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.settings.Settings;
import com.elvotia.core.settings.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 42/34: Settings DELETE_ITEMS, "uploaded only", deletes the uploaded (synced) submission and keeps the others;
 *  with nothing left to delete it says so (even after another message, here "clear all" done, used the same dialog). */
@RunWith(RobolectricTestRunner.class)
public class DeleteDocumentAsyncTaskTest {
    private static final String UPLOADED = "9a4f6c30-2d4a-4f6b-9c73-2f4e9a7d1c03";  // seed: synced
    private static final String ASSIGNED = "3f1c2a10-6b1e-4c3a-9a51-0d2c7e5b9a01";  // seed: downloaded, assigned to the user
    private LoggedInApp app;

    @Before
    public void setUp() throws Exception {
        app = LoggedInApp.start();
        androidx.work.WorkManager.initialize(RuntimeEnvironment.getApplication(), new androidx.work.Configuration.Builder().build());
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void settingsDeleteUploadedOnly() throws Exception {
        Long saved = DocumentDAO.getInstance().findSavedDocumentIds().get(0);
        // Reached after "clear all" completed: its result dialog is shown first.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, new Intent()
                .putExtra("TASK_ID", BgTasksService.TaskEnum.CLEAR_ALL_TASK).putExtra("TASK_STATUS", BaseApplication.TaskStatus.COMPLETED)).setup().get();
        ShadowDialog.getLatestDialog().dismiss();
        deleteUploadedOnly(activity);
        LoggedInApp.waitFor(() -> DocumentDAO.getInstance().findByUuid(UPLOADED) == null, "uploaded submission deleted");
        assertNotNull("saved kept", DocumentDAO.getInstance().findByPrimaryKey(saved));
        assertNotNull("downloaded kept", DocumentDAO.getInstance().findByUuid(ASSIGNED));

        deleteUploadedOnly(activity);
        ShadowLooper.idleMainLooper();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.delete_no_items_msg), message.getText().toString());
    }

    private static void deleteUploadedOnly(SettingsActivity activity) {
        Preference deleteItems = activity.findPreference(Settings.getInstance().buildUserAppKey("DELETE_ITEMS"));
        for (int i = 0; i < activity.getListView().getAdapter().getCount(); i++) {
            if (activity.getListView().getAdapter().getItem(i) == deleteItems) shadowOf(activity.getListView()).performItemClick(i);
        }
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(choice.getListView()).performItemClick(1);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
