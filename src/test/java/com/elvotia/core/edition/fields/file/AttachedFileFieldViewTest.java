/*
 * Checks that a file chosen in FileBrowserActivity ends up as a copy referenced from one of the
 * document's lines. The test writes a small PDF to the app's external files directory and
 * registers a viewer activity so the field can show an icon for the type. It then walks the click,
 * browser and result round trip by hand. After saving, it scans the lines for a JSON array that
 * holds exactly one path. It checks that this path differs from the source while its bytes are the
 * same.
 */
package com.elvotia.core.edition.fields.file;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ImageView;
import android.widget.ListView;

import com.elvotia.air.R;
import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.LineDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.edition.document.DocumentActivityTest;
import com.elvotia.core.submissions.jsonio.FileBrowserActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A file picked in FileBrowserActivity is copied for the attached-file field and kept in the form. */
@RunWith(RobolectricTestRunner.class)
public class AttachedFileFieldViewTest {
    private LoggedInApp app;

    @Before
    public void setUp() throws Exception {
        app = LoggedInApp.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void pickedFileIsCopiedIntoTheForm() throws Exception {
        File source = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "report.pdf");
        Files.write(source.toPath(), "%PDF-1.4 report".getBytes(StandardCharsets.UTF_8));
        // A PDF viewer that opens files by their file URI: its icon stands for the attached file.
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.PdfActivity");
        // Registers a viewer that matches ACTION_VIEW on file URIs of type application/pdf. The
        // icon asserted after the result is expected to come from this viewer.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter opensPdf = new IntentFilter(Intent.ACTION_VIEW);
        opensPdf.addDataScheme("file");
        opensPdf.addDataType("application/pdf");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, opensPdf);
        Document document = DocumentDAO.getInstance().createDocument(10L, 3);
        Activity form = DocumentActivityTest.openSecondPage(document.getId());

        form.findViewById(R.id.selectFile).performClick();
        ShadowActivity.IntentForResult toBrowser = shadowOf(form).getNextStartedActivityForResult();
        // The browser is started for a result, so the same intent is later used to deliver the
        // answer.
        assertEquals(FileBrowserActivity.class.getName(), toBrowser.intent.getComponent().getClassName());
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, toBrowser.intent).setup().get();
        ListView list = browser.findViewById(R.id.list);
        // The row is found by name rather than by the adapter's order. The value stays -1 if no
        // entry is called report.pdf.
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("report.pdf".equals(((FileBrowserActivity.FileData) list.getAdapter().getItem(i)).getName())) position = i;
        }
        // Clicks the report entry by position and id. The browser is expected to finish with the
        // chosen file as its result, as asserted next.
        list.performItemClick(null, position, position);
        assertTrue(browser.isFinishing());

        shadowOf(form).receiveResult(toBrowser.intent, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
        // Idled for up to a second so that work started by the result, such as the copy, has time
        // to run before the icon is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull("viewer icon beside the file", ((ImageView) form.findViewById(R.id.icone)).getDrawable());
        // Saving writes the field's value into the document's lines, which are scanned below.
        DocumentActivityTest.finish(form).findViewById(R.id.btn_save).performClick();

        String attached = null;
        for (Line line : LineDAO.getInstance().findByDocumentId(document.getId())) {
            if (line.getValue() != null && line.getValue().contains("report")) {
                // The value must be a JSON array of exactly one path. A longer array would mean
                // the file was attached more than once.
                assertEquals(line.getValue(), 1, new JSONArray(line.getValue()).length());
                attached = new JSONArray(line.getValue()).getString(0);
            }
        }
        assertTrue("file kept in a line", attached != null);
        // The path differs from the source but the bytes are the same, so the field kept a copy
        // rather than pointing at the picked file.
        assertNotEquals(source.getPath(), attached);
        assertEquals("%PDF-1.4 report", new String(Files.readAllBytes(new File(attached).toPath()), StandardCharsets.UTF_8));
    }
}
