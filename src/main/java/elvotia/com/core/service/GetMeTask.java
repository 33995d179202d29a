/*
 * Fetches the signed-in user's profile from the web service. A TokenException is swallowed and
 * null is returned. An IOException becomes a ServiceException that carries the localized
 * no-network message.
 */
package elvotia.com.core.service;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import elvotia.com.core.R;
import elvotia.com.core.service.exception.ServiceException;
import elvotia.com.core.ws.ElvotiaV3WS;
import elvotia.com.core.ws.TokenException;
import elvotia.com.core.ws.model.User;

import java.io.IOException;

public class GetMeTask {

    private Context context;

    public GetMeTask(Context context) {
        this.context = context;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public User execute() throws ServiceException{

        ElvotiaV3WS api = new ElvotiaV3WS();

        User user = null;

        try {
            user = api.getUser();

        } catch (TokenException e) {
        } catch (IOException e) {
            throw new ServiceException(context.getString(R.string.no_network));
        }

        return user;
    }
}
