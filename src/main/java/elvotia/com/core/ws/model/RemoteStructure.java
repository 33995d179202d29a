/*
 * Parses a server JSON description of a structure into an in-memory object, and handleStructure
 * writes that object to the local database. fromJson first checks a deletion marker: when
 * "deleted_at" is set, it removes the structure's documents, conditions, relations, fields,
 * permission and row, and returns null instead of an object. Otherwise it reads the name, version,
 * fields, conditions and the "settings" block. handleStructure builds a Structure from the object,
 * saves its fields, links list and relation fields to each other by name, then saves the structure
 * and its conditions. Names given in the settings are turned into saved field ids during the field
 * pass, so fields must be saved before those links are made.
 */
package elvotia.com.core.ws.model;

import android.database.sqlite.SQLiteConstraintException;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;

import elvotia.com.core.DAConstants;
import elvotia.com.core.dao.ConditionDAO;
import elvotia.com.core.dao.DAOException;
import elvotia.com.core.dao.DocumentDAO;
import elvotia.com.core.dao.PermissionDAO;
import elvotia.com.core.dao.StructureConditionDAO;
import elvotia.com.core.dao.StructureDAO;
import elvotia.com.core.dao.StructureFieldDAO;
import elvotia.com.core.dao.StructureRelationDAO;
import elvotia.com.core.model.Condition;
import elvotia.com.core.model.Document;
import elvotia.com.core.model.Permission;
import elvotia.com.core.model.Structure;
import elvotia.com.core.model.StructureCondition;
import elvotia.com.core.model.StructureField;
import elvotia.com.core.model.StructureRelation;
import elvotia.com.core.util.PictbaseDB;
import elvotia.com.core.ws.ElvotiaLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class RemoteStructure {

    private Long structureId;

    private int version;

    private String name;

    private List<RemoteStructureField> fields;

    private List<RemoteCondition> conditions;

    private String iconId;

    private boolean firstLevel;

    private String functionalStatus;

    private String representation;

    private String location;

    private String startTaskField;

    private String endTaskField;

    /**
     * Stays 0 when the settings have no task "nfc" entry, or when that entry holds a mode text
     * that is not in nfcModes.
     */
    private int nfcScans = 0;

    /**
     * Maps the task "nfc" mode text to the scan count stored in nfcScans: "one" gives 1 and "all"
     * gives 2. Any other text leaves nfcScans unchanged. The 3 is only the initial capacity.
     */
    private static final SimpleArrayMap<String, Integer> nfcModes
            = new SimpleArrayMap<>(3);

    static {
        nfcModes.put("one", 1);
        nfcModes.put("all", 2);
    }

    public RemoteStructure() {
        super();
    }

    /**
     * Returns null in two cases: the JSON marks the structure deleted, after its local data has
     * been removed, or a field or condition entry cannot be read. Otherwise it returns the filled
     * object. A missing name gives null, and a missing version gives 0.
     */
    public static RemoteStructure fromJson(JSONObject jsonItem) {
        RemoteStructure result = null;

        RemoteStructure remoteStructure = new RemoteStructure();
        // the id is needed before the deletion check, which deletes by id
        remoteStructure.setId(jsonItem.optLong("id", DAConstants.UNKNOWN_ID));
        if (!deleteIfDeleted(jsonItem, remoteStructure)) {
            remoteStructure.setName(jsonItem.optString("name", null));
            remoteStructure.setVersion(jsonItem.optInt("version"));

            try {
                // A missing or non-array "fields" value leaves fields null. Each field is built
                // with the structure id, so it knows its parent.
                JSONArray rawFields = jsonItem.optJSONArray("fields");
                if (rawFields != null) {
                    List<RemoteStructureField> distFields = new ArrayList<>();
                    for (int cpt = 0; cpt < rawFields.length(); cpt++) {
                        distFields.add(RemoteStructureField.fromJson(rawFields.getJSONObject(cpt), remoteStructure.getStructureId()));
                    }
                    remoteStructure.setFields(distFields);
                }

                // Unlike fields, conditions are read with getJSONArray. A present value that is
                // not an array therefore throws JSONException, and fromJson returns null. A JSON
                // null leaves conditions null, which handleStructure treats as an empty list.
                if (jsonItem.isNull("conditions") == false) {
                    JSONArray conditions = jsonItem.getJSONArray("conditions");

                    List<RemoteCondition> distConditions = new ArrayList<RemoteCondition>();
                    for (int cpt = 0; cpt < conditions.length(); ++cpt) {
                        distConditions.add(RemoteCondition.fromJson(conditions.getJSONObject(cpt)));
                    }
                    remoteStructure.setConditions(distConditions);
                }

                // Settings are applied last. Their own JSON errors are caught inside
                // applySettings, so a bad settings block never makes fromJson return null.
                applySettings(jsonItem, remoteStructure);
                result = remoteStructure;
            } catch (JSONException e) {
                ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
            }
        }

        return result;
    }

    /**
     * Returns true when "deleted_at" is present and not JSON null. The transaction is marked
     * successful only if deleteStructureData throws no DAOException. The method still returns true
     * when the deletion fails, so fromJson returns null in both cases.
     */
    private static boolean deleteIfDeleted(JSONObject distStructure,
                                           RemoteStructure remoteStructure) {
        final boolean isDeleted = distStructure.isNull("deleted_at") == false;
        if (isDeleted) {
            PictbaseDB.getInstance().beginTransaction();
            try {
                deleteStructureData(remoteStructure.getStructureId());
                PictbaseDB.getInstance().transactionSuccessfull();
            } catch (DAOException e) {
                Timber.e(e, "RemoteStructure deletion failure");
            } finally {
                PictbaseDB.getInstance().endTransaction();
            }
        }
        return isDeleted;
    }

    /**
     * Without a "settings" object the structure is marked first-level. Inside settings, missing
     * optional strings become null and a missing firstLevel becomes false; the status key is read
     * with the spelling "functionnalStatus". If "task" or "dates" is present but not an object,
     * the JSONException sets firstLevel to true. Values set before the error are kept.
     */
    private static void applySettings(JSONObject distStructure,
                                      RemoteStructure remoteStructure)
    {
        if (distStructure.isNull("settings") == false) {
            try {
                JSONObject settings = distStructure.getJSONObject("settings");
                Timber.i(settings.toString());
                remoteStructure.setFunctionalStatus(settings.optString("functionnalStatus", null));
                remoteStructure.setIconId(settings.optString("icon", null));
                remoteStructure.setFirstLevel(settings.optBoolean("firstLevel", false));
                remoteStructure.setLocation(settings.optString("location", null));
                JSONObject jsonRepresentation = settings.optJSONObject("representation");
                if (jsonRepresentation != null) {
                    // When the representation object has no "value" key, org.json's optString
                    // stores the empty string rather than null.
                    remoteStructure.setRepresentation(jsonRepresentation.optString("value"));
                }

                if (settings.isNull("task") == false) {
                    JSONObject userTask = settings.getJSONObject("task");
                    if (userTask.isNull("dates") == false) {
                        JSONObject dates = userTask.getJSONObject("dates");
                        remoteStructure.setStartTaskField(dates.optString("start", null));
                        remoteStructure.setEndTaskField(dates.optString("end", null));
                    }
                    // For example, "nfc": "all" sets nfcScans to 2, while "nfc": "some" leaves it
                    // at 0.
                    if(userTask.isNull("nfc") == false){
                        String nfcMode = userTask.getString("nfc");
                        if(nfcModes.containsKey(nfcMode)){
                            remoteStructure.setNfcScans(nfcModes.get(nfcMode));
                        }
                    }
                }
            } catch (JSONException e) {
                remoteStructure.setFirstLevel(true);
                Timber.w("JSONException on settings while importing a setting", e);
            }
        } else {
            remoteStructure.setFirstLevel(true);
        }
    }

    /**
     * Deletes in a fixed order, so every dependent row is removed before the structure row itself:
     * documents, structure conditions, relations where this structure is the master, detail
     * relations, fields, the permission, and last the structure row. A null id does nothing. Any
     * DAOException stops the sequence and propagates to deleteIfDeleted.
     */
    private static void deleteStructureData(Long structureId) throws DAOException {
        if (structureId != null) {
            Timber.d("Starting deletion of structure of id = " + structureId);

            // delete documents
            StructureDAO structureDao = StructureDAO.getInstance();
            List<Document> docs
                    = DocumentDAO.getInstance().getDocumentsByStructureId(structureId);

            Timber.d(docs.size() + " documents to delete...");

            for (Document doc : docs) {
                DocumentDAO.getInstance().delete(doc.getId());
            }

            // delete structure conditions
            List<StructureCondition> structureConditions
                    = StructureConditionDAO.getInstance().findAllByStructureId(structureId);

            Timber.d(structureConditions.size() + " structure conditions to delete...");

            for (StructureCondition condition : structureConditions) {
                StructureConditionDAO.getInstance().delete(condition.getId());
            }

            // delete relations
            List<StructureRelation> relations = StructureRelationDAO.getInstance().findByStructureId(structureId);

            Timber.d(relations.size() + " master structure relations to delete...");

            for(StructureRelation relation : relations){
                StructureRelationDAO.getInstance().delete(relation.getId());
            }
            // Called with an empty id array. The count it returns, which the message labels as
            // detail relations, is only logged.
            Timber.d(StructureRelationDAO.getInstance().removeRelations(structureId, new Long[0])
                    + " detail structure relations deleted");

            // delete fields
            StructureFieldDAO structureFieldDAO = StructureFieldDAO.getInstance();
            Timber.d(structureFieldDAO.removeAllByStructureId(structureId)
                    + " structure fields deleted");

            // The permission is looked up by the structure id with the type "structure", and at
            // most one is removed.
            Permission permission = PermissionDAO.getInstance().findByIdAndType(structureId, "structure");
            if (permission != null) {
                Timber.d(PermissionDAO.getInstance().delete(permission.getId())
                        + " permission deleted");
            }

            // Delete structure
            Timber.d(structureDao.delete(structureId)
                    + " structure deleted");
        }
    }

    /**
     * Stores one structure version and returns it, or returns null and stores nothing when this id
     * and version are already in the database. Returns null too when the structure row cannot be
     * saved. Fields are saved first so they have ids, then
     * linked to each other by name, then the structure and its conditions are saved.
     */
    public static Structure handleStructure(RemoteStructure remoteStructure) {
        Structure structure = new Structure(remoteStructure);
        if (StructureDAO.getInstance().findByIdAndVersion(structure.getId(), structure.getVersion()) != null) {
            //already handled
            structure = null;
        } else {
            // The structure row for the new version is written only at the end, so this is the
            // newest version stored before this import. For example, with versions 1 and 2 stored
            // and 3 arriving, prefills are taken from the version 2 fields with the same names.
            int maxVersion = StructureDAO.getInstance().getMaxVersion(structure.getId());
            for (StructureField field : structure.getFields()) {
                // The detail structure map is kept in a local and set back on the field after the
                // DAO calls, whatever the save did to the field.
                HashMap<Long, String> detailStructureId = field.getDetailStructureId();
                try {
                    // Reusing the id of the stored field with the same structure id, version and
                    // name makes createOrUpdate update that row instead of adding another.
                    StructureField fieldDb = StructureFieldDAO.getInstance()
                            .findByStructureIdVersionAndName(structure.getId(),
                                    structure.getVersion(), field.getName());
                    if (fieldDb != null) {
                        field.setId(fieldDb.getId());
                    }
                    StructureField lastStructureField = StructureFieldDAO.getInstance()
                            .findByStructureIdVersionAndName(structure.getId(),
                                    maxVersion, field.getName());
                    // A prefill is copied only for an auto-fill field whose previous version has a
                    // non-empty prefill and the same type. Numbers also need an equal format mask,
                    // and lists need the same single or multiple setting; other types always copy.
                    // For example, a list that was multiple and is now single keeps no prefill.
                    if (lastStructureField != null
                            && !TextUtils.isEmpty(lastStructureField.getPrefillValue())
                            && field.isAutoFill()
                            && lastStructureField.getType() == field.getType()) {
                        //same type of data?
                        if (
                                field.getType() == FieldType.NUMBER
                                        ) {
                            //is the format of the number the same?
                            if (field.getFormatMask().equals(lastStructureField.getFormatMask())
                                    ) {
                                field.setPrefillValue(lastStructureField.getPrefillValue());
                            }
                        } else if (field.getType() == FieldType.LIST
                                ) {
                            if( field.isMultiple() && lastStructureField.isMultiple()
                                    || !field.isMultiple() && !lastStructureField.isMultiple()){
                                field.setPrefillValue(lastStructureField.getPrefillValue());
                            }
                        } else {
                            field.setPrefillValue(lastStructureField.getPrefillValue());
                        }
                    }
                    StructureFieldDAO.getInstance().createOrUpdate(field);
                } catch (SQLiteConstraintException sqlite) {
                    sqlite.printStackTrace();
                    ElvotiaLogger.log(Level.INFO, "structure field already in DB");
                } catch (DAOException e) {
                    e.printStackTrace();
                }
                field.setDetailStructureId(detailStructureId);
                // The settings name these fields by text. Matching on the saved field turns each
                // name into the field id stored on the structure.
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
            // A dependent list with no linked list is a root: level 0, with a max level equal to
            // its own depth. A linked list starts at its parent's max level and adds its own
            // depth. For example, a root of depth 2 gets level 0 and max 2; a child of it with
            // depth 1 gets level 2 and max 3. The parent's max level is read when the child is
            // reached, so the parent must already have its levels.
            for (StructureField field : structure.getListFields()) {
                if (field.isDependent()) {
                    if (TextUtils.isEmpty(field.getLinkedListName())) {
                        field.setDependentListLevel(0);
                        field.setDependentListMaxLevel(field.getTmpDepth());
                    } else {
                        for (StructureField fieldLinked : structure.getFields()) {
                            if (fieldLinked.getName().equals(field.getLinkedListName())) {
                                field.setDependentFieldId(fieldLinked.getId());
                                field.setDependentListLevel(fieldLinked.getDependentListMaxLevel());
                                field.setDependentListMaxLevel(field.getDependentListLevel() + field.getTmpDepth());
                            }
                        }
                    }
                }
                // Only fields with an id can be updated. The others are logged with their name,
                // label and type.
                if (field.getId() != null) {
                    try {
                        StructureFieldDAO.getInstance().update(field);
                    } catch (SQLiteConstraintException sqlite) {
                        sqlite.printStackTrace();
                        ElvotiaLogger.log(Level.INFO, "structure field already in DB");
                    }
                } else {
                    ElvotiaLogger.log(Level.SEVERE, "Items if null id, name:"
                            + field.getName() + " label:" + field.getLabelText()
                            + " type:" + field.getType().toString());
                }
            }
            //link items to fields
            for (StructureField field : structure.getListItemFields()) {
                // Each list item field gets the id of the field whose name equals its linked list
                // name. It is saved only if it has an id.
                for (StructureField fieldLinked : structure.getFields()) {
                    if (fieldLinked.getName().equals(field.getLinkedListName())) {
                        field.setListId(fieldLinked.getId());
                        if (field.getId() != null) {
                            try {
                                StructureFieldDAO.getInstance().update(field);
                            } catch (SQLiteConstraintException sqlite) {
                                sqlite.printStackTrace();
                                ElvotiaLogger.log(Level.INFO, "structure field already in DB");
                            }
                        } else {
                            ElvotiaLogger.log(Level.SEVERE, "Items if null id, name:"
                                    + field.getName() + " label:" + field.getLabelText()
                                    + " type:" + field.getType().toString());
                        }
                    }
                }
            }
            //link relation items to fields
            for (StructureField field : structure.getRelationItemFields()) {
                // Relation item fields get a relationId by the same name match. Unlike list items,
                // they are updated without a null-id check.
                for (StructureField fieldLinked : structure.getFields()) {
                    if (fieldLinked.getName().equals(field.getLinkedListName())) {
                        field.setRelationId(fieldLinked.getId());
                        try {
                            StructureFieldDAO.getInstance().update(field);
                        } catch (SQLiteConstraintException sqlite) {
                            sqlite.printStackTrace();
                            ElvotiaLogger.log(Level.INFO, "structure field already in DB");
                        }
                    }
                }
            }

            try {
                // The id from the parsed JSON is set just before the structure row is saved. A
                // constraint violation is only logged, and the conditions are still saved. A
                // DAOException returns null, but the fields written above stay in the database.
                structure.setId(remoteStructure.getStructureId());
                StructureDAO.getInstance().createOrUpdate(structure);
            } catch (SQLiteConstraintException sqlite) {
                ElvotiaLogger.log(Level.INFO, "structure already in DB");
            } catch (DAOException e) {
                e.printStackTrace();
                return null;
            }

            // A null condition list counts as empty, and conditions without a uuid are skipped.
            // For the rest, a stored condition with the same uuid is deleted before the new one is
            // saved, so a re-import replaces it rather than adding a second row.
            for (RemoteCondition remoteCondition : remoteStructure.getConditions() != null
                    ? remoteStructure.getConditions() : new ArrayList<RemoteCondition>()) {
                if (remoteCondition.getUiid() != null) {
                    try {
                        Condition conditionDb = ConditionDAO.getInstance().findFirstByField("uuid",
                                remoteCondition.getUiid());
                        if (conditionDb != null) {
                            ConditionDAO.getInstance().delete(conditionDb.getId());
                        }
                        ConditionDAO.getInstance().createOrUpdate(new Condition(remoteCondition));
                    } catch (DAOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return structure;
    }

    public Long getStructureId() {
        return structureId;
    }

    public void setId(Long structureId) {
        this.structureId = structureId;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<RemoteStructureField> getFields() {
        return fields;
    }

    public void setFields(List<RemoteStructureField> fields) {
        this.fields = fields;
    }

    /**
     * Returns the first field whose name equals the given text exactly. It returns null for a null
     * name or when no field matches. It iterates fields directly, so fields must have been set.
     */
    RemoteStructureField findFieldByName(String tempName) {
        RemoteStructureField remoteStructureField = null;
        if (tempName != null) {
            for (RemoteStructureField field : fields) {
                if (tempName.equals(field.getName())) {
                    remoteStructureField = field;
                    break;
                }
            }
        }
        return remoteStructureField;
    }

    private List<RemoteCondition> getConditions() {
        return conditions;
    }

    private void setConditions(List<RemoteCondition> conditions) {
        this.conditions = conditions;
    }

    public String getIconID() {
        return iconId;
    }

    private void setIconId(String iconId) {
        this.iconId = iconId;
    }

    private String getFunctionalStatus() {
        return functionalStatus;
    }

    private void setFunctionalStatus(String functionalStatus) {
        this.functionalStatus = functionalStatus;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    private String getStartTaskField() {
        return startTaskField;
    }

    public void setStartTaskField(String startTaskField) {
        this.startTaskField = startTaskField;
    }

    private String getEndTaskField() {
        return endTaskField;
    }

    public void setEndTaskField(String endTaskField) {
        this.endTaskField = endTaskField;
    }

    public int getNfcScans() {
        return nfcScans;
    }

    private void setNfcScans(int nfcScans) {
        this.nfcScans = nfcScans;
    }

    public String getRepresentation() {
        return representation;
    }

    public void setRepresentation(String representation) {
        this.representation = representation;
    }

    public boolean isFirstLevel() {
        return firstLevel;
    }

    private void setFirstLevel(boolean firstLevel) {
        this.firstLevel = firstLevel;
    }
}
