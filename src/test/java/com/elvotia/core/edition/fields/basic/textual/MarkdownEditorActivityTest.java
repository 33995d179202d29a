package com.elvotia.core.edition.fields.basic.textual;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.elvotia.air.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 26: the markdown editor opens on the field's text with its preview, and hands back the edited text and ids. */
@RunWith(RobolectricTestRunner.class)
public class MarkdownEditorActivityTest {

    @Test
    public void editedTextIsPreviewedAndReturned() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MarkdownEditorActivity.class)
                .putExtra("KEY_MARKDOWN_ACTIVITY_BUNDLE_TEXT", "Check **every** valve")
                .putExtra("KEY_MARKDOWN_ACTIVITY_BUNDLE_LINE_ID", 42L)
                .putExtra("KEY_MARKDOWN_ACTIVITY_BUNDLE_STRUCTURE_FIELD_ID", 7L);
        MarkdownEditorActivity editor = Robolectric.buildActivity(MarkdownEditorActivity.class, intent).setup().get();
        TextView preview = editor.findViewById(R.id.activity_markdown_view);
        assertEquals("Check every valve", preview.getText().toString().trim());

        ((EditText) editor.findViewById(R.id.activity_markdown_edit_text)).setText("# Done\n\n*all* pumps");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(preview.getText().toString(), preview.getText().toString().contains("all pumps"));

        assertTrue(shadowOf(editor).clickMenuItem(R.id.activity_markdown_action_save));
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();
        assertEquals("# Done\n\n*all* pumps", result.getStringExtra("KEY_MARKDOWN_ACTIVITY_TEXT"));
        assertEquals(42L, result.getLongExtra("KEY_MARKDOWN_ACTIVITY_LINE_ID", 0));
        assertEquals(7L, result.getLongExtra("KEY_MARKDOWN_ACTIVITY_STRUCTURE_FIELD_ID", 0));
    }
}
