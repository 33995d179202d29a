/*
 * Shared helpers for the form tests, plus a test of the required-field check, save, reopen and
 * send. open builds DocumentActivity for a document id, dismisses a location prompt if one
 * appeared, and idles the main looper. openSecondPage, field, find and finish build on it and on
 * each other, so other test classes drive forms the same way. They are static and keep no state of
 * their own, but they only work while the calling test has started a LoggedInApp. Waits are done
 * by idling Robolectric's main looper, sometimes for up to one second so delayed posts run.
 */
package com.elvotia.core.edition.document;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.elvotia.air.R;
import com.elvotia.air.start.FirstScreen;
import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.model.Document;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Filling a form, the required-field check, saving, reopening, and submitting through the workflow trigger. */
@RunWith(RobolectricTestRunner.class)
public class DocumentActivityTest {
    private LoggedInApp app;

    @Before
    public void setUp() throws Exception {
        app = LoggedInApp.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    public static Activity open(long documentId) {
        // The latest dialog is noted so that a new prompt can be told apart by identity.
        Dialog before = ShadowDialog.getLatestDialog();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DocumentActivity.class).putExtra("doc_id", documentId);
        ActivityController<DocumentActivity> controller = Robolectric.buildActivity(DocumentActivity.class, intent).setup();
        // Runs work posted during start-up, which is where the location prompt would appear.
        ShadowLooper.idleMainLooper();
        // The location prompt (LOCALIZE_SUBMISSIONS): continue without location.
        if (ShadowDialog.getLatestDialog() != before) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        }
        // Lets the form settle after the prompt is dismissed (or when there was none).
        ShadowLooper.idleMainLooper();
        // The activity is left resumed, so tests may keep clicking in it.
        return controller.get();
    }

    /** Opens the inspection form, fills its required site name and goes on to its second page. */
    public static Activity openSecondPage(long documentId) {
        Activity form = open(documentId);
        // This relies on the site name being the first shown EditText on the opening page.
        find(form.findViewById(R.id.page_holder), EditText.class).setText("North plant");
        form.findViewById(R.id.next).performClick();
        // Idles for up to one second so the page change and its delayed posts complete.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return form;
    }

    /** The view of the form's field of the given name (on any of its pages). */
    public static View field(Activity form, String name) {
        // Walks the controller's pages and fields in order and returns the view of the first field
        // whose structure field name matches.
        for (DocumentPage page : ((DocumentActivity) form).controller.getPages()) {
            for (DocumentField field : page.getFields()) {
                if (field.getStructureField().getName().equals(name)) return field.getSfWrapper().getView();
            }
        }
        // The message is the missing name, so a renamed field fails clearly.
        throw new AssertionError(name);
    }

    public static <T extends View> T find(View view, Class<T> type) {
        // Depth-first and parent-first: the first shown view of the type wins. isShown skips a
        // view that is gone or sits under a hidden ancestor; null means nothing matched.
        if (type.isInstance(view) && view.isShown()) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String texts(Activity activity) {
        // Gathers every text under the decor view into one string, so tests can look for labels
        // and error messages anywhere on screen.
        return FirstScreen.texts(activity.getWindow().getDecorView(), new StringBuilder()).toString();
    }

    /** Clicks Next until the last page's Finish opens the send / save dialog. */
    public static Dialog finish(Activity form) {
        Dialog prompt = ShadowDialog.getLatestDialog();
        // At most five Next clicks, stopping as soon as a new dialog shows. If a required field
        // blocks, the dialog returned is the one that was current before the call, and callers
        // detect the block by comparing identities.
        for (int i = 0; i < 5 && ShadowDialog.getLatestDialog() == prompt; i++) {
            form.findViewById(R.id.next).performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void requiredFieldBlocksThenSavedFormIsReopenedAndSent() throws Exception {
        Document document = DocumentDAO.getInstance().createDocument(10L, 3);
        Activity form = open(document.getId());
        // A new document opens in the Draft state.
        assertTrue(texts(form).contains("Draft"));

        // Next with the site name empty must not advance. The full screen text is the failure
        // message, to show what appeared instead.
        form.findViewById(R.id.next).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(texts(form), texts(form).contains("Site name is required"));

        find(form.findViewById(R.id.page_holder), EditText.class).setText("North plant");
        // Lets the field's change be taken in before finish starts clicking Next.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Dialog done = finish(form);
        done.findViewById(R.id.btn_save).performClick();
        ShadowLooper.idleMainLooper();
        // Saving from the finish dialog sets the status to SAVED.
        assertEquals(Document.DocumentStatusEnum.SAVED, DocumentDAO.getInstance().findByPrimaryKey(document.getId()).getStatus());

        Activity reopened = open(document.getId());
        // The reopened form reads the stored value back into the same first shown EditText.
        assertEquals("North plant", find(reopened.findViewById(R.id.page_holder), EditText.class).getText().toString());
        ((Button) finish(reopened).findViewById(R.id.btn_send)).performClick();
        ShadowLooper.idleMainLooper();

        Document stored = DocumentDAO.getInstance().findByPrimaryKey(document.getId());
        // Sending marks the document UPLOADING and records the id of the workflow trigger it went
        // through.
        assertEquals(Document.DocumentStatusEnum.UPLOADING, stored.getStatus());
        assertEquals("trg-submit", stored.getTriggerId());
    }
}
