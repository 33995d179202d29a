/*
 * Activity started with an NFC intent that turns tag data into a stored submission. onCreate
 * finishes when no user is logged in or the device has no NFC adapter. Otherwise it sets up
 * foreground dispatch for text/plain TAG and NDEF intents and hands the launching intent to
 * NfcTagReadAsyncTask. handleData turns a valid model flagged for submission creation into a new
 * Document, then fills that document's stored lines from the tag's submission data. Dispatch is
 * active only between onResume and onPause.
 */
package com.elvotia.core.common;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.elvotia.core.R;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.LineDAO;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.dao.StructureFieldDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.data.model.NFCModel;
import com.elvotia.core.data.model.Structure;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.settings.Settings;

import java.util.Calendar;
import java.util.List;

import timber.log.Timber;

public class NFCCatcherActivity extends BaseActivity {

    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    private IntentFilter[] nfcIntentFilters;

    /**
     * Returns null unless the model is valid and asks for a submission.
     */
    protected Document handleData(NFCModel model) {
        if (model.isValid() && model.isCreateSubmission()) {
            Document document = DocumentDAO.getInstance().createDocument(model.getSubmission().getStructureId(), model.getSubmission().getStructureVersion());
            document.setTagId(model.getId());
            // Each option flag is set when options contains that exact string.
            document.setRequireTagToSubmit(model.getOptions().contains("RequireTagToSubmit"));
            document.setRequireCompleteToSubmit(model.getOptions().contains("RequireCompleteToSubmit"));
            // The document is saved before its lines are loaded by document id below.
            DocumentDAO.getInstance().update(document);
            Structure structure = StructureDAO.getInstance().findByIdAndVersion(document.getStructureId(), document.getStructureVersion());
            Long startTimeFieldId = null;
            // Each field is attached to the structure so initLines can use it. The id of the field
            // whose name equals the target's start-time field name is remembered; if several
            // match, the last one wins.
            for (StructureField sf : StructureFieldDAO.getInstance().findAllByStructureIdAndVersion(document.getStructureId(), document.getStructureVersion())) {
                structure.addStructureField(sf);

                if (model.getTarget() != null && !TextUtils.isEmpty(model.getTarget().getStartTimeField()) && model.getTarget().getStartTimeField().equals(sf.getName())) {
                    startTimeFieldId = sf.getId();
                }
            }
            // Computed lines come from the submission data. Their values are copied onto the lines
            // already stored for the document, matched by structure field id.
            List<Line> lines = document.initLines(model.getSubmission(), structure, true);
            List<Line> existingLines = LineDAO.getInstance().findByDocumentId(document.getId());
            // Nested scan, existing lines times computed lines. An existing line with no match
            // keeps its values. One with several matches is updated once per match, and the last
            // match wins.
            for (Line existingLine : existingLines) {
                for (Line line : lines) {
                    if (existingLine.getStructureFieldId().equals(line.getStructureFieldId())) {
                        // The start-time field gets the current epoch milliseconds as a decimal
                        // string instead of the computed value. Its default value, initial value
                        // and label are still copied.
                        if (startTimeFieldId != null && startTimeFieldId.equals(existingLine.getStructureFieldId())) {
                            existingLine.setValue(String.valueOf(Calendar.getInstance().getTimeInMillis()));
                        } else {
                            existingLine.setValue(line.getValue());
                        }
                        existingLine.setDefaultValue(line.getDefaultValue());
                        existingLine.setInitialValue(line.getInitialValue());
                        existingLine.setLabel(line.getLabel());
                        LineDAO.getInstance().update(existingLine);
                    }
                }
            }
            return document;
        } else {
            return null;
        }
    }

    //----------- Override -----------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The login check is repeated before setContentView, so a logged-out user gets no layout
        // and no tag read.
        if (!Settings.getInstance().isLogged())
            finish();

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // Check if the device supports NFC
        if (nfcAdapter == null) {
            Toast.makeText(this, "This device doesn't support NFC.", Toast.LENGTH_LONG).show();
            finish();
        }

        final Intent intent = new Intent(this, getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        // Both filters are limited to the text/plain type. A MalformedMimeTypeException is only
        // logged, and the filter is then kept without a type.
        IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        try {
            tech.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            Timber.e(e);
        }
        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        try {
            ndef.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            Timber.e(e);
        }
        nfcIntentFilters = new IntentFilter[]{tech, ndef};

        if (Settings.getInstance().isLogged()) {
            setContentView(R.layout.activity_nfc_catcher);

            // The launching intent is read on the task's background thread.
            new NfcTagReadAsyncTask(this).execute(getIntent());
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // Only replaces what getIntent() returns; no read is started here.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        // Pairs with the enable in onResume, so this activity intercepts tags only while resumed.
        nfcAdapter.disableForegroundDispatch(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        nfcAdapter.enableForegroundDispatch(this, pendingIntent, nfcIntentFilters, null);
    }
}
