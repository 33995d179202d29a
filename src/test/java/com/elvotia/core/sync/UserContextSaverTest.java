package com.elvotia.core.sync;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.common.BackgroundUploaderServiceTest;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.submissions.MyDocumentsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import static org.junit.Assert.assertEquals;

/**
 * A context sync that meets local edits leaves the local copies alone and reports them
 * (CONTEXT_SYNCED uuidsDeleted / uuidsUpdated); the open screen's alerts delete or re-import them. An unedited copy is
 * re-imported unasked (also after such a re-import, which stamps a new local update time).
 */
@RunWith(RobolectricTestRunner.class)
public class UserContextSaverTest {
    private static final String FOLLOWED = "3f1c2a10-6b1e-4c3a-9a51-0d2c7e5b9a01";
    private static final String REFERENCE = "7d2e4b20-1c3f-4e5a-8b62-1e3d8f6c0b02";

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
    public void locallyEditedConflictsAreReportedThenDeletedOrReimported() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // Both copies edited on the device; on the server FOLLOWED changed and REFERENCE's context was dropped.
        editLocally(FOLLOWED);
        editLocally(REFERENCE);
        BackgroundUploaderServiceTest.onServer(app, FOLLOWED).put("updated_at", now + 5);
        Map<String, Object> dropped = new LinkedHashMap<>();
        dropped.put("submission_id", REFERENCE);
        dropped.put("_user_id", 1L);
        dropped.put("created_at", now - 60);
        dropped.put("updated_at", now + 5);
        dropped.put("deleted_at", now + 5);
        serverContexts().add(dropped);

        Robolectric.buildActivity(MyDocumentsActivity.class, new Intent()).setup();
        List<String> ids = UserContextSaver.INSTANCE.getAndSave(found -> Unit.INSTANCE).blockingGet();
        assertEquals(2, ids.size());
        ShadowLooper.idleMainLooper();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The "deleted" alert comes first, then the "updated" one. Re-importing FOLLOWED also brings back its linked
        // REFERENCE, so the update goes first.
        click((AlertDialog) shown.get(shown.size() - 1), "Update");
        LoggedInApp.waitFor(() -> DocumentDAO.getInstance().findByUuid(FOLLOWED).getServerUpdatedAt().getUTCTimeInMillis() == (now + 5) * 1000,
                "server version re-imported");
        click((AlertDialog) shown.get(shown.size() - 2), "Delete items");
        LoggedInApp.waitFor(() -> DocumentDAO.getInstance().findByUuid(REFERENCE) == null, "local copy deleted");

        // Without a local edit, a server change is imported unasked.
        int alerts = ShadowDialog.getShownDialogs().size();
        BackgroundUploaderServiceTest.onServer(app, FOLLOWED).put("updated_at", now + 60);
        BackgroundUploaderServiceTest.onServer(app, FOLLOWED).put("data_updated_at", now + 60);
        UserContextSaver.INSTANCE.getAndSave(found -> Unit.INSTANCE).blockingGet();
        ShadowLooper.idleMainLooper();
        assertEquals((now + 60) * 1000, DocumentDAO.getInstance().findByUuid(FOLLOWED).getServerUpdatedAt().getUTCTimeInMillis());
        assertEquals(alerts, ShadowDialog.getShownDialogs().size());
    }

    /** Saved on the device (as the form's Save does), not yet sent. */
    private static void editLocally(String uuid) {
        DocumentDAO.getInstance().updateWithId("status", String.valueOf(Document.DocumentStatusEnum.SAVED.ordinal()),
                DocumentDAO.getInstance().findByUuid(uuid).getId(), true);
    }

    private static void click(AlertDialog alert, String positive) {
        assertEquals(positive, alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> serverContexts() throws Exception {
        Field apiField = app.server().getClass().getDeclaredField("api");
        apiField.setAccessible(true);
        Object api = apiField.get(app.server());
        Field field = api.getClass().getDeclaredField("contexts");
        field.setAccessible(true);
        return (List<Map<String, Object>>) field.get(api);
    }
}
