/*
 * Holds one form structure with its fields, master relations and conditions. It is built either
 * empty, through setters, or from a RemoteStructure received from the server. The remote
 * constructor copies the header values, downloads the icon when one is given, and adds each field
 * in order with a running separator count. handleRelation turns relationship fields into
 * StructureRelation rows and field-to-relation links in the local store. getStructureV3ForUpload
 * goes the other way, producing a slim RemoteStructure. The filter methods return fresh lists of
 * fields selected by kind.
 */
package elvotia.com.core.model;

import elvotia.com.core.DCExceptionManager;
import elvotia.com.core.dao.DAO;
import elvotia.com.core.dao.DAOException;
import elvotia.com.core.dao.StructureFieldRelationsDAO;
import elvotia.com.core.dao.StructureRelationDAO;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.util.IOUtils;
import elvotia.com.core.util.NetworkHelper;
import elvotia.com.core.ws.model.FieldType;
import elvotia.com.core.ws.model.RemoteStructure;
import elvotia.com.core.ws.model.RemoteStructureField;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class Structure extends AbstractModel {

    private String name;
    private String iconUrl;
    private String iconName;
    private boolean hasKeyFields;
    private boolean taskGenerator;
    private boolean searchable;
    private boolean signatureApproval;
    private boolean editableAfterPost;
    private Long functionalStatus;
    private String representation;
    private String location;

    private boolean topLevel;

    /**
     * Replaceable through setFields, which can set it to null; the filter methods guard against
     * that.
     */
    private List<StructureField> fields = new ArrayList<>();

    // list of detail structures who have this object as their master

    private final List<StructureRelation> masterRelations = new ArrayList<>();
    /**
     * Final and filled by callers through the list that getConditions returns.
     */
    private final List<StructureCondition> conditions = new ArrayList<>();
    private int version;
    private Long startTaskFieldId;
    private Long endTaskFieldId;

    /**
     * Taken from the remote NFC scan count; it stays 0 when the empty constructor is used.
     */
    private int nbNfcScanRequired =0;

    public Structure() {
    }


    /**
     * Constructeur de la structure pour la V3
     */
    public Structure(RemoteStructure structureV3){
        // The id is set first because addStructureField stamps it on every field added below.
        id = structureV3.getStructureId();

        version = structureV3.getVersion();

        name = structureV3.getName();

        // A structure built from the server is always marked editable after posting.
        editableAfterPost = true;

        topLevel = structureV3.isFirstLevel();

        representation = structureV3.getRepresentation();
        location = structureV3.getLocation();

        nbNfcScanRequired = structureV3.getNfcScans();

        if(structureV3.getIconID() != null) {
            // The icon URL is built from the platform URL, the vertical short name, the structure
            // id and the icon id. URL and file name are stored only when the download reports
            // success, so a failed download leaves both null.
            String imgUrl = Settings.getInstance().getPlatformURL()
                    + "/"
                    + Settings.getInstance().getVerticalMetier().getShortName() + "/structures/"
                    + id + "/file/"
                    + structureV3.getIconID();

            String filename = IOUtils.generateOnlyImageFilename(id);

            if (NetworkHelper.downloadFile(imgUrl, IOUtils.getAppImageDir(id + "") + File.separatorChar + filename)) {

                setIconUrl(imgUrl);
                setIconName(filename);
            }
        }

        int nbSep = 0;

        // nbSep counts separators up to and including the current field: fields text, separator,
        // text, separator get 0, 1, 1, 2.
        for (RemoteStructureField sf : structureV3.getFields()) {

            if(sf.getType().equals(FieldType.SEPARATOR)){
                nbSep++;
            }

            StructureField structureField = new StructureField(sf, version, nbSep);

            addStructureField(structureField);

            // The structure becomes searchable as soon as one field is.
            if (structureField.isSearchable()) {
                setSearchable(true);
            }
        }
    }


    @Override
    public void beforeCreate(DAO dao) {

    }

    @Override
    public void beforeUpdate(DAO dao) {

    }


    /**
     * Overwrites the field's structure id with this structure's id, so id must be set before
     * fields are added.
     */
    public void addStructureField(StructureField structureField) {
        structureField.setStructureId(id);
        fields.add(structureField);
    }

    /**
     * Only a relation whose master id equals this structure's id is kept. Any other relation is
     * logged through Timber and dropped.
     */
    public void addMasterRelation(StructureRelation structureRelation) {

        if (!structureRelation.getMasterStructureId().equals(getId())) {
            Timber.e("ERROR: attempt to assign master-detail relation with master structure " +
                            structureRelation.getMasterStructureId() +
                            " as a master relation of structure " + getId(),
                    structureRelation);
        } else {
            masterRelations.add(structureRelation);
        }
    }


    /**
     * For each relationship field with a detail map, one relation is saved per detail structure
     * id. Each relation carries the field's flags and the color the map holds for that id. The
     * master id is the field's own structure id, and the master version is this structure's
     * version.
     */
    public static void handleRelation(Structure structure){
        for (StructureField structureField : structure.getRelationshipFields()) {

            if (structureField.getDetailStructureId() != null) {

                for (Long detail : structureField.getDetailStructureId().keySet()) {

                    StructureRelation structureRelation = new StructureRelation();
                    structureRelation.setMasterStructureId(structureField.getStructureId());
                    structureRelation.setMasterStructureVersion(structure.getVersion());
                    structureRelation.setDetailStructureId(detail);
                    structureRelation.setName(structureField.getName());
                    structureRelation.setIsCreate(structureField.isCreate());
                    structureRelation.setIsEdit(structureField.isEdit());
                    structureRelation.setIsMulti(structureField.isMultiple());
                    structureRelation.setIsGridview(structureField.isGrid());
                    structureRelation.setCountable(structureField.isCountable());
                    structureRelation.setSupportPos(structureField.isSupport());
                    structureRelation.setColor(structureField.getDetailStructureId().get(detail));

                    // Reusing the id of an equal stored relation makes createOrUpdate update that
                    // row. Without this, processing the structure again would add a second row.
                    StructureRelation relation = StructureRelationDAO.getInstance().findByRel(structureRelation);
                    if (relation != null) {
                        structureRelation.setId(relation.getId());
                    }

                    // A failed save is reported and the loop goes on with the next detail, so no
                    // link is made to an unsaved relation.
                    try {
                        StructureRelationDAO.getInstance().createOrUpdate(structureRelation);
                    } catch (DAOException e) {
                        DCExceptionManager.exception(e);
                        continue;
                    }

                    // The link needs the id that the save gave the relation. It is created only
                    // when that field and relation pair is not stored yet, so repeated runs add no
                    // duplicates.
                    if (!StructureFieldRelationsDAO.getInstance().exist(structureField.getId(), structureRelation.getId())) {
                        StructureFieldRelations pos = new StructureFieldRelations();
                        pos.setSfId(structureField.getId());
                        pos.setRelationId(structureRelation.getId());

                        StructureFieldRelationsDAO.getInstance().create(pos);
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        return getName();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public List<StructureField> getFields() {
        return fields;
    }

    public void setFields(List<StructureField> fields) {
        this.fields = fields;
    }

    public List<StructureRelation> getMasterRelations() {
        return masterRelations;
    }

    public List<StructureCondition> getConditions() {
        return conditions;
    }

    public boolean hasKeyFields() {
        return hasKeyFields;
    }

    public void setHasKeyFields(boolean hasKeyFields) {
        this.hasKeyFields = hasKeyFields;
    }

    public boolean isTaskGenerator() {
        return taskGenerator;
    }

    public void setTaskGenerator(boolean taskGenerator) {
        this.taskGenerator = taskGenerator;
    }

    public boolean isTopLevel() {
        return topLevel;
    }

    public void setTopLevel(boolean topLevel) {
        this.topLevel = topLevel;
    }

    public boolean isEditableAfterPost() {
        return editableAfterPost;
    }

    public void setEditableAfterPost(boolean editableAfterPost) {
        this.editableAfterPost = editableAfterPost;
    }

    public boolean isSignatureApproval() {
        return signatureApproval;
    }

    public void setSignatureApproval(boolean signatureApproval) {
        this.signatureApproval = signatureApproval;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }

    public Long getFunctionalStatus() {
        return functionalStatus;
    }

    public void setFunctionalStatus(Long functionalStatus) {
        this.functionalStatus = functionalStatus;
    }

    public String getRepresentation() {
        return representation;
    }

    public void setRepresentation(String representation) {
        this.representation = representation;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Long getStartTaskFieldId() {
        return startTaskFieldId;
    }

    public void setStartTaskFieldId(Long startTaskFieldId) {
        this.startTaskFieldId = startTaskFieldId;
    }

    public Long getEndTaskFieldId() {
        return endTaskFieldId;
    }

    public void setEndTaskFieldId(Long endTaskFieldId) {
        this.endTaskFieldId = endTaskFieldId;
    }

    public int getNbNfcScanRequired() {
        return nbNfcScanRequired;
    }

    public void setNbNfcScanRequired(int nbNfcScanRequired) {
        this.nbNfcScanRequired = nbNfcScanRequired;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }


    /**
     * This filter and the three below build a new list on each call, empty when fields is null.
     * Adding to or removing from the result does not change the structure.
     */
    private List<StructureField> getRelationshipFields() {
        List<StructureField> relations = new ArrayList<>();
        if (fields != null) {
            for (StructureField field : fields) {
                if (field.isRelationship()) {
                    relations.add(field);
                }
            }
        }
        return relations;
    }

    public List<StructureField> getListItemFields() {
        List<StructureField> relations = new ArrayList<>();
        if (fields != null) {
            for (StructureField field : fields) {
                if (field.isListItem()) {
                    relations.add(field);
                }
            }
        }
        return relations;
    }

    public List<StructureField> getRelationItemFields() {
        List<StructureField> relations = new ArrayList<>();
        if (fields != null) {
            for (StructureField field : fields) {
                if (field.isRelationItem()) {
                    relations.add(field);
                }
            }
        }
        return relations;
    }

    public List<StructureField> getListFields() {
        List<StructureField> listFields = new ArrayList<>();
        if (fields != null) {
            for (StructureField field : fields) {
                // Both single and multiple list types are collected, while getListItemFields
                // relies on the field's own list-item test.
                if (field.isListSingleType() || field.isListMultipleType()) {
                    listFields.add(field);
                }
            }
        }
        return listFields;
    }


    /**
     * Copies only the name, id and version, and for each field its id, name and type; the other
     * structure settings are left out.
     */
    public RemoteStructure getStructureV3ForUpload(){
        RemoteStructure structure = new RemoteStructure();

        structure.setName(name);

        structure.setId(id);

        structure.setVersion(version);

        List<RemoteStructureField> structureFields = new ArrayList<>();

        for (StructureField field : fields){
            RemoteStructureField remoteStructureField = new RemoteStructureField();
            remoteStructureField.setId(field.getId());
            remoteStructureField.setName(field.getName());
            remoteStructureField.setType(field.getType());

            structureFields.add(remoteStructureField);
        }

        structure.setFields(structureFields);

        return structure;
    }
}
