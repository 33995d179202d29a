package com.elvotia.core.settings.nfc;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;

import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.data.model.NFCModel;
import com.elvotia.core.settings.Settings;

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
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 41: the NFC writer steps through its configuration and writes it as a text record to the next tag. */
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

    /** A writable NDEF tag whose service (the platform's INfcTag) keeps the message written to it. */
    private static Tag writableTag(AtomicReference<NdefMessage> written) throws Exception {
        Class<?> service = Class.forName("android.nfc.INfcTag");
        Object tagService = Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] {service}, (proxy, method, args) -> {
            if (method.getName().equals("ndefWrite")) written.set((NdefMessage) args[1]);
            Class<?> type = method.getReturnType();
            return type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
        });
        Bundle ndef = new Bundle();
        ndef.putInt("ndefmaxlength", 4096);
        ndef.putInt("ndefcardstate", 2);
        ndef.putInt("ndeftype", Ndef.TYPE_2);
        return Tag.class.getConstructor(byte[].class, int[].class, Bundle[].class, int.class, long.class, service)
                .newInstance(new byte[] {1, 2, 3, 4}, new int[] {6}, new Bundle[] {ndef}, 1, 0L, tagService);
    }

    @Test
    public void configuredModelIsWrittenToTheTag() throws Exception {
        Settings.getInstance().setLastNFCConfig("{\"tag_id\":\"old\",\"actions\":[\"CreateSubmission\"],"
                + "\"options\":[\"AutoSubmit\"],\"submission\":{\"structure_id\":10,\"items\":{\"site_name\":\"Plant B\"}}}");
        ActivityController<NFCAdminActivity> controller = Robolectric.buildActivity(NFCAdminActivity.class, new Intent()).setup();
        NFCAdminActivity activity = controller.get();
        for (int step = 0; step < 4; step++) {
            activity.simulateOnNext();
            LoggedInApp.waitFor(() -> true, "step");
        }
        LoggedInApp.waitFor(() -> activity.waitingForTag, "waiting for a tag");

        AtomicReference<NdefMessage> written = new AtomicReference<>();
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, writableTag(written)));
        LoggedInApp.waitFor(() -> written.get() != null, "record written");

        NFCModel model = NFCHelper.readFromIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {written.get()}));
        assertTrue(model.isValid());
        assertTrue(model.isCreateSubmission());
        assertEquals(Arrays.asList("AutoSubmit"), model.getOptions());
        assertEquals(Long.valueOf(10), model.getSubmission().getStructureId());
        assertTrue("a fresh id", !"old".equals(model.getId()));
    }
}
