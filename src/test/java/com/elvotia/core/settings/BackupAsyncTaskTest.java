/*
 * Drives the debug dump and import entries of the settings screen end to end. The first test
 * blocks the device database's target path with a folder and checks that the dump reports failure
 * and leaves no zip. It then checks that a second dump holds the device database and the user
 * preferences file. A setting toggled after the dump, and a file created after it, are both undone
 * by the import, which must start the launcher. The second test checks that int, float, long and
 * string-set preferences all come back from an import.
 */
package com.elvotia.core.settings;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.elvotia.air.DALauncherActivity;
import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.R;
import com.elvotia.core.common.helpers.IOUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The debug "dump database" writes a zip of the databases and settings, and "import dump" restores both and relaunches
 *  the app. */
@RunWith(RobolectricTestRunner.class)
public class BackupAsyncTaskTest {
    private LoggedInApp app;

    @Before
    public void setUp() throws Exception {
        app = LoggedInApp.start();
        // Both storage permissions are granted on the application after login, so the dump and
        // import run with them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Finds the list row whose preference title equals the string resource and clicks it. Throws
     * an AssertionError when no row matches, so a renamed or hidden entry fails at once.
     */
    private static void click(SettingsActivity activity, int title) {
        ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && activity.getString(title).equals(((Preference) item).getTitle().toString())) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no preference " + activity.getString(title));
    }

    @Test
    public void dumpIsWrittenAndImportedBack() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, new Intent()).setup().get();
        // The preference key is scoped to the current user and app, so it is built through
        // Settings, not written literally.
        String uploadOnSave = Settings.getInstance().buildUserAppKey("UPLOAD_ON_SAVE");
        // This turns upload-on-save on, so the dump records true. The second toggle after the dump
        // sets it back to false, and the import must restore true.
        click(activity, R.string.settings_upload_on_save);
        File dump = new File(IOUtils.getDumpFile());
        // The device database can't be copied (a folder holds its place): the dump fails, though User.db copies.
        File blocked = new File(IOUtils.getDBDumpDir() + File.separator + Settings.getInstance().getDeviceId(),
                Settings.getInstance().getDeviceId() + ".db");
        // mkdirs must succeed, which means nothing existed at that path before.
        assertTrue(blocked.mkdirs());
        click(activity, R.string.settingsDumpDatabaseTitle);
        // Skipping the ProgressDialog makes the wait end on the result dialog, not on the busy
        // indicator that also has a message view.
        LoggedInApp.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && !ShadowDialog.getLatestDialog().getClass().getSimpleName().equals("ProgressDialog"), "dump result");
        assertEquals(activity.getString(R.string.backupFailure),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // A failed dump must leave no partial zip behind.
        assertFalse(dump.exists());
        // delete only removes an empty folder, and it must succeed before the second dump can copy
        // the file.
        assertTrue(blocked.delete());
        click(activity, R.string.settingsDumpDatabaseTitle);
        // This wait also requires the zip to exist, so it does not return on the failure dialog
        // still showing from the first attempt.
        LoggedInApp.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && dump.exists() && !ShadowDialog.getLatestDialog().getClass().getSimpleName().equals("ProgressDialog"), "dump written");
        List<String> entries = new ArrayList<>();
        // try-with-resources closes the zip before the import overwrites the files.
        try (ZipFile zip = new ZipFile(dump)) {
            for (ZipEntry entry : Collections.list(zip.entries())) entries.add(entry.getName());
        }
        String names = String.join("\n", entries);
        // Entry names are matched by substring on the joined list, so folder prefixes inside the
        // zip do not matter.
        assertTrue(names, names.contains(Settings.getInstance().getDeviceId()));
        assertTrue(names, names.contains(new File(IOUtils.getUserSharedPreferencesFilePath()).getName()));
        // The dump's result text is kept only to label the relaunch wait if it times out.
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        // The second toggle flips the setting back to false after the dump, so a true value after
        // import can only come from the dump.
        click(activity, R.string.settings_upload_on_save);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(uploadOnSave, false));

        // A file added after the dump is gone once the dump is restored.
        File stale = new File(IOUtils.getAppRootDir(), "stale.txt");
        assertTrue(stale.createNewFile());
        click(activity, R.string.settingsImportDumpTitle);
        LoggedInApp.waitFor(() -> {
            // Drains every started activity until the launcher appears. Intents before it are
            // discarded, and an empty queue means keep waiting.
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (started.getComponent() != null && started.getComponent().getClassName().equals(DALauncherActivity.class.getName())) return true;
            }
            return false;
        }, "relaunch after import (" + message + ")");
        assertTrue("settings imported", PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(uploadOnSave, false));
        assertFalse(stale.getPath(), stale.exists());
    }

    @Test
    public void numberAndSetSettingsAreImportedBack() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, new Intent()).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // commit writes synchronously, so the dump sees all four types.
        prefs.edit().putInt("brush", 15).putFloat("zoom", 1.5f).putLong("since", 1600000000000L)
                .putStringSet("tags", new HashSet<>(Arrays.asList("a", "b"))).commit();
        click(activity, R.string.settingsDumpDatabaseTitle);
        File dump = new File(IOUtils.getDumpFile());
        LoggedInApp.waitFor(() -> ShadowDialog.getLatestDialog() != null && dump.exists()
                && !ShadowDialog.getLatestDialog().getClass().getSimpleName().equals("ProgressDialog"), "dump written");
        // Every value is changed and the set is removed, so each assertion below can only pass if
        // the import restores that type.
        prefs.edit().putInt("brush", 3).putFloat("zoom", 2f).putLong("since", 5L).remove("tags").commit();
        click(activity, R.string.settingsImportDumpTitle);
        LoggedInApp.waitFor(() -> {
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (started.getComponent() != null && started.getComponent().getClassName().equals(DALauncherActivity.class.getName())) return true;
            }
            return false;
        }, "relaunch after import");
        assertEquals(15, prefs.getInt("brush", 0));
        // A zero delta is exact, and 1.5 is exactly representable as a float.
        assertEquals(1.5f, prefs.getFloat("zoom", 0f), 0f);
        assertEquals(1600000000000L, prefs.getLong("since", 0L));
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), prefs.getStringSet("tags", null));
    }
}
