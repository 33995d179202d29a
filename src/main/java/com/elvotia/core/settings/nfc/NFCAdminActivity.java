/*
 * Hosts a four-step dot stepper (action, option, structure, prefill) that configures an NFC tag,
 * and receives scanned tags while in the foreground. onCreate seeds step 0's "nfc_model" JSON,
 * which every step reads and rewrites, from the last saved configuration or from an empty model.
 * On completion the final JSON is saved as the last configuration; if it is valid, a waiting
 * dialog appears and the next scanned tag starts NfcWriteTask. A tag scanned while not waiting
 * instead loads its stored model into the stepper and moves back to the first step.
 */
package com.elvotia.core.settings.nfc;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;

import com.elvotia.core.R;
import com.elvotia.core.data.model.NFCModel;
import com.elvotia.core.edition.ActivityResultHandler;
import com.elvotia.core.edition.ActivityResultRequester;
import com.elvotia.core.settings.Settings;
import com.github.fcannizzaro.materialstepper.style.DotStepper;

import de.mateware.snacky.Snacky;

import java.util.UUID;

import org.json.JSONException;

import timber.log.Timber;

public class NFCAdminActivity extends DotStepper implements ActivityResultHandler {

    Dialog waitingDialog;

    Tag tag;
    NFCModel model;
    boolean waitingForTag = false;

    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    private IntentFilter[] intentFilters;

    private ActivityResultRequester activityResultRequester;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String lastAdminConfig = Settings.getInstance().getLastConfigNfc();
        if (TextUtils.isEmpty(lastAdminConfig)) {
            model = new NFCModel();
        } else {
            model = new NFCModel(lastAdminConfig);
            // A reused configuration gets a fresh random id, so a new tag written from it does not
            // carry the previous tag's id.
            model.setId(UUID.randomUUID().toString());
        }

        setStateAdapter();

        try {
            addStep(NFCAdminActionFragment.newInstance());
            addStep(NFCAdminOptionFragment.newInstance());
            addStep(NFCAdminStructureFragment.newInstance());
            addStep(NFCAdminPrefillFragment.newInstance());
            // The scan time is reset to 0 before the model is serialized into the shared bundle.
            model.setScanTime(0L);
            getStepDataFor(0).putString("nfc_model", model.toJson().toString());
        } catch (JSONException e) {
            Timber.i(e);
        }

        setTitle(getString(R.string.nfc_admin_title));

        super.onCreate(savedInstanceState);
        setSupportActionBar(getToolbar());
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getToolbar().setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // With SINGLE_TOP, a discovered tag is delivered to this running instance through
        // onNewIntent instead of starting a new activity.
        pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        // Both tag-discovered and NDEF-discovered intents are caught; the dispatch is enabled in
        // onResume and disabled in onPause, so tags are only captured while this screen is in
        // front.
        intentFilters = new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
                new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED)};

    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // Storing the intent lets handleNFCData read EXTRA_TAG from getIntent(); any exception
            // from reading or handling the tag ends in the incorrect-tag alert.
            setIntent(intent);
            try {
                handleNFCData(NFCHelper.readFromIntent(intent));
            } catch (Exception e) {
                Timber.i(e);
                alert(getString(R.string.nfc_error_incorrect_tag));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A requester handles exactly one result and is then cleared; results that arrive with no
        // requester pending go to the default handling.
        if (activityResultRequester != null) {
            activityResultRequester.processActivityResult(requestCode, resultCode, data);
            activityResultRequester = null;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onComplete(Bundle completeData) {
        super.onComplete(completeData);
        // The configuration is saved as the last one even when invalid, so the next opening of
        // this screen starts from it.
        String nfcModel = getStepDataFor(0).getString("nfc_model");
        Settings.getInstance().setLastNFCConfig(nfcModel);

        model = new NFCModel(nfcModel);

        if (model.isValid()) {
            waitingForTag = true;
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AppThemeAlertDialog);
            dialogBuilder.setTitle(getString(R.string.nfc_inform_waiting_tag));
            View dialogView = getLayoutInflater().inflate(R.layout.image_dialog, null);
            dialogBuilder.setView(dialogView);
            dialogBuilder.setCancelable(true);
            dialogBuilder.setOnDismissListener(new NFCAdminDismissListener(this));
            waitingDialog = dialogBuilder.create();
            // Showing a dialog on an activity that is finishing would fail because its window is
            // going away.
            if (!isFinishing()) {
                waitingDialog.show();
            }
        } else {
            alert(getString(R.string.nfc_error_incorrect_settings));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, null);
        }
    }

    private void handleNFCData(NFCModel scanModel) {
        // While waiting, a scan is the target to write; otherwise it is a tag whose contents are
        // loaded for editing.
        if (waitingForTag) {
            tag = getIntent().getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag == null) {
                alert(getString(R.string.nfc_error_incorrect_tag));
                return;
            }
            // The flag is cleared before the write starts, so a second scan during the write is
            // handled as a load, not as a second write.
            waitingForTag = false;
            new NfcWriteTask(this).execute();
        } else {
            // A tag with no readable model starts a fresh one; a tag with a model marks step 2's
            // data with "existing_tag".
            if (scanModel == null) {
                scanModel = new NFCModel();
            } else {
                getStepDataFor(2).putBoolean("existing_tag", true);
            }

            model = scanModel;
            model.setScanTime(0L);
            try {
                // The old entry is removed before the loaded model's JSON replaces it.
                getStepDataFor(0).remove("nfc_model");
                getStepDataFor(0).putString("nfc_model", model.toJson().toString());
            } catch (JSONException e) {
                Timber.i(e);
            }

            init();
            getToolbar().setBackgroundColor(ContextCompat.getColor(this, R.color.white));
            // Three backward moves cover the distance from the last of the four steps to the
            // first, the action step.
            onPrevious();
            onPrevious();
            onPrevious();
            success(getString(R.string.nfc_inform_tag_loaded));
        }
    }

    /**
     * Lets a step skip itself by pressing the stepper's next button in code, as the option step
     * does.
     */
    public void simulateOnNext() {
        onClick(mNext);
    }

    public void simulateOnPrevious() {
        onClick(mPrev);
    }

    /**
     * Null or empty text shows nothing, as does success() below.
     */
    final void alert(String inform) {
        if (!TextUtils.isEmpty(inform)) {
            Snacky.builder()
                    .setActivity(this)
                    .setDuration(Snacky.LENGTH_LONG)
                    .setText(inform)
                    .error()
                    .show();
        }
    }

    final void success(String inform) {
        if (!TextUtils.isEmpty(inform)) {
            Snacky.builder()
                    .setActivity(this)
                    .setDuration(Snacky.LENGTH_LONG)
                    .setText(inform)
                    .success()
                    .show();
        }
    }

    @Override
    public void requestActivityResult(ActivityResultRequester requester, int requestCode,
                                      Intent activityInent) {
        // The requester is stored before the launch so onActivityResult can route the result back
        // to it.
        activityResultRequester = requester;
        startActivityForResult(activityInent, requestCode);
    }
}
