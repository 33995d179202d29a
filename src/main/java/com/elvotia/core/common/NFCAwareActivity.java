/*
 * Base activity for screens that react to NFC tags while in the foreground. onCreate gets the
 * adapter and builds a PendingIntent that reopens this same class with SINGLE_TOP, so tags found
 * while it is on top arrive through onNewIntent. onResume turns on foreground dispatch for tag and
 * NDEF intents and also processes the launching intent; onPause turns dispatch off again. Both
 * paths go through handleNfcIntent, which filters the NFC actions, reads the tag with NFCHelper
 * and hands the model to the subclass's handleNFCData, logging any failure.
 */
package com.elvotia.core.common;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Bundle;

import com.elvotia.core.data.model.NFCModel;
import com.elvotia.core.settings.nfc.NFCHelper;

import java.util.Arrays;

import timber.log.Timber;

/**
 * Activity that enable to handle NFC
 */
public abstract class NFCAwareActivity extends BaseActivity {
    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    private IntentFilter[] nfcIntentFilters;


    //----------- Override -----------


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null on devices without NFC; onPause and onResume check it before each use.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        final Intent intent = new Intent(this, getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        nfcIntentFilters = new IntentFilter[]{
                new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
                new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED)};
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleNfcIntent(intent);
    }

    @Override
    protected void onPause() {
        // Dispatch is turned off before super.onPause, while the activity is still resumed,
        // matching the enable in onResume.
        if (nfcAdapter != null)
            nfcAdapter.disableForegroundDispatch(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null)
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, nfcIntentFilters, null);
        // onNewIntent does not call setIntent, so getIntent() keeps the launching intent. Its
        // action is cleared once handled, so a launching tag is passed to handleNFCData only once.
        final Intent launchIntent = getIntent();
        handleNfcIntent(launchIntent);
        if (launchIntent != null)
            launchIntent.setAction(null);
    }


    //----------- local Method -----------


    private void handleNfcIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // TECH_DISCOVERED is accepted here even though the dispatch filters do not list it, so
            // it can arrive only through the launching intent. Any other action is ignored,
            // including the null left after onResume clears it.
            if (Arrays.asList(NfcAdapter.ACTION_TAG_DISCOVERED, NfcAdapter.ACTION_TECH_DISCOVERED, NfcAdapter.ACTION_NDEF_DISCOVERED).contains(action)) {
                try {
                    handleNFCData(NFCHelper.readFromIntent(intent));
                } catch (final Exception e) {
                    Timber.e(e, "Exception while performTagOperations");
                }
            }
        }
    }

    //----------- Abstract Method -----------

    /**
     * Give captured data to the child
     *
     * @param model NFCModel to handle
     */
    public abstract void handleNFCData(NFCModel model);
}
