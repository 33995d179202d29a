/*
 * Checks how NFCHelper reads a tag intent and how NFCModel judges a config. Text records of one
 * NDEF message are joined into one JSON model, and intents with an unrelated action or no messages
 * give null. Bad JSON gives an invalid model with no actions, a zero scan time and a generated id.
 * Validity depends on a known action plus what that action needs, and some option combinations map
 * to a redirection action.
 */
package com.elvotia.core.settings.nfc;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import com.elvotia.core.customisation.CustomActions;
import com.elvotia.core.data.model.NFCModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** NFC tag rules: reading a tag's text records into a model, and which models are valid and where they lead. */
@RunWith(RobolectricTestRunner.class)
public class NFCHelperTest {

    /**
     * Builds an intent holding one NDEF message with one English text record for each string, in
     * order.
     */
    private static Intent tag(String action, String... texts) {
        NdefRecord[] records = new NdefRecord[texts.length];
        for (int i = 0; i < texts.length; i++) records[i] = NdefRecord.createTextRecord("en", texts[i]);
        return new Intent(action).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(records)});
    }

    @Test
    public void textRecordsAreJoinedIntoOneModel() {
        // The JSON is split across two records, so it only parses if the texts are joined in
        // record order.
        NFCModel model = NFCHelper.readFromIntent(tag(NfcAdapter.ACTION_NDEF_DISCOVERED,
                "{\"tag_id\":\"t1\",\"actions\":[\"FillFields\"],", "\"options\":[\"GoToMySubmission\",\"GoToMyTask\"],\"ScanTime\":5,"
                        + "\"multi_value_fields\":{\"a\":\"append\",\"b\":null}}"));
        assertEquals("t1", model.getId());
        assertEquals(Arrays.asList("FillFields"), model.getActions());
        assertEquals(5, model.getScanTime());
        assertEquals("append", model.getMultiValueFields().get("a"));
        // A null in multi_value_fields is dropped rather than kept as a null entry.
        assertFalse(model.getMultiValueFields().containsKey("b"));
        assertTrue(model.isValid());
        // GoToMySubmission together with GoToMyTask leads to MY_ITEMS.
        assertSame(CustomActions.MY_ITEMS, model.getRedirectionAction());

        // A VIEW action gives null even with a readable record, and TAG_DISCOVERED with no
        // messages also gives null.
        assertNull(NFCHelper.readFromIntent(tag(Intent.ACTION_VIEW, "{}")));
        assertNull(NFCHelper.readFromIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)));
    }

    @Test
    public void invalidJsonOrMissingRulesGiveInvalidModels() {
        // TECH_DISCOVERED is accepted, and unparsable text still yields a model rather than null.
        NFCModel garbage = NFCHelper.readFromIntent(tag(NfcAdapter.ACTION_TECH_DISCOVERED, "not json"));
        assertFalse(garbage.isValid());
        assertTrue(garbage.getActions().isEmpty());
        assertTrue(garbage.getScanTime() == 0 && !garbage.getId().isEmpty());

        assertFalse(new NFCModel("{\"actions\":[\"Unknown\"]}").isValid());
        assertFalse("create needs a stored structure", new NFCModel("{\"actions\":[\"CreateSubmission\"]}").isValid());
        assertFalse("filter needs items", new NFCModel("{\"actions\":[\"FilterTasks\"],\"options\":[\"AutoSubmit\"]}").isValid());
        // One known action is enough; the unknown one next to it does not make the model invalid.
        assertTrue(new NFCModel("{\"actions\":[\"FillFields\",\"Unknown\"]}").isValid());
        assertSame(CustomActions.SWITCH_TO_HOME, new NFCModel("{\"options\":[\"GoToMyTask\",\"GoToHome\"]}").getRedirectionAction());
        // AutoSubmit alone names no destination, so there is no redirection.
        assertNull(new NFCModel("{\"options\":[\"AutoSubmit\"]}").getRedirectionAction());
    }
}
