/*
 * Registers a push key with the server and returns the server's answer. The key is sent with the
 * device manufacturer and model, the Android release, the app version and the device identifier.
 */
package elvotia.com.core.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import elvotia.com.core.R;
import elvotia.com.core.service.exception.ServiceException;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.ws.ElvotiaV3WS;
import elvotia.com.core.ws.TokenException;

import java.io.IOException;

/**
 * Already synchronous, just make sure you are not blocking the UI when invoking it.
 */
public final class PostKeyTask {

    private Context context;
    private String key;

    public PostKeyTask(String key, Context context) {
        this.context = context;
        this.key = key;
    }

    public boolean execute() throws ServiceException {
        ElvotiaV3WS elvotiaV3WS = new ElvotiaV3WS();
        String manufacturerAndModel = Build.MANUFACTURER + " " + Build.MODEL;
        String version = Build.VERSION.RELEASE;
        String applicationVersion = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Formatted as the version name followed by the code in parentheses, for example "2.1
            // (42)"; if the package lookup fails, the version stays an empty string.
            applicationVersion = pInfo.versionName + " (" + pInfo.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        boolean sent = false;
        // A token error is absorbed and returns false; only a network failure becomes a
        // ServiceException with the no_network message.
        try {
            sent = elvotiaV3WS.postPushKey(key,
                   manufacturerAndModel,
                   version,
                   applicationVersion,
                    Settings.getInstance().getDeviceIdentifier()
                );
        } catch (TokenException e) {
        } catch(IOException e) {
            throw new ServiceException(context.getString(R.string.no_network));
        }
        return sent;
    }
}
