/*
 * Base activity for screens that react to NFC tags. While it is resumed, foreground dispatch sends
 * tag intents to this activity. Both new intents and the launching intent go through one action
 * check, and a model read by NFCHelper is passed to the subclass's handleNFCData. Any failure
 * there shows an "incorrect tag" alert.
 */
package elvotia.com.core.ui.nfc;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Bundle;

import elvotia.com.core.R;
import elvotia.com.core.model.NFCModel;
import elvotia.com.core.ui.BaseActivity;
import elvotia.com.core.util.NFCHelper;

import java.util.Arrays;
import java.util.List;

public abstract class NFCAwareActivity extends BaseActivity {

    private NfcAdapter nfcAdapter;

    private PendingIntent pendingIntent;

    private IntentFilter[] intentFilters;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Null on devices without NFC, which is why every use checks for null.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // SINGLE_TOP makes dispatched tag intents reach onNewIntent of the running instance
        // instead of starting a new one.
        Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        // The filters list tag and NDEF discovery, while handleBackgroundTaskIntent also accepts
        // TECH_DISCOVERED, for example from a launching intent.
        intentFilters = new IntentFilter[] {
                new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
                new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED)};
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.nfcAdapter != null) {
            // Foreground dispatch must be disabled again before the activity pauses, which onPause
            // does.
            this.nfcAdapter.enableForegroundDispatch(this, this.pendingIntent, this.intentFilters, null);

        }
        // The launching intent is also checked, so a tag that started the activity is handled
        // once: its action is cleared after it.
        final Intent launchIntent = getIntent();
        handleBackgroundTaskIntent(launchIntent);
        if (launchIntent != null)
            launchIntent.setAction(null);
    }

    @Override
    protected void onPause() {
        if (this.nfcAdapter != null) {
            this.nfcAdapter.disableForegroundDispatch(this);
        }
        super.onPause();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handles tags read while this activity is already on top.
        handleBackgroundTaskIntent(intent);
    }

    private void handleBackgroundTaskIntent(Intent intent) {
        if (intent != null) {
            List<String> validActions = Arrays.asList(new String[] { "android.nfc.action.TAG_DISCOVERED", "android.nfc.action.TECH_DISCOVERED", "android.nfc.action.NDEF_DISCOVERED" });

            if (validActions.contains(intent.getAction())) {
                try {
                    // Any exception, whether from reading the tag or from the subclass's
                    // handleNFCData, is caught and reported with the same alert.
                    NFCModel model = NFCHelper.readFromIntent(intent);
                    handleNFCData(model);
                } catch (Exception e) {
                    e.printStackTrace();
                    alert(getString(R.string.nfc_error_incorrect_tag));
                }
            }
        }
    }

    /**
     * Called on the main thread from onResume or onNewIntent with the model parsed from the tag.
     */
    public abstract void handleNFCData(NFCModel model);
}
