/*
 * Launches NFCCatcherActivity with an ACTION_NDEF_DISCOVERED intent built by tag. A valid
 * CreateSubmission payload must finish the catcher and start DocumentActivity in create mode, on a
 * new document that carries the tag id, the require-tag flag and the prefilled value. Text that is
 * not JSON must finish the catcher with no activity started and the incorrect-tag toast shown.
 * setUp makes both the NFC adapter shadow and the package manager report NFC as present.
 */
package com.elvotia.core.common;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.R;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.LineDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.edition.document.DocumentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tag with a create-submission record (written in language "fr-FR") opens a new form prefilled from the tag;
 *  a bad tag shows an error. */
@RunWith(RobolectricTestRunner.class)
public class NFCCatcherActivityTest {
    private LoggedInApp app;

    @Before
    public void setUp() throws Exception {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        app = LoggedInApp.start();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private static Intent tag(String text) {
        // The whole JSON payload travels as the text of one record inside one message.
        NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("fr-FR", text));
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message});
    }

    @Test
    public void createSubmissionTagOpensPrefilledFormAndBadTagShowsError() throws Exception {
        String json = "{\"tag_id\":\"tag-7\",\"actions\":[\"CreateSubmission\"],\"options\":[\"RequireTagToSubmit\"],"
                + "\"submission\":{\"structure_id\":10,\"items\":{\"site_name\":\"Plant A\"}}}";
        NFCCatcherActivity catcher = Robolectric.buildActivity(NFCCatcherActivity.class, tag(json)).setup().get();
        // The test polls until the catcher is finishing, and only then reads the activity it
        // started.
        LoggedInApp.waitFor(catcher::isFinishing, "tag read");
        Intent form = shadowOf(catcher).getNextStartedActivity();
        assertEquals(DocumentActivity.class.getName(), form.getComponent().getClassName());
        assertTrue(form.getBooleanExtra("IS_CREATE", false));
        // doc_id carries the new document's id. A missing extra falls back to -1, and the lookup
        // then fails to find a document.
        Document document = DocumentDAO.getInstance().findByPrimaryKey(form.getLongExtra("doc_id", -1));
        assertEquals("tag-7", document.getTagId());
        assertTrue(document.isRequireTagToSubmit());
        StringBuilder values = new StringBuilder();
        // A '|' follows every value, and a null value appends "null". For example, lines null and
        // "Plant A" give "null|Plant A|". The check below therefore needs "Plant A" as a whole
        // value with at least one line before it.
        for (Line line : LineDAO.getInstance().findByDocumentId(document.getId())) values.append(line.getValue()).append('|');
        assertTrue(values.toString(), values.toString().contains("|Plant A|"));

        NFCCatcherActivity bad = Robolectric.buildActivity(NFCCatcherActivity.class, tag("not json")).setup().get();
        LoggedInApp.waitFor(bad::isFinishing, "bad tag read");
        // A bad payload starts no activity at all.
        assertEquals(null, shadowOf(bad).getNextStartedActivity());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.nfc_error_incorrect_tag), ShadowToast.getTextOfLatestToast());
    }
}
