/*
 * Runs a full synchronization with the remote platform and reports each stage and the final result
 * through broadcasts. perform calls synchronize, which imports the application chosen through
 * setRemoteAppId, then structures, optional context data, tasks and references, in that order. A
 * stage that returns false is only broadcast and does not stop the run, while an exception stops
 * it. When the user is rejected, perform gets a fresh token with the account's stored password and
 * retries the whole run once.
 */
package elvotia.com.core.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

import elvotia.com.core.R;
import elvotia.com.core.dao.DAOException;
import elvotia.com.core.dao.LocalUserDAO;
import elvotia.com.core.dao.appcustomization.AppDAO;
import elvotia.com.core.model.LocalUser;
import elvotia.com.core.model.appcustomization.App;
import elvotia.com.core.service.exception.InvalidUserException;
import elvotia.com.core.service.exception.NoEffectException;
import elvotia.com.core.service.exception.ServiceException;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.util.BroadcastHelper;
import elvotia.com.core.util.PictbaseDB;
import elvotia.com.core.util.UserDatabaseHelper;
import elvotia.com.core.ws.AccessErrorException;
import elvotia.com.core.ws.ElvotiaV3WS;
import elvotia.com.core.ws.TokenException;
import elvotia.com.core.ws.model.Token;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FullSyncTask extends BaseServiceTask {

    public static final int SUCCESS = 0;
    public static final int UNKNOWN_ERROR = 1;

    /**
     * Remote id of the application to import; it must be set through setRemoteAppId before
     * perform, because importApplication reads it without a null check.
     */
    private Long remoteAppId;
    private ReferenceSyncTask referenceSyncTask;

    public FullSyncTask(Context context) {
        super(context);
    }

    /**
     * Returns true only when a call to synchronize completes. Every exit path sends exactly one
     * notifyFullSyncDone carrying the matching result.
     */
    @Override
    public boolean perform() throws ServiceException {

        try{
            synchronize();
        }  catch (ServiceException e){
            if (e instanceof InvalidUserException) {
                Account account = UserDatabaseHelper.getConnectedAccount(getContext());
                // Without a connected account there is no stored password to re-authenticate with,
                // so the run ends as failed.
                if (account == null) {
                    BroadcastHelper.notifyFullSyncDone(getContext(), false);
                    return false;
                }

                AccountManager am = AccountManager.get(getContext());
                String password = am.getPassword(account);

                try {
                    // Any failure while getting or storing the new token fails the run, and the
                    // broadcast carries the REQUEST_USER_PASSWORD action.
                    Token token = new ElvotiaV3WS().requestToken(account.name, password);
                    Settings.getInstance().setToken(token);

                } catch (Exception ue) {
                    ue.printStackTrace();

                    BroadcastHelper.notifyFullSyncDone(getContext(), false, "com.elvotia.pictbase.intent.REQUEST_USER_PASSWORD");

                    return false;
                }

                try {
                    // Second and last attempt with the new token. A repeated rejection gets the
                    // same password-request broadcast, and any other error gets a plain failure.
                    synchronize();
                    BroadcastHelper.notifyFullSyncDone(getContext(), true);
                    return true;
                }
                catch (InvalidUserException iue){
                    iue.printStackTrace();

                    BroadcastHelper.notifyFullSyncDone(getContext(), false, "com.elvotia.pictbase.intent.REQUEST_USER_PASSWORD");
                    return false;
                }
                catch (Exception e1) {
                    e1.printStackTrace();

                    BroadcastHelper.notifyFullSyncDone(getContext(), false);
                    return false;
                }
            }

            // Reached by every ServiceException other than InvalidUserException.
            BroadcastHelper.notifyFullSyncDone(getContext(), false);
            return false;
        }
        catch (Exception e){
            e.printStackTrace();

            BroadcastHelper.notifyFullSyncDone(getContext(), false);
            return false;
        }

        BroadcastHelper.notifyFullSyncDone(getContext(), true);
        return true;
    }

    /**
     * The full-sync flag in Settings is switched off only after all five steps have returned
     * without throwing.
     */
    private void synchronize() throws ServiceException, DAOException, AccessErrorException, IOException, TokenException {


            importApplication();
            importStructures();

            syncContext();

            importTasks();

            syncReferences();

            Settings.getInstance().enableSynchroFull(false);
    }

    /**
     * Loads each returned app's logo. On IOException or TokenException it returns the empty list
     * it started with; if the service returns null, null is passed through.
     */
    public List<App> syncApps(){

        ElvotiaV3WS api = new ElvotiaV3WS();

        List<App> result = new ArrayList<>();
        try {
            result = api.getApps(Settings.getInstance().getVerticalMetier().getShortName());

            if(result != null){
                for(App app : result)
                    app.fetchLogo();
            }
        } catch (IOException|TokenException e) {
            e.printStackTrace();
        }

        return result;
    }

    private void importApplication() throws AccessErrorException, DAOException, ServiceException{

        App remoteApp = null;

        // Verify if app is already in local db
        App localApp = AppDAO.getInstance().findByRemoteIdAndPlatform(remoteAppId.toString(), Settings.getInstance().getPlatformURL());
        // When the app is already stored for this platform URL, the local record's getAppId value
        // is fetched instead of the remote id.
        Long fetchId = remoteAppId;
        if(localApp != null)
            fetchId = localApp.getAppId();

        ImportAppTask importAppTask = new ImportAppTask(context, fetchId);
        remoteApp = importAppTask.perform();

        // A null import is reported as a network failure, which stops synchronize before
        // structures are touched.
        if(remoteApp == null)
            throw new ServiceException(getContext().getString(R.string.no_network));

        // Update local user & settings
        Settings.getInstance().setAppId(remoteApp.getId());

        // The connected user's record gets the same app id that was just written to Settings.
        LocalUser user = LocalUserDAO.getInstance().findByPrimaryKey(Settings.getInstance().getConnectedUser());
        user.setAppId(remoteApp.getId());
        LocalUserDAO.getInstance().update(user);

        BroadcastHelper.notifyAppSync(getContext(), SUCCESS, remoteApp.getName());

    }

    private void importStructures() throws ServiceException{

        boolean success = false;

        try {

            // The whole structure import runs in one database transaction, which the finally block
            // ends whatever the outcome.
            PictbaseDB.getInstance().beginTransaction();

            ImportStructuresTask importStructTask = new ImportStructuresTask(getContext());

            success = importStructTask.perform();

            // Only on success is the transaction marked successful and the new timestamp stored,
            // keyed by platform URL and device id. On false the transaction ends without that
            // mark.
            if (success) {
                PictbaseDB.getInstance().transactionSuccessfull();
                Settings.getInstance().setLastStructureSynchronizationTimestamp(Settings.getInstance().getPlatformURL(),
                        Settings.getInstance().getDeviceId(),
                        importStructTask.getNewTimestamp());
            }
            BroadcastHelper.notifyStructureSync(getContext(), success);
        }
        catch (NoEffectException e){
            BroadcastHelper.notifyStructureSync(getContext(), true);
        }
        finally {
            Log.d("FullSyncTask", "structure transaction ended");
            PictbaseDB.getInstance().endTransaction();
    }

    }

    private void syncContext() throws ServiceException{

        boolean success = false;

        // When context sync is disabled in Settings, the step is skipped and no context broadcast
        // is sent.
        if(Settings.getInstance().isSynchroContext()) {
            success = new SyncContextTask(getContext()).perform();
            BroadcastHelper.notifyContextSync(getContext(), success);
        }
    }

    private void importTasks() throws ServiceException {
        // A false result is broadcast but not thrown, so synchronize goes on to references.
        boolean success = new ImportTasks(getContext()).perform();
        BroadcastHelper.notifyTaskSync(getContext(), success);
    }

    private void syncReferences() throws ServiceException {

        referenceSyncTask = new ReferenceSyncTask(getContext());
        boolean success =  referenceSyncTask.perform();

        BroadcastHelper.notifyReferenceSync(getContext(), success);
    }

    public void setRemoteAppId(Long remoteAppId) {
        this.remoteAppId = remoteAppId;
    }
}
