/*
 * Reacts to connectivity broadcasts only for a logged-in user, and acts only when the current
 * connection differs from the last status stored on the application object. When the device
 * becomes connected, it clears the context-sync setting. If the sync screen is the top activity,
 * it restores the setting and stops. Otherwise two chained background tasks run: the first
 * unsubscribes contexts, the second syncs contexts, and then the saved setting is restored and
 * queued documents are uploaded.
 */
package elvotia.com.core.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import elvotia.com.core.PictBaseApplication;
import elvotia.com.core.service.SyncContextTask;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.ui.SyncActivity;
import elvotia.com.core.util.NetworkHelper;

import java.util.List;

/**
 * Cette classe est appelée à chaque changement d'état Internet.
 * Elle démarre la synchronisation des contextes puis l'envoi des documents en attente s'il y a une connexion
 * et que l'écran de synchronisation n'est pas affiché
 */
public class PictBaseNetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (!Settings.getInstance().isLogged())
            return;

        boolean lastNetworkConnectionStatus = PictBaseApplication.getInstance().getLastNetworkConnectionStatus();
        boolean networkIsConnected = NetworkHelper.isConnected(context);

        // The stored status is updated only here, so repeated broadcasts with the same state are
        // ignored. For example, a stored false and a current true start the sync once; a second
        // broadcast that reports true does nothing.
        if (lastNetworkConnectionStatus != networkIsConnected) {
            Log.d("NetworkChangeReceiver", "networkIsConnected changed from : " + lastNetworkConnectionStatus + " to " + networkIsConnected);
            PictBaseApplication.getInstance().setLastNetworkConnectionStatus(networkIsConnected);

            if (networkIsConnected) {
                Log.d("NetworkChangeReceiver", "Start uploading queued documents");
                // The previous value is captured before clearing so that both branches below can
                // put it back. The flag stays false for the whole time the sync chain runs.
                final boolean oldSynchroContextValue = Settings.getInstance().isSynchroContext();
                Settings.getInstance().setSynchroContext(false);
                ActivityManager am = (ActivityManager) PictBaseApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
                // Only the top task is inspected. An empty list gives a null component, which is
                // treated as "not the sync screen", so the sync starts.
                List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
                    ComponentName componentName = taskInfo.isEmpty() ? null : taskInfo.get(0).topActivity;
                    if(componentName != null && componentName.getClassName().equals(SyncActivity.class.getName())){
                        Settings.getInstance().setSynchroContext(oldSynchroContextValue);
                    } else {
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                PictBaseApplication.getInstance().unsubscribeContext();
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                // Starting the second task from onPostExecute ensures the context
                                // sync begins only after unsubscribing has finished.
                                new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        // Sync exceptions are printed and swallowed, so the next
                                        // step still restores the flag and uploads the documents.
                                        try {
                                            new SyncContextTask(context).perform();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void aVoid) {
                                        Settings.getInstance().setSynchroContext(oldSynchroContextValue);
                                        PictBaseApplication.getInstance().uploadDocuments();
                                    }
                                }.execute();
                            }
                        }.execute();
                    }
           }
        }
    }
}
