/*
 * Holds one form submission: its metadata and a map from field name to value, converted between
 * web-service JSON and Java values according to each field's type in a RemoteStructure. The JSON
 * constructor reads the metadata, then walks the structure's fields to fill items and, when
 * present, previousItems. toJson and getJsonItems go the other way, resolving relation values
 * through the DAO singletons into nested JSON. getFiles, getRelationFields, getSelectedListItems
 * and getSubSubmission scan items against the same structure to extract file payloads, relation
 * keys, chosen list ids and related submission ids. The value shape for a type differs between
 * reading and writing, so whoever fills items must match the method that later reads them.
 */
package elvotia.com.core.ws.model;

import android.support.annotation.NonNull;

import elvotia.com.core.DAConstants;
import elvotia.com.core.dao.DocumentDAO;
import elvotia.com.core.dao.DocumentRelationDAO;
import elvotia.com.core.dao.StructureFieldRelationsDAO;
import elvotia.com.core.dao.StructureRelationDAO;
import elvotia.com.core.dao.SupportDAO;
import elvotia.com.core.model.Document;
import elvotia.com.core.model.DocumentRelation;
import elvotia.com.core.model.StructureFieldRelations;
import elvotia.com.core.model.StructureRelation;
import elvotia.com.core.model.Support;
import elvotia.com.core.ws.ElvotiaLogger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Submission {

    /**
     * JSON keys shared by the reading constructor and toJson; the channels key is read by the
     * constructor but not written by toJson.
     */
    public static final String SUBMISSION_MODEL_KEY_ID = "id";
    public static final String SUBMISSION_MODEL_KEY_STRUCTURE_ID = "structure_id";
    public static final String SUBMISSION_MODEL_KEY_STRUCTURE_VERSION = "structure_version";
    public static final String SUBMISSION_MODEL_KEY_CREATED_AT = "created_at";
    public static final String SUBMISSION_MODEL_KEY_UPDATED_AT = "updated_at";
    public static final String SUBMISSION_MODEL_KEY_DATA_CREATED_AT = "data_created_at";
    public static final String SUBMISSION_MODEL_KEY_DATA_UPDATED_AT = "data_updated_at";
    public static final String SUBMISSION_MODEL_KEY_LATITUDE = "latitude";
    public static final String SUBMISSION_MODEL_KEY_LONGITUDE = "longitude";
    public static final String SUBMISSION_MODEL_KEY_ITEMS = "items";
    public static final String SUBMISSION_MODEL_KEY_CHANNELS = "channels";

    /**
     * Null when the JSON has no id; toJson then leaves the key out, because org.json put with a
     * null value removes the key.
     */
    private String id;
    /**
     * Falls back to DAConstants.UNKNOWN_ID when the JSON has no structure_id.
     */
    private Long structureId;
    private int structureVersion;
    /**
     * Filled by optDouble, so these are NaN rather than null when the key is missing or not
     * numeric.
     */
    private Double latitude;
    private Double longitude;
    /**
     * Held as Date milliseconds while the JSON carries seconds, so reading multiplies by 1000 and
     * toJson divides by 1000.
     */
    private Date createdAt, updatedAt;
    private Date dataCreatedAt, dataUpdatedAt;
    /**
     * The value class depends on the field type, for example String, Long, Boolean, LocationModel,
     * a List or a JSONObject. It stays null until the JSON constructor or setItems runs, and every
     * scanning method calls keySet on it, so it must be set first.
     */
    private Map<String, Object> items;
    private String taskId;
    /**
     * Set only by the JSON constructor (there is no setter); UNKNOWN_ID when the key is absent.
     */
    private long submissionNumber;
    /**
     * JSON array text of the server's channels, or null when that array is empty.
     */
    private String channels;

    /**
     * True for instances built from server JSON; false from the no-arg constructor until
     * setSavedOnServer is called.
     */
    private boolean savedOnServer;

    /**
     * Stays null unless the JSON held a non-null previous_items object.
     */
    private Map<String, Object> previousItems;

    /**
     * Leaves the dates and items null; toJson needs all four dates set, and the scanning methods
     * need items set.
     */
    public Submission() {

    }

    /**
     * Only channels is required: a missing or non-array value throws JSONException out of the
     * constructor, while every other metadata key falls back to a default. Items are read last,
     * driven by the structure's field list.
     */
    public Submission(RemoteStructure structure, JSONObject json) throws JSONException {
        savedOnServer = true;
        id = json.optString(SUBMISSION_MODEL_KEY_ID, null);
        // optLong yields 0 for a missing key, so a missing timestamp becomes the epoch start; a
        // value of 1500 seconds becomes 1500000 ms.
        createdAt = new Date(json.optLong(SUBMISSION_MODEL_KEY_CREATED_AT) * 1000);
        updatedAt = new Date(json.optLong(SUBMISSION_MODEL_KEY_UPDATED_AT) * 1000);
        dataCreatedAt = new Date(json.optLong(SUBMISSION_MODEL_KEY_DATA_CREATED_AT) * 1000);
        dataUpdatedAt = new Date(json.optLong(SUBMISSION_MODEL_KEY_DATA_UPDATED_AT) * 1000);

        submissionNumber = json.optLong("submission_number", DAConstants.UNKNOWN_ID.longValue());

        structureId = json.optLong(SUBMISSION_MODEL_KEY_STRUCTURE_ID, DAConstants.UNKNOWN_ID.longValue());
        taskId = json.optString("task_id");
        structureVersion = json.optInt(SUBMISSION_MODEL_KEY_STRUCTURE_VERSION, 0);

        latitude = json.optDouble(SUBMISSION_MODEL_KEY_LATITUDE);
        longitude = json.optDouble(SUBMISSION_MODEL_KEY_LONGITUDE);
        JSONArray jsonArray = json.getJSONArray(SUBMISSION_MODEL_KEY_CHANNELS);
        if (jsonArray.length() > 0) {
            channels = jsonArray.toString();
        }
        // Only fields named by the structure are read; extra keys in the JSON items object are
        // ignored.
        readItems(structure.getFields(), json);
    }

    /**
     * items is always replaced by a new map, even when the JSON has no items. A JSONException from
     * one field ends the loop for the remaining fields but keeps the entries already read, and it
     * is logged rather than thrown.
     */
    private void readItems(List<RemoteStructureField> fields, JSONObject json) {
        JSONObject itemsObject;
        items = new HashMap<>();
        if (!json.isNull(SUBMISSION_MODEL_KEY_ITEMS)) {
            try {
                itemsObject = json.getJSONObject(SUBMISSION_MODEL_KEY_ITEMS);
                for (RemoteStructureField field : fields) {
                    readItem(field, itemsObject);
                }
            } catch (JSONException e) {
                Timber.w("JSONException on " + SUBMISSION_MODEL_KEY_ITEMS + " while importing a submission", e);
            }
        }
        // previousItems is created only here. A failure partway through leaves a partial map, as
        // for items.
        if (!json.isNull("previous_items")) {
            try {
                itemsObject = json.getJSONObject("previous_items");
                previousItems = new HashMap<>();
                for (RemoteStructureField field : fields) {
                    readPreviousItem(field, itemsObject);
                }
            } catch (JSONException e) {
                Timber.d("JSONException on previous_items while importing a submission", e);
            }
        }
    }

    /**
     * null placeholder are replaced with the actual value or null into the container
     */

    private void readItem(RemoteStructureField field, JSONObject itemsObject) throws JSONException {
        List<String> currentFilesTab;
        List<Long> longList;
        // Each structure field normally gets a key: null when the JSON value is absent or JSON
        // null, otherwise a value shaped by its type. A RELATION value that is not an object, and
        // an unlisted type, leave no key. getString, getDouble and getBoolean failures propagate
        // to readItems.
        if (!itemsObject.isNull(field.getName())) {
            switch (field.getType()) {
                case STRING:
                case EMAIL:
                case PHONE_NUMBER:
                case FORMULA:
                    // FORMULA is kept as text here, whereas readPreviousItem reads FORMULA as a
                    // Double.
                    items.put(field.getName(), itemsObject.getString(field.getName()));
                    break;
                case LOCATION:
                    JSONObject locationJson = itemsObject.optJSONObject(field.getName());
                    LocationModel location = null;
                    if (locationJson != null) {
                        location = LocationModel.fromJson(locationJson);
                    }
                    // Stored as null when the value is not a JSON object.
                    items.put(field.getName(), location);
                    break;
                case DURATION:
                    // optLong gives 0 when the value is not numeric.
                    items.put(field.getName(), itemsObject.optLong(field.getName()));
                    break;
                case NUMBER:
                    // Stored as plain decimal text rather than scientific notation: 2.5 becomes
                    // "2.5" and 1.0E7 becomes "10000000". getJsonItems later parses this text back
                    // with Double.parseDouble.
                    items.put(field.getName(), BigDecimal.valueOf(itemsObject.getDouble(field.getName())).toPlainString());
                    break;
                case BOOLEAN:
                    items.put(field.getName(), itemsObject.getBoolean(field.getName()));
                    break;
                case RELATION:
                    JSONObject relationObject = itemsObject.optJSONObject(field.getName());
                    if (relationObject != null) {
                        // The raw JSONObject is kept; getSubSubmission later reads its submissions
                        // array.
                        items.put(field.getName(), relationObject);
                    }
                    break;
                case IMAGE:
                case SIGNATURE:
                    try {
                        // Every element must be an object, and its JSON text is stored, so the
                        // value is a List<String>. A non-array value or any non-object element
                        // logs the error and stores null for the whole field.
                        JSONArray signatureJsonArray = itemsObject.getJSONArray(field.getName());
                        currentFilesTab = new ArrayList<>();
                        for (int i = 0; i < signatureJsonArray.length(); i++) {
                            JSONObject currentItem = signatureJsonArray.getJSONObject(i);
                            currentFilesTab.add(currentItem.toString());
                        }
                        items.put(field.getName(), currentFilesTab);
                    } catch (JSONException e) {
                        ElvotiaLogger.log(Level.SEVERE, "Wrong json to deserialize signature or image file: " + field.getName(), e);
                        items.put(field.getName(), null);
                    }
                    break;
                case LIST:
                    try {
                        // Elements are converted with getLong; a single unconvertible element
                        // makes the whole field null.
                        JSONArray jsonArray = itemsObject.getJSONArray(field.getName());
                        longList = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            Long currentItem = jsonArray.getLong(i);
                            longList.add(currentItem);
                        }
                        items.put(field.getName(), longList);
                    } catch (JSONException e) {
                        ElvotiaLogger.log(Level.SEVERE, "Wrong json to deserialize list: " + field.getName(), e);
                        items.put(field.getName(), null);
                    }
                    break;
                case DATE:
                    // The JSON number is stored unchanged, or 0 when it is not numeric.
                    items.put(field.getName(), itemsObject.optLong(field.getName()));
                    break;
                case ATTACHED_FILE:
                    try {
                        // Kept as the array's JSON text, a String, which getFiles parses back into
                        // element strings.
                        JSONArray attachedFileJson = itemsObject.getJSONArray(field.getName());
                        items.put(field.getName(), attachedFileJson.toString());
                    } catch (JSONException e) {
                        ElvotiaLogger.log(Level.SEVERE, "Wrong json to deserialize attached file: " + field.getName(), e);
                        items.put(field.getName(), null);
                    }
                    break;
                default:
                    /**
                     * Unknown type shouldn't get here
                     */
                    break;
            }
        } else {
            // An explicit null entry keeps the key visible to the keySet scans and to
            // getJsonItems, which writes it as JSON null.
            items.put(field.getName(), null);
        }
    }

    /**
     * Mirrors readItem into previousItems with these differences: NUMBER and FORMULA become
     * Double, RELATION gets no entry, and image, signature and attached-file fields are always
     * null.
     */
    private void readPreviousItem(RemoteStructureField field, JSONObject itemsObject) throws JSONException {
        List<Long> longList;
        if (!itemsObject.isNull(field.getName())) {
            switch (field.getType()) {
                case STRING:
                case EMAIL:
                case PHONE_NUMBER:
                    previousItems.put(field.getName(), itemsObject.getString(field.getName()));
                    break;
                case LOCATION:
                    JSONObject locationJson = itemsObject.optJSONObject(field.getName());
                    LocationModel location = null;
                    if (locationJson != null) {
                        location = LocationModel.fromJson(locationJson);
                    }
                    previousItems.put(field.getName(), location);
                    break;
                case DURATION:
                    previousItems.put(field.getName(), itemsObject.optLong(field.getName()));
                    break;
                case NUMBER:
                case FORMULA:
                    previousItems.put(field.getName(), itemsObject.getDouble(field.getName()));
                    break;
                case BOOLEAN:
                    previousItems.put(field.getName(), itemsObject.getBoolean(field.getName()));
                    break;
                case RELATION:
                    /**
                     * Not using previous value for relationships for now
                     */
                    break;
                case IMAGE:
                case SIGNATURE:
                    /**
                     * not using image for now
                     */
                    previousItems.put(field.getName(), null);
                    break;
                case LIST:
                    try {
                        JSONArray jsonArray = itemsObject.getJSONArray(field.getName());
                        longList = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            Long currentItem = jsonArray.getLong(i);
                            longList.add(currentItem);
                        }
                        previousItems.put(field.getName(), longList);
                    } catch (JSONException e) {
                        ElvotiaLogger.log(Level.SEVERE, "Wrong json to deserialize list: " + field.getName(), e);
                        previousItems.put(field.getName(), null);
                    }
                    break;
                case DATE:
                    previousItems.put(field.getName(), itemsObject.optLong(field.getName()));
                    break;
                case ATTACHED_FILE:
                    previousItems.put(field.getName(), null);
                    break;
                default:
                    /**
                     * Unknown type shouldn't get here
                     */
                    break;
            }
        } else {
            previousItems.put(field.getName(), null);
        }
    }

    /**
     * The four dates must be non-null: a null one throws NullPointerException, which the
     * JSONException handler below does not catch. A JSONException, including one from
     * getJsonItems, is logged and makes the result null.
     */
    public JSONObject toJson(RemoteStructure structure) {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put(
                    SUBMISSION_MODEL_KEY_ID,
                    getId()
            );
            json.put(
                    SUBMISSION_MODEL_KEY_STRUCTURE_ID,
                    getStructureId()
            );
            json.put(
                    "task_id",
                    getTaskId()
            );
            json.put(
                    SUBMISSION_MODEL_KEY_STRUCTURE_VERSION,
                    getStructureVersion()
            );
            json.put(
                    SUBMISSION_MODEL_KEY_LATITUDE,
                    getLatitude()
            );
            json.put(
                    SUBMISSION_MODEL_KEY_LONGITUDE,
                    getLongitude()
            );
            // Integer division drops the milliseconds, so 1500999 ms is written as 1500.
            json.put(
                    SUBMISSION_MODEL_KEY_CREATED_AT,
                    getCreatedAt().getTime() / 1000
            );
            json.put(
                    SUBMISSION_MODEL_KEY_UPDATED_AT,
                    getUpdatedAt().getTime() / 1000
            );
            json.put(
                    SUBMISSION_MODEL_KEY_DATA_CREATED_AT,
                    getDataCreatedAt().getTime() / 1000
            );
            json.put(
                    SUBMISSION_MODEL_KEY_DATA_UPDATED_AT,
                    getDataUpdatedAt().getTime() / 1000
            );
            json.put(
                    "submission_number",
                    getSubmissionNumber()
            );
            // If getJsonItems returns null, put removes the key, so the payload then has no items
            // entry.
            json.put(
                    SUBMISSION_MODEL_KEY_ITEMS,
                    getJsonItems(structure)
            );
        } catch (JSONException e) {
            ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
            json = null;
        }

        return json;
    }

    /**
     * Maps each image, signature and attached-file key to a copy of its stored list (or the
     * elements of stored array text), or to null when the stored value is null. Other field types
     * get no entry.
     */
    public Map<String, List<String>> getFiles(RemoteStructure remoteStructure) {
        RemoteStructureField field;
        List<String> currentFilesTab, serializedFile;

        // A stored String comes from an attached-file field as readItem stores it, and a List
        // comes from an image or signature field. Keys without a matching structure field are
        // skipped. Elements are turned into text with toString, so an object element becomes its
        // JSON text.
        Map<String, List<String>> files = new HashMap<>();

        for (String key : getItems().keySet()) {
            currentFilesTab = new ArrayList<>();

            field = remoteStructure.findFieldByName(key);
            if (field == null) {
                continue;
            }
            switch (field.getType()) {
                case IMAGE:
                case SIGNATURE:
                case ATTACHED_FILE:
                    Object stored = getItems().get(key);
                    if (stored instanceof String) {
                        try {
                            JSONArray storedArray = new JSONArray((String) stored);
                            serializedFile = new ArrayList<>();
                            for (int i = 0; i < storedArray.length(); i++) {
                                serializedFile.add(storedArray.get(i).toString());
                            }
                        } catch (JSONException e) {
                            ElvotiaLogger.log(Level.SEVERE, "Wrong json to deserialize attached file: " + key, e);
                            serializedFile = null;
                        }
                    } else {
                        // Any non-String value is cast to a List; a null stored value gives a null
                        // serializedFile, and so a null map entry.
                        serializedFile = (List) stored;
                    }
                    if (serializedFile != null) {
                        for (String s : serializedFile) {
                            currentFilesTab.add(s);
                        }
                        files.put(key, currentFilesTab);
                    } else {
                        files.put(key, null);
                    }
                    break;
                default:
                    break;
            }
        }

        return files;
    }

    /**
     * Includes relation keys whose value is null. The order follows HashMap iteration, so it is
     * unspecified.
     */
    public List<String> getRelationFields(RemoteStructure remoteStructure) {
        List<String> fieldsList = new ArrayList<>();
        for (String key : getItems().keySet()) {
            RemoteStructureField field = remoteStructure.findFieldByName(key);
            if (field != null && field.getType().equals(FieldType.RELATION)) {
                fieldsList.add(field.getName());
            }
        }
        return fieldsList;
    }

    /**
     * Concatenates every LIST value into one list: duplicates across fields are kept, and null
     * values are skipped.
     */
    public List<Long> getSelectedListItems(RemoteStructure remoteStructure) {
        List<Long> listItems = new ArrayList<>();
        for (String key : getItems().keySet()) {
            RemoteStructureField field = remoteStructure.findFieldByName(key);
            if (field != null && field.getType().equals(FieldType.LIST) && getItems().get(key) != null) {
                listItems.addAll((List<Long>) getItems().get(key));
            }
        }
        return listItems;
    }

    /**
     * Collects the id of each object in every relation value's submissions array. A relation value
     * must be a JSONObject, as readItem stores it, or the cast throws ClassCastException. A
     * JSONException ends that field's collection but keeps the ids already added.
     */
    public List<String> getSubSubmission(RemoteStructure remoteStructure) {
        List<String> listSubSubmission = new ArrayList<>();
        for (String key : getItems().keySet()) {
            RemoteStructureField field = remoteStructure.findFieldByName(key);

            if (field != null && field.getType().equals(FieldType.RELATION) && getItems().get(key) != null) {
                JSONObject jsonObject = (JSONObject) getItems().get(key);
                if (!jsonObject.isNull("submissions")) {
                    try {
                        JSONArray jsonArray = jsonObject.getJSONArray("submissions");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            listSubSubmission.add(jsonArray.getJSONObject(i).getString("id"));
                        }
                    } catch (JSONException e) {
                        ElvotiaLogger.log(Level.SEVERE, "Wrong json to deserialize list: " + field.getName(), e);
                    }
                }
            }
        }
        return listSubSubmission;
    }

    /**
     * ***********************
     * Serialization methods
     */

    @NonNull
    public JSONObject getJsonItems(RemoteStructure remoteStructure) throws JSONException {
        RemoteStructureField field;
        JSONObject json;

        // Returns null when no item map is set. Keys without a structure field are dropped, and
        // the five types listed below are never written. A null value becomes JSON null, except
        // for RELATION, whose key is left out.
        if (getItems() == null) {
            json = null;
        } else {
            json = new JSONObject();
            for (String key : getItems().keySet()) {
                Object item = getItems().get(key);
                field = remoteStructure.findFieldByName(key);
                if (field != null) {
                    if (field.getType().equals(FieldType.RELATION_ITEM)
                        || field.getType().equals(FieldType.LIST_ITEM)
                        || field.getType().equals(FieldType.STATIC_TEXT)
                        || field.getType().equals(FieldType.LOGO)
                        || field.getType().equals(FieldType.LABEL)) {
                        continue;
                    }
                    if (item == null && !field.getType().equals(FieldType.RELATION)) {
                        json.put(key, JSONObject.NULL);
                        continue;
                    }
                    if(item != null) {
                        switch (field.getType()) {
                            case STRING:
                            case EMAIL:
                                json.put(key, item.toString());
                                break;
                            case PHONE_NUMBER:
                            case FORMULA:
                                json.put(key, item);
                                break;
                            case DURATION:
                                try {
                                    // A cast from Object to int needs an Integer. The Long that
                                    // readItem stores throws ClassCastException here and is
                                    // written as a long in the handler, so Long 90 is written as
                                    // 90.
                                    json.put(key, (int) item);
                                } catch (ClassCastException e) {
                                    ElvotiaLogger.log(Level.SEVERE, "ClassCastException: " + item.toString(), e);
                                    json.put(key, (long) item);
                                }
                                break;
                            case NUMBER:
                                try {
                                    // A Double is written directly. The decimal text that readItem
                                    // stores, such as "2.5", takes the parse fallback and is
                                    // written as 2.5.
                                    json.put(key, ((Double) item).doubleValue());
                                } catch (ClassCastException e) {
                                    ElvotiaLogger.log(Level.SEVERE, "ClassCastException: " + item.toString(), e);
                                    json.put(key, Double.parseDouble(item.toString()));
                                }
                                break;
                            case BOOLEAN:
                                json.put(key, (boolean) item);
                                break;
                            case RELATION:
                                // The value must be a List of DocumentRelation keys, which
                                // relationToJson casts it to. The field's id selects the structure
                                // relations that decide whether supports are emitted.
                                json.put(key, relationToJson(item, field.getId().toString()));
                                break;
                            case SIGNATURE:
                            case IMAGE:
                                json.put(key, item);
                                break;
                            case LIST:
                                List<Long> listEntry = (List<Long>) item;
                                // The JSONArray is built from the Long list in its order.
                                JSONArray jArray = new JSONArray(listEntry);
                                json.put(key, jArray);
                                break;
                            case LOCATION:
                                json.put(key, ((LocationModel)item).getJson());
                                break;
                            case DATE:
                                // The value is parsed from its text and divided with integer
                                // division, so 1234567 is written as 1234.
                                Long date = Long.parseLong(item.toString());
                                json.put(key, date / 1000);
                                break;
                            case ATTACHED_FILE:
                                json.put(key, item);
                                break;
                            default:
                                /**
                                 * Unknown type shouldn't get here
                                 */
                                break;
                        }
                    }
                }
            }
        }

        return json;
    }

    /**
     * Builds {"submissions": [...]} and, optionally, "supports". For each relation key in list
     * order, it loads the relation and its detail document. A relation without a support adds {id,
     * count when countable}; one with a support adds {id, support_id, index, x, y} and records the
     * support. Each key must resolve to stored records.
     */
    private JSONObject relationToJson(Object item, String fieldId) throws JSONException {
        List<Long> _items = (List) item;
        List<Support> supports = new ArrayList<>();
        Document document;
        JSONObject jsonObject;
        JSONArray submissions, supportsJsonArray;
        Support support = null;
        submissions = new JSONArray();
        supportsJsonArray = new JSONArray();
        DocumentRelation relation;
        for (Long id : _items) {
            relation = DocumentRelationDAO.getInstance().findByPrimaryKey(id);
            document = DocumentDAO.getInstance().findByPrimaryKey(relation.getDetailDocumentId());
            // The else branch resets support on every pass, so a previous relation's support
            // cannot carry over to one that has none.
            if (relation.getSupportId() != null) {
                support = SupportDAO.getInstance().findByPrimaryKey(relation.getSupportId());
            } else {
                support = null;
            }

            if (support == null) {
                jsonObject = new JSONObject();
                jsonObject.put("id", document.getUuid());
                StructureRelation structureRelation = StructureRelationDAO.getInstance().findByPrimaryKey(relation.getStructureRelationId());
                if (structureRelation.isCountable()) {
                    jsonObject.put("count", relation.getCount());
                }

                submissions.put(jsonObject);
            } else {
                jsonObject = new JSONObject();
                jsonObject.put("id", document.getUuid());
                jsonObject.put("support_id", support.getUuid());
                jsonObject.put("index", relation.getSupportIndex());
                jsonObject.put("x", relation.getX());
                jsonObject.put("y", relation.getY());
                submissions.put(jsonObject);
                // contains relies on Support.equals to avoid duplicates, and supports keep the
                // order in which they first appear.
                if (!supports.contains(support)) {
                    supports.add(support);
                }
            }
        }
        // Each collected support becomes {id, file, position, name}.
        for (Support listedSupport : supports) {
            jsonObject = new JSONObject();
            jsonObject.put("id", listedSupport.getUuid());
            jsonObject.put("file", listedSupport.getImgSource());
            jsonObject.put("position", listedSupport.getLevel());
            jsonObject.put("name", listedSupport.getName());
            supportsJsonArray.put(jsonObject);
        }
        jsonObject = new JSONObject();

        // fieldId is matched against structure_field_id. Only the first structure relation's
        // isSupportPos decides whether supports are emitted, and an empty lookup result makes
        // get(0) throw IndexOutOfBoundsException. Supports are gathered even when they are not
        // emitted.
        List<StructureFieldRelations> structureFieldRelations = StructureFieldRelationsDAO.getInstance().findAllByField("structure_field_id", fieldId, null);
        List<StructureRelation> structureRelations = new ArrayList<>();
        for (StructureFieldRelations sfr : structureFieldRelations) {
            structureRelations.add(StructureRelationDAO.getInstance().findByPrimaryKey(sfr.getRelationId()));
        }

        if (structureRelations.get(0).isSupportPos()) {
            jsonObject.put("supports", supportsJsonArray);
        }

        jsonObject.put("submissions", submissions);
        return jsonObject;
    }

    /**
     * ******************************
     * Getters and Setters
     */

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getStructureId() {
        return structureId;
    }

    public void setStructureId(Long structureId) {
        this.structureId = structureId;
    }

    public int getStructureVersion() {
        return structureVersion;
    }

    public void setStructureVersion(int structureVersion) {
        this.structureVersion = structureVersion;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Map<String, Object> getItems() {
        return items;
    }

    public void setItems(Map<String, Object> items) {
        this.items = items;
    }

    /**
     * check if the submission was created on the server --> synced
     *
     * @param savedOnServer
     */
    public void setSavedOnServer(boolean savedOnServer) {
        this.savedOnServer = savedOnServer;
    }

    public boolean isSavedOnServer() {
        return savedOnServer;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Date getDataCreatedAt() {
        return dataCreatedAt;
    }

    public void setDataCreatedAt(Date dataCreatedAt) {
        this.dataCreatedAt = dataCreatedAt;
    }

    public Date getDataUpdatedAt() {
        return dataUpdatedAt;
    }

    public void setDataUpdatedAt(Date dataUpdatedAt) {
        this.dataUpdatedAt = dataUpdatedAt;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public long getSubmissionNumber() {
        return submissionNumber;
    }

    /**
     * Null unless the JSON constructor found a non-null previous_items object.
     */
    public Map<String, Object> getPreviousItems() {
        return previousItems;
    }

    /**
     * JSON array text of the channels, or null.
     */
    public String getChannels() {
        return channels;
    }

    public void setChannels(String channels) {
        this.channels = channels;
    }
}
