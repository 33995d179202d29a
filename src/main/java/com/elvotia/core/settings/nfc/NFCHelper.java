/*
 * Moves an NFCModel's serialized string to and from NFC tags as NDEF text records. readFromIntent
 * takes the messages delivered with a tag-discovery intent, strips each text record's status byte
 * and language code, and joins the text into one string for NFCModel. write builds a single text
 * record with the language "en" and writes it to the tag through an Ndef connection that is closed
 * even when the write fails.
 */
package com.elvotia.core.settings.nfc;

import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Parcelable;
import android.util.Log;

import com.elvotia.core.data.model.NFCModel;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class NFCHelper {

    /**
     * Returns null for any other action or when the intent carries no messages. Otherwise the text
     * of every record in every message is joined in order.
     */
    public static NFCModel readFromIntent(Intent intent) {
        NFCModel model = null;
        String action = intent.getAction();
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

            NdefMessage[] msgs;
            if (rawMsgs != null) {
                msgs = new NdefMessage[rawMsgs.length];
                for (int i = 0; i < rawMsgs.length; i++) {
                    msgs[i] = (NdefMessage) rawMsgs[i];
                }
            } else {
                msgs = null;
            }

            if (msgs != null && msgs.length != 0) {
                String data = "";
                for (int i = 0; i < msgs.length; i++) {
                    for (int j = 0; j < msgs[i].getRecords().length; j++) {
                        byte[] text = msgs[i].getRecords()[j].getPayload();

                        // Get the text encoding and the language code length from the status byte
                        if (text.length > 0) {
                            // The high bit of the status byte selects UTF-16 over UTF-8, and the
                            // low six bits give the language-code length that is skipped.
                            String textEncoding = ((text[0] & 128) == 0) ? "UTF-8" : "UTF-16";
                            int languageCodeLength = text[0] & 63;
                            // Records too short for their declared language code are skipped, and
                            // so are records with an empty payload.
                            if (languageCodeLength + 1 <= text.length) {
                                try {
                                    data += new String(text, languageCodeLength + 1,
                                            text.length - languageCodeLength - 1, textEncoding);
                                } catch (UnsupportedEncodingException e) {
                                    Log.e("UnsupportedEncoding", e.toString());
                                }
                            }
                        }
                    }
                }
                // The model is built even when no record gave any text.
                model = new NFCModel(data);
            }
        }
        return model;
    }

    public static void write(String text, Tag tag) throws IOException, FormatException {
        String lang       = "en";
        byte[] textBytes  = text.getBytes();
        byte[] langBytes  = lang.getBytes("US-ASCII");
        int    langLength = langBytes.length;
        int    textLength = textBytes.length;
        // For "abc" the payload has 6 bytes: a status byte of 2, then "en", then "abc".
        // readFromIntent decodes this payload back to "abc".
        byte[] payload    = new byte[1 + langLength + textLength];

        // set status byte (see NDEF spec for actual bits)
        payload[0] = (byte) langLength;

        // copy langbytes and textbytes into payload
        System.arraycopy(langBytes, 0, payload, 1,              langLength);
        System.arraycopy(textBytes, 0, payload, 1 + langLength, textLength);

        // The empty id array means the record carries no id.
        NdefRecord[] records = {new NdefRecord(NdefRecord.TNF_WELL_KNOWN,  NdefRecord.RTD_TEXT,  new byte[0], payload)};
        NdefMessage message = new NdefMessage(records);
        // Get an instance of Ndef for the tag.
        Ndef ndef = Ndef.get(tag);
        // Enable I/O
        ndef.connect();
        try {
            // Write the message
            ndef.writeNdefMessage(message);
        } finally {
            // Close the connection
            ndef.close();
        }
    }


}
