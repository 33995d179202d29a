/*
 * Wraps the ElvotiaRemoteApi singleton for sync calls, turning its checked exceptions into log
 * lines and fallback values. Most read methods rethrow IOException so callers still see network
 * failures. Server and JSON errors give null, an empty list, false or nothing instead.
 * uploadSubmission first uploads every file referenced by the submission's file fields and swaps
 * each field's value for an array of descriptors built from the upload replies. It then sends the
 * submission itself and parses the server's answer into a new Submission.
 */
package com.elvotia.core.api;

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
import com.elvotia.core.services.DCAnalyticsManager;

import io.sentry.event.Breadcrumb;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Thin wrapper over ElvotiaRemoteApi. Most methods let IOException propagate, then log the other
 * checked exceptions and return a fallback: null, an empty list or false.
 */
public class ElvotiaV3WS {
    /**
     * Pattern with three %s slots: String.format with a, b and c gives /a/submissions/b/file/c.
     */
    public static final String URL_GET_SUBMISSION_FILE = "/%s/submissions/%s/file/%s";

    /**
     * Singleton obtained once in the constructor and used by every method.
     */
    private final ElvotiaRemoteApi client;

    public ElvotiaV3WS() {
        client = ElvotiaRemoteApi.getInstance();
    }

    /**
     * FileTooBigException and IOException reach the caller. A JSONException from the reply is
     * logged and gives null, which uploadSubmission treats as no descriptor for that file.
     */
    private JSONObject uploadFile(String uri, File file) throws FileTooBigException, IOException {
        try {
            return client.uploadFile(uri, file);
        } catch (IOException e) {
            Timber.d(e);
            throw e;
        } catch (JSONException e) {
            Timber.d(e);
        }

        return null;
    }

    /**
     * Rethrows IOException; every other checked failure gives null.
     */
    public JSONObject getBroadcastSubmissions(String vm, int page, Long listId) throws IOException {
        try {
            return client.getSubmissionsPage(vm, page, listId);
        } catch (IOException e) {
            Timber.d(e);
            throw e;
        } catch (AccessErrorException | AlreadyOnServerException | InternalErrorException | ItemMissingException | JSONException | ServerInternalException e) {
            Timber.d(e);
        }

        return null;
    }

    /**
     * Server and JSON errors give an empty list rather than null, so the result can be iterated
     * directly.
     */
    public List<RemoteListItem> getDeletedList(String vm, List<Long> id, String lastSync) throws IOException {
        try {
            return client.getDeletedListItems(vm, id, lastSync);
        } catch (IOException e) {
            Timber.d(e);
            throw e;
        } catch (JSONException | ItemMissingException | AlreadyOnServerException | InternalErrorException | AccessErrorException | ServerInternalException e) {
            Timber.d(e);
        }

        return new ArrayList<>();
    }

    /**
     * Returns nothing, and non-IO failures are only logged, so the caller cannot tell a failed
     * update from a successful one.
     */
    public void getList(String vm, Long id, String lastSync) throws IOException {
        try {
            client.updateList(vm, id, lastSync);
        } catch (IOException e) {
            Timber.d(e);
            throw e;
        } catch (JSONException | ItemMissingException | AlreadyOnServerException | InternalErrorException | AccessErrorException | ServerInternalException e) {
            Timber.d(e);
        }
    }

    public RemoteStructure getStructure(String vm, Long structureHash, int version) throws IOException {
        try {
            return client.getStructure(vm, structureHash, version);
        } catch (IOException e) {
            Timber.d(e);
            throw e;
        } catch (AccessErrorException | AlreadyOnServerException | InternalErrorException | ItemMissingException | JSONException | ServerInternalException e) {
            Timber.d(e);
        }

        return null;
    }

    /**
     * Unlike the other reads, IOException is swallowed here too, so any failure returns null.
     */
    public JSONObject getSubmission(String vm, String uuid) {
        try {
            return client.getSubmission(vm, uuid);
        } catch (AccessErrorException | AlreadyOnServerException | InternalErrorException | ItemMissingException | IOException | JSONException | ServerInternalException e) {
            Timber.d(e);
        }

        return null;
    }

    public boolean isInCaptivePortal() {
        return !client.isOnline();
    }

    /**
     * Server error exceptions give false, while IOException still propagates.
     */
    public boolean subscribeContext(String vm, String context) throws IOException {
        try {
            return client.checkContext(vm, context);
        } catch (IOException e) {
            Timber.d(e);
            throw e;
        } catch (AccessErrorException | AlreadyOnServerException | InternalErrorException | ItemMissingException | ServerInternalException e) {
            Timber.d(e);
        }

        return false;
    }

    /**
     * Each non-empty file field is uploaded before sending, and each item takes one of three
     * shapes. It may hold a JSON array of objects with filepath and an optional comment, a JSON
     * array of plain path strings, or be a path itself. A failed upload, or a reply lacking the
     * expected fields, leaves that file out of the field's array, and null or empty lists leave
     * the field unchanged.
     */
    public Submission uploadSubmission(String vm, Submission submission, RemoteStructure structure, boolean isDone) throws ItemMissingException, FileTooBigException, AlreadyOnServerException, IOException, ServerInternalException {
        Map<String, List<String>> files = submission.getFiles(structure);

        for (String key : files.keySet()) {
            List<String> stringList = files.get(key);

            if (stringList == null || stringList.size() == 0) {
                continue;
            }

            JSONArray jsonArray = new JSONArray();

            for (String item : stringList) {
                try {
                    DCAnalyticsManager.INSTANCE.recordBreadcrumb("Upload file " + item + " to vm " + vm, DCAnalyticsManager.BreadcrumbCategory.HTTP, Breadcrumb.Level.INFO);
                    // Whether the item parses as a JSON array decides its shape; a JSONException
                    // here jumps to the whole-item path fallback below.
                    JSONArray entries = new JSONArray(item);
                    for (int i = 0; i < entries.length(); i++) {
                        try {
                            JSONObject map = entries.getJSONObject(i);
                            String path = map.getString("filepath");
                            File file = new File(path);
                            // map now holds the upload reply, not the entry, which is why the
                            // comment is read from entries again below.
                            map = uploadFile(vm, file);
                            if (map != null) {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("id", map.getString("uuid"));
                                jsonObject.put("name", file.getName());
                                jsonObject.put("size", file.length());

                                if (!entries.getJSONObject(i).isNull("comment")) {
                                    jsonObject.put("comment", entries.getJSONObject(i).getString("comment"));
                                }
                                jsonObject.put("mimeType", map.getString("mime-type"));
                                // The extension is everything after the last dot: IMG_1.jpg has
                                // lastIndexOf 5, so substring(6) gives jpg. A name with no dot
                                // gives lastIndexOf -1 and so the whole name.
                                jsonObject.put("extension", file.getName().substring(file.getName().lastIndexOf('.') + 1, file.getName().length()));

                                jsonArray.put(jsonObject);
                            }
                        } catch (JSONException entryException) {
                            // The entry is not an object: take it as a plain file path
                            DCAnalyticsManager.INSTANCE.recordBreadcrumb("JSONException level 1: " + entryException.getMessage(), DCAnalyticsManager.BreadcrumbCategory.HTTP, Breadcrumb.Level.ERROR);
                            // An object (no "filepath", or an upload reply without uuid or
                            // mime-type) is skipped.
                            if (!(entries.opt(i) instanceof String)) {
                                continue;
                            }
                            // Here the entry is a string and is uploaded as a path.
                            String path = entries.getString(i);
                            File file = new File(path);
                            JSONObject map = uploadFile(vm, file);
                            // The has checks keep getString from throwing a JSONException inside
                            // this catch block.
                            if (map != null && map.has("uuid") && map.has("mime-type")) {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("id", map.getString("uuid"));
                                jsonObject.put("name", file.getName());
                                jsonObject.put("size", file.length());

                                jsonObject.put("mimeType", map.getString("mime-type"));
                                jsonObject.put("extension", file.getName().substring(file.getName().lastIndexOf('.') + 1, file.getName().length()));

                                jsonArray.put(jsonObject);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // The item is not a JSON array: take the item itself as a file path
                    DCAnalyticsManager.INSTANCE.recordBreadcrumb("JSONException level 2: " + e.getMessage(), DCAnalyticsManager.BreadcrumbCategory.HTTP, Breadcrumb.Level.ERROR);
                    try {
                        // A JSONException from getString on this reply is caught below, so the
                        // file is left out of the array.
                        File file = new File(item);
                        JSONObject map = uploadFile(vm, file);
                        if (map != null) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("id", map.getString("uuid"));
                            jsonObject.put("name", file.getName());
                            jsonObject.put("size", file.length());

                            jsonObject.put("mimeType", map.getString("mime-type"));
                            jsonObject.put("extension", file.getName().substring(file.getName().lastIndexOf('.') + 1, file.getName().length()));

                            jsonArray.put(jsonObject);
                        }
                    } catch (JSONException replyException) {
                        DCAnalyticsManager.INSTANCE.recordBreadcrumb("JSONException level 3: " + replyException.getMessage(), DCAnalyticsManager.BreadcrumbCategory.HTTP, Breadcrumb.Level.ERROR);
                    }
                }

                // Removes key from the map returned by getItems and puts the descriptor array
                // under it. That array is empty when no upload produced a usable reply.
                Map<String, Object> map = submission.getItems();
                map.remove(key);
                map = submission.getItems();
                map.put(key, jsonArray);
            }
        }

        try {
            // An empty result gives null. Otherwise the reply is logged as a SUBMISSION_SYNC_DOWN
            // event and parsed against the same structure.
            String result = client.sendSubmission(submission, structure, vm, isDone);
            if (result.isEmpty()) {
                return null;
            }
            ElvotiaAirEvents.INSTANCE.log("SUBMISSION_SYNC_DOWN", result);
            return new Submission(structure, new JSONObject(result));
        } catch (IOException e) {
            Timber.d(e);
            throw e;
        } catch (AccessErrorException | InternalErrorException | JSONException e) {
            Timber.d(e);
        }

        return null;
    }
}
