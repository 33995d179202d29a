/*
 * Logs a debug message and asks the application singleton to upload documents for any broadcast it
 * receives, without checking the intent's action.
 */
package elvotia.com.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elvotia.core.common.application.BaseApplication;

public class PictBaseBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("PictBaseBootReceiver", "On Boot receiver");

        BaseApplication.getInstance().uploadDocuments();
    }
}
