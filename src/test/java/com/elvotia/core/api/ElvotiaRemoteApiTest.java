/*
 * Drives documents through the real upload path against the test app's server and checks each
 * outcome both in the local database and on the server. Each case builds a document with
 * uploading, runs upload, then reads the row back with local and the server record with onServer.
 * All cases run in one test method, in order, so state set midway still holds for the later cases,
 * such as the delete-on-upload preference for the unreachable-server case.
 */
package com.elvotia.core.api;

import android.Manifest;
import android.preference.PreferenceManager;

import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.R;
import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.LineDAO;
import com.elvotia.core.data.dao.StructureFieldDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.settings.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Map;

import static com.elvotia.core.common.BackgroundUploaderServiceTest.onServer;
import static com.elvotia.core.common.BackgroundUploaderServiceTest.runStartedUploader;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Upload outcomes: a create the server already holds (409) is sent again as an update; a file too big puts the document back to saved with a message; delete-on-upload drops the local copy once sent; an unreachable server leaves it uploading. */
@RunWith(RobolectricTestRunner.class)
public class ElvotiaRemoteApiTest {
    /**
     * Started before each test and stopped after it; its server() is the one onServer reads and
     * the last case stops.
     */
    private LoggedInApp app;

    @Before
    public void setUp() throws Exception {
        app = LoggedInApp.start();
        // WorkManager is given a default configuration for this application before any upload code
        // asks for it.
        androidx.work.WorkManager.initialize(RuntimeEnvironment.getApplication(), new androidx.work.Configuration.Builder().build());
        // The storage permissions are granted on the shadow application so that file access by the
        // upload code is not refused.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Creates a structure 10, version 3 document, fills its site_name and signature lines, and
     * marks it UPLOADING so the next upload pass picks it up.
     */
    private static Document uploading(String siteName, String signature) {
        Document document = DocumentDAO.getInstance().createDocument(10L, 3);
        for (Line line : LineDAO.getInstance().findByDocumentId(document.getId())) {
            String name = StructureFieldDAO.getInstance().findByPrimaryKey(line.getStructureFieldId()).getName();
            // Other lines keep their value, except that an empty string becomes null. For example,
            // with signature null, the signature line is stored as null and site_name as the given
            // name.
            line.setValue("site_name".equals(name) ? siteName : "signature".equals(name) ? signature : "".equals(line.getValue()) ? null : line.getValue());
            LineDAO.getInstance().update(line);
        }
        document.setStatus(Document.DocumentStatusEnum.UPLOADING);
        DocumentDAO.getInstance().update(document);
        return document;
    }

    /**
     * uploadDocuments starts the uploader and runStartedUploader runs it, so the assertions that
     * follow see the finished statuses.
     */
    private static void upload() {
        BaseApplication.getInstance().uploadDocuments();
        runStartedUploader();
    }

    private static Document local(Document document) {
        return DocumentDAO.getInstance().findByPrimaryKey(document.getId());
    }

    @Test
    public void uploadOutcomes() throws Exception {
        // sent once, the answer lost: the app still thinks it is new
        Document again = uploading("Depot North", null);
        upload();
        // These two columns are written directly to make the next pass send the document as new,
        // while the server already holds its uuid.
        DocumentDAO.getInstance().updateWithId("saved_on_server", "0", again.getId(), false);
        DocumentDAO.getInstance().updateWithId("status", "2", again.getId(), false);
        // The site name is changed so the server copy can show that the resend replaced the first
        // upload: "Depot South" is asserted below.
        LineDAO.getInstance().findByDocumentId(again.getId()).stream()
                .filter(l -> "Depot North".equals(l.getValue())).forEach(l -> { l.setValue("Depot South"); LineDAO.getInstance().update(l); });
        File big = new File(RuntimeEnvironment.getApplication().getFilesDir(), "signature.png");
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // This is 20,971,521 bytes, one byte past 20 MiB. setLength grows the file without
            // writing any content.
            file.setLength(20 * 1024 * 1024 + 1);
        }
        Document tooBig = uploading("Depot Big", big.getPath());
        // This single pass sends both the resent document and the oversized one.
        upload();

        assertEquals(Document.DocumentStatusEnum.SYNCED, local(again).getStatus());
        assertEquals("Depot South", ((Map<?, ?>) onServer(app, again.getUuid()).get("items")).get("site_name"));
        assertEquals(Document.DocumentStatusEnum.SAVED, local(tooBig).getStatus());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.file_too_big_msg), local(tooBig).getLastErrorMessage());
        // The oversized document never reached the server, so no record exists for its uuid.
        assertNull(onServer(app, tooBig.getUuid()));

        // "delete submissions once uploaded": the local copy goes once the server holds it
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(Settings.getInstance().buildUserAppKey("DELETE_ITEMS_ON_UPLOAD"), true).commit();
        // The preference key is built per user app through Settings, so the flag applies to the
        // logged-in user's app.
        Document deleted = uploading("Depot Gone", null);
        upload();
        assertNull(local(deleted));
        assertEquals("Depot Gone", ((Map<?, ?>) onServer(app, deleted.getUuid()).get("items")).get("site_name"));

        Document unreachable = uploading("Depot Far", null);
        // With the server stopped, the upload cannot complete and the document keeps its UPLOADING
        // status.
        app.server().stop();
        upload();
        assertEquals(Document.DocumentStatusEnum.UPLOADING, local(unreachable).getStatus());
    }
}
