/*
 * Checks the NFC writer screen from saved config to a written tag. A last config is seeded with an
 * old tag id, four next steps are stepped through, and the activity must then wait for a tag. The
 * saved config must be valid, create a submission for structure 10, and carry a new id. A
 * tag-discovered intent with an NDEF tag backed by a proxy service then triggers the write. The
 * message captured by the proxy must hold the saved id and structure with no ScanTime.
 */
package com.elvotia.core.settings.nfc;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.elvotia.air.start.FirstScreen;
import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.data.model.NFCModel;
import com.elvotia.core.settings.Settings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.lang.reflect.Proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The NFC writer steps through its configuration, keeps it as the last config and writes it on the next tag. */
@RunWith(RobolectricTestRunner.class)
public class NFCAdminActivityTest {
    private LoggedInApp app;

    @Before
    public void setUp() throws Exception {
        // NFC hardware is flagged before the app starts; the package feature is set after.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        app = LoggedInApp.start();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void configurationIsSavedAndNextTagIsWritten() throws Exception {
        // The seeded config carries the old tag id, so the new id checked below cannot be this
        // one.
        Settings.getInstance().setLastNFCConfig("{\"tag_id\":\"old\",\"actions\":[\"CreateSubmission\"],"
                + "\"options\":[\"AutoSubmit\"],\"submission\":{\"structure_id\":10,\"items\":{\"site_name\":\"Plant B\"}}}");
        ActivityController<NFCAdminActivity> controller = Robolectric.buildActivity(NFCAdminActivity.class, new Intent()).setup();
        NFCAdminActivity activity = controller.get();
        // Four next presses walk the steps until the activity waits for a tag.
        for (int step = 0; step < 4; step++) {
            activity.simulateOnNext();
            LoggedInApp.waitFor(() -> true, "step");
        }
        LoggedInApp.waitFor(() -> activity.waitingForTag, "waiting for a tag");

        NFCModel saved = new NFCModel(Settings.getInstance().getLastConfigNfc());
        assertTrue(saved.isValid() && saved.isCreateSubmission());
        assertEquals(Long.valueOf(10), saved.getSubmission().getStructureId());
        assertTrue("a fresh id", !"old".equals(saved.getId()));

        // The tag's NFC service (Robolectric has none) keeps what Ndef writes: the saved config, scan time reset.
        NdefMessage[] written = new NdefMessage[1];
        Tag tag = ndefTag(written);
        // newIntent hands the tag to the running activity, which must store it and stop waiting.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        assertSame(tag, activity.tag);
        assertFalse(activity.waitingForTag);
        String done = activity.getString(com.elvotia.core.R.string.nfc_success_write_tag);
        // The write is done when the success text appears anywhere in the window's views.
        LoggedInApp.waitFor(() -> FirstScreen.texts(activity.getWindow().getDecorView(), new StringBuilder()).toString().contains(done), "write ended");
        assertFalse(activity.waitingDialog.isShowing());
        byte[] payload = written[0].getRecords()[0].getPayload(); // status byte (language length), language, text
        // An NDEF text record payload is one status byte, whose value here is the language length,
        // then the language, then the text. For "en", payload[0] is 2, so the JSON starts at index
        // 3 and runs for length minus 3 bytes.
        JSONObject text = new JSONObject(new String(payload, 1 + payload[0], payload.length - 1 - payload[0], "UTF-8"));
        assertEquals(saved.getId(), text.getString("tag_id"));
        assertFalse("scan time reset (0 is left out)", text.has("ScanTime"));
        assertEquals(10, text.getJSONObject("submission").getInt("structure_id"));
    }

    /** A tag offering NDEF, behind a stand-in for the phone's NFC service that keeps the message written. */
    private static Tag ndefTag(NdefMessage[] written) {
        // The handler keeps the message passed as the second argument of ndefWrite. Every call
        // returns TRUE for boolean results, 0 for int results and null otherwise, so any other
        // service call reports success.
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] {INfcTag.class}, (proxy, method, args) -> {
            if (method.getName().equals("ndefWrite")) written[0] = (NdefMessage) args[1];
            Class<?> type = method.getReturnType();
            return type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
        });
        Bundle ndef = new Bundle();
        // These extras are what Ndef reads for this technology: a 4096-byte capacity, read-write
        // mode and type 2.
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 4096);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        // The tag offers NDEF only, paired with its extras bundle and backed by the proxy service.
        Tag tag = new Tag(new byte[] {1, 2, 3, 4}, new int[] {TagTechnology.NDEF}, new Bundle[] {ndef}, 1, 0, service);
        tag.setConnectedTechnology(TagTechnology.NDEF); // Robolectric's connect() only flags the Ndef as connected
        return tag;
    }
}
