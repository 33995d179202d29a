/*
 * Android service that creates a new ElvotiaAuthenticator on each bind and returns its binder to
 * the account manager. It also builds Account objects that pair a login with the application's
 * account type.
 */
package elvotia.com.core.service;

import android.accounts.Account;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import elvotia.com.core.BaseApplication;
import elvotia.com.core.ws.ElvotiaAuthenticator;

/**
 * Service which binds to the account manager
 *
 */
public class ElvotiaAuthenticatorService extends Service {

  public static Account getAccount(String login) {
    return new Account(login, BaseApplication.getAccountType());
  }

  @Override
  public void onDestroy() {
    Log.i("ElvotiaAuthService", "Service destroyed");
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new ElvotiaAuthenticator(this).getIBinder();
  }

}
