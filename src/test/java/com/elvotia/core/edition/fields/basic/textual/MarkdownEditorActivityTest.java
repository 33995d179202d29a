/*
 * The first test starts the editor directly with the three extras it reads: text, line id and
 * structure field id. It checks the rendered preview, edits the text, saves through the menu item
 * and reads the result intent. The second test works through the form. The rich-text field's
 * button starts the editor for a result, the test builds the editor from that same intent, and it
 * passes the editor's result back to the form with receiveResult, because Robolectric does not run
 * that round trip itself. The document is then saved and the stored line is read back through the
 * DAO.
 */
package com.elvotia.core.edition.fields.basic.textual;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elvotia.air.R;
import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.LineDAO;
import com.elvotia.core.data.dao.StructureFieldDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.edition.document.DocumentActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The markdown editor opens on the field's text with its preview, and hands back the edited text and ids;
 * the form's rich-text field opens it and shows the edited text.
 */
@RunWith(RobolectricTestRunner.class)
public class MarkdownEditorActivityTest {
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
    public void editedTextIsPreviewedAndReturned() {
        // The request extras carry a "_BUNDLE_" infix and the result extras read below do not, so
        // both sets of keys must change together with the activity.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MarkdownEditorActivity.class)
                .putExtra("KEY_MARKDOWN_ACTIVITY_BUNDLE_TEXT", "Check **every** valve")
                .putExtra("KEY_MARKDOWN_ACTIVITY_BUNDLE_LINE_ID", 42L)
                .putExtra("KEY_MARKDOWN_ACTIVITY_BUNDLE_STRUCTURE_FIELD_ID", 7L);
        MarkdownEditorActivity editor = Robolectric.buildActivity(MarkdownEditorActivity.class, intent).setup().get();
        TextView preview = editor.findViewById(R.id.activity_markdown_view);
        // "Check **every** valve" renders without its bold markers; trim ignores any whitespace
        // around the rendered text.
        assertEquals("Check every valve", preview.getText().toString().trim());

        ((EditText) editor.findViewById(R.id.activity_markdown_edit_text)).setText("# Done\n\n*all* pumps");
        // Advances two seconds of main-looper time so a preview update scheduled after typing gets
        // to run. The assertion message shows the preview text when the check fails.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(preview.getText().toString(), preview.getText().toString().contains("all pumps"));

        // clickMenuItem returns true only when the menu item handled the click, which here saves
        // and finishes.
        assertTrue(shadowOf(editor).clickMenuItem(R.id.activity_markdown_action_save));
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();
        assertEquals("# Done\n\n*all* pumps", result.getStringExtra("KEY_MARKDOWN_ACTIVITY_TEXT"));
        // The line id 42 and the field id 7 come back unchanged, so the caller can tell which line
        // the text belongs to. The default of 0 would show that an extra is missing.
        assertEquals(42L, result.getLongExtra("KEY_MARKDOWN_ACTIVITY_LINE_ID", 0));
        assertEquals(7L, result.getLongExtra("KEY_MARKDOWN_ACTIVITY_STRUCTURE_FIELD_ID", 0));
    }

    @Test
    public void richTextFieldIsEditedInTheEditorAndShownInTheForm() throws Exception {
        Document document = DocumentDAO.getInstance().createDocument(10L, 3);
        Activity form = DocumentActivityTest.openSecondPage(document.getId());
        View notes = DocumentActivityTest.field(form, "notes");
        notes.findViewById(R.id.edit_markdown_btn).performClick();
        // The field starts the editor for a result. The test takes the recorded request instead of
        // running it.
        ShadowActivity.IntentForResult toEditor = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(MarkdownEditorActivity.class.getName(), toEditor.intent.getComponent().getClassName());

        // Building the editor from the form's own intent tests the extras that the field really
        // sends.
        MarkdownEditorActivity editor = Robolectric.buildActivity(MarkdownEditorActivity.class, toEditor.intent).setup().get();
        ((EditText) editor.findViewById(R.id.activity_markdown_edit_text)).setText("Check *all* pumps");
        assertTrue(shadowOf(editor).clickMenuItem(R.id.activity_markdown_action_save));
        // Delivers the editor's result to the form as onActivityResult would. The request intent
        // identifies which pending request the result answers.
        shadowOf(form).receiveResult(toEditor.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        ShadowLooper.idleMainLooper();
        // The form shows the rendered text, with the markers removed.
        assertEquals("Check all pumps", ((TextView) notes.findViewById(R.id.markdown_value)).getText().toString().trim());

        // Saving from the screen returned by finish writes the field's line, which is then found
        // by document id and the id of the current version of "notes" in structure 10.
        DocumentActivityTest.finish(form).findViewById(R.id.btn_save).performClick();
        Long notesId = StructureFieldDAO.getInstance().findCurrentVersion(10L, "notes").getId();
        // The stored value keeps the markdown source, not the rendered text.
        assertEquals("Check *all* pumps", LineDAO.getInstance().findByDocumentIdAndFieldId(document.getId(), notesId).getValue());
    }
}
