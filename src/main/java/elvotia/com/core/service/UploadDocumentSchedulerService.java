/*
 * Starts a document upload through BaseApplication.uploadDocuments both when the service is
 * created and on every start request. A first startService therefore triggers the upload twice,
 * once from onCreate and once from onStartCommand.
 */
package elvotia.com.core.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.elvotia.core.common.application.BaseApplication;

public class UploadDocumentSchedulerService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("service", "upload doc");
        BaseApplication.getInstance().uploadDocuments();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("UploadDocumentSchedulerService", "upload doc");
        BaseApplication.getInstance().uploadDocuments();
        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
