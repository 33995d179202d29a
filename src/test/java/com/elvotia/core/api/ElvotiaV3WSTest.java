/*
 * Checks that an upload sends a master's photo, attached file and signature as separate files, and
 * that the submission refers to them by the ids the server stored. Documents are built with
 * untouched and fill, linked through a document relation and set to UPLOADING. One upload pass
 * then runs, and the test checks the local statuses, the server records, the server's file store
 * and the DOCUMENT_UPLOADED broadcast. serverFiles reaches into the test server's private fields,
 * so it depends on that server keeping an api field that holds a files map.
 */
package com.elvotia.core.api;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.common.helpers.BroadcastHelper;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.DocumentRelationDAO;
import com.elvotia.core.data.dao.LineDAO;
import com.elvotia.core.data.dao.StructureFieldDAO;
import com.elvotia.core.data.dao.StructureFieldRelationsDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.DocumentRelation;
import com.elvotia.core.data.model.Line;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.elvotia.core.common.BackgroundUploaderServiceTest.onServer;
import static com.elvotia.core.common.BackgroundUploaderServiceTest.runStartedUploader;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Uploads with files: photo, attached file and signature are uploaded first and the submission refers to their uuids; a saved child goes with its master; a picked user is sent (was dropped). */
@RunWith(RobolectricTestRunner.class)
public class ElvotiaV3WSTest {
    /**
     * Started before the test and stopped after it; server() is both the upload target and the
     * source of the stored files.
     */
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

    /**
     * The line is found by document id plus the id of the field named field in the given structure
     * and version, then overwritten with value as written.
     */
    private static void fill(Document document, long structureId, int version, String field, String value) {
        Line line = LineDAO.getInstance().findByDocumentIdAndFieldId(document.getId(),
                StructureFieldDAO.getInstance().findByStructureIdVersionAndName(structureId, version, field).getId());
        line.setValue(value);
        LineDAO.getInstance().update(line);
    }

    /**
     * Writes text as UTF-8 into the app's files directory, replacing any earlier file with the
     * same name, and returns the file so its path can be put into a line value.
     */
    private static File file(String name, String text) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    /**
     * Creates a document and turns each empty-string line value into null, leaving the status as
     * createDocument set it.
     */
    private static Document untouched(long structureId, int version) {
        Document document = DocumentDAO.getInstance().createDocument(structureId, version);
        for (Line line : LineDAO.getInstance().findByDocumentId(document.getId())) {
            if ("".equals(line.getValue())) {
                line.setValue(null);
                LineDAO.getInstance().update(line);
            }
        }
        return document;
    }

    /**
     * Reads the server's api field, then that object's files map; the keys are the ids that the
     * submission's file references must match.
     */
    @SuppressWarnings("unchecked")
    private Map<String, ?> serverFiles() throws Exception {
        Field api = app.server().getClass().getDeclaredField("api");
        api.setAccessible(true);
        Object stored = api.get(app.server());
        Field files = stored.getClass().getDeclaredField("files");
        files.setAccessible(true);
        return (Map<String, ?>) files.get(stored);
    }

    @Test
    public void filesAndChildGoUpWithTheMaster() throws Exception {
        Document master = untouched(10L, 3);
        fill(master, 10L, 3, "site_name", "Depot West");
        fill(master, 10L, 3, "inspector", "1");
        // The photos value is a JSON array of objects. Concatenating the File gives its path for
        // filepath, and the comment "gate" must come back unchanged on the server.
        fill(master, 10L, 3, "photos", "[{\"filepath\":\"" + file("photo.jpg", "jpeg") + "\",\"comment\":\"gate\"}]");
        // The report value is a JSON array of bare path strings, while signature below is a single
        // plain path.
        fill(master, 10L, 3, "report", "[\"" + file("report.pdf", "pdf") + "\"]");
        fill(master, 10L, 3, "signature", file("signature.png", "png").getPath());
        Document child = untouched(11L, 1);
        fill(child, 11L, 1, "eq_name", "Pump");
        // The child is saved first and only set to UPLOADING once the relation to the master
        // exists.
        child.setStatus(Document.DocumentStatusEnum.SAVED);
        DocumentDAO.getInstance().update(child);
        Long fieldId = StructureFieldDAO.getInstance().findByStructureIdVersionAndName(10L, 3, "equipment").getId();
        // The first relation defined on the master structure's equipment field is the one used to
        // link the child.
        Long relationId = StructureFieldRelationsDAO.getInstance().findAllByField("structure_field_id", String.valueOf(fieldId), null).get(0).getRelationId();
        DocumentRelationDAO.getInstance().create(new DocumentRelation(master.getId(), child.getId(), relationId));
        master.setStatus(Document.DocumentStatusEnum.UPLOADING);
        DocumentDAO.getInstance().update(master);
        child.setStatus(Document.DocumentStatusEnum.UPLOADING);
        DocumentDAO.getInstance().update(child);

        // Every DOCUMENT_UPLOADED intent delivered through LocalBroadcastManager is collected here
        // to be checked after the upload.
        List<Intent> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(BroadcastHelper.DOCUMENT_UPLOADED));
        BaseApplication.getInstance().uploadDocuments();
        runStartedUploader();

        assertEquals(Document.DocumentStatusEnum.SYNCED, DocumentDAO.getInstance().findByPrimaryKey(master.getId()).getStatus());
        assertEquals(Document.DocumentStatusEnum.SYNCED, DocumentDAO.getInstance().findByPrimaryKey(child.getId()).getStatus());
        Map<String, Object> items = (Map<String, Object>) onServer(app, master.getUuid()).get("items");
        // Each of the three file fields must hold exactly one reference, and that reference's id
        // must be a key in the server's file store.
        for (String field : new String[] {"photos", "report", "signature"}) {
            List<Map<String, Object>> refs = (List<Map<String, Object>>) items.get(field);
            assertEquals(field, 1, refs.size());
            assertTrue(field + " held by the server", serverFiles().containsKey(refs.get(0).get("id")));
        }
        // The picked user id "1" is sent as a list holding one map, so it prints as "[{id=1}]".
        assertEquals("[{id=1}]", String.valueOf(items.get("inspector")));
        assertEquals("gate", ((List<Map<String, Object>>) items.get("photos")).get(0).get("comment"));
        assertNotNull("child on the server", onServer(app, child.getUuid()));
        // LocalBroadcastManager delivers broadcasts through the main looper, so pending ones reach
        // the receiver only once it is idled.
        ShadowLooper.idleMainLooper();
        assertTrue(broadcasts.stream().anyMatch(i -> BroadcastHelper.DOCUMENT_UPLOADED.equals(i.getAction())));
    }
}
