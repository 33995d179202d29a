/*
 * Exercises the settings screen for a logged-in user. A setting hidden in CustomSettings gets no
 * preference. Toggling upload-on-save stores a value under a key built from device id, app id and
 * setting name. A non-editable checkbox shows a toast and keeps its value. The numeric
 * conservation period updates both the setting and the row title. A second activity, opened with
 * clear-all-completed extras, shows its dialog first; after that is dismissed, deleting uploaded
 * items with none present must still show the no-items message.
 */
package com.elvotia.core.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.R;
import com.elvotia.core.common.BgTasksService;
import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.data.dao.DocumentDAO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen shows the app's settings, a change (checkbox or number) is kept for this user and app only, a setting the app hides is left off, a setting the app marks not editable (seed: FORCE_UPLOAD_ENABLED) keeps its value;
 *  DELETE_ITEMS with nothing to delete says so, also after another message (a managed dialog kept its first message). */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Uuid of a seeded document in synced state. It is deleted later so no uploaded documents
     * remain.
     */
    private static final String UPLOADED = "9a4f6c30-2d4a-4f6b-9c73-2f4e9a7d1c03"; // seed: synced
    private LoggedInApp app;

    @Before
    public void setUp() throws Exception {
        app = LoggedInApp.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Clicks the row holding this exact preference object. Does nothing when the preference is not
     * in the list.
     */
    private static void click(SettingsActivity activity, Preference preference) {
        ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) shadowOf(list).performItemClick(i);
        }
    }

    @Test
    public void changedSettingIsKeptPerUserAndApp() throws Exception {
        Settings settings = Settings.getInstance();
        // The start value must be false, so the click below is what sets it.
        assertFalse("app default", settings.isUploadOnSave());
        CustomSettings search = CustomSettingsDAO.getInstance().findSetting(settings.getAppId(), "ENABLE_SEARCH");
        search.setVisible(false);
        // The visibility change is stored before the activity is built, so the screen is created
        // without this preference.
        CustomSettingsDAO.getInstance().update(search);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, new Intent()).setup().get();
        assertNull("not visible", activity.findPreference(settings.buildUserAppKey("ENABLE_SEARCH")));
        String key = settings.buildUserAppKey("UPLOAD_ON_SAVE");
        CheckBoxPreference uploadOnSave = (CheckBoxPreference) activity.findPreference(key);
        assertFalse(uploadOnSave.isChecked());

        click(activity, uploadOnSave);
        assertTrue(uploadOnSave.isChecked());
        assertTrue(settings.isUploadOnSave());

        Long appId = settings.getAppId();
        // A different app id gives a different key, so the value just stored is not seen.
        settings.setAppId(appId + 1);
        assertFalse("another app keeps its own value", settings.isUploadOnSave());
        settings.setAppId(appId);
        assertTrue(settings.isUploadOnSave());
        // For example, device "d" and app 7 give "d_7_upload_on_save".
        assertEquals(settings.getDeviceId() + "_" + appId + "_upload_on_save", key);

        CheckBoxPreference forceUpload = (CheckBoxPreference) activity.findPreference(settings.buildUserAppKey("FORCE_UPLOAD_ENABLED"));
        // The seeded value is checked. The click must leave it checked and show the non-editable
        // toast.
        click(activity, forceUpload);
        assertEquals(activity.getString(R.string.settings_non_editable_setting), ShadowToast.getTextOfLatestToast());
        assertTrue("not editable: unchanged", forceUpload.isChecked() && settings.isForceUploadEnabled());

        Preference keep = activity.findPreference(settings.buildUserAppKey("SUBMISSION_CONSERVATION_PERIOD_IN_DAYS"));
        click(activity, keep);
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) ((ViewGroup) editor.findViewById(R.id.custom)).getChildAt(0)).getChildAt(0)).setText("10");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted main-thread work, so the stored setting and the row title are updated
        // before the checks.
        ShadowLooper.idleMainLooper();
        assertEquals(10, settings.getSubmissionConservationPeriodInDays());
        // The title is rebuilt from the new value, 10 in this case.
        assertEquals("Keep submissions for 10 days", keep.getTitle().toString());

        // After "clear all" said it was done, DELETE_ITEMS "uploaded only" with nothing uploaded says so.
        DocumentDAO.getInstance().delete(DocumentDAO.getInstance().findByUuid(UPLOADED).getId());
        // These extras make the activity open with the clear-all completion dialog, which is
        // dismissed next.
        activity = Robolectric.buildActivity(SettingsActivity.class, new Intent().putExtra("TASK_ID", BgTasksService.TaskEnum.CLEAR_ALL_TASK)
                .putExtra("TASK_STATUS", BaseApplication.TaskStatus.COMPLETED)).setup().get();
        ShadowDialog.getLatestDialog().dismiss();
        click(activity, activity.findPreference(settings.buildUserAppKey("DELETE_ITEMS")));
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Row 1 of the choice dialog is picked before the positive button confirms it.
        shadowOf(choice.getListView()).performItemClick(1);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The text must be the no-items message, not the earlier completion message.
        assertEquals(activity.getString(R.string.delete_no_items_msg), message.getText().toString());
    }
}
