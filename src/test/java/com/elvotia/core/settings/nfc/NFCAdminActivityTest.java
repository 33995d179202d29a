package com.elvotia.core.settings.nfc;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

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


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 41: the NFC writer steps through its configuration, keeps it as the last config and takes the next tag to write it. */
@RunWith(RobolectricTestRunner.class)
public class NFCAdminActivityTest {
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

    @Test
    public void configurationIsSavedAndNextTagIsWritten() throws Exception {
        Settings.getInstance().setLastNFCConfig("{\"tag_id\":\"old\",\"actions\":[\"CreateSubmission\"],"
                + "\"options\":[\"AutoSubmit\"],\"submission\":{\"structure_id\":10,\"items\":{\"site_name\":\"Plant B\"}}}");
        ActivityController<NFCAdminActivity> controller = Robolectric.buildActivity(NFCAdminActivity.class, new Intent()).setup();
        NFCAdminActivity activity = controller.get();
        for (int step = 0; step < 4; step++) {
            activity.simulateOnNext();
            LoggedInApp.waitFor(() -> true, "step");
        }
        LoggedInApp.waitFor(() -> activity.waitingForTag, "waiting for a tag");

        NFCModel saved = new NFCModel(Settings.getInstance().getLastConfigNfc());
        assertTrue(saved.isValid() && saved.isCreateSubmission());
        assertEquals(Long.valueOf(10), saved.getSubmission().getStructureId());
        assertTrue("a fresh id", !"old".equals(saved.getId()));

        // Robolectric has no NFC service behind a tag (Ndef's write needs the tag's INfcTag service), so the write
        // itself fails: the tag is taken, NfcWriteTask runs to its end and reports the failure; the text it wrote is
        // the saved config with its scan time reset.
        Tag tag = ShadowNfcAdapter.createMockTag();
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        assertSame(tag, activity.tag);
        assertFalse(activity.waitingForTag);
        String failed = activity.getString(com.elvotia.core.R.string.nfc_error_write_tag);
        LoggedInApp.waitFor(() -> FirstScreen.texts(activity.getWindow().getDecorView(), new StringBuilder()).toString().contains(failed), "write ended");
        assertFalse(activity.waitingDialog.isShowing());
        JSONObject written = activity.model.toJson();
        assertEquals(saved.getId(), written.getString("tag_id"));
        assertTrue(new JSONObject(Settings.getInstance().getLastConfigNfc()).has("ScanTime") && !written.has("ScanTime"));
    }
}
