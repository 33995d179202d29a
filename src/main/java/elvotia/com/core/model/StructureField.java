/*
 * Holds the client-side definition of one form field: its name, page and position, its type, and
 * many display, validation, list and relation options. The no-argument constructor only sets the
 * mobile display default and an empty condition list, and leaves everything else to the setters.
 * The second constructor maps a RemoteStructureField and its named settings onto these fields in
 * one pass. The is...Type predicates read type, formatMask and multiple. Because the constructor
 * calls several of those predicates, it must assign those fields before the blocks that depend on
 * them. The persistence hooks do nothing.
 */
package elvotia.com.core.model;

import android.text.TextUtils;

import elvotia.com.core.dao.DAO;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.ws.ElvotiaLogger;
import elvotia.com.core.ws.model.FieldSetting;
import elvotia.com.core.ws.model.FieldType;
import elvotia.com.core.ws.model.RemoteStructureField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

/**
 * Data model representing a field in a daxform structure.
 *
 */
public class StructureField extends AbstractModel {
    public static final String TITLE = "title";
    public static final String MD_INLINE = "inline";
    /**
     * Resolution names for photos; getResolution returns "medium" when no format was set, which is
     * none of these three.
     */
    public static final String PHOTO_RESOLUTION_HIGH="high";
    public static final String PHOTO_RESOLUTION_ORIGINAL="original";
    public static final String PHOTO_RESOLUTION_LOW="low";
    /**
     * Types for which isScriptable answers false; the static block below fills it once and later
     * code only reads it.
     */
    private static final ArrayList<FieldType> nonScriptableTypes =new ArrayList<>(5);

    static{
        nonScriptableTypes.add(FieldType.ATTACHED_FILE);
        nonScriptableTypes.add(FieldType.IMAGE);
        nonScriptableTypes.add(FieldType.LABEL);
        nonScriptableTypes.add(FieldType.LOGO);
        nonScriptableTypes.add(FieldType.SIGNATURE);
        nonScriptableTypes.add(FieldType.STATIC_TEXT);
    }

    private String name, logoUrl, formulaValue, prefillValue, labelText;
    private String description, tooltip;
    /**
     * required and requiredForSubmit are linked: setRequiredForSubmit can only store true while
     * required is already true.
     */
    private boolean active, required, requiredForSubmit, autoFill, multiple;
    private boolean primaryField;
    private FieldType type;
    private Long structureId,listId;
    private int position, pageNumber;
    private int structureVersion;
    /**
     * Boxed level with -1 standing for "no level setting"; the remote constructor also writes -1
     * when "level" is absent.
     */
    private Integer listLevel=-1;

    /**
     * Not null after either constructor, but setConditions stores whatever list it is given, null
     * included.
     */
    private List<StructureCondition> conditions;
    /**
     * Condition ids taken unchanged from the remote field's getConditionIds.
     */
    private List<String> listCdtUuidsList;
    private String searchKey;
    private boolean scannable;
    private boolean mapView;

    private String ratio;
    private String resolution;
    private boolean searchable;
    private int displayMode = 0;
    private boolean readOnly = false;
    private boolean banner =false;
    private boolean isDependent; // si le champ depend d'un autre cdt
    private Long  dependentFieldId; // id du champ de reference
    private int   dependentListLevel; // niveau choisi pour la branche
    /**
     * Starts at -1 and changes only through its setter; neither constructor writes it.
     */
    private int dependentListMaxLevel=-1;
    private Long serverId;
    private String formatMask;
    /**
     * Filled from the "structure" setting for RELATION fields only, and null for every other type.
     */
    private HashMap<Long, String> detailStructureId;
    private Long relationId;
    private String mobileDisplay;
    /**
     * Defaults to 1, and the remote constructor also writes 1 when the "max" setting is absent.
     */
    private int max =1;
    private boolean edit=false;
    private boolean create=false;
    private boolean richtext;
    private boolean grid= false;
    private boolean countable= false;
    private String scanProperties;
    private String linkedListName;
    private String relationField;
    private boolean support;
    /**
     * Bounds filled only for NUMBER fields; null means the matching setting was absent.
     */
    private Double minLimitated;
    private Double maxLimitated;
    /**
     * Written only by the remote constructor: -1 for a LIST field without "depth", the int default
     * 0 for other types; no setter exists.
     */
    private int tmpDepth ;


    /**
     * Leaves type null, so every type predicate answers false and isScriptable answers true,
     * because the list does not contain null.
     */
    public StructureField() {
        mobileDisplay = "default";
        conditions = new ArrayList<StructureCondition>();
    }


    /**
     * page is the page being built; a separator is filed under page - 1 instead.
     */
    public StructureField(RemoteStructureField sf, int structureVersion,int page) {
        conditions = new ArrayList<StructureCondition>();

        // a separator is attached to the previous page
        if (sf.getType().equals(FieldType.SEPARATOR)){
            // Example: a separator named "sep" read while building page 3 becomes "sep2" on page
            // 2. Same-named separators on different pages therefore get different names.
            this.name= sf.getName()+ (page-1);
            FieldSetting separatorSetting = sf.getSetting("skip_validation");
            // For a separator, active reflects the skip_validation setting rather than isEnable;
            // an absent setting gives false.
            this.active = separatorSetting!=null && separatorSetting.getValueBool();
            this.pageNumber = page-1;
        }

        else {
            this.active =sf.isEnable();
            this.name = sf.getName();
            this.pageNumber=page;
        }

        // structureId must be set here, before the logo URL is built further down, because the URL
        // embeds it.
        this.structureId = sf.getStructureId();
        this.structureVersion = structureVersion;
        this.labelText = sf.getLabel();
        // type must be assigned before the isRelationship, isNumberType and list checks below,
        // since they all read this.type.
        this.type = sf.getType();
        this.position = sf.getPosition();
        this.listCdtUuidsList= sf.getConditionIds();

        // liste
        FieldSetting linkedListSetting = sf.getSetting("linkedlist");
        // Null when there is no linkedlist setting, otherwise that setting's long value.
        this.listId = linkedListSetting ==null ? null : linkedListSetting.getValueLong();

        FieldSetting requiredSetting = sf.getSetting("required");
        // Assigned directly rather than through setRequired, so requiredForSubmit keeps its
        // default false for fields built here.
        this.required = requiredSetting!=null && requiredSetting.getValueBool();


        FieldSetting prefillSetting = sf.getSetting("prefill");
        this.autoFill =prefillSetting!=null && prefillSetting.getValueBool();

        // fill by default (prefill_value contient 1 ou 0 au lieu de true ou false)
        FieldSetting prefillValueSetting = sf.getSetting("prefill_value");

        // For a BOOLEAN field, the string "true" gives "1", "false" or any other string gives "0",
        // and a missing setting gives null. The comparison is case-sensitive.
        if (sf.getType().equals(FieldType.BOOLEAN)){
            this.prefillValue =prefillValueSetting != null ? (("true".equals(prefillValueSetting.getValueString()))?"1":"0") : null;
        }
        else {
            this.prefillValue =prefillValueSetting != null ?  prefillValueSetting.getValueString() : null;
        }


        // multiple must be read before the dependency block, since isListSingleType and
        // isListMultipleType consult it.
        FieldSetting multipleSetting = sf.getSetting("multiple");
        this.multiple =multipleSetting!=null && multipleSetting.getValueBool();


        FieldSetting imageSetting = sf.getSetting("image");
        String logoFileId = imageSetting ==null ? null : imageSetting.getValueString();
        if (logoFileId != null) {
            // The URL is the platform URL, "/", the vertical's short name, "/structures/",
            // structureId, "/file/" and the file id. For example, structure 7 and file "abc" give
            // a URL ending in /structures/7/file/abc.
            this.logoUrl = Settings.getInstance().getPlatformURL()
                + "/" + Settings.getInstance().getVerticalMetier().getShortName() + "/structures/"
                + structureId + "/file/"
                + logoFileId;
        }

        FieldSetting formulaSetting =sf.getSetting("formule");
        this.formulaValue = formulaSetting == null ?  null : formulaSetting.getValueString();

        FieldSetting tooltipSetting = sf.getSetting("tooltip");
        this.tooltip = tooltipSetting ==null ? null :tooltipSetting.getValueString();


        FieldSetting scannableSetting =sf.getSetting("barcodescan");
        this.scannable = scannableSetting!=null && scannableSetting.getValueBool();

        // The same "format" value fills both resolution, read by getResolution, and formatMask,
        // read by the date predicates.
        FieldSetting formatSettings = sf.getSetting("format");
        this.resolution=formatSettings == null ? null : formatSettings.getValueString();
        this.formatMask=formatSettings == null ? null : formatSettings.getValueString();

        FieldSetting searchableSetting =sf.getSetting("searchable");
        this.searchable = searchableSetting!=null && searchableSetting.getValueBool();

        FieldSetting readOnlyFieldSetting = sf.getSetting("readonly");
        this.readOnly = readOnlyFieldSetting!=null && readOnlyFieldSetting.getValueBool();

        FieldSetting bannerSetting = sf.getSetting("banner");
        this.banner = bannerSetting!=null && bannerSetting.getValueBool();

        FieldSetting maxFieldSetting = sf.getSetting("max");
        // An absent setting gives 1; otherwise getValueInt's result is boxed and then unboxed into
        // the int field.
        this.max = maxFieldSetting!=null ? Integer.valueOf(maxFieldSetting.getValueInt()) : 1 ;

        FieldSetting levelSetting =sf.getSetting(("level"));
        this.listLevel = levelSetting!=null ? Integer.valueOf(levelSetting.getValueInt()) : -1 ;

        FieldSetting richtextFieldSetting = sf.getSetting(("richtext"));
        this.richtext = richtextFieldSetting !=null && richtextFieldSetting .getValueBool();

        FieldSetting linkedFieldSetting = sf.getSetting(("linkedField"));
        this.linkedListName=linkedFieldSetting == null ? null : linkedFieldSetting.getValueString();

        //Mobile display Setting
        FieldSetting mobileDisplaySetting = sf.getSetting("displayMobile");
        // An absent setting gives "default", the same value the no-argument constructor sets.
        this.mobileDisplay = mobileDisplaySetting == null? "default" : mobileDisplaySetting.getValueString();

        FieldSetting relationFieldSetting = sf.getSetting("relationField");
        this.relationField = relationFieldSetting == null ? null : relationFieldSetting.getValueString();

        // Relation options are read only for RELATION fields. For other types, edit, create, grid,
        // countable and support stay false, and scanProperties and detailStructureId stay null.
        if (isRelationship()) {

            FieldSetting detailStructureSetting = sf.getSetting("structure");
            // The setting's value is cast unchecked to a map keyed by Long; a value of another
            // type throws ClassCastException here.
            this.detailStructureId = detailStructureSetting != null ? ( HashMap<Long, String>) detailStructureSetting.getValue() : null;
            ElvotiaLogger.log(Level.INFO, "DetailStructureId : " + (detailStructureId == null ? "null": detailStructureId.size()+" "));

            FieldSetting editFieldSetting = sf.getSetting(("edit"));
            this.edit = editFieldSetting !=null && editFieldSetting.getValueBool();

            FieldSetting addFieldSetting = sf.getSetting(("add"));
            this.create = addFieldSetting !=null && addFieldSetting.getValueBool();

            FieldSetting gridviewFieldSetting = sf.getSetting(("grid"));
            this.grid = gridviewFieldSetting !=null && gridviewFieldSetting.getValueBool();

            FieldSetting countableFieldSetting = sf.getSetting(("countable"));
            this.countable = countableFieldSetting !=null && countableFieldSetting.getValueBool();

            FieldSetting scanFieldSetting = sf.getSetting("scan");
            this.scanProperties = scanFieldSetting != null ? scanFieldSetting.getValueString() : null;

            FieldSetting positionSupportFieldSetting = sf.getSetting(("positioningSupport"));
            this.support = positionSupportFieldSetting !=null && positionSupportFieldSetting.getValueBool();

        }
        // For NUMBER fields the "max" setting is read again, this time as a double, so one setting
        // fills both max and maxLimitated; a setting of 10 gives 10 and 10.0.
        if (isNumberType()) {

            FieldSetting maxNumberFieldSetting = sf.getSetting("max");
            this.maxLimitated = maxNumberFieldSetting == null ? null :maxNumberFieldSetting.getValueDouble() ;

            FieldSetting minNumberFieldSetting = sf.getSetting("min");
            this.minLimitated = minNumberFieldSetting!=null ? minNumberFieldSetting.getValueDouble() : null;

        }


        FieldSetting contentFieldSetting = sf.getSetting("content");

        // A content setting replaces the label taken from getLabel above, so this step must stay
        // after that assignment.
        if(contentFieldSetting!=null){
            this.labelText=contentFieldSetting.getValueString();
        }

        // Dependance des listes
        if (isListMultipleType() || isListSingleType() ) {
            FieldSetting isDependentFieldSetting = sf.getSetting("dependency");
            // The mere presence of the dependency setting marks the field dependent; its value is
            // never read. dependentFieldId and dependentListLevel are not filled here.
            this.isDependent= isDependentFieldSetting !=null  && true;

            FieldSetting tmpDepthFieldSetting = sf.getSetting("depth");
            this.tmpDepth= tmpDepthFieldSetting !=null ? tmpDepthFieldSetting.getValueInt() : -1;
        }

    }



    /**
     * Empty override of the AbstractModel hooks, so nothing is prepared before a create or an
     * update.
     */
    @Override
    public void beforeCreate(DAO access) {
        return;
    }

    @Override
    public void beforeUpdate(DAO access) {
        return ;
    }




    public List<String> getListCdtUuids() {
        return listCdtUuidsList;
    }

    /**
     * Stores the given list reference as it is.
     */
    public void setListCdtUuids(List<String> listCdtUuids) {
        this.listCdtUuidsList = listCdtUuids;
    }



    public Long getServerId() {
        return serverId;
    }

    public void setServerId(Long id) {
        this.serverId = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public FieldType getType() {
        return type;
    }

    /**
     * Takes a type name as a string and maps it through FieldType.getEnum, unlike getType, which
     * returns the enum.
     */
    public void setType(String type) {
        this.type=FieldType.getEnum(type);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isPrimaryField() {
        return primaryField;
    }

    public void setPrimaryField(boolean primaryField) {
        this.primaryField = primaryField;
    }

    public String getFormatMask() {
        return formatMask;
    }

    public void setFormatMask(String format) {
        this.formatMask = format;
    }

    public Long getListId() {
        return listId;
    }

    public void setListId(Long listId) {
        this.listId = listId;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Gets the field description.
     *
     * @return The field user description.
     */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPrefillValue() {
        return prefillValue;
    }

    /**
     * Sets the field prefilled value, used as initial value for the field.
     *
     * @param prefillValue the prefilled value
     */
    public void setPrefillValue(String prefillValue) {
        this.prefillValue = prefillValue;
    }

    public boolean isRequired() {
        return required;
    }

    /**
     * Sets whether the field is marked as required.
     *
     * @param required true if the user must enter a value for this field,
     *                 else	false
     */
    public void setRequired(boolean required) {
        this.required = required;
        // Order matters: required is stored first, so setRequiredForSubmit, which ANDs with
        // this.required, copies the new value. setRequired(false) therefore also clears
        // requiredForSubmit.
        setRequiredForSubmit(required);
    }

    public boolean isAutoFill() {
        return autoFill;
    }

    /**
     * Sets whether the field is prefilled.
     *
     * @param autoFill true if the field is prefilled
     */
    public void setAutoFill(boolean autoFill) {
        this.autoFill = autoFill;
    }

    public Long getStructureId() {
        return structureId;
    }

    public void setStructureId(Long structureId) {
        this.structureId = structureId;
    }

    public String getLogoUrl() { return logoUrl; }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public String getFormulaValue() {
        return formulaValue;
    }

    public void setFormulaValue(String formulaValue) {
        this.formulaValue = formulaValue;
    }

    public String getLabelText() {
        return labelText;
    }

    public void setLabelText(String labelText) {
        this.labelText = labelText;
    }

    public String getTooltip() {
        return tooltip;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    /**
     *
     * @return le niveau de la liste (-1 par defaut)
     */
    public Integer getListLevel() {
        return listLevel;
    }

    public void setListLevel(Integer level) {
        this.listLevel= level;
    }

    /**
     * Helpers dealing with field types.
     */

    public boolean hasLogoUrl() {
        // False for both a null URL and an empty URL.
        return !TextUtils.isEmpty(logoUrl);
    }

    public boolean isListType() {
        // LOCATION counts as a list here, but not for isListSingleType or isListMultipleType,
        // which test LIST alone.
        return FieldType.LIST == this.type || FieldType.LOCATION == this.type;
    }

    public boolean isBooleanType() {
        return FieldType.BOOLEAN == this.type;
    }

    public boolean isNumberType() {
        return FieldType.NUMBER == this.type;
    }

    public boolean isDurationType() {
        return FieldType.DURATION == this.type;
    }

    public boolean isImageType() {
        return FieldType.IMAGE == this.type;
    }

    /**
     * Without a mask every DATE field counts as a date. With a mask only "date" qualifies, so a
     * DATE field with mask "datetime" answers false here and true in isDateTimeType, and any other
     * mask makes both false.
     */
    public boolean isDateType() {
        if (this.formatMask==null){
            return FieldType.DATE == this.type ;
        }
        else {
            return FieldType.DATE == this.type && "date".equals(formatMask);
        }
    }

    public boolean isDateTimeType() {
        return FieldType.DATE == this.type && formatMask != null  && "datetime".equals(formatMask);
    }

    public boolean isListSingleType() {
        return FieldType.LIST == this.type && !isMultiple();
    }

    public boolean isListMultipleType() {
        return FieldType.LIST == this.type && isMultiple();
    }

    public boolean isStringType() {
        return FieldType.STRING == this.type;
    }

    public boolean isLocationType() {
        return FieldType.LOCATION == this.type;
    }

    /**
     * Private, and within this class read only by isConditional.
     */
    private boolean isEmailType() {
        return FieldType.EMAIL == this.type;
    }

    public boolean isLogoType() {
        return FieldType.LOGO == this.type;
    }

    /**
     * STATIC_TEXT counts as a label as well as LABEL.
     */
    public boolean isLabelType() {
        return FieldType.LABEL == this.type || FieldType.STATIC_TEXT == this.type;
    }

    public boolean isFormulaType() {
        return FieldType.FORMULA == this.type;
    }

    public boolean isSignatureType() {
        return FieldType.SIGNATURE == this.type;
    }

    public boolean isAttachedFile() {
        return FieldType.ATTACHED_FILE == this.type;
    }

    public boolean isSeparatorType() {
        return FieldType.SEPARATOR    == this.type;
    }

    public boolean isRelationship() {
        return FieldType.RELATION    == this.type;
    }

    public boolean isListItem() {
        return FieldType.LIST_ITEM == this.type;
    }

    public boolean isRelationItem() {
        return FieldType.RELATION_ITEM == this.type;
    }

    /**
     * True when any of the twelve listed checks holds. LIST_ITEM and RELATION_ITEM qualify, while
     * LOCATION, IMAGE, SIGNATURE, RELATION, SEPARATOR and the other types do not.
     */
    public boolean isConditional() {
        return  isBooleanType() || isDurationType() || isListSingleType() || isListMultipleType() || isNumberType() || isStringType()
            || isEmailType() || isDateType() || isDateTimeType() || isFormulaType() || isListItem() || isRelationItem() ;
    }

    /**
     * Every type outside nonScriptableTypes is scriptable, including SEPARATOR, RELATION and a
     * null type.
     */
    public boolean isScriptable() {
        return !(nonScriptableTypes.contains(type));
    }

    /**
     * Returns the stored list itself, so changes made by callers show up in this field.
     */
    public List<StructureCondition> getConditions() {
        return conditions;
    }


    /**
     * Sets the field condition list.
     *
     * @param newConditions the new field conditions
     */
    public void setConditions(List<StructureCondition> newConditions) {
        this.conditions = newConditions;
    }

    /**
     * Gets the label to display. Return the label if not null or not empty, else the
     * name.
     *
     * @return the label
     */
    public String getDisplayLabel() {
        // Example: labelText "" and name "age" give "age"; labelText "Age" gives "Age".
        return (labelText != null && labelText.length() != 0) ? labelText : name;
    }

    /**
     * Sets the field as required for form submission. Only effective when the
     * field itself is required.
     *
     * @param requiredForSubmit
     *            if the field must be filled for being submitted
     */
    public void setRequiredForSubmit(Boolean requiredForSubmit) {
        // The argument is unboxed, so null throws NullPointerException. Passing true while
        // required is false still stores false.
        this.requiredForSubmit = requiredForSubmit && this.required;
    }

    public boolean isRequiredForSubmit() {
        return this.requiredForSubmit;
    }

    public boolean isScannable() {
        return scannable;
    }

    public void setScannable(boolean scannable) {
        this.scannable = scannable;
    }

    public boolean isMapView() {
        return mapView;
    }

    public void setMapView(boolean mapView) {
        this.mapView = mapView;
    }

    public String getRatio() {
        // Returns "default" while no ratio has been set; no constructor sets one.
        return this.ratio != null ? this.ratio : "default";
    }

    public void setRatio(String ratio) {
        this.ratio = ratio;
    }

    public String getResolution() {
        return this.resolution != null ? this.resolution : "medium";
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(String key) {
        this.searchKey = key;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isBanner() {
        return banner;
    }

    public void setBanner(boolean banner) {
        this.banner = banner;
    }

    /**
     * Returns the stored map itself, not a copy; for non-RELATION fields built from a remote field
     * it is null.
     */
    public HashMap<Long, String> getDetailStructureId() {
        return detailStructureId;
    }

    public void setDetailStructureId(HashMap<Long, String> detailStructureId) {
        this.detailStructureId = detailStructureId;
    }

    public Long getRelationId() {
        return relationId;
    }

    public void setRelationId(Long relId) { this.relationId = relId; }


    public boolean isDependent() {
        return isDependent;
    }

    public void setIsDependent(boolean isDependent) {
        this.isDependent = isDependent;
    }

    public Long getDependentFieldId() {
        return dependentFieldId;
    }

    public void setDependentFieldId(Long dependentFieldId) {
        this.dependentFieldId = dependentFieldId;
    }

    public int getDependentListLevel() {
        return dependentListLevel;
    }

    public void setDependentListLevel(int dependentListLevel) {
        this.dependentListLevel = dependentListLevel;
    }

    public int getDependentListMaxLevel() {
        return dependentListMaxLevel;
    }

    public void setDependentListMaxLevel(int dependentListMaxLevel) {
        this.dependentListMaxLevel = dependentListMaxLevel;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public String getMobileDisplay() {
        return mobileDisplay;
    }

    public void setMobileDisplay(String mobileDisplay) {
        this.mobileDisplay = mobileDisplay;
    }

    public boolean isRichtext() {
        return richtext;
    }

    public void setRichtext(boolean richtext) {
        this.richtext = richtext;
    }

    public boolean isMultiple() {
        return multiple;
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    public void setStructureVersion(int version){
        this.structureVersion=version;
    }

    public int getStructureVersion(){
        return this.structureVersion;
    }

    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    public boolean isCreate() {
        return create;
    }

    public void setCreate(boolean create) {
        this.create = create;
    }

    public boolean isGrid() {
        return grid;
    }

    public void setGrid(boolean grid) {
        this.grid = grid;
    }

    public boolean isCountable() {
        return countable;
    }

    public void setCountable(boolean countable) {
        this.countable = countable;
    }

    public String getScanProperties() {
        return scanProperties;
    }

    public void setScanProperties(String scanProperties) {
        this.scanProperties = scanProperties;
    }

    public String getLinkedListName() {
        return linkedListName;
    }

    public void setLinkedListName(String linkedListName) {
        this.linkedListName = linkedListName;
    }

    public String getRelationField() {
        return relationField;
    }

    public void setRelationField(String relationField) {
        this.relationField = relationField;
    }

    public boolean isSupport() {
        return support;
    }

    public void setSupport(boolean support) {
        this.support = support;
    }

    public Double getMinLimitated() {
        return minLimitated;
    }

    public void setMinLimitated(Double minLimitated) {
        this.minLimitated = minLimitated;
    }

    public Double getMaxLimitated() {
        return maxLimitated;
    }

    public void setMaxLimitated(Double maxLimitated) {
        this.maxLimitated = maxLimitated;
    }

    /**
     * Has no setter; the value comes only from the remote constructor.
     */
    public int getTmpDepth() {
        return tmpDepth;
    }
}
