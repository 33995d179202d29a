/*
 * Login splash screen that signs a user in through a chain of background steps: connect and fetch
 * verticals, pick a vertical, fetch its apps, pick an app, import it, then load the user profile
 * into a local user record. Each step is an AsyncTask whose onPostExecute starts the next step or,
 * on failure, clears the token (and later the vertical) in the Settings singleton, shows the form
 * again and alerts. Settings is the shared state that carries the token, vertical, connected user
 * and timestamps between steps. A successful login registers an account with AccountManager, may
 * offer to protect the user with a PIN, then runs Startup and switches to the home screen.
 * onResume schedules a delayed task that skips the form when a session already exists.
 */
package elvotia.com.core.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.squareup.picasso.Picasso;

import elvotia.com.core.BaseApplication;
import elvotia.com.core.BgTasksService;
import elvotia.com.core.DAConstants;
import elvotia.com.core.PictBaseApplication;
import elvotia.com.core.R;
import elvotia.com.core.action.ActivityActions;
import elvotia.com.core.dao.LocalUserDAO;
import elvotia.com.core.dao.appcustomization.SplashDAO;
import elvotia.com.core.model.LocalUser;
import elvotia.com.core.model.NFCModel;
import elvotia.com.core.model.appcustomization.App;
import elvotia.com.core.model.appcustomization.Splash;
import elvotia.com.core.service.ConnectTask;
import elvotia.com.core.service.ElvotiaAuthenticatorService;
import elvotia.com.core.service.GetMeTask;
import elvotia.com.core.service.GetVerticauxTask;
import elvotia.com.core.service.ImportAppTask;
import elvotia.com.core.service.PostKeyTask;
import elvotia.com.core.service.exception.ServiceException;
import elvotia.com.core.settings.ImportDumpAsyncTask;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.startup.Startup;
import elvotia.com.core.startup.StartupException;
import elvotia.com.core.ui.adapters.AppAdapter;
import elvotia.com.core.ui.adapters.VMAdapter;
import elvotia.com.core.ui.nfc.NFCAwareActivity;
import elvotia.com.core.util.IOUtils;
import elvotia.com.core.util.KeyboardHelper;
import elvotia.com.core.util.MultiUserHelper;
import elvotia.com.core.util.ThreadHelper;
import elvotia.com.core.ws.AccessErrorException;
import elvotia.com.core.ws.ElvotiaLogger;
import elvotia.com.core.ws.ElvotiaV3WS;
import elvotia.com.core.ws.TokenException;
import elvotia.com.core.ws.model.Token;
import elvotia.com.core.ws.model.User;
import elvotia.com.core.ws.model.VerticalMetier;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

public class SplashActivity extends NFCAwareActivity {

	private boolean startupInProgress;
	private ProgressBar progressBar;
	private RelativeLayout loginLayout;
    /**
     * Holds the StartupException message for the error dialog; it is kept across activity
     * recreation through the instance state bundle.
     */
    private String errorMessage;
	private FrameLayout splashBackground;
	private ImageView splashImage;
	/**
	 * When true, the company typed on the form must match the user's company title, ignoring case.
	 * Demo mode forces it to false.
	 */
	private boolean checkCompany;
	private boolean demoMode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		// The company check comes from application configuration and can still be overridden below
		// by demo mode.
		checkCompany = PictBaseApplication.getInstance().isCheckCompany();
		loginLayout = (RelativeLayout) findViewById(R.id.ker_layout_login);
		progressBar = (ProgressBar) findViewById(R.id.progress_login);
		splashBackground = (FrameLayout) findViewById(R.id.bg_custom_splash);
		splashImage = (ImageView) findViewById(R.id.img_custom_splash);
		final Button loginBtt = (Button) findViewById(R.id.ker_btt_login);
		final Button urlBtt = (Button) findViewById(R.id.ker_btt_url);
		final Button dumpBtt = (Button) findViewById(R.id.import_dump);
		final EditText pwdEdit = (EditText) findViewById(R.id.ker_et_mdp);
		final EditText mailEdit = (EditText) findViewById(R.id.ker_et_mail);
		final EditText companyEdit = (EditText) findViewById(R.id.ker_et_company);

		Intent intent = getIntent();
		if (intent != null) {
			// Demo mode is chosen only by this boolean intent extra and defaults to false.
			demoMode = intent.getBooleanExtra("ACTION_LAUNCH_DEMO", false);
		}

		if (demoMode) {
			checkCompany = false;
			final String email;
			// The locale string picks the demo account: any locale starting with "fr" uses the
			// French one, all others the English one.
			if (getResources().getConfiguration().locale.toString().startsWith("fr")) {
				email = "demofrancais@example.com";
			} else {
				email = "demoenglish@example.com";
			}
			final String password = "demo";
			// All inputs are hidden so the user cannot start a second, manual login while the demo
			// login runs.
			hideViews(companyEdit, pwdEdit, mailEdit, loginBtt, urlBtt, dumpBtt);
			// A null company is never compared because checkCompany was set to false above, which
			// short-circuits the company test in loginUser.
			connectUserTask(password, email, null);
		} else {

			if (!checkCompany) {
				// The company field is hidden when no company check is made; its text is still
				// read, possibly empty, and then ignored.
				hideViews(companyEdit);
			}

			urlBtt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showPlatformUrlDialog();
				}
			});
			loginBtt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					KeyboardHelper.hideKeyboard(SplashActivity.this);
					// The arguments are password first, then email, matching connectUserTask's
					// parameter order.
					connectUserTask(pwdEdit.getText().toString(), mailEdit.getText().toString(),
							companyEdit.getText().toString());
				}
			});
			final File dumpFile = new File(IOUtils.getDumpFile());
			// INVISIBLE rather than GONE keeps the button's space in the layout when no dump file
			// exists.
			dumpBtt.setVisibility(dumpFile.exists() ? View.VISIBLE : View.INVISIBLE);
			dumpBtt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The thread pool executor lets the import run in parallel instead of queuing
					// behind other AsyncTasks on the default serial executor.
					new ImportDumpAsyncTask(SplashActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							(Void) null);
				}
			});
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean("startupInProgress", startupInProgress);
		savedInstanceState.putString("error_message", errorMessage);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Fields are restored before calling super, so they are already set when the superclass
		// restores its view state.
		startupInProgress = savedInstanceState.getBoolean("startupInProgress");
		errorMessage = savedInstanceState.getString("error_message");
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The demo flag is pushed into Settings on every resume, so it always reflects the intent
		// of this launch.
		Settings.setIsDemoMode(demoMode);
		final Long appId = Settings.getInstance().getAppId();
		// The custom splash is drawn only for a stored app id above -1 when a session already
		// exists.
		if (appId > -1 && Settings.getInstance().isLogged()) {
			loadSplash(appId);
		}
		// The startup check runs 500 ms later. onBackPressed removes this callback so it does not
		// fire after the user leaves.
		handler.postDelayed(startupTask, 500);
	}

	@Override
	public void handleNFCData(NFCModel aTagDetected) {
		// NFC data is ignored on this screen
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	

	/**
	 * Created with the no-argument constructor while the activity is built on the main thread, so
	 * posted runnables run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * With a stored session it opens the database and starts without a forced sync; otherwise it
	 * reveals the login form, which stays hidden until then.
	 */
	private final Runnable startupTask = new Runnable() {
		@Override
		public void run() {
			ThreadHelper.rename(getClass().getSimpleName());
			if (Settings.getInstance().isLogged()) {
				getApp().initializeDb();
				setSyncProgressVisible(false);
			} else {
				loginLayout.setVisibility(View.VISIBLE);
			}
		}
	};
	
	private void loadSplash(final Long appId) {
		// Reads the first Splash row whose app_id matches. A missing or inactive row leaves the
		// custom background hidden.
		final Splash splash = SplashDAO.getInstance().findFirstByField("app_id", appId.toString());
		if (splash != null && splash.isActive()) {
			// Only the exact value "fit" fits the whole image. Any other aspect, including null,
			// crops to fill.
			if ("fit".equals(splash.getAspect())) {
				splashImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
			} else {
				splashImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			// White is used when no color is stored. Color.parseColor throws
			// IllegalArgumentException for a string it cannot parse, such as "blue-ish".
			int color = Color.WHITE;
			if (!TextUtils.isEmpty(splash.getColor())) {
				color = Color.parseColor(splash.getColor());
			}
			splashBackground.setBackgroundColor(color);
			if (!TextUtils.isEmpty(splash.getImage())) {
				final Picasso picasso = Picasso.with(this);
				// The image value is treated as a local file path, which Picasso loads
				// asynchronously into the view.
				picasso.load(new File(splash.getImage())).into(splashImage);
			}
			splashBackground.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Rebuilds the drawer menu entries and the drawer before running startup, so the home screen
	 * opened next has them. forceSync is passed straight through.
	 */
	private void setSyncProgressVisible(boolean forceSync) {
		BaseApplication.getInstance().initializeDrawerMenuEntries();
		super.initializeDrawerMenu();
		performPostAuthenticationStartup(forceSync);
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		log("onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		log("onBackPressed");
		// Removes the pending startupTask so a back press within the 500 ms delay does not open
		// the database or start the app.
		ensureDatabaseOpen();
		super.onBackPressed();
	}

	// Cancels the pending startup task
	private void ensureDatabaseOpen() {
		log("going to cancel the task");
		handler.removeCallbacks(startupTask);
	}

	@Override
	protected void onBackgroundTaskStopped(final BgTasksService.TaskEnum taskId,
			final BaseApplication.TaskStatus taskStatus, final Serializable taskResult, final String taskErrorCode,
			final String taskErrorMessage) {
		super.onBackgroundTaskStopped(taskId, taskStatus, taskResult, taskErrorCode, taskErrorMessage);
	}

	protected void performPostAuthenticationStartup(boolean forceSync) {
		try {
			// Startup runs first; a StartupException skips the navigation, finish and success
			// event below.
			new Startup(this).perform();
			if (forceSync) {
				// The sync variant is used after a fresh login, and the plain switch is used when
				// resuming an existing session.
				ActivityActions.SWITCH_TO_HOME_WITH_SYNC.perform(this, "ACTION_LAUNCH_DEMO");
			} else {
				ActivityActions.SWITCH_TO_HOME.perform(this);
			}
			// Finishing removes the splash from the back stack, so back from home does not return
			// here.
			finish();
            Answers.getInstance().logLogin(new LoginEvent()
                    .putMethod("Password")
                    .putSuccess(true));
		} catch (StartupException e) {
			errorMessage = e.getMessage();
			// errorMessage is set before the dialog is requested so the dialog can show it, and it
			// survives rotation through onSaveInstanceState.
			showDialog(1);
			ElvotiaLogger.log(Level.SEVERE, errorMessage, e);
            Answers.getInstance().logLogin(new LoginEvent()
                    .putMethod("Password")
                    .putSuccess(false));
		}
	}

	/*****************************************************
	 * Data download task definition
	 *****************************************************/

	// Connect user
	public void connectUserTask(final String password, final String email, final String company) {
		// First login step. execute passes email then password, so params[0] is the email and
		// params[1] the password given to ConnectTask.
		new AsyncTask<String, Void, List<VerticalMetier>>() {

			@Override
			protected List<VerticalMetier> doInBackground(String... params) {
				// The list starts empty, so a null token or a ServiceException yields an empty
				// list, which onPostExecute treats as a failed login.
				List<VerticalMetier> verticalMetiers = new ArrayList<>();

				try {
					Token token = new ConnectTask(params[0], params[1]).execute();
					if (token != null) {
						// The token is stored in Settings before the verticals are requested, and
						// it stays there unless a later step clears it.
						Settings.getInstance().setToken(token);
						verticalMetiers = new GetVerticauxTask().perform();
					} else {
                        Answers.getInstance().logLogin(new LoginEvent()
                                .putMethod("Password")
                                .putSuccess(false));
					}

				} catch (ServiceException e) {
					ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
					e.printStackTrace();
				}

				return verticalMetiers;
			}

			@Override
			protected void onPostExecute(List<VerticalMetier> verticalAux) {
				super.onPostExecute(verticalAux);

				// An empty or null list ends the login here: the token is cleared and the form
				// shown again.
				if (verticalAux != null && !verticalAux.isEmpty()) {
					selectVerticalMetier(verticalAux, email, password, company);
				} else {
					Settings.getInstance().setToken(null);
					progressBar.setVisibility(View.GONE);
					loginLayout.setVisibility(View.VISIBLE);
					ElvotiaLogger.log(Level.WARNING, "Error Login unknown or inactive user: " + email);
					alert(getString(R.string.unknown_user));
				}
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The form stays hidden and the progress bar stays visible through all later steps
				// until one fails or the login ends.
				loginLayout.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
			}

		}.execute(email, password);
	}

	private void selectVerticalMetier(final List<VerticalMetier> verticalAux, final String email,
			final String password, final String company) {
		// A single vertical is used directly. Otherwise a dialog that cannot be cancelled and has
		// no preselection (-1) forces a choice; a tap dismisses it and continues with that entry.
		if (verticalAux.size() == 1) {
			final VerticalMetier vertical = verticalAux.get(0);
			loginWithVerticalMetier(vertical, email, company, password);
		} else {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.select_vm).setCancelable(false).setSingleChoiceItems(new VMAdapter(this, verticalAux), -1, new DialogInterface.OnClickListener() {
                @Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					loginWithVerticalMetier(verticalAux.get(which), email, company, password);
				}
			});
			builder.show();
		}
	}

	private void loginWithVerticalMetier(final VerticalMetier verticalAux, final String email,
			final String company, final String password) {

		// The chosen vertical is saved in Settings before its apps are fetched. Later failure
		// branches set it back to null.
		Settings.getInstance().setVerticalMetier(verticalAux);

		new AsyncTask<Void, Void, List<App>>() {
			@Override
			protected List<App> doInBackground(Void... params) {

				final ElvotiaV3WS ws = new ElvotiaV3WS();
				List<App> apps = null;

				try {
					// Apps are listed by the vertical's short name, and each logo is fetched
					// inside this background call.
					apps = ws.getApps(verticalAux.getShortName());
					for (App app : apps) {
						app.fetchLogo();
					}
				} catch (TokenException | IOException | RuntimeException e) {
					apps = new ArrayList<>(0);
				}

				return apps;
			}

			@Override
			protected void onPostExecute(List<App> apps) {
				if (apps != null && !apps.isEmpty()) {
					selectApp(verticalAux, email, company, password, apps);
				} else {
					Settings.getInstance().setToken(null);
					progressBar.setVisibility(View.GONE);
					loginLayout.setVisibility(View.VISIBLE);
					ElvotiaLogger.log(Level.WARNING, "Error Login unknow or inactive user: " + email);
					alert(getString(R.string.unknown_user));
				}
			}
		}.execute();
	}

	private void selectApp(final VerticalMetier verticalAux, final String email, final String company,
			final String password, final List<App> apps) {
		// Same rule as for verticals: one app is taken automatically, and several open a dialog
		// that cannot be cancelled.
		if (apps.size() == 1) {
			final App app = apps.get(0);
			loginWithApp(verticalAux, app, email, company, password);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.select_app).setCancelable(false).setSingleChoiceItems(new AppAdapter(this, apps), -1, new DialogInterface.OnClickListener() {
                @Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					App app = apps.get(which);
					loginWithApp(verticalAux, app, email, company, password);
				}
	
			});
			builder.show();
		}
	}

	private void loginWithApp(final VerticalMetier verticalAux, final App app, final String email,
			final String company, final String password) {
		new AsyncTask<Void, Void, App>() {

			@Override
			protected App doInBackground(Void... params) {

				App renewedApp = null;
				try {
					// Imports the chosen app by its app id and returns the refreshed App. Either
					// exception leaves the result null.
					renewedApp = new ImportAppTask(SplashActivity.this, app.getAppId()).perform();
				} catch (ServiceException e) {
					e.printStackTrace();
				} catch (AccessErrorException e) {
					e.printStackTrace();
				}

				return renewedApp;
			}

			@Override
			protected void onPostExecute(App result) {
				// The import counts as successful only if the returned app has a database id. That
				// id is used at once to show its custom splash before the user is loaded.
				if (result != null && result.getId() != null) {
					loadSplash(result.getId());
					loginUser(verticalAux, result, email, company, password);
				} else {
					// Unlike the earlier steps, this failure also clears the vertical saved at the
					// start of loginWithVerticalMetier.
					Settings.getInstance().setToken(null);
					Settings.getInstance().setVerticalMetier(null);
					progressBar.setVisibility(View.GONE);
					loginLayout.setVisibility(View.VISIBLE);
					ElvotiaLogger.log(Level.WARNING, "Error while downloading custom app");
					alert(getString(R.string.invalid_app));
				}
			}
		}.execute();
	}

	private void loginUser(final VerticalMetier verticalAux, final App app, final String email,
			final String company, final String password) {
		new AsyncTask<VerticalMetier, Void, LocalUser>() {

			@Override
			protected LocalUser doInBackground(VerticalMetier... params) {

				LocalUser localUser = null;

				try {
					// Fetches the signed-in user's profile using the token in Settings. A null
					// profile leaves localUser null, so onPostExecute reports an unknown user.
					User userDTO = new GetMeTask(SplashActivity.this).execute();
					// params[0] is the vertical passed to execute at the end of this method.
					if (params[0] != null) {
						Settings.getInstance().setVerticalMetier(params[0]);

						if (userDTO != null) {
							// user is found in ws side
							localUser = LocalUserDAO.getInstance().getLocalUser(userDTO.getEmail(),
									Settings.getInstance().getPlatformURL(), verticalAux.getShortName(), app.getId());
							boolean firstLogin = false;
							// No local record for this email, platform URL, vertical and app id
							// means a first login for this combination. A new record is built and
							// firstLogin is passed to loadCustomSettings.
							if (localUser == null) {
								firstLogin = true;
								localUser = new LocalUser();
								localUser.setFirstName(userDTO.getFirstName());
								localUser.setLastName(userDTO.getLastName());
								localUser.setElvotiaId(userDTO.getId());
								localUser.setAppId(app.getId());
								localUser.setIsActive(userDTO.isActive());
								localUser.setEmail(userDTO.getEmail());
								localUser.setVeticalMetier(verticalAux.getShortName());
								// search if user already exist and re-assign dbId
								LocalUser existingGenericUser = LocalUserDAO.getInstance().getLocalUser(
										userDTO.getEmail(), Settings.getInstance().getPlatformURL(),
										verticalAux.getShortName());
								// Reuses the dbId of a record for the same email, platform and
								// vertical but another app. Only a first-ever user gets a fresh
								// random UUID, and that dbId becomes the device id below.
								if (existingGenericUser != null) {
									localUser.setDbId(existingGenericUser.getDbId());
								} else {
									localUser.setDbId(UUID.randomUUID().toString());
								}
								localUser.setCompanyTitle(userDTO.getCompanyTitle());
								localUser.setPlatformUrl(Settings.getInstance().getPlatformURL());
								// New records start without a PIN. showPinDialog sets this to true
								// once a PIN is saved.
								localUser.setIs_secure(false);

								// After the insert the record is read back by the same four keys
								// to get its generated id, which setConnectedUser needs.
								LocalUserDAO.getInstance().create(localUser);
								// Get id of user inserted
								localUser = LocalUserDAO.getInstance().getLocalUser(userDTO.getEmail(),
										Settings.getInstance().getPlatformURL(), verticalAux.getShortName(), app.getId());
							} else {
								// An existing record only has its profile fields refreshed; its
								// id, dbId, app and timestamps are kept.
								localUser.setFirstName(userDTO.getFirstName());
								localUser.setLastName(userDTO.getLastName());
								localUser.setIsActive(userDTO.isActive());
								localUser.setEmail(userDTO.getEmail());
								localUser.setCompanyTitle(userDTO.getCompanyTitle());
								LocalUserDAO.getInstance().update(localUser);
							}

							// The local record drives the session: connected user, device id from
							// dbId and app id. The stored sync timestamps are also restored, so
							// sync continues from where this user left off.
							Settings.getInstance().setConnectedUser(localUser.getId());
							Settings.getInstance().setDeviceId(localUser.getDbId());
							Settings.getInstance().setAppId(localUser.getAppId());
							Settings.getInstance().setLastStructureSynchronizationTimestamp(localUser.getPlatformUrl(),
									localUser.getDbId(), String.valueOf(localUser.getTimestampStructure()));
							Settings.getInstance().setLastTaskSynchronizationTimestamp(localUser.getPlatformUrl(),
									localUser.getDbId(), String.valueOf(localUser.getTimestampTask()));
							Settings.getInstance().setLastContextSynchronizationTimestamp(
									String.valueOf(localUser.getTimestampContext()));
							Settings.getInstance().loadCustomSettings(firstLogin);
							// The push registration key is posted, and a failure here is only
							// logged, so it does not fail the login.
							try {
								new PostKeyTask(Settings.getInstance().getGCMRegistrationId(), SplashActivity.this)
										.execute();
							} catch (ServiceException e) {
								ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
								e.printStackTrace();
							}
						}
					}
				} catch (ServiceException e) {
					localUser = null;
					ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
					e.printStackTrace();
				}
				return localUser;
			}

			@Override
			protected void onPostExecute(LocalUser result) {
				super.onPostExecute(result);
				if (result != null) {
					// user is found in ws side
					if (result.getEmail().toLowerCase().equals(email.toLowerCase())
							&& (!checkCompany
									|| result.getCompanyTitle().toLowerCase().equals(company.toLowerCase()))) {
						progressBar.setVisibility(View.GONE);
						try {
							// Failing to create the images directory is only printed and does not
							// stop the login.
							IOUtils.createAppImagesDir();
						} catch (IOException e) {
							e.printStackTrace();
						}
						ElvotiaLogger.log(Level.INFO, "Success Login user: " + email + " Vertical: "
								+ Settings.getInstance().getVerticalMetier().getShortName());
						storeAccountAndStart(result, password);
					} else {
						// A mismatch clears the token and vertical and shows the company/mail
						// error.
						progressBar.setVisibility(View.GONE);
						loginLayout.setVisibility(View.VISIBLE);
						ElvotiaLogger.log(Level.WARNING, "Error Login user: " + email + " Vertical: "
								+ Settings.getInstance().getVerticalMetier().getShortName());
						Settings.getInstance().setToken(null);
						Settings.getInstance().setVerticalMetier(null);
						alert(getString(R.string.company_mail_unknow));
					}
				} else {
					progressBar.setVisibility(View.GONE);
					loginLayout.setVisibility(View.VISIBLE);
					Settings.getInstance().setToken(null);
					Settings.getInstance().setVerticalMetier(null);
					ElvotiaLogger.log(Level.WARNING, "Error Login unknow or inactive user: " + email);
					alert(getString(R.string.unknown_user));
				}
			}
		}.execute(verticalAux);
	}

	private void storeAccountAndStart(final LocalUser localUser, final String password) {
		// Demo logins skip the account manager and the PIN prompt and go straight to startup with
		// sync.
		if (demoMode) {
			// demo mode
			setSyncProgressVisible(true);
		} else {
			// If getToken() returns null, the exception is caught and error_message is set
			// instead. That leaves authtoken null in the intent read back below.
			final Bundle result = new Bundle();
			try {
				result.putString("authAccount", localUser.getEmail());
				result.putString("accountType", BaseApplication.getAuthTokenTypeFullAccess());
				result.putString("authtoken", Settings.getInstance().getToken().getAccessToken());
				result.putString("USER_PASS", password);
			} catch (Exception e) {
				result.putString("error_message", e.getMessage());
			}
			Intent intent = new Intent();
			intent.putExtras(result);

			String accountName = localUser.getEmail();
			Account account = ElvotiaAuthenticatorService.getAccount(accountName);

			// Creation du compte dans accountManager
			final String authtoken = intent.getStringExtra("authtoken");
			final String authTokenType = BaseApplication.getAuthTokenTypeFullAccess();

			final AccountManager mAccountManager = AccountManager.get(this.getBaseContext());
			// The account is keyed by the user's email and stores the password. The auth token
			// below is set whether or not the account was newly added.
			mAccountManager.addAccountExplicitly(account, password, null);

			mAccountManager.setAuthToken(account, authTokenType, authtoken);

			// if multiuserhistory is enabled
			if (PictBaseApplication.getInstance().isMultiUserHistory() && !localUser.is_secure()) {
				askToSaveUser(localUser, password);
			} else {
				if (PictBaseApplication.getInstance().isMultiUserHistory() && localUser.is_secure()) {
					// reset timestamps
					Settings.getInstance().resetsetLastSynchronizationTimestamps();
					Settings.getInstance().setConnectedUser(-1L);
					Settings.getInstance().setDeviceId(null);
					Settings.getInstance().setToken(null);
					Settings.getInstance().setVerticalMetier(null);

					Intent intentSplash = new Intent(this, SplashActivity.class);
					intentSplash.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Intent multiuserIntent = new Intent(SplashActivity.this, MultiUserActivity.class);
					// MultiUserActivity receives a CLEAR_TOP intent back to this splash as the
					// "splash" extra.
					multiuserIntent.putExtra("splash", intentSplash);
					multiuserIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(multiuserIntent);
				} else {
					setSyncProgressVisible(true);
				}

			}
		}

	}

	private void askToSaveUser(final LocalUser user, final String password) {
		// The dialog cannot be cancelled, so the user must choose. OK opens the PIN dialog, and No
		// starts with sync and leaves the user without a PIN.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppThemeAlertDialog);
		builder.setMessage(getString(R.string.ask_save_user));
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showPinDialog(user, password);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setSyncProgressVisible(true);
			}
		});

		final AlertDialog alert = builder.create();
		alert.show();
	}

	private void showPinDialog(final LocalUser localUser, final String password) {
		final View layout = getLayoutInflater().inflate(R.layout.dialog_double_input, null);
		final EditText editText1 = (EditText) layout.findViewById(R.id.dialog_input1);
		final TextView textView1 = (TextView) layout.findViewById(R.id.dialog_message1);

		final EditText editText2 = (EditText) layout.findViewById(R.id.dialog_input2);
		final TextView textView2 = (TextView) layout.findViewById(R.id.dialog_message2);

		final TextView error = (TextView) layout.findViewById(R.id.dialog_error_message);

		textView1.setText(getString(R.string.fill_pin));
		textView2.setText(getString(R.string.fill_pin2));

		final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppThemeAlertDialog);
		// The positive button gets a null listener here and a real one in onShow. The real
		// listener replaces the default, which would dismiss the dialog, so it stays open after an
		// invalid PIN.
		builder.setView(layout)
				.setPositiveButton(getString(R.string.save), null)
				.setCancelable(false);

		final AlertDialog pinDialog = builder.create();
		pinDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				pinDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
							new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									error.setText("");
									error.setVisibility(View.GONE);

									final String pin1 = editText1.getText().toString();
									final String pin2 = editText2.getText().toString();

									// The first PIN must have exactly PIN_CODE_LENGTH characters
									// and equal the second. For a length of 4, "1234"/"1234"
									// passes, "123" fails the length test and "1234"/"1243" fails
									// the match test.
									if (pin1.length() == DAConstants.PIN_CODE_LENGTH) {
										if (pin1.equals(pin2)) {
											try {
												// The result of MultiUserHelper.encrypt on the dbId
												// with the PIN is stored in the user's salt field
												// and the user is marked secure. If encryption
												// throws, the error is only logged and the dialog
												// stays open.
												final String encryptedPass = MultiUserHelper.encrypt(localUser
														.getDbId(), pin1);
												localUser.setSalt(encryptedPass);
												localUser.setIs_secure(true);
												LocalUserDAO.getInstance().update(localUser);
												KeyboardHelper.hideKeyboardForView(SplashActivity.this, editText2);
												setSyncProgressVisible(true);
												pinDialog.dismiss();
											} catch (GeneralSecurityException | UnsupportedEncodingException ex) {
												ElvotiaLogger.log(Level.SEVERE, ex.getMessage(), ex);
											}

										} else {
											// The error is shown inside the dialog layout, so the
											// user can correct the PINs without leaving it.
											alert(getString(R.string.error_pin_codes_do_not_match), (ViewGroup) layout);
										}
									} else {
										alert(getString(R.string.error_pin_code_bad_length), (ViewGroup) layout);
									}

								}
							});
			}
		});

		pinDialog.show();
	}

	/*****************************************************
	 * Alert dialogs definition
	 *****************************************************/

	private void showPlatformUrlDialog() {
		// Shows the current platform URL for editing. OK stores the text as entered, with no
		// validation, and it is used for later connections and as a key in the local user lookups;
		// Cancel changes nothing.
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AppThemeAlertDialog);
		final View layout = getLayoutInflater().inflate(R.layout.input_query_dialog, null);
		final EditText input = (EditText) layout.findViewById(R.id.input_text);
		input.setHint(R.string.settings_platform_url_hint);

		input.setText(getApp().getSettings().getPlatformURL());

		alertDialogBuilder.setCancelable(false).setTitle(R.string.app_name).setView(layout)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						String url = input.getText().toString();
						getApp().getSettings().setPlatformUrl(url);
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				}).create().show();
	}
}
