/*
 * Base launcher activity that registers the device with Google Cloud Messaging in the background
 * and then hands off to a subclass. Registration runs only when Play Services is available and no
 * registration id is stored, or always in a migration version. The new id is saved in Settings
 * and, if the user has a token, device id, vertical and user id, sent to the server through
 * PostKeyTask. onResume calls startNextActivity each time without waiting for registration to
 * finish.
 */
package elvotia.com.core;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import elvotia.com.core.service.PostKeyTask;
import elvotia.com.core.service.exception.ServiceException;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.ui.BaseActivity;
import elvotia.com.core.util.GooglePlayServiceHelper;
import elvotia.com.core.ws.model.Token;
import elvotia.com.core.ws.model.VerticalMetier;

import java.io.IOException;

public abstract class StartupActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // In a migration version the ternary passes null, so isEmpty is true and registration runs
        // even when an id is already stored.
        if (GooglePlayServiceHelper.isAvailable(this)
        		&& TextUtils.isEmpty(!BaseApplication.isAMigrationVersion() ? Settings.getInstance().getGCMRegistrationId() : null)) {
            // Registration does network I/O, so it runs in an AsyncTask off the main thread; the
            // returned id is not used by any onPostExecute.
            new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... params) {
                    String regid = "";
                    try {
                        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(StartupActivity.this);
                        try {
                            // Blocks until GCM returns an id for the sender; the id is stored
                            // before the server is told, so it is kept even if the key is never
                            // posted.
                            regid = gcm.register(GCMIntentService.SENDER_ID);
                            String msg = "Device registered, registration APP_MODEL_KEY_ID=" + regid;
                            Log.d("StartupActivity", msg);
                            Settings.getInstance().setGCMRegistrationId(regid);
                        } catch(NullPointerException e){
                        	e.printStackTrace();
                        	return regid;
                        }

                        Token token = Settings.getInstance().getToken();
                        long userId = Settings.getInstance().getConnectedUser();
                        String deviceId = Settings.getInstance().getDeviceId();
                        VerticalMetier verticalMetier = Settings.getInstance().getVerticalMetier();
                        // The key is posted only for a signed-in session: a non-empty access
                        // token, a device id, a vertical and a user id above -1.
                        if (null != token && null != token.getAccessToken() && !token.getAccessToken().isEmpty()
                          && null != deviceId
                          && null != verticalMetier
                          && userId > -1) {
                            try {
                                new PostKeyTask(regid, StartupActivity.this).execute();
                            } catch (ServiceException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (IOException ex) {
                        Crashlytics.logException(ex);
                    }
                    return regid;
                }
            }.execute(null, null, null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called on every resume, including returns to this activity, while registration may still
        // be running.
        startNextActivity();
    }

    /**
     * Subclasses decide which screen follows startup.
     */
    public abstract void startNextActivity();
}
