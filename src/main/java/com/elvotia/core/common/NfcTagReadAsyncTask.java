/*
 * Reads NFC data from an Intent on a background thread and passes it to the activity's handleData,
 * which yields a Document. On the main thread, the catcher activity is always finished, then the
 * document screen opens on that Document or an error toast is shown.
 */
package com.elvotia.core.common;

import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.elvotia.core.R;
import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.NFCModel;
import com.elvotia.core.edition.document.DocumentActivity;
import com.elvotia.core.settings.nfc.NFCHelper;

import timber.log.Timber;

class NfcTagReadAsyncTask extends AsyncTask<Intent, Void, Document> {
    final NFCCatcherActivity activity;

    NfcTagReadAsyncTask(NFCCatcherActivity a) {
        activity = a;
    }

    @Override
    protected Document doInBackground(Intent... params) {
        // Any exception from reading or handling is logged and ends as null, the same outcome as a
        // tag with no data.
        try {
            NFCModel data = NFCHelper.readFromIntent(params[0]);
            if (null != data) {
                return activity.handleData(data);
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Document doc) {
        activity.finish();
        if (null != doc) {
            Intent intent = new Intent(activity, DocumentActivity.class);
            intent.putExtra("doc_id", doc.getId());
            intent.putExtra("IS_CREATE", true);
            activity.startActivity(intent);
        } else {
            // The application instance is used as the toast's context, since the activity has
            // already been finished.
            Toast.makeText(BaseApplication.getInstance(), R.string.nfc_error_incorrect_tag, Toast.LENGTH_LONG).show();
        }
    }
}
