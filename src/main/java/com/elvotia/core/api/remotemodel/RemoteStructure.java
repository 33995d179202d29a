/*
 * Turns a structure definition received as JSON into a RemoteStructure and then saves it locally
 * as a Structure with its fields and conditions. fromJson first checks for a deletion marker; if
 * one is found, it removes the structure and its dependent rows in one database transaction and
 * returns null. Otherwise it reads the plain values, the triggers (through a Moshi adapter), the
 * fields, the conditions and the settings. handleStructure builds a Structure from the parsed
 * object and saves the fields first. It then links list, list-item and relation fields to each
 * other by name, saves the structure, and replaces its conditions by uuid, so the linking steps
 * read the field ids set by the earlier saves.
 */
package com.elvotia.core.api.remotemodel;

import android.database.sqlite.SQLiteConstraintException;
import android.text.TextUtils;

import com.elvotia.air.api.DAAConstants;
import com.elvotia.air.api.models.DAATrigger;
import com.elvotia.core.common.DAConstants;
import com.elvotia.core.common.ElvotiaLogger;
import com.elvotia.core.data.PictbaseDB;
import com.elvotia.core.data.dao.ConditionDAO;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.PermissionDAO;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.dao.StructureFieldDAO;
import com.elvotia.core.data.dao.StructureRelationDAO;
import com.elvotia.core.data.model.AbstractModel;
import com.elvotia.core.data.model.Condition;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Structure;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.data.model.StructureRelation;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Types;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class RemoteStructure {

    private static final String ID = "id";
    private static final String NAME_KEY = "name";
    private static final String VERSION_KEY = "version";
    private static final String WORKFLOW_ID = "workflow_id";
    private static final String TRIGGERS = "triggers";
    private static final String FIELDS_KEY = "fields";
    private static final String CONDITIONS_KEY = "conditions";
    private static final String ICON_KEY = "icon";
    private static final String SETTINGS_KEY = "settings";
    private static final String FIRST_LEVEL = "firstLevel";
    private static final String DELETED_AT_KEY = "deleted_at";
    private static final String TASK_KEY = "task";
    private static final String DATES_KEY = "dates";
    private static final String START_KEY = "start";
    private static final String END_KEY = "end";
    private static final String NFC_KEY = "nfc";
    private static final String FUNCTIONAL_STATUS_KEY = "functionnalStatus";
    private static final String LOCATION_KEY = "location";
    /**
     * Built once and shared by every parse; fromJson turns the triggers JSONArray back into a
     * string and hands it to this adapter.
     */
    private static final JsonAdapter<List<DAATrigger>> triggersAdapter = DAAConstants.INSTANCE.getMoshi().adapter(Types.newParameterizedType(List.class, DAATrigger.class));

    private Long structureId;
    private String name;
    private int version;
    private String workflowId;
    private List<DAATrigger> triggers;
    private List<RemoteStructureField> fields;
    /**
     * Starts empty so handleStructure can loop over conditions even when the JSON has no
     * conditions entry; setRemoteCondition is only ever given a fresh non-null list.
     */
    private List<RemoteCondition> remoteCondition = new ArrayList<>();
    private boolean firstLevel;
    private String functionalStatus;
    private String location;
    private String iconID;
    private String settings;
    private String startTaskField;
    private String endTaskField;
    /**
     * Stays 0 unless the settings task nfc value is exactly "all", in which case readSettings sets
     * it to 2.
     */
    private int nfcScans = 0;

    /**
     * Returns true only when both deleted_at and id are present and non-null, and then deletes the
     * structure as a side effect. Success is marked only if deleteById returns normally, and
     * endTransaction runs in finally so the transaction is always closed.
     */
    private static boolean askedForDeletion(JSONObject json) {
        boolean answer = false;

        if (!json.isNull(DELETED_AT_KEY) && !json.isNull(ID)) {
            answer = true;
            PictbaseDB.getInstance().beginTransaction();
            try {
                deleteById(json.optLong(ID));
                PictbaseDB.getInstance().transactionSuccessfull();
            } finally {
                PictbaseDB.getInstance().endTransaction();
            }
        }

        return answer;
    }

    /**
     * Removes dependent rows before the structure row itself: documents, relation rows found by
     * this id, relations cleared through removeRelations, fields, then the permission. The null
     * guard only matters for other callers, because askedForDeletion passes an autoboxed long.
     */
    private static void deleteById(Long id) {
        if (id == null) {
            return;
        }
        Timber.d("Starting deletion of structure of id = %d", id);
        List<Document> documents = DocumentDAO.getInstance().getDocumentsByStructureId(id);
        Timber.d("%d documents to delete...", documents.size());
        for (Document document : documents) {
            DocumentDAO.getInstance().delete(document.getId());
        }

        List<StructureRelation> structuresFromMaster = StructureRelationDAO.getInstance().findByStructureId(id);
        Timber.d("%d master structure relations to delete...", structuresFromMaster.size());
        for (StructureRelation structure : structuresFromMaster) {
            StructureRelationDAO.getInstance().delete(structure.getId());
        }

        // An empty keep-array, so removeRelations is given no structure ids to spare for this id.
        Long[] noStructuresToKeep = {};
        int deletedStructureRelation = StructureRelationDAO.getInstance().removeRelations(id, noStructuresToKeep);
        Timber.d("%d detail structure relations deleted", deletedStructureRelation);

        int structureFields = StructureFieldDAO.getInstance().removeAllByStructureId(id);
        Timber.d("%d structure fields deleted", structureFields);

        // A structure without a permission row is not an error; the delete is simply skipped.
        AbstractModel permission = PermissionDAO.getInstance().findByResourceId(id);
        if (permission != null) {
            int permissionDeleted = PermissionDAO.getInstance().delete(permission.getId());
            Timber.d("%d permission deleted", permissionDeleted);
        }
        int structureDeleted = StructureDAO.getInstance().delete(id);
        Timber.d("%d structure deleted", structureDeleted);
    }

    /**
     * Returns null in two cases: a deletion request was handled, or reading fields or conditions
     * threw a JSONException. A trigger parse failure does not return null.
     */
    public static RemoteStructure fromJson(JSONObject json) {
        if (askedForDeletion(json)) {
            return null;
        }
        RemoteStructure structure = new RemoteStructure();
        // A missing id falls back to DAConstants.UNKNOWN_ID. The id must be set before the fields
        // are built, because each RemoteStructureField receives structure.getStructureId().
        structure.setId(json.optLong(ID, DAConstants.UNKNOWN_ID));
        // A missing name stays null, and a missing version becomes 0 through optInt.
        structure.setName(json.optString(NAME_KEY, null));
        structure.setVersion(json.optInt(VERSION_KEY));
        // Only set when the key exists; otherwise workflowId stays null.
        if (json.has(WORKFLOW_ID)) {
            structure.setWorkflowId(json.optString(WORKFLOW_ID));
        }
        // isNull is true for both a missing key and a JSON null. An IOException from Moshi is only
        // logged and leaves triggers null, so the rest of the parse continues.
        if (!json.isNull(TRIGGERS)) {
            JSONArray triggersJson = json.optJSONArray(TRIGGERS);
            try {
                structure.triggers = triggersAdapter.fromJson(triggersJson.toString());
            } catch (IOException e) {
                Timber.e(e);
            }
        }
        try {
            JSONArray jsonFields = json.optJSONArray(FIELDS_KEY);

            // When there is no fields array, fields stays null rather than an empty list.
            if (jsonFields != null) {
                List<RemoteStructureField> fields = new ArrayList<>();
                for (int i = 0; i < jsonFields.length(); i++) {
                    fields.add(new RemoteStructureField(jsonFields.getJSONObject(i), structure.getStructureId()));
                }
                structure.setFields(fields);
            }

            if (!json.isNull(CONDITIONS_KEY)) {
                // getJSONArray throws if the value is not an array; the catch below then makes the
                // whole parse return null.
                JSONArray jsonCondition = json.getJSONArray(CONDITIONS_KEY);
                List<RemoteCondition> conditions = new ArrayList<>();
                for (int i = 0; i < jsonCondition.length(); i++) {
                    conditions.add(RemoteCondition.fromJson(jsonCondition.getJSONObject(i)));
                }
                structure.setRemoteCondition(conditions);
            }

            // readSettings catches its own JSONException, so bad settings never make fromJson
            // return null.
            readSettings(json, structure);

            return structure;

        } catch (JSONException e) {
            ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
            return null;
        }
    }

    /**
     * The order matters: fields are saved, then linked to each other, then the structure is saved,
     * and finally the conditions are replaced. Any constraint failure is logged and the remaining
     * steps still run.
     */
    public static Structure handleStructure(RemoteStructure remoteStructure) {
        Structure structure = new Structure(remoteStructure);

        // saving fields
        int maxVersion = StructureDAO.getInstance().getMaxVersion(structure.getId());
        for (StructureField field : structure.getFields()) {
            // inserting or updating field to have id
            try {
                // Reusing the id of a stored field with the same structure, version and name makes
                // createOrUpdate update that row instead of adding a second one.
                StructureField oldField = StructureFieldDAO.getInstance().findByStructureIdVersionAndName(structure.getId(), structure.getVersion(), field.getName());
                if (oldField != null) {
                    field.setId(oldField.getId());
                }
                StructureField documentLastField = StructureFieldDAO.getInstance().findByStructureIdVersionAndName(structure.getId(), maxVersion, field.getName());

                // Prefill is copied only when all of these hold: the latest-version field exists,
                // its prefill is non-empty, the new field is auto-fill, and the two types match.
                // Example: a single-choice LIST in the latest version becoming multiple-choice
                // gets no prefill.
                if (documentLastField != null &&
                        !TextUtils.isEmpty(documentLastField.getPrefillValue()) &&
                        field.isAutoFill() &&
                        documentLastField.getType() == field.getType()) {
                    boolean doPrefill = false;
                    if (field.getType() == FieldType.NUMBER) {
                        // TextUtils.equals treats two null masks as equal, so NUMBER fields
                        // without a mask still carry their prefill over.
                        doPrefill = TextUtils.equals(field.getFormatMask(), documentLastField.getFormatMask());
                    } else if (field.getType() == FieldType.LIST) {
                        // Same as comparing the two isMultiple values for equality.
                        doPrefill = (field.isMultiple() && documentLastField.isMultiple()) || (!field.isMultiple() && !documentLastField.isMultiple());
                    } else {
                        doPrefill = true;
                    }
                    if (doPrefill) {
                        field.setPrefillValue(documentLastField.getPrefillValue());
                    }
                }
                StructureFieldDAO.getInstance().createOrUpdate(field);
            } catch (SQLiteConstraintException ex) {
                Timber.w(ex, "SQLiteConstraintException while StructureFieldDAO:createOrUpdate ");
            }

            // linking structure and fields
            if (field.getName().equals(remoteStructure.getFunctionalStatus())) {
                structure.setFunctionalStatus(field.getId());
            }
            if (field.getName().equals(remoteStructure.getStartTaskField())) {
                structure.setStartTaskFieldId(field.getId());
            }
            if (field.getName().equals(remoteStructure.getEndTaskField())) {
                structure.setEndTaskFieldId(field.getId());
            }
        }

        // Linking list fields
        for (StructureField field : structure.getListFields()) {
            if (field.isDependent()) {
                if (TextUtils.isEmpty(field.getLinkedListName())) {
                    field.setDependentListLevel(0);
                    field.setDependentListMaxLevel(field.getTmpDepth());
                } else {
                    for (StructureField listField : structure.getListFields()) {
                        if (listField.getName().equals(field.getLinkedListName())) {
                            field.setDependentFieldId(listField.getId());
                            field.setDependentListLevel(listField.getDependentListMaxLevel());
                            field.setDependentListMaxLevel(field.getTmpDepth() == -1 ? -1 : field.getDependentListLevel() + field.getTmpDepth());
                        }
                    }
                }
            }
            // A field still without an id cannot be updated; it is logged at SEVERE instead.
            if (field.getId() != null) {
                try {
                    StructureFieldDAO.getInstance().update(field);
                } catch (SQLiteConstraintException ex) {
                    Timber.w(ex, "SQLiteConstraintException while StructureFieldDAO:update ");
                }
            } else {
                ElvotiaLogger.log(Level.SEVERE, "Items if null id, name:" + field.getName() + " label:" + field.getLabelText() + " type:" + field.getType().toString());
            }
        }

        // Linking list items
        for (StructureField item : structure.getListItemFields()) {
            for (StructureField field : structure.getFields()) {
                if (field.getName().equals(item.getLinkedListName())) {
                    item.setListId(field.getId());
                    if (item.getId() != null) {
                        try {
                            StructureFieldDAO.getInstance().update(item);
                        } catch (SQLiteConstraintException ex) {
                            Timber.w(ex, "SQLiteConstraintException while StructureFieldDAO:update ");
                        }
                    } else {
                        Timber.e("Items if null id, name:" + item.getName() + " label:" + item.getLabelText() + " type:" + item.getType().toString());
                    }
                }
            }
        }

        // Linking relation items
        for (StructureField field : structure.getRelationItemFields()) {
            for (StructureField structureField : structure.getFields()) {
                if (structureField.getName().equals(field.getLinkedListName())) {
                    field.setRelationId(structureField.getId());
                    try {
                        StructureFieldDAO.getInstance().update(field);
                    } catch (SQLiteConstraintException ex) {
                        Timber.w(ex, "SQLiteConstraintException while StructureFieldDAO:update");
                    }
                }
            }
        }

        try {
            // The parsed server id is applied just before the save, so createOrUpdate works on
            // that id.
            structure.setId(remoteStructure.getStructureId());
            StructureDAO.getInstance().createOrUpdate(structure);
        } catch (SQLiteConstraintException ex) {
            Timber.w(ex, "SQLiteConstraintException while StructureDAO:createOrUpdate: " + ex.getMessage());
        }

        // Each condition that has a uuid replaces any stored condition with the same uuid by
        // deleting it and creating it again. Conditions without a uuid are skipped.
        for (RemoteCondition remoteCondition : remoteStructure.getRemoteCondition()) {
            if (remoteCondition.getUuid() != null) {
                Condition condition = ConditionDAO.getInstance().findFirstByField("uuid", remoteCondition.getUuid());
                if (condition != null) {
                    ConditionDAO.getInstance().delete(condition.getId());
                }
                ConditionDAO.getInstance().createOrUpdate(new Condition(remoteCondition));
            }
        }
        return structure;
    }

    /**
     * When settings is missing or null, firstLevel becomes true and a default settings JSON with
     * the task disabled is stored. When it is malformed, firstLevel is forced true, but any values
     * set before the exception are kept. Example: if task is a string, the settings string,
     * functional status, icon, firstLevel and location are already set before getJSONObject
     * throws.
     */
    private static void readSettings(JSONObject json, RemoteStructure structure) {
        if (!json.isNull(SETTINGS_KEY)) {
            try {
                JSONObject jsonSettings = json.getJSONObject(SETTINGS_KEY);
                structure.setSettings(jsonSettings.toString());
                structure.setFunctionalStatus(jsonSettings.optString(FUNCTIONAL_STATUS_KEY, null));
                structure.setIconId(jsonSettings.optString(ICON_KEY, null));
                structure.setFirstLevel(jsonSettings.optBoolean(FIRST_LEVEL, false));
                structure.setLocation(jsonSettings.optString(LOCATION_KEY, null));

                // Task dates and nfc are optional; without them, the start and end fields stay
                // null and nfcScans stays 0.
                if (!jsonSettings.isNull(TASK_KEY)) {
                    JSONObject jsonSettingsTask = jsonSettings.getJSONObject(TASK_KEY);
                    if (!jsonSettingsTask.isNull(DATES_KEY)) {
                        JSONObject jsonSettingsTaskDates = jsonSettingsTask.getJSONObject(DATES_KEY);
                        structure.setStartTaskField(jsonSettingsTaskDates.optString(START_KEY, null));
                        structure.setEndTaskField(jsonSettingsTaskDates.optString(END_KEY, null));
                    }
                    if (!jsonSettingsTask.isNull(NFC_KEY)) {
                        String nfcField = jsonSettingsTask.getString(NFC_KEY);
                        // Any nfc value other than "all" leaves nfcScans at 0.
                        if ("all".equals(nfcField)) {
                            structure.setNfcScans(2);
                        }
                    }
                }
            } catch (JSONException e) {
                structure.setFirstLevel(true);
                Timber.w(e, "JSONException on settings while importing a setting");
            }
        } else {
            structure.setFirstLevel(true);
            structure.setSettings("{\"task\":{\"enable\":false},\"firstLevel\":true}");
        }
    }

    private void setFirstLevel(boolean firstLevel) {
        this.firstLevel = firstLevel;
    }

    private void setFunctionalStatus(String functionalStatus) {
        this.functionalStatus = functionalStatus;
    }

    private void setIconId(String iconId) {
        this.iconID = iconId;
    }

    private void setRemoteCondition(List<RemoteCondition> remoteCondition) {
        this.remoteCondition = remoteCondition;
    }

    /**
     * A linear search by name in which the first match wins when names repeat; a null name returns
     * null without searching.
     */
    RemoteStructureField getField(String fieldName) {
        if (null != fieldName) {
            for (RemoteStructureField field : fields) {
                if (fieldName.equals(field.getName())) {
                    return field;
                }
            }
        }
        return null;
    }

    public List<RemoteStructureField> getFields() {
        return fields;
    }

    public String getIconID() {
        return iconID;
    }

    public String getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    /**
     * Read only by handleStructure, to link the end-date field by name.
     */
    private String getEndTaskField() {
        return endTaskField;
    }

    public int getNfcScans() {
        return nfcScans;
    }

    public String getSettings() {
        return settings;
    }

    /**
     * Read only by handleStructure, to link the start-date field by name.
     */
    private String getStartTaskField() {
        return startTaskField;
    }

    public Long getStructureId() {
        return structureId;
    }

    public List<DAATrigger> getTriggers() {
        return triggers;
    }

    /**
     * Never null, because it starts as an empty list and setRemoteCondition is only given a new
     * list.
     */
    private List<RemoteCondition> getRemoteCondition() {
        return remoteCondition;
    }

    /**
     * Holds the field name taken from the settings; handleStructure turns it into a field id on
     * the Structure.
     */
    private String getFunctionalStatus() {
        return functionalStatus;
    }

    public int getVersion() {
        return version;
    }

    public String getWorkflowId() {
        return workflowId;
    }

    public boolean isFirstLevel() {
        return firstLevel;
    }

    public void setFields(List<RemoteStructureField> fields) {
        this.fields = fields;
    }

    /**
     * Sets structureId, the value that getStructureId returns and that fromJson passes to each
     * field.
     */
    public void setId(Long structureId) {
        this.structureId = structureId;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setName(String name) {
        this.name = name;
    }

    private void setEndTaskField(String endTaskField) {
        this.endTaskField = endTaskField;
    }

    /**
     * Private: only readSettings changes the scan count, and only from the task nfc value.
     */
    private void setNfcScans(int nfcScans) {
        this.nfcScans = nfcScans;
    }

    /**
     * Holds the settings object as a JSON string, or the default string written by readSettings
     * when the JSON has none.
     */
    public void setSettings(String settings) {
        this.settings = settings;
    }

    private void setStartTaskField(String startTaskField) {
        this.startTaskField = startTaskField;
    }

    public void setTriggers(List<DAATrigger> triggers) {
        this.triggers = triggers;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setWorkflowId(String workflowId) {
        this.workflowId = workflowId;
    }
}
