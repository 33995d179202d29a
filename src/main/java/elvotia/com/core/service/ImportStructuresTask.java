/*
 * Synchronizes structures, permissions, list items and list access sets from the web service in
 * one pass. perform fetches the structures changed since the last sync and converts each one. It
 * resolves relations in a second loop and then downloads logos. Next it refreshes permissions, and
 * if that fails it grants read and write on every local structure. Finally it asks the server
 * which referenced lists changed and downloads their items and access sets, falling back to
 * re-downloading every list. structures and timestamp are created in perform, so getNewStructures
 * and getNewTimestamp are meaningful only after it runs.
 */
package elvotia.com.core.service;

import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import elvotia.com.core.dao.DAOException;
import elvotia.com.core.dao.ListAccessSetDAO;
import elvotia.com.core.dao.ListItemDAO;
import elvotia.com.core.dao.PermissionDAO;
import elvotia.com.core.dao.StructureDAO;
import elvotia.com.core.dao.StructureFieldDAO;
import elvotia.com.core.model.ListAccessSet;
import elvotia.com.core.model.ListItem;
import elvotia.com.core.model.Permission;
import elvotia.com.core.model.Structure;
import elvotia.com.core.service.exception.InvalidUserException;
import elvotia.com.core.service.exception.ServiceException;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.util.BroadcastHelper;
import elvotia.com.core.util.IOUtils;
import elvotia.com.core.util.NetworkHelper;
import elvotia.com.core.ws.ElvotiaLogger;
import elvotia.com.core.ws.ElvotiaV3WS;
import elvotia.com.core.ws.TokenException;
import elvotia.com.core.ws.model.ListToUpdate;
import elvotia.com.core.ws.model.RemoteListItem;
import elvotia.com.core.ws.model.RemoteStructure;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ImportStructuresTask extends BaseServiceTask {

    /**
     * Holds the structures for which RemoteStructure.handleStructure returned non-null in the
     * current run.
     */
    private List<Structure> structures;
    private List<RemoteStructure> remoteStructures;
    /**
     * The four placeholders are platform URL, vertical short name, root id and item id. For
     * example, P, V, 12 and 34 give "P/V/lists/12/34/image".
     */
    private String imageUrlFormat;
    /**
     * Seconds since the epoch, as a string, taken just before the structures request.
     */
    private String timestamp;

    public ImportStructuresTask(Context context) {
        super(context);
        imageUrlFormat = "%s/%s/lists/%s/%s/image";
    }

    @Override
    public boolean perform() throws ServiceException {
        Timber.i("Starting synchronization");
        ElvotiaV3WS ws = new ElvotiaV3WS();
        // The last sync timestamp is stored per device id and is sent as the since value.
        String lastSyncTimestamp = Settings.getInstance().getLastStructureSynchronizationTimestamp(Settings.getInstance().getDeviceId());
        timestamp = null;
        structures = new ArrayList<>();
        try {
            try {
                // The milliseconds are divided down to whole seconds; for example, 1700000000123
                // becomes "1700000000".
                timestamp = String.valueOf((int) (System.currentTimeMillis() / 1000L));
                remoteStructures = ws.getStructures(Settings.getInstance().getVerticalMetier().getShortName(), lastSyncTimestamp);
            } catch (TokenException e) {
                // Reaches the outer catch, which broadcasts a failed structure sync and rethrows
                // an InvalidUserException with the same message.
                throw new InvalidUserException(e.getMessage());
            }
            if (remoteStructures != null) {
                for (RemoteStructure structure : remoteStructures) {
                    if (structure != null) {
                        try {
                            // A constraint error on one structure is logged and skipped, and the
                            // rest are still processed.
                            Structure structureResult = RemoteStructure.handleStructure(structure);
                            if (structureResult != null) {
                                structures.add(structureResult);
                            }
                        } catch (SQLiteConstraintException sqlException) {
                            ElvotiaLogger.log(Level.INFO, "structure already in DB");
                        }
                    }
                }
                // Relations are handled only after every structure of the batch has gone through
                // handleStructure, in a separate loop.
                for (Structure structureToHandle : structures) {
                    try {
                        Structure.handleRelation(structureToHandle);
                    } catch (SQLiteConstraintException sqlException) {
                        ElvotiaLogger.log(Level.INFO, "relation already in DB");
                    }
                }
                // Logos and the analytics event happen only when at least one structure was
                // imported.
                if (structures.size() > 0) {
                    DownloadLogosTask downloadLogosTask = new DownloadLogosTask(getContext(), structures);
                    downloadLogosTask.perform();
                    CustomEvent structureSyncEvent = new CustomEvent("Synchro Structure").putCustomAttribute("user", Settings.getInstance().getDeviceId());
                    Answers.getInstance().logCustom(structureSyncEvent);
                }
            }
            try {
                List<Permission> permissions = ws.getPermission(Settings.getInstance().getVerticalMetier().getShortName());
                for (Permission permission : permissions) {
                    // A permission is matched locally by resource id and type, and the local id is
                    // reused so createOrUpdate updates it.
                    Permission localPermission = PermissionDAO.getInstance().findByIdAndType(permission.getResourceId(), permission.getType());
                    if (localPermission != null) {
                        permission.setId(localPermission.getId());
                    }
                    PermissionDAO.getInstance().createOrUpdate(permission);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Fallback with read+write access to all known structures
                List<Structure> allStructures = StructureDAO.getInstance().findAllStructures();
                for (Structure allStructure : allStructures) {
                    Permission permission = PermissionDAO.getInstance().findByIdAndType(allStructure.getId(), "structure");
                    if (permission == null) {
                        permission = new Permission();
                        permission.setResourceId(allStructure.getId());
                        permission.setType("structure");
                        permission.setRead(true);
                        permission.setWrite(true);
                    } else {
                        permission.setRead(true);
                        permission.setWrite(true);
                    }
                    PermissionDAO.getInstance().createOrUpdate(permission);
                }
            }
            // The list ids come from structure fields, and null ids are skipped below.
            List<Long> listIds = StructureFieldDAO.getInstance().findAllListIds();
            try {
                List<ListToUpdate> dateLists = new ArrayList<>();
                for (Long listID : listIds) {
                    if (listID != null) {
                        ListItem rootItem = ListItemDAO.getInstance().findByPrimaryKey(listID);
                        // A list whose root item is not stored yet reports 0 for both dates.
                        long lastUpdate = 0;
                        long lastAccessSet = 0;
                        if (rootItem != null) {
                            lastUpdate = rootItem.getLastUpdate();
                            lastAccessSet = ListAccessSetDAO.getInstance().getMaxUpdatedAtByRootId(listID);
                        }
                        dateLists.add(new ListToUpdate(listID, lastUpdate, lastAccessSet));
                    }
                }
                if (dateLists.size() > 0) {
                    // The response can name lists needing an item update ("lists_to_update") and
                    // lists having access sets ("lists_with_access_set").
                    JSONObject listsToUpdate = ws.postListUpdated(Settings.getInstance().getVerticalMetier().getShortName(), dateLists);
                    if (listsToUpdate != null && !listsToUpdate.isNull("lists_to_update")) {
                        JSONArray updateArrayJSON = listsToUpdate.getJSONArray("lists_to_update");
                        List<Long> updateArray = new ArrayList<>();
                        for (int i = 0; i < updateArrayJSON.length(); i++) {
                            updateArray.add(updateArrayJSON.getLong(i));
                        }
                        updateLists(ws, updateArray);
                    }
                    List<Long> listWithAccessSets = new ArrayList<>();
                    if (listsToUpdate != null && !listsToUpdate.isNull("lists_with_access_set")) {
                        JSONArray listAccessSetArrayJSON = listsToUpdate.getJSONArray("lists_with_access_set");
                        for (int i = 0; i < listAccessSetArrayJSON.length(); i++) {
                            listWithAccessSets.add(listAccessSetArrayJSON.getLong(i));
                        }
                    }
                    // Runs with an empty list when "lists_with_access_set" is missing, and before
                    // the remaining access sets are fetched.
                    ListAccessSetDAO.getInstance().deleteAllExcept(listWithAccessSets);
                    syncAccessSets(ws, listWithAccessSets);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // fallback
                updateLists(ws, listIds);
            }
            // Broadcasts list sync success even when one of the fallbacks above was used.
            BroadcastHelper.notifyListSync(getContext(), true);
        } catch (SQLiteConstraintException sqlException) {
            ElvotiaLogger.log(Level.INFO, "structure field already in DB");
            sqlException.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof InvalidUserException) {
                BroadcastHelper.notifyStructureSync(getContext(), false);
                throw new InvalidUserException(e.getMessage());
            }
            BroadcastHelper.notifyStructureSync(getContext(), false);
            Log.e("ImportStructuresTask", "Failed to fetch structures from server!", e);
            ElvotiaLogger.log(Level.SEVERE, "Finished synchronization with error", e);
            throw new ServiceException(e);
        }
        ElvotiaLogger.log(Level.INFO, "Finished synchronization with success");
        return true;
    }

    /**
     * For each root id, only access set changes newer than the largest stored updatedAt for that
     * root are requested.
     */
    private void syncAccessSets(ElvotiaV3WS ws, List<Long> listsToUpdate) throws JSONException, TokenException, IOException {
        for (int i = 0; i < listsToUpdate.size(); i++) {
            Long rootId = listsToUpdate.get(i);
            Long lastSyncTime = ListAccessSetDAO.getInstance().getMaxUpdatedAtByRootId(rootId);
            JSONObject accessSet = ws.getAccessSet(Settings.getInstance().getVerticalMetier().getShortName(), rootId, lastSyncTime);
            storeAccessSet(rootId, accessSet);
        }
    }

    /**
     * A null response changes nothing. Otherwise restrictAccessTo runs first. Entries are then
     * written only when both "selectable_ids" and "server_time" are present: each selectable id is
     * created or reused, marked accessible and stamped with server_time. A DAOException on one row
     * is printed and the loop continues.
     */
    private void storeAccessSet(Long rootId, JSONObject accessSet) throws JSONException {
        if (accessSet != null) {
            // Clear previous state
            ListAccessSetDAO.getInstance().restrictAccessTo(rootId);
            if (!accessSet.isNull("selectable_ids") && !accessSet.isNull("server_time")) {
                JSONArray selectableIds = accessSet.getJSONArray("selectable_ids");
                Long serverTime = accessSet.getLong("server_time");
                for (int i = 0; i < selectableIds.length(); i++) {
                    Long itemId = selectableIds.getLong(i);
                    ListAccessSet listAccessSet = ListAccessSetDAO.getInstance().getListAccessSet(rootId, itemId);
                    if (listAccessSet == null) {
                        listAccessSet = new ListAccessSet();
                        listAccessSet.setRootId(rootId);
                        listAccessSet.setListId(itemId);
                    }
                    listAccessSet.setAccess(true);
                    listAccessSet.setUpdateSince(serverTime);
                    try {
                        ListAccessSetDAO.getInstance().createOrUpdate(listAccessSet);
                    } catch (DAOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * A null list does nothing. A list whose root item is not stored is requested with a null
     * since value.
     */
    private void updateLists(ElvotiaV3WS ws, List<Long> listIds) throws DAOException, TokenException, IOException {
        if (listIds != null) {
            for (Long listID : listIds) {
                ListItem listItemRoot = ListItemDAO.getInstance().findByPrimaryKey(listID);
                Long timestamp = null;
                if (listItemRoot != null) {
                    timestamp = listItemRoot.getLastUpdate();
                }
                downloadListItems(ws, listID, timestamp);
            }
        }
    }

    /**
     * Every remote item is upserted. For an item with an image, any existing local file is deleted
     * and its directories and an empty file are created before the download. A failed download is
     * printed and the item is still saved, without the local path set here.
     */
    private void downloadListItems(ElvotiaV3WS ws, Long listRoot, Long timestamp) throws TokenException, IOException, DAOException {
        List<RemoteListItem> listItems = ws.getList(Settings.getInstance().getVerticalMetier().getShortName(), listRoot, timestamp == null ? null : timestamp.toString());
        if (listItems != null) {
            for (RemoteListItem remoteListItem : listItems) {
                ListItem localItem = new ListItem(remoteListItem);
                if (localItem.isHasImage()) {
                    String imageUrl = String.format(imageUrlFormat, Settings.getInstance().getPlatformURL(), Settings.getInstance().getVerticalMetier().getShortName(), String.valueOf(localItem.getRootId()), String.valueOf(localItem.getId()));
                    String localPath = IOUtils.getListItemImageFile(localItem);
                    File fileToDownload = new File(localPath);
                    if (fileToDownload.exists()) {
                        fileToDownload.delete();
                    }
                    FileUtils.forceMkdir(fileToDownload.getParentFile());
                    fileToDownload.createNewFile();
                    try {
                        NetworkHelper.downloadFile(imageUrl, localPath);
                        localItem.setImageFile(localPath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                ListItemDAO.getInstance().createOrUpdate(localItem);
            }
        }
    }

    /**
     * Throws a NullPointerException if called before perform, since structures is created there.
     */
    public int getNewStructures() {
        return structures.size();
    }

    public int getOldStructures() {
        return 0;
    }

    /**
     * Null before perform; otherwise the seconds string captured during perform.
     */
    public String getNewTimestamp() {
        return timestamp;
    }
}
