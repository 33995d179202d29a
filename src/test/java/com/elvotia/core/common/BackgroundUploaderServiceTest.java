/*
 * Checks the upload flow from MyDocumentsActivity. Choosing the upload menu option moves a saved
 * document to UPLOADING and starts BackgroundUploaderService; running that service marks the
 * document SYNCED and stores it on the stub server with its filled value. The static helpers
 * onServer and runStartedUploader are also used by BaseActivityTest. onServer reads the stub
 * server's stored submissions by reflection. runStartedUploader executes the next started service
 * on the calling thread. fill writes the value of one field's line.
 */
package com.elvotia.core.common;

import android.Manifest;
import android.content.Intent;

import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.R;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.LineDAO;
import com.elvotia.core.data.dao.StructureFieldDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.submissions.MyDocumentsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** "upload all saved" in my documents sends the saved documents to the server through the background uploader. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundUploaderServiceTest {
    private LoggedInApp app;

    @Before
    public void setUp() throws Exception {
        app = LoggedInApp.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** The stub server's stored submission of that id, or null. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> onServer(LoggedInApp app, String uuid) throws Exception {
        // Reflection walks from the server to its private "api" object and then to that object's
        // "submissions" map, which is keyed by uuid. A missing field throws NoSuchFieldException,
        // and an unknown uuid returns null. The map returned is the stored object itself, so
        // callers can change it; BaseActivityTest puts deleted_at into it.
        Field api = app.server().getClass().getDeclaredField("api");
        api.setAccessible(true);
        Object stored = api.get(app.server());
        Field submissions = stored.getClass().getDeclaredField("submissions");
        submissions.setAccessible(true);
        return ((Map<String, Map<String, Object>>) submissions.get(stored)).get(uuid);
    }

    /** Runs the uploader service the way Android would for the next service the app started. */
    public static void runStartedUploader() {
        // getNextStartedService removes the intent it returns, so each call handles the next
        // recorded start. If there is none, it returns null and the assertNotNull fails.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("uploader started", started);
        assertEquals(BackgroundUploaderService.class.getName(), started.getComponent().getClassName());
        // onHandleIntent is called directly on the calling thread, so the upload has run by the
        // time this method returns; the test asserts SYNCED right after.
        Robolectric.buildIntentService(BackgroundUploaderService.class, started).create().get().onHandleIntent(started);
    }

    static void fill(Document document, String field, String value) {
        // The field id is looked up by name in structure 10 version 3, so fill only fits documents
        // of that structure. The document's line for that field then receives the value.
        Line line = LineDAO.getInstance().findByDocumentIdAndFieldId(document.getId(),
                StructureFieldDAO.getInstance().findByStructureIdVersionAndName(10L, 3, field).getId());
        line.setValue(value);
        LineDAO.getInstance().update(line);
    }

    @Test
    public void uploadAllSavedSendsDocumentToServer() throws Exception {
        Document document = DocumentDAO.getInstance().createDocument(10L, 3);
        // fields the user leaves untouched hold no value (the stub server's default prefill value is "")
        for (Line line : LineDAO.getInstance().findByDocumentId(document.getId())) {
            // Only lines holding exactly "" are set to null; lines that are already null or hold
            // another prefill value stay as they are.
            if ("".equals(line.getValue())) {
                line.setValue(null);
                LineDAO.getInstance().update(line);
            }
        }
        fill(document, "site_name", "Depot East");
        document.setStatus(Document.DocumentStatusEnum.SAVED);
        DocumentDAO.getInstance().update(document);

        MyDocumentsActivity activity = Robolectric.buildActivity(MyDocumentsActivity.class, new Intent()).setup().get();
        // A RoboMenuItem carrying the option's id is passed straight to onOptionsItemSelected, so
        // no real menu is inflated.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.activity_my_submissions_menu_option_upload));
        // The status is already UPLOADING when the option is handled, before the uploader service
        // has run.
        assertEquals(Document.DocumentStatusEnum.UPLOADING, DocumentDAO.getInstance().findByPrimaryKey(document.getId()).getStatus());
        runStartedUploader();

        assertEquals(Document.DocumentStatusEnum.SYNCED, DocumentDAO.getInstance().findByPrimaryKey(document.getId()).getStatus());
        Map<String, Object> stored = onServer(app, document.getUuid());
        assertNotNull("server holds the submission", stored);
        // The server keeps field values under "items", keyed by field name.
        assertEquals("Depot East", ((Map<?, ?>) stored.get("items")).get("site_name"));
    }
}
