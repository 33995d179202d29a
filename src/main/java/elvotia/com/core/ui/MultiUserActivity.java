/*
 * Lists the locally stored secured users for the current platform URL and lets one of them sign in
 * again, either online or offline. A click opens a PIN dialog. The PIN decrypts the user's salt,
 * and the result must equal the user's database id. The stored account password is then fetched
 * from AccountManager and passed to connectUser. With a network, connectUser authenticates in the
 * background, imports the customized app and fills the Settings singleton before going home with a
 * sync. Without a network, switchToUser writes the same local settings and goes home directly. A
 * long click offers to forget the PIN protection or to delete the user after a PIN check.
 */
package elvotia.com.core.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;

import elvotia.com.core.BaseApplication;
import elvotia.com.core.DAConstants;
import elvotia.com.core.R;
import elvotia.com.core.action.ActivityActions;
import elvotia.com.core.dao.LocalUserDAO;
import elvotia.com.core.dao.appcustomization.AppDAO;
import elvotia.com.core.model.LocalUser;
import elvotia.com.core.model.NFCModel;
import elvotia.com.core.model.appcustomization.App;
import elvotia.com.core.service.ConnectTask;
import elvotia.com.core.service.ImportAppTask;
import elvotia.com.core.service.PostKeyTask;
import elvotia.com.core.service.exception.ServiceException;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.ui.adapters.UserItemAdapter;
import elvotia.com.core.ui.nfc.NFCAwareActivity;
import elvotia.com.core.util.IOUtils;
import elvotia.com.core.util.MultiUserHelper;
import elvotia.com.core.util.NetworkHelper;
import elvotia.com.core.util.PictbaseDB;
import elvotia.com.core.util.UserDatabaseHelper;
import elvotia.com.core.ws.AccessErrorException;
import elvotia.com.core.ws.ElvotiaLogger;
import elvotia.com.core.ws.ElvotiaV3WS;
import elvotia.com.core.ws.model.Token;
import elvotia.com.core.ws.model.VerticalMetier;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.logging.Level;

/**
 * MultiUserActivity of the application.
 */
public class MultiUserActivity extends NFCAwareActivity {

    /**
     * Rebuilt with a fresh UserItemAdapter on each loadSecuredUsers call; each row's tag must be a
     * UserItemAdapter.ViewHolder, because the connect, switch and delete paths cast it to toggle
     * the image and progress views.
     */
    private ListView userList;
    /**
     * Taken from the "splash" extra of the launching intent and started again by the add button;
     * it is null when the extra is absent.
     */
    private Intent splashIntent;

    /**
     * Boxed codes returned by the background login task; onResult compares them with equals, so
     * the order of its checks decides which dialog appears.
     */
    private static final Integer RESULT_SUCCESS = 0;
    /**
     * Returned only when the app import throws AccessErrorException; it leads to the
     * app-unavailable dialog.
     */
    private static final Integer RESULT_AUTH_FAILED = 1;
    /**
     * Returned for service failures and also after the password dialog has been scheduled; it ends
     * in the generic authentication error alert.
     */
    private static final Integer RESULT_ERROR = 2;

    /*
     * (non-Javadoc)
     * @see android.support.v7.app.AppCompatActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_multi_user);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar2);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        // The add-user button relaunches this intent and finishes, so this screen is not kept
        // behind the new user flow.
        splashIntent = getIntent().getParcelableExtra("splash");

        setTitle(getString(R.string.app_name));

        FloatingActionButton btt = (FloatingActionButton) findViewById(R.id.btt_add_user);
        if (btt != null) {
            btt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(splashIntent);
                    finish();
                }
            });
        }

        userList = (ListView) findViewById(R.id.list_user);

        // A plain click always goes through the PIN check with delete set to false, so connecting
        // requires the PIN first.
        userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                LocalUser clickedUser = (LocalUser) parent.getAdapter().getItem(position);
                showPinDialog(clickedUser, view, false);
            }
        });

        // Returning true consumes the long press, so the click listener above does not also fire
        // and open a PIN dialog.
        userList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                LocalUser clickedUser = (LocalUser) parent.getAdapter().getItem(position);
                showDeleteUserDialog(clickedUser, view);
                return true;
            }
        });

        // Display the list of local user associated to this device.
        loadSecuredUsers();
    }

    /*
     * (non-Javadoc)
     * @see elvotia.com.core.ui.nfc.NFCAwareActivity#handleNFCData(elvotia.com.core
     * .model.NFCModel)
     */
    @Override
    public void handleNFCData(NFCModel data) {
    }

    /**
     * Threaded async task that try to connect a {@link LocalUser} locally and connect to the ElvotiaCloud platform after.
     *
     * @param view The clicked user
     * @param localUser The user to reconnect
     * @param password The associated password to connect online
     */
    private void connectUser(final View view, final LocalUser localUser, final String password) {

        // When there is no network, the online steps are skipped and the user is switched locally
        // with the timestamps saved on its LocalUser.
        if (NetworkHelper.isConnected(this)) {
            new AsyncTask<Void, Void, Integer>() {

                @Override
                protected void onPreExecute() {
                    // The row swaps its image for a progress indicator while the login runs;
                    // onResult restores it whatever the outcome.
                    UserItemAdapter.ViewHolder holder = (UserItemAdapter.ViewHolder) view.getTag();
                    holder.getImg().setVisibility(View.INVISIBLE);
                    holder.getProgress().setVisibility(View.VISIBLE);
                }

                @Override
                protected Integer doInBackground(Void... params) {
                    // log in
                    try {
                        // This network call runs on the background thread; a null token means the
                        // platform refused these credentials.
                        Token token = new ConnectTask(localUser.getEmail(), password).execute();
                        if (token != null) {
                            // platform account still exist : assign settings to user
                            Settings.getInstance().setToken(token);
                            // The same stored value is passed for all three constructor arguments.
                            VerticalMetier verticalMetier = new VerticalMetier(localUser.getVeticalMetier(), localUser.getVeticalMetier(), localUser
                                    .getVeticalMetier());
                            Settings.getInstance().setVerticalMetier(verticalMetier);

                            // The connected user and device id are written before the app import,
                            // so an AccessErrorException leaves them set until onResult resets
                            // them.
                            Settings.getInstance().setConnectedUser(localUser.getId());
                            Settings.getInstance().setDeviceId(localUser.getDbId());

                            // When no App row exists for the user's app id, the import is skipped
                            // and the login still continues.
                            App app = AppDAO.getInstance().findByPrimaryKey(localUser.getAppId());
                            if (app != null) {
                                try {
                                    // import last version of the customized app
                                    new ImportAppTask(MultiUserActivity.this, app.getAppId()).perform();
                                } catch (ServiceException e) {
                                    e.printStackTrace();
                                    // Any failure here returns before setAppId and the timestamps
                                    // are written, so those settings are left untouched.
                                    return RESULT_ERROR;
                                } catch (AccessErrorException e) {
                                    e.printStackTrace();
                                    return RESULT_AUTH_FAILED;
                                }
                            }

                            // Assign appId
                            Settings.getInstance().setAppId(localUser.getAppId());

                            // assign timestamp of synchronization
                            Settings.getInstance().setLastStructureSynchronizationTimestamp(localUser
                                            .getPlatformUrl(),
                                    localUser.getDbId(),
                                    String.valueOf(localUser.getTimestampStructure()));
                            // Timestamps are keyed by platform URL and database id, so each local
                            // user keeps its own sync position. The context timestamp below takes
                            // no key.
                            Settings.getInstance().setLastTaskSynchronizationTimestamp(localUser
                                            .getPlatformUrl(),
                                    localUser.getDbId(),
                                    String.valueOf(localUser.getTimestampTask()));
                            Settings.getInstance().setLastContextSynchronizationTimestamp(String.valueOf(localUser
                                    .getTimestampContext()));

                            // load the specific settings
                            Settings.getInstance().loadCustomSettings(false);

                            // A failed key post is only logged; the login still succeeds.
                            try {
                                new PostKeyTask(Settings.getInstance().getGCMRegistrationId(), MultiUserActivity.this).execute();
                                return RESULT_SUCCESS;
                            } catch (ServiceException e) {
                                ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
                                e.printStackTrace();
                            }
                            return RESULT_SUCCESS;
                        } else {
                            // The platform could not authenticate the user: ask for its password
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Dialogs must be built on the main thread, hence
                                    // runOnUiThread. Execution then falls through to RESULT_ERROR,
                                    // so onResult also shows the authentication error alert.
                                    showPasswordDialog(view, localUser);
                                }
                            });
                        }
                    } catch (ServiceException e) {
                        // A failure of ConnectTask itself, such as an unreachable platform, ends
                        // in the generic error alert, not the password dialog.
                        e.printStackTrace();
                        return RESULT_ERROR;
                    }
                    return RESULT_ERROR;
                }

                @Override
                protected void onPostExecute(Integer status) {
                    // onPostExecute runs on the main thread, which is why the views and dialogs
                    // can be touched in onResult.
                    onResult(status);
                }

                protected void onResult(Integer status) {
                    UserItemAdapter.ViewHolder holder = (UserItemAdapter.ViewHolder) view.getTag();
                    holder.getImg().setVisibility(View.VISIBLE);
                    holder.getProgress().setVisibility(View.INVISIBLE);
                    // Success also requires a usable device id. Both a null reference and the
                    // literal text "null" count as missing, and either case drops to the generic
                    // error branch.
                    if (RESULT_SUCCESS.equals(status) && Settings.getInstance().getDeviceId() != null && !Settings.getInstance()
                            .getDeviceId()
                            .equals("null")) {
                        // The shared PictbaseDB handle is closed when open, before the home screen
                        // starts for the newly selected user.
                        if (PictbaseDB.getInstance().getDB() != null && PictbaseDB.getInstance().getDB().isOpen()) {
                            PictbaseDB.getInstance().close();
                        }

                        // The drawer entries are rebuilt from the Settings just written, and only
                        // then is this activity's drawer initialised.
                        BaseApplication.getInstance().initializeDrawerMenuEntries();

                        initializeDrawerMenu();

                        // The online path goes home with a synchronization, while switchToUser
                        // uses the plain SWITCH_TO_HOME action.
                        ActivityActions.SWITCH_TO_HOME_WITH_SYNC.perform(MultiUserActivity.this);
                        finish();

                        Answers.getInstance().logLogin(new LoginEvent()
                                .putMethod("Digits")
                                .putSuccess(true));
                    } else if (RESULT_AUTH_FAILED.equals(status)) {
                        // These values undo what doInBackground wrote before the import failed. -1
                        // marks that no user is connected.
                        Settings.getInstance().setVerticalMetier(null);
                        Settings.getInstance().setConnectedUser(-1L);
                        Settings.getInstance().setDeviceId(null);

                        showAppUnavailableDialog(localUser);

                        Answers.getInstance().logLogin(new LoginEvent()
                                .putMethod("Digits")
                                .putSuccess(false));
                    } else {
                        alert(getString(R.string.authentication_error_msg));

                        Answers.getInstance().logLogin(new LoginEvent()
                                .putMethod("Digits")
                                .putSuccess(false));
                    }
                }
            }.execute();
        } else {
            switchToUser(view, localUser);
        }
    }

    /**
     * Shows a dialog that asks the user to input its refreshed password to log in again.
     *
     * @param view The clicked item view
     * @param localUser The user to reconnect
     */
    private void showPasswordDialog(final View view, final LocalUser localUser) {

        View dialogView = getLayoutInflater().inflate(R.layout.password_dialog, null);

        final EditText passwordText = (EditText) dialogView.findViewById(R.id.password_text);

        AlertDialog dialog = new AlertDialog.Builder(MultiUserActivity.this)
                .setTitle(R.string.password_dialog_title)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        // The account comes from UserDatabaseHelper's connected account, not from
                        // localUser's email. When it is null, the typed password is never checked.
                        final Account account = UserDatabaseHelper.getConnectedAccount(MultiUserActivity.this);
                        if (account != null) {
                            final ElvotiaV3WS ws = new ElvotiaV3WS();
                            final String password = passwordText.getText().toString();
                            new AsyncTask<Void, Void, Token>() {
                                @Override
                                protected Token doInBackground(Void... params) {
                                    // requestToken is a network call, so it runs off the main
                                    // thread; a null result means the password was rejected.
                                    return ws.requestToken(account.name, password);
                                }

                                @Override
                                protected void onPostExecute(Token result) {
                                    onPasswordVerified(result);
                                }

                                protected void onPasswordVerified(Token result) {
                                    if (result != null) {
                                        // The new password is stored only after the platform
                                        // accepted it. connectUser then reruns the whole online
                                        // login, which can reopen this dialog if ConnectTask
                                        // refuses again.
                                        AccountManager.get(MultiUserActivity.this).setPassword(account, password);
                                        connectUser(view, localUser, password);
                                    } else {
                                        alert(getString(R.string.password_incorrect));
                                    }
                                    // Closes the dialog box
                                    dialog.dismiss();
                                }
                            }.execute(null, null, null);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        dialog.dismiss();
                        // Cancelling closes this dialog and also finishes the whole activity,
                        // unless it is already finishing.
                        if (!isFinishing()) {
                            finish();
                        }
                    }
                })
                .create();

        dialog.show();
    }

    /**
     * Allows access to the selected user by finishing the current activity and launching the home activity.
     *
     * @param view The clicked user item view
     * @param user The user to connect
     */

    private void switchToUser(View view, LocalUser user) {
        // Offline counterpart of the online login. It writes the same user settings, but with no
        // token, no app import, no custom settings load and no key post.
        VerticalMetier verticalMetier = new VerticalMetier(user.getVeticalMetier(), user.getVeticalMetier(), user
                .getVeticalMetier());
        Settings.getInstance().setVerticalMetier(verticalMetier);
        Settings.getInstance().setConnectedUser(user.getId());
        Settings.getInstance().setDeviceId(user.getDbId());
        Settings.getInstance().setAppId(user.getAppId());
        // assign timestamp of synchronization
        Settings.getInstance().setLastStructureSynchronizationTimestamp(user.getPlatformUrl(),
                user.getDbId(),
                String.valueOf(user.getTimestampStructure()));
        Settings.getInstance().setLastTaskSynchronizationTimestamp(user.getPlatformUrl(),
                user.getDbId(),
                String.valueOf(user.getTimestampTask()));

        Settings.getInstance().setLastContextSynchronizationTimestamp(String.valueOf(user.getTimestampContext()));

        // view is null when this is reached from the account-invalidated dialog, where no list row
        // is involved.
        if (view != null) {
            UserItemAdapter.ViewHolder holder = (UserItemAdapter.ViewHolder) view.getTag();
            holder.getImg().setVisibility(View.VISIBLE);
            holder.getProgress().setVisibility(View.INVISIBLE);
        }

        if (PictbaseDB.getInstance().getDB() != null && PictbaseDB.getInstance().getDB().isOpen()) {
            PictbaseDB.getInstance().close();
        }

        BaseApplication.getInstance().initializeDrawerMenuEntries();

        initializeDrawerMenu();

        // Goes home without a sync, which suits the case where no network was detected.
        ActivityActions.SWITCH_TO_HOME.perform(MultiUserActivity.this);

        finish();
    }

    /**
     * Asks the user to input its PIN code to decrypt its salt and compare the result with user database ID. If the result is correct then the user is
     * allowed to the connect without entering its password (or to delete the user).
     *
     * @param user A locally stored user that appears in the multi user activity
     * @param view The clicked user item view
     * @param delete True if this dialog is opened in aim to delete the user
     */
    private void showPinDialog(final LocalUser user, final View view, final boolean delete) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.AppThemeAlertDialog);
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_single_pin_input, null);
        final EditText pinInput = (EditText) dialogView.findViewById(R.id.dialog_input1);
        ((TextView) dialogView.findViewById(R.id.dialog_message1)).setText(getString(R.string.fill_pin));
        // The positive button gets a null listener here and a real one in onShow. A default button
        // listener would always dismiss, while a wrong PIN must leave the dialog open. With
        // setCancelable(false), only Cancel or a correct PIN closes it.
        builder.setCancelable(false).setTitle(R.string.app_name).setView(dialogView).setPositiveButton(android
                .R.string.ok, null).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        final android.support.v7.app.AlertDialog pinDialog = builder.create();

        pinDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {

                // getButton only returns the button once the dialog has been shown, which is why
                // the listener is attached in onShow.
                Button validation = pinDialog.getButton(AlertDialog.BUTTON_POSITIVE);

                validation.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        String pinInputText = pinInput.getText().toString();
                        // Any input whose length differs from DAConstants.PIN_CODE_LENGTH is
                        // rejected before decryption is attempted, and the dialog stays open.
                        if (pinInputText.length() != DAConstants.PIN_CODE_LENGTH) {

                            alert(getString(R.string.error_pin_code_bad_length), (ViewGroup) dialogView);

                        } else {

                            try {
                                // The PIN acts as the key: decrypting the salt must yield exactly
                                // the user's database id. A wrong PIN can give another string,
                                // null or an exception, and all three show invalid_pin.
                                String decryptedId = MultiUserHelper.decrypt(user.getSalt(), pinInputText);

                                if (decryptedId != null && decryptedId.equals(user.getDbId())) {

                                    // The dialog is dismissed only after the PIN is proven, before
                                    // either the delete or the connect path runs.
                                    dialog.dismiss();

                                    if (delete) {
                                        deleteUser(user, view);
                                    } else {
                                        // The connected user is set only when connecting.
                                        Settings.getInstance().setConnectedUser(user.getId());
                                        AccountManager manager = AccountManager.get(MultiUserActivity.this);
                                        Account[] accounts = manager.getAccountsByType(BaseApplication.getAccountType());
                                        String password = null;

                                        // The loop does not break, so when several accounts of
                                        // this type share the email, the password of the last one
                                        // wins.
                                        for (int i = 0; i < accounts.length; i++) {
                                            if (accounts[i].name.equals(user.getEmail())) {
                                                password = manager.getPassword(accounts[i]);
                                            }
                                        }

                                        // With no stored password, the account was removed or
                                        // changed on the device. The user may then reconnect or go
                                        // on offline.
                                        if (password != null) {
                                            connectUser(view, user, password);
                                        } else {
                                            showAccountInvalidatedDialog(user);
                                        }
                                    }
                                } else {
                                    alert(getString(R.string.invalid_pin), (ViewGroup) dialogView);
                                }
                            } catch (GeneralSecurityException e) {
                                ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
                                alert(getString(R.string.invalid_pin), (ViewGroup) dialogView);
                            } catch (IOException e) {
                                ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
                                alert(getString(R.string.invalid_pin), (ViewGroup) dialogView);
                            }
                        }
                    }
                });
            }
        });

        pinDialog.show();
    }

    /**
     * Shows a dialog informing the user that his account has been modified or destroyed on ElvotiaCloud and offering him to reconnect by entering its
     * password (thus the current one will be invalid) or keep on selecting the user without any reconnection (in offline mode).
     *
     * @param user The user which account has been destroyed
     */
    private void showAccountInvalidatedDialog(final LocalUser user) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.AppThemeAlertDialog);
        builder.setTitle(getString(R.string.warning));
        builder.setMessage(getString(R.string.account_invalidated));
        builder.setPositiveButton(getString(R.string.reconnect), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Reconnect drops the salt and the secure flag and saves them. The PIN no longer
                // protects this user, and the list is rebuilt from getSecuredUsers.
                user.setSalt(null);
                user.setIs_secure(false);
                LocalUserDAO.getInstance().update(user);
                loadSecuredUsers();
            }
        });
        builder.setNegativeButton(getString(R.string.keep_going), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Keep going enters offline with the stored data; null tells switchToUser there is
                // no row view to reset.
                switchToUser(null, user);
            }
        });

        builder.create().show();
    }

    /**
     * Displays a dialog that informs the possible data loss when deleting a user and lets him choose whether to delete it or not.
     *
     * @param user The user to delete
     * @param view The view in which the user data is shown
     */
    private void showDeleteUserDialog(final LocalUser user, final View view) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.AppThemeAlertDialog);
        builder.setTitle(getString(R.string.warning));
        builder.setMessage(String.format(getString(R.string.warning_delete_user), user.getFirstName(), user
                .getLastName()));
        builder.setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        // The positive "forgot" button unprotects the user exactly as the reconnect choice does;
        // no PIN is asked and no data is removed.
        builder.setPositiveButton(getString(R.string.forgot_button), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                user.setSalt(null);
                user.setIs_secure(false);
                LocalUserDAO.getInstance().update(user);
                loadSecuredUsers();
            }
        });
        // Deletion is routed through the PIN dialog with delete set to true, so only the holder of
        // the PIN can erase the user's data.
        builder.setNeutralButton(getString(R.string.delete_button), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                showPinDialog(user, view, true);
            }
        });

        builder.create().show();
    }

    /**
     * Creates a dialog that recovers the platform web site URL.
     */
    private Dialog createPlatformUrlDialog() {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.AppThemeAlertDialog);

        final View dialogInput = getLayoutInflater().inflate(R.layout.input_query_dialog, null);

        final EditText urlInput = (EditText) dialogInput.findViewById(R.id.input_text);
        urlInput.setHint(R.string.settings_platform_url_hint);
        // The field is prefilled from the current platform URL, so pressing OK unchanged keeps the
        // same list.
        urlInput.setText(getApp().getSettings().getPlatformURL());

        return builder.setCancelable(false).setTitle(R.string.app_name).setView(dialogInput).setPositiveButton(android.R.string.ok, new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                String url = urlInput.getText().toString();
                // The URL is saved and the list is reloaded, because loadSecuredUsers filters
                // local users by platform URL.
                getApp().getSettings().setPlatformUrl(url);
                loadSecuredUsers();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
            }
        }).create();
    }

    /**
     * Loads the secured users from the local database depending on the current platform URL and sets the list adapter.
     */
    private void loadSecuredUsers() {
        // Only users stored under the current platform URL are listed; switching the URL switches
        // the visible set.
        List<LocalUser> users = LocalUserDAO.getInstance().getSecuredUsers(Settings.getInstance()
                .getPlatformURL());
        // A new adapter replaces the old one on each call, which refreshes rows after a delete or
        // an unprotect.
        userList.setAdapter(new UserItemAdapter(MultiUserActivity.this, users));
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_multi_user_activty, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The URL dialog is built on every selection, so its field always starts from the current
        // setting.
        if (item.getItemId() == R.id.edit_url) {
            createPlatformUrlDialog().show();
            return true;
        } else if (item.getItemId() == R.id.launch_demo) {
            // Demo mode is a static flag set before SplashActivity starts with the demo extra.
            // This activity is not finished here.
            Settings.setIsDemoMode(true);
            Intent intent = new Intent(this, SplashActivity.class);
            intent.putExtra("ACTION_LAUNCH_DEMO", true);
            startActivity(intent);
            return true;
        }
        // Unhandled items fall back to the default behaviour.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Deletes permanently from local storage all the data attached to a user and then requests for a refresh of the user list.
     *
     * @param user The user to delete
     * @param view The view in which the user is shown
     */
    private void deleteUser(LocalUser user, View view) {

        // This runs synchronously on the calling thread: the progress indicator is shown, the data
        // is removed, then the image is restored.
        UserItemAdapter.ViewHolder holder = (UserItemAdapter.ViewHolder) view.getTag();
        holder.getImg().setVisibility(View.INVISIBLE);
        holder.getProgress().setVisibility(View.VISIBLE);

        // if not doubloons
        List<LocalUser> results = LocalUserDAO.getInstance().findAllByField("db_id", user
                .getDbId(), null);

        // The synchronization timestamps, the user database and the context files are removed only
        // when this is the sole local user with this db id. With duplicates they are kept for the
        // other entries. The timestamps are reset to "0" under the user's own platform URL.
        if (results.size() == 1) {

            // "0" is written as the new timestamp text for this platform URL and database id.
            Settings.getInstance().setLastStructureSynchronizationTimestamp(user.getPlatformUrl(),
                    user.getDbId(), "0");
            Settings.getInstance().setLastTaskSynchronizationTimestamp(user.getPlatformUrl(),
                    user.getDbId(), "0");

            // The user database is destroyed before the context files are deleted. Both happen
            // only in this single-owner case.
            PictbaseDB.getInstance().destroyDb(MultiUserActivity.this, user);
            IOUtils.deleteUserContextFiles(user);
        }

        // The LocalUser row is deleted whether or not other entries share its database id.
        LocalUserDAO.getInstance().delete(user.getId());

        holder.getImg().setVisibility(View.VISIBLE);
        holder.getProgress().setVisibility(View.INVISIBLE);

        // Reload the local users list without the deleted one
        loadSecuredUsers();
    }

    /**
     * Displays a dialog informing the user that the current application is unavailable (removed, not published etc.) and that his data become
     * inaccessible.
     *
     * @param user The concerned user that cannot use its application
     */
    private void showAppUnavailableDialog(final LocalUser user) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.AppThemeAlertDialog);
        builder.setTitle(getString(R.string.warning));
        builder.setMessage(getString(R.string.app_unavailable));
        // With setCancelable(false), the dialog can only be closed through OK, so the reset below
        // always runs.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Besides losing its PIN protection, the user also loses its app id. The online
                // login's app lookup then has no app id to find until one is set again.
                user.setSalt(null);
                user.setIs_secure(false);
                user.setAppId(null);
                LocalUserDAO.getInstance().update(user);
                loadSecuredUsers();
            }
        });

        builder.create().show();
    }
}
