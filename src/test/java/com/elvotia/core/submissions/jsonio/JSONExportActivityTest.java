/*
 * Round-trips one seed document through JSON export and import with the default time zone moved
 * off UTC by a half hour. Export picks a folder through the chooser, survives a recreation, writes
 * "docs.json" and waits for the file. The document is then deleted and brought back through the
 * import screen's file browser. The test checks that its status, site name and millisecond
 * duration come back unchanged. The original default zone is restored in a finally block.
 */
package com.elvotia.core.submissions.jsonio;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.R;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.LineDAO;
import com.elvotia.core.data.dao.StructureFieldDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Line;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A document exported to "<name>.json" in the chosen folder comes back through the JSON import. */
@RunWith(RobolectricTestRunner.class)
public class JSONExportActivityTest {
    /**
     * The seed document that the export and import go through.
     */
    private static final String UUID = "3f1c2a10-6b1e-4c3a-9a51-0d2c7e5b9a01"; // seed document assigned to the user
    private LoggedInApp app;

    @Before
    public void setUp() throws Exception {
        app = LoggedInApp.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private static String siteName(Document document) {
        return lineValue(document, "site_name");
    }

    /**
     * Resolves the field name in structure 10, version 3 to its id, then returns that document's
     * line value.
     */
    private static String lineValue(Document document, String field) {
        Long fieldId = StructureFieldDAO.getInstance().findByStructureIdVersionAndName(10L, 3, field).getId();
        return LineDAO.getInstance().findByDocumentIdAndFieldId(document.getId(), fieldId).getValue();
    }

    @Test
    public void exportThenImportRestoresDocument() throws Exception {
        // Kept so the finally below can restore the JVM-wide default, even when the round trip
        // fails, before other tests run.
        TimeZone deviceZone = TimeZone.getDefault();
        // a zone off UTC by a half hour, so a shifted duration also shows in its minutes
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            exportThenImport();
        } finally {
            TimeZone.setDefault(deviceZone);
        }
    }

    private void exportThenImport() throws Exception {
        Document document = DocumentDAO.getInstance().findByUuid(UUID);
        assertEquals("Warehouse North", siteName(document));
        // a duration of 30:00, as the form stores it in milliseconds
        Long durationId = StructureFieldDAO.getInstance().findByStructureIdVersionAndName(10L, 3, "duration").getId();
        Line duration = LineDAO.getInstance().findByDocumentIdAndFieldId(document.getId(), durationId);
        // 1800000 ms is 30 minutes, the 30:00 the form shows; a zone shift applied to it would
        // change the stored number.
        duration.setValue("1800000");
        LineDAO.getInstance().update(duration);
        // A folder under the app's cache dir, so the export writes where the test can read it
        // back.
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "export");

        // The ids travel as an ArrayList, the serializable list the export reads under
        // EXTRA_SELECTED_ID_LIST.
        Intent intent = new Intent().putExtra(JSONExportActivity.EXTRA_SELECTED_ID_LIST, new ArrayList<>(Collections.singletonList(document.getId())));
        ActivityController<JSONExportActivity> controller = Robolectric.buildActivity(JSONExportActivity.class, intent).setup();
        controller.get().findViewById(R.id.selectFile).performClick();
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        // Answers the chooser with result code 1 and the folder path in selected_dir.
        shadowOf(controller.get()).receiveResult(chooser, 1, new Intent().putExtra("selected_dir", folder.getPath()));
        // a rotation after choosing keeps the folder only as the field's text
        JSONExportActivity export = controller.recreate().get();
        // After recreation the folder is only the restored text of et_folder, so export reads its
        // target from that field.
        assertEquals(folder.getPath(), ((EditText) export.findViewById(R.id.et_folder)).getText().toString());
        ((EditText) export.findViewById(R.id.et_filename)).setText("docs");
        export.findViewById(R.id.btt_export).performClick();
        File file = new File(folder, "docs.json");
        // Waits for a non-empty file and for the export button to be shown again, so the export
        // has finished writing.
        LoggedInApp.waitFor(() -> file.length() > 0 && export.findViewById(R.id.btt_export).isShown(), "export file");

        // Deleting the document with its details forces the import to recreate it rather than
        // match an existing row.
        DocumentDAO.getInstance().deleteWithDetails(document.getId());
        assertNull(DocumentDAO.getInstance().findByUuid(UUID));

        JSONImportActivity importer = Robolectric.buildActivity(JSONImportActivity.class).setup().get();
        importer.findViewById(R.id.pick_file).performClick();
        Intent browser = shadowOf(importer).getNextStartedActivity();
        assertEquals(FileBrowserActivity.class.getName(), browser.getComponent().getClassName());
        // The browser returns RESULT_OK with the chosen path in the file extra.
        shadowOf(importer).receiveResult(browser, Activity.RESULT_OK, new Intent().putExtra("file", file.getPath()));
        importer.findViewById(R.id.import_json).performClick();
        // Waits until the UUID resolves again and the import button is shown, so the import has
        // finished.
        LoggedInApp.waitFor(() -> DocumentDAO.getInstance().findByUuid(UUID) != null && importer.findViewById(R.id.import_json).isShown(), "import");

        Document imported = DocumentDAO.getInstance().findByUuid(UUID);
        assertEquals(Document.DocumentStatusEnum.SAVED, imported.getStatus());
        assertEquals("Warehouse North", siteName(imported));
        // The duration must keep its stored milliseconds, showing the zone shift was not applied
        // on export or import.
        assertEquals("duration", "1800000", lineValue(imported, "duration"));
        assertTrue(imported.getId() != null);
    }
}
