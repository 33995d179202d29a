/*
 * Holds one form submission and converts it between the server's forms and the JSON sent back up.
 * Both server constructors mark it saved on the server, copy its metadata and turn second-based
 * timestamps into Dates. The JSON constructor then fills items by walking the attached structure's
 * fields, storing each value in a shape chosen by field type. toJson and getJsonItems reverse this
 * for sending, using the same structure to skip, convert or look up each item; relation values are
 * expanded through the DAO singletons in getRelation. The remaining public methods read the items
 * map to gather file names, related submission ids and selected list ids.
 */
package com.elvotia.core.api.remotemodel;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.elvotia.air.api.DAAConstants;
import com.elvotia.air.api.models.DAASubmission;
import com.elvotia.air.events.ElvotiaAirEvents;
import com.elvotia.core.common.DAConstants;
import com.elvotia.core.common.ElvotiaLogger;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.DocumentRelationDAO;
import com.elvotia.core.data.dao.StructureFieldRelationsDAO;
import com.elvotia.core.data.dao.StructureRelationDAO;
import com.elvotia.core.data.dao.SupportDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.DocumentRelation;
import com.elvotia.core.data.model.StructureFieldRelations;
import com.elvotia.core.data.model.StructureRelation;
import com.elvotia.core.data.model.Support;
import com.squareup.moshi.Moshi;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * The no-argument constructor leaves savedOnServer false and every object field null, so callers
 * must set the dates and items before toJson or the item helpers are used.
 */
public class Submission {

    public static final String SUBMISSION_MODEL_KEY_ID = "id";
    public static final String SUBMISSION_MODEL_KEY_STRUCTURE_ID = "structure_id";
    private static final String SUBMISSION_MODEL_KEY_TASK_ID = "task_id";
    public static final String SUBMISSION_MODEL_KEY_STRUCTURE_VERSION = "structure_version";
    public static final String SUBMISSION_MODEL_KEY_LATITUDE = "latitude";
    public static final String SUBMISSION_MODEL_KEY_LONGITUDE = "longitude";
    public static final String SUBMISSION_MODEL_KEY_UPDATED_AT = "updated_at";
    public static final String SUBMISSION_MODEL_KEY_CREATED_AT = "created_at";
    public static final String SUBMISSION_MODEL_KEY_DATA_UPDATED_AT = "data_updated_at";
    public static final String SUBMISSION_MODEL_KEY_DATA_CREATED_AT = "data_created_at";
    private static final String SUBMISSION_MODEL_KEY_TRIGGER_ID = "trigger_id";
    public static final String SUBMISSION_MODEL_KEY_ITEMS = "items";
    public static final String SUBMISSION_MODEL_KEY_CHANNELS = "channels";
    public static final String SUBMISSION_MODEL_KEY_CURRENT_STATE = "current_state";

    private static final String SUBMISSION_MODEL_KEY_PREVIOUS_ITEMS = "previous_items";

    public static final String SUBMISSION_MODEL_KEY_ASSIGNED_USER = "assigned_user";
    private static final String SUBMISSION_MODEL_KEY_SUBMISSION_NUMBER = "submission_number";
    private static final String SUBMISSION_MODEL_KEY_NUMBER_IN_STRUCTURE = "number_in_structure";

    private String id;
    private Long structureId;
    private String taskId;
    /**
     * Falls back to 0 when the JSON constructor finds no structure_version key.
     */
    private int structureVersion;
    /**
     * Both numbers fall back to DAConstants.UNKNOWN_ID when the JSON constructor finds no matching
     * key.
     */
    private long submissionNumber;
    private long numberInStructure;
    /**
     * The JSON constructor stores NaN here when the key is absent, because optDouble returns NaN;
     * toJson turns NaN back into null.
     */
    private Double latitude;
    private Double longitude;
    /**
     * Keys are field names, and each value's runtime type depends on the field type chosen in
     * readItems: String, Long, List<Long>, List<String>, Boolean, JSONObject, LocationModel or
     * null. getSubSubmission reads RELATION values as a JSONObject, the form readItems stores,
     * while getRelation reads them as a list of DocumentRelation keys.
     */
    private Map<String, Object> items;
    /**
     * Stays null unless a non-null previous_items object was read; values follow
     * readPreviousItems, not readItems.
     */
    private Map<String, Object> previousItems;
    private Date createdAt;
    private Date updatedAt;
    private Date dataCreatedAt;
    private Date dataUpdatedAt;
    /**
     * Holds JSON array text, from Moshi in one constructor and from JSONArray.toString in the
     * other; the JSON constructor leaves it null when the array is absent or empty.
     */
    private String channels;
    /**
     * Stays null when the server sent no assigned user.
     */
    private Long assignedUserId = null;
    private String currentState;
    /**
     * Only set through setTriggerId; toJson writes trigger_id only when this is non-null.
     */
    private String triggerId;
    /**
     * True for both server constructors, false for the no-argument one until setSavedOnServer is
     * called.
     */
    private boolean savedOnServer;

    public Submission() {
    }

    /**
     * Builds from the API model. The server's dates are seconds and Date wants milliseconds.
     */
    public Submission(DAASubmission daaSubmission) {
        this.savedOnServer = true;
        this.id = daaSubmission.getId();
        this.createdAt = new Date(daaSubmission.getCreatedAt() * 1000);
        this.updatedAt = new Date(daaSubmission.getUpdatedAt() * 1000);
        this.dataCreatedAt = new Date(daaSubmission.getDataCreatedAt() * 1000);
        this.dataUpdatedAt = new Date(daaSubmission.getDataUpdatedAt() * 1000);
        this.submissionNumber = daaSubmission.getSubmissionNumber();
        this.numberInStructure = daaSubmission.getNumberInStructure();
        this.structureId = daaSubmission.getStructureId();
        this.taskId = daaSubmission.getTaskId();
        this.structureVersion = daaSubmission.getStructureVersion();
        this.latitude = daaSubmission.getLatitude();
        this.longitude = daaSubmission.getLongitude();
        Moshi moshi = DAAConstants.INSTANCE.getMoshi();
        // The channels list is serialized to JSON text so this field has the same form the JSON
        // constructor stores.
        this.channels = moshi.adapter(List.class).toJson(daaSubmission.getChannels());
        this.currentState = daaSubmission.getCurrentState();
        // The user id is copied only when an assigned user is present, so assignedUserId stays
        // null otherwise.
        if (daaSubmission.getAssignedUser() != null) {
            this.assignedUserId = daaSubmission.getAssignedUser().getId();
        }
    }

    public Submission(RemoteStructure attachedStructure, JSONObject remoteSubmissionJsonObject) {
        this.savedOnServer = true;
        // The null fallback makes id null, not an empty string, when the key is absent.
        this.id = remoteSubmissionJsonObject.optString(SUBMISSION_MODEL_KEY_ID, null);
        // optLong returns 0 for an absent or non-numeric key, so such a date becomes the epoch
        // rather than failing.
        this.createdAt = new Date(remoteSubmissionJsonObject.optLong(SUBMISSION_MODEL_KEY_CREATED_AT) * 1000);
        this.updatedAt = new Date(remoteSubmissionJsonObject.optLong(SUBMISSION_MODEL_KEY_UPDATED_AT) * 1000);
        this.dataCreatedAt = new Date(remoteSubmissionJsonObject.optLong(SUBMISSION_MODEL_KEY_DATA_CREATED_AT) * 1000);
        this.dataUpdatedAt = new Date(remoteSubmissionJsonObject.optLong(SUBMISSION_MODEL_KEY_DATA_UPDATED_AT) * 1000);
        // UNKNOWN_ID marks a number the server did not send; note structureId is boxed from the
        // same fallback.
        this.submissionNumber = remoteSubmissionJsonObject.optLong(SUBMISSION_MODEL_KEY_SUBMISSION_NUMBER, DAConstants.UNKNOWN_ID);
        this.numberInStructure = remoteSubmissionJsonObject.optLong(SUBMISSION_MODEL_KEY_NUMBER_IN_STRUCTURE, DAConstants.UNKNOWN_ID);
        this.structureId = remoteSubmissionJsonObject.optLong(SUBMISSION_MODEL_KEY_STRUCTURE_ID, DAConstants.UNKNOWN_ID);
        // optString without a fallback gives an empty string when task_id is absent, unlike id
        // above.
        this.taskId = remoteSubmissionJsonObject.optString(SUBMISSION_MODEL_KEY_TASK_ID);
        this.structureVersion = remoteSubmissionJsonObject.optInt(SUBMISSION_MODEL_KEY_STRUCTURE_VERSION, 0);

        this.latitude = remoteSubmissionJsonObject.optDouble(SUBMISSION_MODEL_KEY_LATITUDE);
        this.longitude = remoteSubmissionJsonObject.optDouble(SUBMISSION_MODEL_KEY_LONGITUDE);
        JSONArray channels = remoteSubmissionJsonObject.optJSONArray(SUBMISSION_MODEL_KEY_CHANNELS);
        // An empty array is treated like an absent one, so channels stays null in both cases.
        if (channels != null && channels.length() > 0) {
            this.channels = channels.toString();
        }
        JSONObject assignedUser = remoteSubmissionJsonObject.optJSONObject(SUBMISSION_MODEL_KEY_ASSIGNED_USER);
        if (assignedUser != null) {
            // optLong yields 0 if the assigned user object has no numeric id.
            this.assignedUserId = assignedUser.optLong("id");
        }
        this.currentState = remoteSubmissionJsonObject.optString(SUBMISSION_MODEL_KEY_CURRENT_STATE);

        // Items are read last and need the attached structure, since only its fields decide which
        // keys are read and how.
        this.readAllItems(attachedStructure.getFields(), remoteSubmissionJsonObject);
    }

    /**
     * items is always replaced with a new map, even when the items key is null or absent, so later
     * helpers never see it null after this constructor.
     */
    private void readAllItems(List<RemoteStructureField> fields, JSONObject singleSubmissionJson) {
        items = new HashMap<>();
        // isNull is true both for JSON null and for an absent key, so either case leaves items
        // empty.
        if (!singleSubmissionJson.isNull(SUBMISSION_MODEL_KEY_ITEMS)) {
            try {
                JSONObject itemsObject = singleSubmissionJson.getJSONObject(SUBMISSION_MODEL_KEY_ITEMS);
                // A JSONException thrown for one field ends the loop, so fields after it get no
                // key at all while earlier ones keep theirs.
                for (RemoteStructureField field : fields) {
                    this.readItems(field, itemsObject);
                }
            } catch (JSONException e) {
                Timber.d("JSONException on items while importing a submission");
            }
        }
        if (!singleSubmissionJson.isNull(SUBMISSION_MODEL_KEY_PREVIOUS_ITEMS)) {
            try {
                JSONObject previousItemsObject = singleSubmissionJson.getJSONObject(SUBMISSION_MODEL_KEY_PREVIOUS_ITEMS);
                // The map is created only after getJSONObject succeeds, so a malformed
                // previous_items leaves previousItems null.
                previousItems = new HashMap<>();
                for (RemoteStructureField field : fields) {
                    this.readPreviousItems(field, previousItemsObject);
                }
            } catch (JSONException e) {
                Timber.d("JSONException on previous_items while importing a submission...");
            }
        }
    }

    /**
     * Stores one field's value under its name; a null or absent value stores a null entry, and a
     * type with no case here stores nothing.
     */
    private void readItems(RemoteStructureField field, JSONObject itemsObject) throws JSONException {
        if (!itemsObject.isNull(field.getName())) {
            switch (field.getType()) {
                case EMAIL:
                case FORMULA:
                case PHONE_NUMBER:
                case STRING:
                    // getString also accepts a number and stores its text form, so these types
                    // always end up as String.
                    items.put(field.getName(), itemsObject.getString(field.getName()));
                    break;
                case DURATION:
                case DATE:
                    // optLong stores a Long, or 0 when the value is not numeric, instead of
                    // throwing.
                    items.put(field.getName(), itemsObject.optLong(field.getName()));
                    break;
                case LIST:
                    try {
                        JSONArray listItemJsonArray = itemsObject.getJSONArray(field.getName());
                        List<Long> longArray = new ArrayList<>();
                        for (int i = 0; i < listItemJsonArray.length(); i++) {
                            // getLong throws on a non-numeric element, which drops the whole list
                            // to a null entry below.
                            longArray.add(listItemJsonArray.getLong(i));
                        }
                        items.put(field.getName(), longArray);
                    } catch (JSONException e) {
                        ElvotiaLogger.log(Level.SEVERE, "Wrong json to deserialize list: " + field.getName(), e);
                        items.put(field.getName(), null);
                    }
                    break;
                case BOOLEAN:
                    items.put(field.getName(), itemsObject.getBoolean(field.getName()));
                    break;
                case SIGNATURE:
                case IMAGE:
                    try {
                        JSONArray fileJsonArray = itemsObject.getJSONArray(field.getName());
                        ArrayList<String> fileNames = new ArrayList<>();
                        for (int i = 0; i < fileJsonArray.length(); ++i) {
                            // Each file element must be a JSON object; its JSON text is kept as
                            // one String, giving a List<String> for the field.
                            fileNames.add(fileJsonArray.getJSONObject(i).toString());
                        }
                        items.put(field.getName(), fileNames);
                    } catch (JSONException e) {
                        ElvotiaLogger.log(Level.SEVERE, "Wrong json to deserialize signature or image file: " + field.getName(), e);
                        items.put(field.getName(), null);
                    }
                    break;
                case ATTACHED_FILE:
                    try {
                        // Stored as the raw JSON array text
                        JSONArray fileJsonArray = itemsObject.getJSONArray(field.getName());
                        // Unlike images and signatures this keeps one String for the whole array;
                        // toFileList later accepts both shapes.
                        items.put(field.getName(), fileJsonArray.toString());
                    } catch (JSONException e) {
                        ElvotiaLogger.log(Level.SEVERE, "Wrong json to deserialize attached file: " + field.getName(), e);
                        items.put(field.getName(), null);
                    }
                    break;
                case RELATION:
                    JSONObject relationObject = itemsObject.optJSONObject(field.getName());
                    // A relation value that is not an object gets no key, unlike other types that
                    // store null.
                    if (relationObject != null) {
                        items.put(field.getName(), relationObject);
                    }
                    break;
                case NUMBER:
                    Double aDouble = itemsObject.getDouble(field.getName());
                    // The number is kept as plain decimal text, not a Double: 2.5 becomes "2.5"
                    // and 1.0E10 becomes "10000000000". getDouble throws on non-numeric text,
                    // which ends the whole field loop in readAllItems.
                    items.put(field.getName(), BigDecimal.valueOf(aDouble).toPlainString());
                    break;
                case LOCATION:
                    JSONObject locationJson = itemsObject.optJSONObject(field.getName());
                    // A non-object location is stored as a null entry rather than failing.
                    LocationModel locationModel = (locationJson != null) ? LocationModel.fromJson(locationJson) : null;
                    items.put(field.getName(), locationModel);
                    break;
                case USER:
                    try {
                        JSONArray jsonArray = itemsObject.getJSONArray(field.getName());
                        // Only the first user's id is kept, as a Long; an empty array stores null.
                        if (jsonArray.length() > 0) {
                            JSONObject userJson = jsonArray.getJSONObject(0);
                            items.put(field.getName(), userJson.getLong("id"));
                        } else {
                            items.put(field.getName(), null);
                        }
                    } catch (JSONException e) {
                        ElvotiaLogger.log(Level.SEVERE, "Wrong json to deserialize user: " + field.getName(), e);
                        items.put(field.getName(), null);
                    }
                    break;
            }
        } else {
            items.put(field.getName(), null);
        }
    }


    /**
     * Same walk as readItems over previous values, but FORMULA and NUMBER are kept as Double, file
     * types are always null, and types handled only by the default, such as RELATION and USER, get
     * no key.
     */
    private void readPreviousItems(RemoteStructureField field, JSONObject itemsObject) throws JSONException {
        if (!itemsObject.isNull(field.getName())) {
            switch (field.getType()) {
                case EMAIL:
                case PHONE_NUMBER:
                case STRING:
                    previousItems.put(field.getName(), itemsObject.getString(field.getName()));
                    break;
                case DURATION:
                case DATE:
                    previousItems.put(field.getName(), itemsObject.optLong(field.getName()));
                    break;
                case LIST:
                    try {
                        JSONArray listItemJsonArray = itemsObject.getJSONArray(field.getName());
                        List<Long> longArray = new ArrayList<>();
                        for (int i = 0; i < listItemJsonArray.length(); i++) {
                            longArray.add(listItemJsonArray.getLong(i));
                        }
                        previousItems.put(field.getName(), longArray);
                    } catch (JSONException e) {
                        ElvotiaLogger.log(Level.SEVERE, "Wrong json to deserialize list: " + field.getName(), e);
                        previousItems.put(field.getName(), null);
                    }
                    break;
                case BOOLEAN:
                    previousItems.put(field.getName(), itemsObject.getBoolean(field.getName()));
                    break;
                case ATTACHED_FILE:
                case IMAGE:
                case SIGNATURE:
                    previousItems.put(field.getName(), null);
                    break;
                case FORMULA:
                case NUMBER:
                    // getDouble throws on non-numeric text, which stops the previous_items loop in
                    // readAllItems.
                    previousItems.put(field.getName(), itemsObject.getDouble(field.getName()));
                    break;
                case LOCATION:
                    JSONObject locationJson = itemsObject.optJSONObject(field.getName());
                    LocationModel locationModel = (locationJson != null) ? LocationModel.fromJson(locationJson) : null;
                    previousItems.put(field.getName(), locationModel);
                    break;
                default:
                    // Nothing to do
                    break;
            }
        } else {
            previousItems.put(field.getName(), null);
        }
    }

    /**
     * Builds the upload JSON, logs it as a SUBMISSION_SYNC_UP event and returns it, or returns
     * null if any put throws. All four dates must be non-null, since getTime is called on each.
     */
    public JSONObject toJson(RemoteStructure remoteStructure) {
        try {
            JSONObject json = new JSONObject();
            // With org.json a null value removes the key, so a null id, structure id or task id is
            // left out rather than sent as null.
            json.put(SUBMISSION_MODEL_KEY_ID, this.getId());
            json.put(SUBMISSION_MODEL_KEY_STRUCTURE_ID, this.getStructureId());
            json.put(SUBMISSION_MODEL_KEY_TASK_ID, this.getTaskId());
            json.put(SUBMISSION_MODEL_KEY_STRUCTURE_VERSION, this.getStructureVersion());
            // NaN is mapped to null, so the key is dropped; putting NaN itself would throw
            // JSONException and make the whole method return null.
            json.put(SUBMISSION_MODEL_KEY_LATITUDE, this.getLatitude() != null && this.getLatitude().isNaN() ? null : this.getLatitude());
            json.put(SUBMISSION_MODEL_KEY_LONGITUDE, this.getLongitude() != null && this.getLongitude().isNaN() ? null : this.getLongitude());
            // Integer division truncates milliseconds to whole seconds: 1,700,000,000,999 ms
            // becomes 1,700,000,000.
            json.put(SUBMISSION_MODEL_KEY_CREATED_AT, this.getCreatedAt().getTime() / 1000);
            json.put(SUBMISSION_MODEL_KEY_UPDATED_AT, this.getUpdatedAt().getTime() / 1000);
            json.put(SUBMISSION_MODEL_KEY_DATA_CREATED_AT, this.getDataCreatedAt().getTime() / 1000);
            json.put(SUBMISSION_MODEL_KEY_DATA_UPDATED_AT, this.getDataUpdatedAt().getTime() / 1000);
            json.put(SUBMISSION_MODEL_KEY_SUBMISSION_NUMBER, this.getSubmissionNumber());
            json.put(SUBMISSION_MODEL_KEY_NUMBER_IN_STRUCTURE, this.getNumberInStructure());
            if(triggerId != null){
                json.put(SUBMISSION_MODEL_KEY_TRIGGER_ID, this.getTriggerId());
            }
            // When items is null getJsonItems returns null, so the items key is left out.
            json.put(SUBMISSION_MODEL_KEY_ITEMS, this.getJsonItems(remoteStructure));
            ElvotiaAirEvents.INSTANCE.log("SUBMISSION_SYNC_UP", json.toString());
            return json;
        } catch (JSONException e) {
            ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
        }
        return null;
    }

    @NonNull
    public JSONObject getJsonItems(RemoteStructure remoteStructure) throws JSONException {
        if (this.getItems() == null) {
            return null;
        }
        JSONObject jsonItems = new JSONObject();
        for (String name : this.getItems().keySet()) {
            Object field = this.getItems().get(name);
            RemoteStructureField remoteStructureField = remoteStructure.getField(name);
            // Names not found in the structure are skipped along with these display and child
            // types, so they never reach the server.
            if (remoteStructureField == null || remoteStructureField.getType().equals(FieldType.RELATION_ITEM) || remoteStructureField.getType().equals(FieldType.LIST_ITEM)
                    || remoteStructureField.getType().equals(FieldType.STATIC_TEXT)
                    || remoteStructureField.getType().equals(FieldType.LOGO)
                    || remoteStructureField.getType().equals(FieldType.LABEL)) {
                // Unknown fields and these field types are not sent
            } else if (field == null && !remoteStructureField.getType().equals(FieldType.RELATION)) {
                // Null value sent as JSON null
                jsonItems.put(name, JSONObject.NULL);
            } else {
                // Only a RELATION value can be null here, and it is left out instead of being sent
                // as JSON null.
                if(field == null) {
                    continue;
                }
                // A field whose formula type is DATE is converted as a DATE, turning milliseconds
                // into seconds; any other field uses its own type.
                FieldType typeToParse = remoteStructureField.getFormulaFieldType() != null && remoteStructureField
                    .getFormulaFieldType() == FieldType.DATE ? remoteStructureField.getFormulaFieldType() : remoteStructureField.getType();
                switch (typeToParse) {
                    case ATTACHED_FILE:
                    case FORMULA:
                    case IMAGE:
                    case PHONE_NUMBER:
                    case SIGNATURE:
                        jsonItems.put(name, field);
                        break;
                    case DATE:
                    	// Milliseconds to seconds
                        try {
                            // The value's text must be a whole number of milliseconds:
                            // "1700000000000" is sent as 1700000000, while "1.5" or "abc" is sent
                            // as JSON null.
                            Long value = Long.parseLong(field.toString());
                            jsonItems.put(name, value / 1000);
                        } catch (NumberFormatException e) {
                            Timber.w(e, "NumberFormatException while getJsonItems: " + field.toString());
                            jsonItems.put(name, JSONObject.NULL);
                        }
                    	break;
                    case EMAIL:
                    case STRING:
                        jsonItems.put(name, field.toString());
                        break;
                    case DURATION:
                        try {
                            // Integer is tried first and Long on failure, since readItems stores
                            // durations as Long; any other type throws from the second cast.
                            Integer intField = (Integer) field;
                            jsonItems.put(name, (intField).intValue());
                        } catch (ClassCastException e) {
                            ElvotiaLogger.log(Level.SEVERE, "ClassCastException: " + field.toString(), e);
                            Long longField = (Long) field;
                            jsonItems.put(name, (longField).longValue());
                        }
                        break;
                    case BOOLEAN:
                        jsonItems.put(name, ((Boolean) field).booleanValue());
                        break;
                    case LIST:
                        // LIST values must be the List<Long> that readItems builds.
                        List<Long> currentListItems = (List<Long>) field;
                        jsonItems.put(name, new JSONArray(currentListItems));
                        break;
                    case LOCATION:
                        jsonItems.put(name, ((LocationModel) field).getJson());
                        break;
                    case USER:
                        // An empty text value gives no key at all rather than an empty array.
                        if(TextUtils.isEmpty(field.toString())) {
                            continue;
                        }
                        // The text is split on commas, so "12,34" becomes [{"id":12},{"id":34}],
                        // and the Long stored by readItems, such as 42, becomes [{"id":42}].
                        String[] split = field.toString().split(",");

                        List<JSONObject> userMapList = new ArrayList<>(split.length);
                        for (String userId : split) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("id", Long.parseLong(userId));
                            userMapList.add(jsonObject);
                        }

                        jsonItems.put(name, new JSONArray(userMapList));
                        break;
                    case RELATION:
                        // The structure field's own id, not the item's name, selects which
                        // structure relations apply.
                        JSONObject jsonRelation = getRelation(field, remoteStructureField.getId().toString());
                        jsonItems.put(name, jsonRelation);
                        break;
                    case NUMBER:
                        try {
                            // Double values are sent as they are; the String that readItems stores
                            // fails the cast and is parsed instead, so "2.5" is sent as 2.5.
                            Double decimalField = (Double) field;
                            jsonItems.put(name, (decimalField).doubleValue());
                        } catch (ClassCastException e) {
                            ElvotiaLogger.log(Level.SEVERE, "ClassCastException: " + field.toString(), e);
                            String formatedDecimalField = field.toString();
                            jsonItems.put(name, Double.parseDouble(formatedDecimalField));
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return jsonItems;
    }

    @SuppressWarnings("unchecked")
    private JSONObject getRelation(Object field, String fieldId) throws JSONException {
        List<Long> relationIds = (List<Long>) field;
        List<Support> visitedSupport = new ArrayList<>();
        JSONArray submissionArray = new JSONArray();
        JSONArray supportArray = new JSONArray();
        for (Long id : relationIds) {
            DocumentRelation documentRelation = DocumentRelationDAO.getInstance().findByPrimaryKey(id);
            // Each related row is looked up by key, and its detail document supplies the uuid sent
            // as id.
            Document detailDocument = DocumentDAO.getInstance().findByPrimaryKey(documentRelation.getDetailDocumentId());
            Support support = null;
            if (documentRelation.getSupportId() != null) {
                support = SupportDAO.getInstance().findByPrimaryKey(documentRelation.getSupportId());
            }
            // Without a support each entry carries only the document uuid, plus count when its
            // structure relation is countable.
            if (support == null) { // relation without support
                JSONObject jsonRelation = new JSONObject();
                jsonRelation.put("id", detailDocument.getUuid());
                StructureRelation structureRelation = StructureRelationDAO.getInstance().findByPrimaryKey(documentRelation.getStructureRelationId());
                if (structureRelation.isCountable()) {
                    jsonRelation.put("count", documentRelation.getCount());
                }
                submissionArray.put(jsonRelation);
            } else {
                JSONObject jsonRelation = new JSONObject();
                jsonRelation.put("id", detailDocument.getUuid());
                jsonRelation.put("support_id", support.getUuid());
                jsonRelation.put("index", documentRelation.getSupportIndex());
                jsonRelation.put("x", documentRelation.getX());
                jsonRelation.put("y", documentRelation.getY());
                submissionArray.put(jsonRelation);
                // contains relies on Support equality, so a support shared by several entries is
                // listed once, in first-seen order.
                if (!visitedSupport.contains(support)) {
                    visitedSupport.add(support);
                }
            }
        }
        for (Support support : visitedSupport) {
            JSONObject supportJson = new JSONObject();
            supportJson.put("id", support.getUuid());
            supportJson.put("file", support.getImgSource());
            supportJson.put("position", support.getLevel());
            supportJson.put("name", support.getName());
            supportArray.put(supportJson);
        }
        JSONObject relationJson = new JSONObject();
        // Loads every StructureFieldRelations row for this structure field and the
        // StructureRelation each points to.
        List<StructureFieldRelations> fieldRelations = StructureFieldRelationsDAO.getInstance().findAllByField("structure_field_id", fieldId, null);
        List<StructureRelation> structureRelations = new ArrayList<>();
        for (StructureFieldRelations fieldRelation : fieldRelations) {
            structureRelations.add(StructureRelationDAO.getInstance().findByPrimaryKey(Long.valueOf(fieldRelation.getRelationId())));
        }
        // At least one row must exist, since only the first relation decides whether supports are
        // sent; an empty list makes get(0) throw.
        if (structureRelations.get(0).isSupportPos()) {
            relationJson.put("supports", supportArray);
        }
        relationJson.put("submissions", submissionArray);
        return relationJson;
    }

    public String getId() {
        return id;
    }

    public Long getStructureId() {
        return structureId;
    }

    public String getTaskId() {
        return taskId;
    }

    public int getStructureVersion() {
        return structureVersion;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Map<String, Object> getItems() {
        return items;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setStructureId(Long structureId) {
        this.structureId = structureId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setStructureVersion(int structureVersion) {
        this.structureVersion = structureVersion;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setItems(Map<String, Object> items) {
        this.items = items;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Returns names of items whose structure field is RELATION; unknown names are skipped and
     * items must be non-null.
     */
    public List<String> getRelationFields(RemoteStructure remoteStructure) {
        List<String> relationFields = new ArrayList<>();
        for (String name : this.getItems().keySet()) {
            RemoteStructureField remoteStructureField = remoteStructure.getField(name);
            if (remoteStructureField != null) {
                if (remoteStructureField.getType().equals(FieldType.RELATION)) {
                    relationFields.add(remoteStructureField.getName());
                }
            }
        }
        return relationFields;
    }

    public String getTriggerId() {
        return triggerId;
    }

    public long getSubmissionNumber() {
        return submissionNumber;
    }

    public long getNumberInStructure() {
        return numberInStructure;
    }

    /**
     * Maps each file-type field in items to its list of file strings, or to null when the value is
     * null; other fields and unknown names get no entry.
     */
    public Map<String, List<String>> getFiles(RemoteStructure remoteStructure) {
        Map<String, List<String>> fileFields = new HashMap<>();
        for (String name : this.getItems().keySet()) {
            List<String> respond = new ArrayList<>();
            RemoteStructureField remoteStructureField = remoteStructure.getField(name);
            if (remoteStructureField != null) {
                switch (remoteStructureField.getType()) {
                    case ATTACHED_FILE:
                    case IMAGE:
                    case SIGNATURE:
                        List<String> currentListItems = toFileList(this.getItems().get(name));
                        if (currentListItems != null) {
                            // The strings are copied into a new list rather than reusing the list
                            // held in items.
                            for (String filename : currentListItems) {
                                respond.add(filename);
                            }
                            fileFields.put(name, respond);
                        } else {
                            fileFields.put(name, null);
                        }
                        break;
                    default:
                        break;
                }
            } else {
                continue;
            }
        }
        return fileFields;
    }

    @SuppressWarnings("unchecked")
    private static List<String> toFileList(Object value) {
        if (!(value instanceof String)) {
            return (List<String>) value;
        }
        List<String> fileNames = new ArrayList<>();
        try {
            // JSON array text from ATTACHED_FILE is parsed, each element kept as its string form:
            // '[{"a":1}]' gives one entry '{"a":1}'. On bad JSON the error is logged and the
            // entries read so far are returned.
            JSONArray fileJsonArray = new JSONArray((String) value);
            for (int i = 0; i < fileJsonArray.length(); ++i) {
                fileNames.add(fileJsonArray.get(i).toString());
            }
        } catch (JSONException e) {
            ElvotiaLogger.log(Level.SEVERE, "Wrong json to read attached file: " + value, e);
        }
        return fileNames;
    }

    /**
     * Gathers the id of every entry in the submissions array of each RELATION item, across all
     * relation fields.
     */
    public List<String> getSubSubmission(RemoteStructure remoteStructure) {
        List<String> respond = new ArrayList<>();
        for (String name : this.getItems().keySet()) {
            RemoteStructureField remoteStructureField = remoteStructure.getField(name);
            if (remoteStructureField != null) {
                switch (remoteStructureField.getType()) {
                    case RELATION:
                        // The cast expects the JSONObject stored by readItems; a null value is
                        // skipped.
                        JSONObject listItems = (JSONObject) this.getItems().get(name);
                        if (listItems != null) {
                            if (!listItems.isNull("submissions")) {
                                try {
                                    JSONArray jsonSubmissions = listItems.getJSONArray("submissions");
                                    for (int i = 0; i < jsonSubmissions.length(); ++i) {
                                        JSONObject submissionJson = jsonSubmissions.getJSONObject(i);
                                        String submissionId = submissionJson.getString("id");
                                        respond.add(submissionId);
                                    }
                                } catch (JSONException e) {
                                    ElvotiaLogger.log(Level.SEVERE, "Wrong json to deserialize list: " + remoteStructureField.getName(), e);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return respond;
    }

    /**
     * Concatenates the ids of every LIST item in the items map's iteration order; duplicates
     * across fields are kept and null lists are skipped.
     */
    public List<Long> getSelectedListItems(RemoteStructure remoteStructure) {
        List<Long> respond = new ArrayList<>();
        for (String name : this.getItems().keySet()) {
            RemoteStructureField remoteStructureField = remoteStructure.getField(name);
            if (remoteStructureField != null) {
                switch (remoteStructureField.getType()) {
                    case LIST:
                        List<Long> currentListItems = (List<Long>) this.getItems().get(name);
                        if (currentListItems != null) {
                            respond.addAll(currentListItems);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return respond;
    }

    public Date getDataCreatedAt() {
        return dataCreatedAt;
    }

    public Date getDataUpdatedAt() {
        return dataUpdatedAt;
    }

    public void setDataCreatedAt(Date dataCreatedAt) {
        this.dataCreatedAt = dataCreatedAt;
    }

    public void setDataUpdatedAt(Date dataUpdatedAt) {
        this.dataUpdatedAt = dataUpdatedAt;
    }

    public Map<String, Object> getPreviousItems() {
        return previousItems;
    }

    public String getChannels() {
        return channels;
    }

    @Nullable
    public Long getAssignedUserId() {
        return assignedUserId;
    }

    public String getCurrentState() {
        return currentState;
    }

    public boolean isSavedOnServer() {
        return savedOnServer;
    }

    public void setSavedOnServer(boolean savedOnServer) {
        this.savedOnServer = savedOnServer;
    }

    /**
     * Passing null clears the assigned user, which getAssignedUserId then reports as null.
     */
    public void setAssignedUserId(@Nullable Long assignedUserId) {
        this.assignedUserId = assignedUserId;
    }

    public void setCurrentState(String currentState) {
        this.currentState = currentState;
    }

    /**
     * Setting a non-null trigger id makes toJson add trigger_id; null leaves it out.
     */
    public void setTriggerId(String triggerId) {
        this.triggerId = triggerId;
    }
}
