/*
 * Simulates NFC taps on an open form by handing NDEF text records to NFCAwareActivity.onNewIntent.
 * A document bound to tag-7 and needing a tag to submit is opened, and a FillFields tap fills
 * site_name. Finishing the form shows a waiting dialog, which a CompleteSubmission tap from tag-8
 * leaves in place. The same tap from tag-7 replaces it with a send dialog; its send button opens
 * MyTasksActivity and leaves the document UPLOADING. tap idles the main looper after each intent.
 */
package com.elvotia.core.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.widget.EditText;

import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.R;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.edition.document.DocumentActivityTest;
import com.elvotia.core.submissions.tasks.MyTasksActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tags tapped on an open form: FillFields fills it; a form that needs a tag to be submitted waits for one;
 * CompleteSubmission with CheckTagID refuses another tag and accepts its own (AskBeforeSubmit: send dialog, then
 * GoToMyTask).
 */
@RunWith(RobolectricTestRunner.class)
public class NFCAwareActivityTest {
    private LoggedInApp app;

    @Before
    public void setUp() throws Exception {
        app = LoggedInApp.start();
        androidx.work.WorkManager.initialize(org.robolectric.RuntimeEnvironment.getApplication(), new androidx.work.Configuration.Builder().build());
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void tagsFillCheckAndCompleteTheOpenForm() throws Exception {
        Document document = DocumentDAO.getInstance().createDocument(10L, 3);
        document.setTagId("tag-7");
        document.setRequireTagToSubmit(true);
        DocumentDAO.getInstance().update(document);
        // tap casts this activity to NFCAwareActivity, so the screen DocumentActivityTest.open
        // returns must be one.
        Activity form = DocumentActivityTest.open(document.getId());

        tap(form, "{\"tag_id\":\"tag-7\",\"actions\":[\"FillFields\"],\"submission\":{\"structure_id\":10,\"items\":{\"site_name\":\"Plant B\"}}}");
        // The field's shown value is read from the EditText that DocumentActivityTest.find returns
        // from the page holder.
        assertEquals("Plant B", DocumentActivityTest.find(form.findViewById(R.id.page_holder), EditText.class).getText().toString());

        // DocumentActivityTest.finish returns the dialog shown on finishing; because the document
        // needs a tag, that dialog must stay showing.
        Dialog waiting = DocumentActivityTest.finish(form);
        assertTrue(waiting.isShowing());
        // %s receives the tapped tag id; the items map is empty in both taps.
        String complete = "{\"tag_id\":\"%s\",\"actions\":[\"CompleteSubmission\"],\"options\":[\"CheckTagID\",\"AskBeforeSubmit\",\"GoToMyTask\"],"
                + "\"submission\":{\"structure_id\":10,\"items\":{}}}";
        tap(form, String.format(complete, "tag-8"));
        // assertSame holds only if the wrong tag leaves the very same waiting dialog as the latest
        // one, with no new dialog created.
        assertSame(waiting, ShadowDialog.getLatestDialog());

        tap(form, String.format(complete, "tag-7"));
        Dialog send = ShadowDialog.getLatestDialog();
        // The matching tag dismisses the waiting dialog before the send dialog is checked.
        assertTrue(!waiting.isShowing());
        assertNotNull("send / save dialog", send.findViewById(R.id.btn_send));
        send.findViewById(R.id.btn_send).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(MyTasksActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Document.DocumentStatusEnum.UPLOADING, DocumentDAO.getInstance().findByPrimaryKey(document.getId()).getStatus());
    }

    private static void tap(Activity form, String text) {
        // The JSON is the text of a single "en" text record inside a one-record message, placed in
        // the extras of an ACTION_NDEF_DISCOVERED intent.
        NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("en", text));
        ((NFCAwareActivity) form).onNewIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message}));
        ShadowLooper.idleMainLooper();
    }
}
