/*
 * Builds platform URLs from the base URL in Settings plus a vertical-metier path, sends them
 * through one shared HTTP client, and turns the JSON replies into models or local records. Read
 * methods return parsed JSON or remote models. updateList walks every page of one list, downloads
 * item images and saves each item through ListItemDAO. sendSubmission first uploads attached files
 * not yet on the server with uploadFile and rewrites their "file" entries. It then updates an
 * existing submission, or creates a new one and falls back to an update when creation fails.
 */
package com.elvotia.core.api;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.elvotia.air.events.ElvotiaAirEvents;
import com.elvotia.core.api.exception.AccessErrorException;
import com.elvotia.core.api.exception.AlreadyOnServerException;
import com.elvotia.core.api.exception.FileTooBigException;
import com.elvotia.core.api.exception.InternalErrorException;
import com.elvotia.core.api.exception.ItemMissingException;
import com.elvotia.core.api.exception.ServerInternalException;
import com.elvotia.core.api.remotemodel.RemoteListItem;
import com.elvotia.core.api.remotemodel.RemoteStructure;
import com.elvotia.core.api.remotemodel.Submission;
import com.elvotia.core.common.ElvotiaLogger;
import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.common.helpers.IOUtils;
import com.elvotia.core.common.helpers.NetworkHelper;
import com.elvotia.core.data.dao.ListItemDAO;
import com.elvotia.core.data.model.ListItem;
import com.elvotia.core.settings.Settings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Sends requests to the platform API through ElvotiaHttpClient.
 */
final class ElvotiaRemoteApi {

    /**
     * Created lazily by getInstance and then shared by every caller.
     */
    private static ElvotiaRemoteApi instance;

    /**
     * Every request in this class goes through this one client, created together with the
     * instance.
     */
    private final ElvotiaHttpClient httpClient;

    private ElvotiaRemoteApi() {
        this.httpClient = new ElvotiaHttpClient();
    }

    /**
     * The first call creates the instance; later calls return that same object.
     */
    public static ElvotiaRemoteApi getInstance() {
        if (instance == null) {
            instance = new ElvotiaRemoteApi();
        }
        return instance;
    }


    /**
     * Fetches one page of up to 100 submissions changed since updatedSince and returns the raw
     * reply; the caller moves between pages. Example: "abc", page 2, 1500 gives
     * "/abc/submissions?per_page=100&page=2&reference=true&updated_since=1500".
     */
    JSONObject getSubmissionsPage(String verticalMetier, int pageNumber, Long updatedSince) throws ItemMissingException, IOException, JSONException, AlreadyOnServerException, InternalErrorException, AccessErrorException, ServerInternalException {
        String endPart = String.format(Locale.US, "/%s/submissions?per_page=100&page=%s&reference=true&updated_since=%d", verticalMetier, pageNumber, updatedSince);

        String response = this.httpClient.send(Settings.getInstance().getPlatformURL() + endPart, null, 1);

        return new JSONObject(response);

    }

    /**
     * Sends the ids as a JSON array body and returns the deleted items the server lists, always
     * asking with page=-1. A missing or null "lists" gives an empty list, never null.
     */
    List<RemoteListItem> getDeletedListItems(String verticalMetier, List<Long> ids, String updatedSince) throws JSONException, IOException, ItemMissingException, AlreadyOnServerException, InternalErrorException, AccessErrorException, ServerInternalException {
        String endPart;
        // The updated_since filter is added only when a value is given.
        if (updatedSince == null) {
            endPart = String.format("/%s/lists/deleted-items", verticalMetier) + "?page=-1";
        } else {
            endPart = String.format("/%s/lists/deleted-items", verticalMetier) + "?page=-1&updated_since=" + updatedSince;
        }
        JSONArray idsJsonArray = new JSONArray(ids);

        String response = this.httpClient.send(Settings.getInstance().getPlatformURL() + endPart, idsJsonArray.toString(), 2);
        JSONObject results = new JSONObject(response);

        ArrayList<RemoteListItem> allListItems = new ArrayList<>();

        if (!results.isNull("lists")) {
            // Stays -1 when the reply has no server_time; every item in this reply gets the same
            // value.
            Long serverTime = -1L;

            if (!results.isNull("server_time")) {
                serverTime = results.getLong("server_time");
            }

            JSONArray lists = results.getJSONArray("lists");
            for (int i = 0; i < lists.length(); i++) {
                allListItems.add(RemoteListItem.fromJson(lists.getJSONObject(i), serverTime));
            }
        }

        return allListItems;
    }

    /**
     * Stores every item of one list locally, 1000 per page, and replaces each item's image file
     * when it has one. Nothing is returned; the DAO writes are the result.
     */
    final void updateList(String verticalMetier, Long listId, String updatedSince) throws JSONException, IOException, ItemMissingException, AlreadyOnServerException, InternalErrorException, AccessErrorException, ServerInternalException {
        String endPart = String.format(Locale.US, "/%s/lists/%s", verticalMetier, listId) + "?per_page=1000&page=";
        // Starting at page 0 with one assumed page makes the loop run at least once; each reply
        // then sets the real page count.
        int currentPage = 0;
        int totalPages = 1;
        // pages are fetched until the server reports no further page or no more lists
        while (currentPage < totalPages) {
            String response = "";

            if (updatedSince == null) {
                response = this.httpClient.send(Settings.getInstance().getPlatformURL() + (endPart + currentPage), null, 1);
            } else {
                response = this.httpClient.send(Settings.getInstance().getPlatformURL() + (endPart + currentPage + "&updated_since=" + updatedSince), null, 1);
            }
            JSONObject jsonObject = new JSONObject(response);

            // A null "lists" ends the loop at once, even if more pages were announced earlier.
            if (jsonObject.isNull("lists")) {
                break;
            }

            Long serverTime = -1L;

            if (!jsonObject.isNull("server_time")) {
                serverTime = jsonObject.getLong("server_time");
            }

            JSONArray json = jsonObject.getJSONArray("lists");

            for (int k = 0; k < json.length(); k++) {

                RemoteListItem listItem = RemoteListItem.fromJson(json.getJSONObject(k), serverTime);

                ListItem localListItem = new ListItem(listItem);

                // The image URL takes the vertical metier from Settings, not from the parameter,
                // and uses the item's root id and own id.
                if (localListItem.isHasImage()) {
                    String url = String.format("%s/%s/lists/%s/%s/image",
                            Settings.getInstance().getPlatformURL(),
                            Settings.getInstance().getVerticalMetier().getShortName(),
                            localListItem.getRootId(),
                            localListItem.getId());

                    String fileName = IOUtils.getListItemImageFile(localListItem);
                    File file = new File(fileName);

                    // Any old file is deleted and the parent folders and an empty file are created
                    // before the download; if the download fails, that empty file stays and no
                    // image path is set on the item.
                    if (file.exists()) {
                        file.delete();
                    }
                    FileUtils.forceMkdir(file.getParentFile());
                    file.createNewFile();
                    try {
                        NetworkHelper.downloadFile(url, fileName);
                        localListItem.setImageFile(fileName);
                    } catch (Exception e) {

                        // A failed download is only logged; the item is still saved below, without
                        // an image path.
                        Timber.e(e, "%s while updateList", e.getClass().getName());
                    }
                }

                ListItemDAO.getInstance().createOrUpdate(localListItem);
            }

            // A missing total_pages counts as 1.
            totalPages = jsonObject.optInt("total_pages", 1);

            // With next_page set, the loop jumps to it; without it, currentPage becomes
            // totalPages, which ends the loop. Example: total_pages 3 and next_page 1 fetches page
            // 1; a last page with null next_page sets currentPage to 3 and stops.
            if (!jsonObject.isNull("next_page")) {
                currentPage = jsonObject.optInt("next_page", 1);
            } else {
                currentPage = totalPages;
            }

        }
    }

    /**
     * Parses only the first element of the "structure" array; an empty array makes
     * getJSONObject(0) throw JSONException.
     */
    public RemoteStructure getStructure(String verticalMetier, Long structureId, int structureVersion) throws ItemMissingException, IOException, JSONException, AlreadyOnServerException, InternalErrorException, AccessErrorException, ServerInternalException {

        String endPart = String.format(Locale.US, "/%s/structures/%s?version=%s", verticalMetier, structureId, structureVersion);

        String response = this.httpClient.send(Settings.getInstance().getPlatformURL() + endPart, null, 1);

        JSONObject jsonObject = new JSONObject(response);
        JSONArray jsonArray = jsonObject.getJSONArray("structure");
        return RemoteStructure.fromJson(jsonArray.getJSONObject(0));


    }

    /**
     * Returns one submission as raw JSON; the caller parses it into a model.
     */
    public JSONObject getSubmission(String verticalMetier, String submissionId) throws ItemMissingException, IOException, JSONException, AlreadyOnServerException, InternalErrorException, AccessErrorException, ServerInternalException {
        String endPart = String.format("/%s/submissions/%s", verticalMetier, submissionId);
        String response = this.httpClient.send(Settings.getInstance().getPlatformURL() + endPart, null, 1);
        return new JSONObject(response);
    }

    /**
     * The result is simply the negation of the client's captive-portal check.
     */
    boolean isOnline() {
        return !this.httpClient.isInCaptivePortal();
    }

    /**
     * True when the client returns any non-null body; failures reach the caller as exceptions, not
     * as false.
     */
    boolean checkContext(String verticalMetier, String globalContextUuid) throws ItemMissingException, IOException, AlreadyOnServerException, InternalErrorException, AccessErrorException, ServerInternalException {
        String endPart = String.format("/%s/contexts/%s", verticalMetier, globalContextUuid);

        return this.httpClient.send(Settings.getInstance().getPlatformURL() + endPart, null, 2) != null;
    }

    /**
     * Returns the parsed upload reply, or null when the client returns null; FileTooBigException
     * reaches the caller.
     */
    JSONObject uploadFile(String verticalMetier, File file) throws JSONException, IOException, FileTooBigException {
        String endPart = String.format("/%s/submissions/upload", verticalMetier);
        String response = this.httpClient.uploadFile(Settings.getInstance().getPlatformURL() + endPart, file);
        JSONObject result = null;

        if (response != null) {
            result = new JSONObject(response);
        }

        return result;
    }

    /**
     * Standard submit method, handling the upload procedure.
     *
     * @return the server response
     */
    String sendSubmission(Submission submission, RemoteStructure structure, String verticalMetier, boolean forceRestore) throws ItemMissingException, IOException, AlreadyOnServerException, InternalErrorException, AccessErrorException, ServerInternalException {
        // relationFields names the keys under "items" whose "supports" entries may hold files that
        // must be uploaded before sending.
        JSONObject json = submission.toJson(structure);
        List<String> relationFields = submission.getRelationFields(structure);
        //
        // si le document contient des fichiers on les upload et on redéfini le
        // chemin dans la submission
        //
        try {
            JSONObject items = json.getJSONObject("items");
            for (String fieldRef : relationFields) {
                if (!items.isNull(fieldRef)) {
                    JSONObject jsonField = items.getJSONObject(fieldRef);
                    if (!jsonField.isNull("supports")) {
                        JSONArray jsonSupports = jsonField.getJSONArray("supports");
                        for (int i = 0; i < jsonSupports.length(); i++) {
                            JSONObject jsonSupport = jsonSupports.getJSONObject(i);
                            // "file" holds either JSON text describing an uploaded file or a local
                            // path; whether it parses as a JSON object decides which. Example:
                            // "{\"id\":\"u1\"}" parses and is kept as an object, while
                            // "/sdcard/a.jpg" fails and is uploaded.
                            String path = jsonSupport.getString("file");
                            try {
                                JSONObject jsonFile = new JSONObject(path);
                                // Removing the entry and putting it back swaps the string for a
                                // nested object, so the server receives an object, not escaped
                                // text.
                                jsonSupport.remove("file");
                                jsonSupport.put("file", jsonFile);
                            } catch (JSONException e) {
                                //  le fichier n'existe pas encore sur le
                                // serveur

                                ElvotiaLogger.log(Level.INFO, "new file, start upload");
                                File fileToUpload = new File(path);
                                JSONObject result = null;
                                try {
                                    result = this.uploadFile(verticalMetier, fileToUpload);
                                } catch (FileTooBigException tooBigException) {

                                    // A file that is too big is only logged; result stays null and
                                    // the entry keeps its local path string.
                                    Timber.i(tooBigException);
                                }

                                // The new descriptor takes uuid and mime-type from the upload
                                // reply and the name from the local file. A missing key throws
                                // JSONException, which the outer catch handles.
                                if (result != null) {
                                    JSONObject file = new JSONObject();
                                    file.put("id", result.getString("uuid"));
                                    file.put("name", fileToUpload.getName());
                                    file.put("mimeType", result.getString("mime-type"));
                                    jsonSupport.remove("file");
                                    jsonSupport.put("file", file);
                                }
                            }

                        }
                    }
                }
            }

        } catch (JSONException e) {
            // Any JSON error stops the rewriting of the remaining supports, but the submission is
            // still sent with whatever was rewritten so far.
            Timber.i(e);
        }
        //------------------------------------------------------------------------------------------------------------------------------
// On est dans le cas d'un UPDATE
//------------------------------------------------------------------------------------------------------------------------------

        //
        // si la soumission est en mode update, changement de chemin de l'url
        //
        String response = null;
        // A submission already saved on the server is sent to its own id path; any other
        // submission goes to the collection path.
        if (submission.isSavedOnServer()) {
            String endPart = String.format(Locale.US, "/%s/submissions/%s", verticalMetier, submission.getId());

            if (forceRestore) {
                // With forceRestore, the force_restore flag is added and ItemMissingException is
                // not caught, so it reaches the caller.
                response = this.httpClient.send(Settings.getInstance().getPlatformURL() + endPart + "?force_restore=true", json.toString(), 3);
            } else {
                try {
                    // On a plain update, a missing item is not an error: a local DELETED_ON_BO
                    // broadcast carries the submission id and an empty string is returned, so
                    // callers can tell this case from a normal reply.
                    response = this.httpClient.send(Settings.getInstance().getPlatformURL() + endPart, json.toString(), 3);
                } catch (ItemMissingException ex) {
                    //
                    // Manage "ItemMissingException" ExceptionId : cas de l'item supprimé sur BO = envoi de l'intent, pas d'erreur
                    //
                    Intent intent = new Intent("com.elvotia.pictbase.intent.DELETED_ON_BO");
                    intent.putExtra("submission_id", submission.getId());
                    LocalBroadcastManager.getInstance(BaseApplication.getInstance()).sendBroadcast(intent);
                    response = "";
                }
            }
//------------------------------------------------------------------------------------------------------------------------------
// On est par conséquent dans le cas d'une CREATION
//------------------------------------------------------------------------------------------------------------------------------

        } else {

            // On clean et on créé le endPoint
            String endPoint = Settings.getInstance().getPlatformURL();
            // Only this creation path trims a trailing slash, so a base URL ending in "/" does not
            // give "//abc/submissions".
            if (endPoint.endsWith("/")) {
                //clean the enPoint
                endPoint = endPoint.substring(0, endPoint.length() - 1);
            }

            endPoint = new StringBuilder(endPoint).append(String.format("/%s/submissions", verticalMetier))
                    .toString();

            try {
                response = this.httpClient
                        .send(endPoint, json.toString(), 2);
            } catch (IOException |
                    AlreadyOnServerException e) {

                // After logging the event, the creation is retried as an update on the
                // submission's id path; an error from that retry reaches the caller.
                ElvotiaAirEvents.INSTANCE.log("API_ERROR", e.getMessage());
                // retry with an update
                String endPart = String.format(Locale.US, "/%s/submissions/%s", verticalMetier, submission.getId());
                response = this.httpClient.send(Settings.getInstance().getPlatformURL() + endPart, json.toString(), 3);
            }
        }

        return response;

    }


}
