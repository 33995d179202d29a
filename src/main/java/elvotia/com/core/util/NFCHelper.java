/*
 * Reads NDEF text records from NFC discovery intents into an NFCModel and writes a single English
 * text record to a tag. It also reports whether the device has an enabled NFC adapter.
 */
package elvotia.com.core.util;

import android.content.Context;
import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Parcelable;
import android.util.Log;

import elvotia.com.core.model.NFCModel;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class NFCHelper {

    /**
     * Returns null for any action other than the three discovery actions. For a discovery intent
     * with no NDEF messages extra, buildNFCModel receives null and also returns null.
     */
    public static NFCModel readFromIntent(Intent intent) {
        String action = intent.getAction();

        NFCModel model = null;

        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            NdefMessage[] msgs = null;
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
                    NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (rawMsgs != null) {
                msgs = new NdefMessage[rawMsgs.length];
                for (int i = 0; i < rawMsgs.length; i++) {
                    msgs[i] = (NdefMessage) rawMsgs[i];
                }
            }

            model = NFCHelper.buildNFCModel(msgs);
        }

        return model;
    }

    /**
     * Parse the NdefMessage into NFCModel
     */
    private static NFCModel buildNFCModel(NdefMessage[] msgs) {
        if (msgs == null || msgs.length == 0)
            return null;

        String text = "";

        // The text of every record in every message is appended in order with no separator. Every
        // payload is decoded as a text record, whatever the record's type.
        for (int i = 0; i < msgs.length; i++) {
            for (int j = 0; j < msgs[i].getRecords().length; j++) {
                byte[] payload = msgs[i].getRecords()[j].getPayload();
                if (payload.length > 0) {
                    // The first byte is the status byte: bit 7 selects UTF-16 over UTF-8, and its
                    // low six bits give the language code length. The text starts after that byte
                    // and the code, so payload [2, 'e', 'n', 'h', 'i'] yields "hi".
                    String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16"; // Get the Text Encoding
                    int languageCodeLength = payload[0] & 63; // Get the Language Code length, e.g. of "en"
                    try {
                        // Get the Text
                        text += new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
                    } catch (UnsupportedEncodingException e) {
                        // A record with an unsupported encoding is logged and contributes no text.
                        Log.e("UnsupportedEncoding", e.toString());
                    }
                }

            }
        }

        return new NFCModel(text);
    }

    //write info
    public static void write(String text, Tag tag) throws IOException, FormatException {
        // The tag receives one message holding one text record. close runs in finally, so the
        // connection is released even when the write fails.
        NdefRecord record = createTextRecord(text);
        NdefMessage message = new NdefMessage(new NdefRecord[]{record});
        Ndef ndef = Ndef.get(tag);
        ndef.connect();
        try {
            ndef.writeNdefMessage(message);
        } finally {
            ndef.close();
        }
    }

    /**
     * Create NdefRecord and finalize the TextRecord
     */
    private static NdefRecord createTextRecord(String text) throws UnsupportedEncodingException {
        byte[] langBytes = "en".getBytes("US-ASCII");
        byte[] textBytes = text.getBytes();
        int langLength = langBytes.length;
        int textLength = textBytes.length;
        byte[] payload = new byte[1 + langLength + textLength];

        // The status byte holds only the language length, 2, with bit 7 clear, which buildNFCModel
        // reads as UTF-8. The text "hi" gives a 5-byte payload [2, 'e', 'n', 'h', 'i'].
        payload[0] = (byte) langLength;

        // copy langbytes and textbytes into payload
        System.arraycopy(langBytes, 0, payload, 1, langLength);
        System.arraycopy(textBytes, 0, payload, 1 + langLength, textLength);

        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload);
    }

    public static boolean hasNFC(Context context) {
        NfcManager manager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
        NfcAdapter adapter = manager.getDefaultAdapter();
        // Reports false when the device has no adapter or when NFC is turned off.
        return adapter != null && adapter.isEnabled();
    }
}
