/*
 * Routes the user out of the launch screen. startNextActivity shows FirstLaunchFragment when no
 * local user is stored; otherwise ensureDatabaseOpen picks the next step. It opens the splash when
 * a stored session is complete, opens the multi-user chooser when secured users exist for the
 * platform URL, and otherwise starts the account manager's add-account flow. The login button runs
 * the same choice, and the demo button turns on demo mode before opening the splash.
 */
package com.elvotia.air;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import elvotia.com.core.BaseApplication;
import elvotia.com.core.StartupActivity;
import elvotia.com.core.dao.LocalUserDAO;
import elvotia.com.core.model.LocalUser;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.startup.FirstLaunchFragment;
import elvotia.com.core.ui.MultiUserActivity;
import elvotia.com.core.ui.SplashActivity;
import elvotia.com.core.ws.model.Token;
import elvotia.com.core.ws.model.VerticalMetier;

import java.util.List;

public class DAStartupActivity extends StartupActivity {


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launch);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			// 222 is the request code given to MultiUserActivity, so when the chooser returns,
			// this launch screen closes whatever resultCode it sends.
			case 222:
				finish();
				break;
			default:
				//Nothing to do
				break;
		}
	}

	@Override
	public void startNextActivity() {
		List<LocalUser> localUsers = LocalUserDAO.getInstance().getLocalUsers();
		if (localUsers.isEmpty()) {
			// commitAllowingStateLoss lets the fragment be added even after instance state has
			// been saved, at the cost of it not being restored.
			getSupportFragmentManager().beginTransaction().add(R.id.first_launch_fragment, new FirstLaunchFragment()).commitAllowingStateLoss();
		} else {
			ensureDatabaseOpen();
		}
	}

	private void ensureDatabaseOpen() {
		Intent splash = new Intent(this, SplashActivity.class);
		// CLEAR_TOP reuses a SplashActivity already in the task and drops the activities above it.
		splash.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		Token token = Settings.getInstance().getToken();
		long user = Settings.getInstance().getConnectedUser();
		String deviceId = Settings.getInstance().getDeviceId();
		VerticalMetier verticalMetier = Settings.getInstance().getVerticalMetier();
		List<LocalUser> securedUsers = LocalUserDAO.getInstance().getSecuredUsers(Settings.getInstance().getPlatformURL());
		// Every check must pass to skip login: an empty access token string or a connected user of
		// -1 falls through to the secured-users branch.
		if (token != null && token.getAccessToken() != null && !token.getAccessToken().isEmpty() && deviceId != null && verticalMetier != null && user > -1){
			startActivity(splash);
		} else if (!securedUsers.isEmpty()){
			Intent intent = new Intent(this, MultiUserActivity.class);
			// The splash intent travels as the "splash" extra, so it stays available to the
			// chooser.
			intent.putExtra("splash", splash);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, 222);
		} else {
			AccountManager accountManager = AccountManager.get(this);
			// Passing this activity lets the account manager launch its own login screen; the
			// callback only reads the result, and any failure is printed.
			accountManager.addAccount(BaseApplication.getAccountType(), BaseApplication.getAuthTokenTypeFullAccess(), null, null, this, new AccountManagerCallback<Bundle>() {
				@Override
				public void run(AccountManagerFuture<Bundle> future) {
					try {
						future.getResult();
					} catch (Exception e) {e.printStackTrace();}
				}
			}, null);
		}
		// Each of the three branches ends here, so this screen closes right after the next step is
		// started.
		finish();
    }

	private void launchDemo() {
		Intent splash = new Intent(this, SplashActivity.class);
		splash.putExtra("ACTION_LAUNCH_DEMO", true);
		startActivity(splash);
	}

	public void onClickLogin(View view){
		Log.d("DAStartupActivity", "onClickLogin");
		ensureDatabaseOpen();
	}

	public void onClickDemo(View view){
		Log.d("DAStartupActivity", "onClickDemo");
		Answers.getInstance().logCustom(new CustomEvent("DAStartupActivity::onClickDemo"));
		// The demo flag is set globally before SplashActivity starts with the ACTION_LAUNCH_DEMO
		// extra.
		Settings.setIsDemoMode(true);
		launchDemo();
	}
}
