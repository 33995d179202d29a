/*
 * Holds one field definition from a form structure: its type, layout, list links, prefill, display
 * options, limits and access rights. Two constructors fill it from different server shapes. One
 * reads a DAAStructureField and its owning DAAStructure through typed getters. The other reads a
 * RemoteStructureField whose options arrive as FieldSetting entries looked up by string key. Both
 * turn nested values into plain strings, so prefills, relation and scan lists and formulas are
 * stored as text, and the logo URL is built from Settings. Most type checks go through
 * getUsageType, so a formula field can answer as the type its formula yields.
 */
package com.elvotia.core.data.model;

import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;

import com.elvotia.air.api.DAAConstants;
import com.elvotia.air.api.models.DAAFormulaProperties;
import com.elvotia.air.api.models.DAAStructure;
import com.elvotia.air.api.models.DAAStructureField;
import com.elvotia.air.api.models.DAAStructureFieldAccessRights;
import com.elvotia.air.api.models.DAAStructureFieldAccessRightsTypeConstant;
import com.elvotia.air.api.models.DAAStructureFieldFormula;
import com.elvotia.air.api.models.DAAStructureFieldStructureId;
import com.elvotia.air.api.models.DAAStructureFieldType;
import com.elvotia.core.api.remotemodel.FieldSetting;
import com.elvotia.core.api.remotemodel.FieldType;
import com.elvotia.core.api.remotemodel.LocationModel;
import com.elvotia.core.api.remotemodel.RemoteStructureField;
import com.elvotia.core.data.dao.LineDAO;
import com.elvotia.core.settings.Settings;
import com.elvotia.core.sync.StructureSaver;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * A persisted model; the beforeCreate and beforeUpdate hooks required by AbstractModel do no work
 * here. Setters overwrite single values without any checks, so values set by hand skip every
 * default and conversion that the constructors apply.
 */
public class StructureField extends AbstractModel {
    /**
     * Neither constructor assigns this; it is set only through setServerId.
     */
    private Long serverId;

    private String name;

    /**
     * Must be assigned before logoUrl in both constructors, because the logo URL embeds this id.
     */
    private Long structureId;

    private int structureVersion;

    private Long relationId;

    /**
     * Both constructors let a "content" value replace the plain label, and getDisplayLabel falls
     * back to name when this is null or empty.
     */
    private String labelText;

    private FieldType type;

    private int position;

    /**
     * For separators both constructors store a value one below the page number passed in, and the
     * same number is appended to the name.
     */
    private int pageNumber;

    /**
     * Both constructors overwrite this initial true, so it only holds for instances made with the
     * no-argument constructor.
     */
    private boolean autoRefresh = true;

    private boolean oneTimeCalculation;

    private Long listId;

    private boolean autoFill;

    /**
     * Boolean fields store "1" or "0" here rather than "true" or "false"; other types keep the
     * value's text form.
     */
    private String prefillValue;

    private boolean multiple = false;

    private String description;

    private String logoUrl;

    private String tooltip;

    private String formatMask;

    private String resolution;

    private String ratio;

    private boolean scannable = false;

    private boolean mapView = false;

    /**
     * -1 is also what the remote constructor stores when no "level" setting exists.
     */
    private Integer listLevel = -1;

    private boolean searchable = false;

    /**
     * The remote constructor keeps "" when no "display" setting exists.
     */
    private String display = "";

    private String searchKey;

    private boolean banner = false;

    /**
     * Neither constructor assigns this, so it stays -1 unless setDependentListMaxLevel is called.
     */
    private int dependentListMaxLevel = -1;

    private int dependentListLevel;

    private Long dependentFieldId;

    /**
     * Null from the DAA constructor when the server sends no max, but 1 from the remote
     * constructor when the "max" setting is absent.
     */
    private Integer max = null;

    private boolean edit = false;

    private boolean create = false;

    private boolean select = false;

    private boolean grid = false;

    /**
     * Holds the scan options as text: Moshi list JSON in the DAA path, or the raw "scan" setting
     * string for relation fields in the remote path.
     */
    private String scanProperties;

    private boolean countable = false;

    private boolean support = false;

    /**
     * This and minLimitated are filled only for number fields, as doubles; max above holds the
     * same server value as an int.
     */
    private Double maxLimitated;

    private Double minLimitated;

    private boolean dependent;

    private String dependency;

    /**
     * The remote constructor stores -1 here for list fields that have no "depth" setting.
     */
    private int tmpDepth;

    private String linkedListName;

    /**
     * Stored as a JSON array string, not as a parsed list.
     */
    private String relationField;

    private boolean richtext = false;

    private String mobileDisplay = "default";

    private boolean sendChildOnCreate = false;

    private boolean skipValidation = false;

    /**
     * A Boolean rather than a boolean, so it can be null when the remote "current_date" setting is
     * missing; callers of isUseCurrentDate must allow for that.
     */
    private Boolean useCurrentDate = false;

    /**
     * Read by isActiveByDefault, isEditableByDefault and isRequiredByDefault; only constant rights
     * are evaluated there.
     */
    private DAAStructureFieldAccessRights accessRights;

    /**
     * getResolution falls back to "medium" when resolution is null, which is none of these three
     * constants.
     */
    public static final String PHOTO_RESOLUTION_ORIGINAL = "original";
    public static final String PHOTO_RESOLUTION_HIGH = "high";
    public static final String PHOTO_RESOLUTION_LOW = "low";

    public final static String TITLE = "title";
    public final static String MD_INLINE = "inline";

    /**
     * Maps a linked structure id to its color string; toDetailMap builds it in the DAA path, and
     * the remote path takes the "structure" setting's map.
     */
    private SimpleArrayMap<Long, String> detailStructureId;
    /**
     * When present it always holds exactly one id, because both sources give a single group filter
     * and 0 counts as none.
     */
    private List<Integer> groupFilter;

    /**
     * Six field types that isScriptable rejects; the list is filled once in the static block below
     * and is not changed after that.
     */
    private static final ArrayList<FieldType> nonScriptableTypes = new ArrayList<FieldType>(6);

    static {
        nonScriptableTypes.add(FieldType.ATTACHED_FILE);
        nonScriptableTypes.add(FieldType.IMAGE);
        nonScriptableTypes.add(FieldType.LABEL);
        nonScriptableTypes.add(FieldType.LOGO);
        nonScriptableTypes.add(FieldType.SIGNATURE);
        nonScriptableTypes.add(FieldType.STATIC_TEXT);
    }

    /**
     * Neither constructor assigns this; it is set only through setOldRights.
     */
    private StructureFieldOldRights oldRights;

    /**
     * The name of the type a formula produces; the DAA constructor defaults it to "string", while
     * the remote constructor never sets it, which leaves it null.
     */
    private String formulaFieldType;

    /**
     * Formula definition as text: Moshi JSON of DAAStructureFieldFormula in the DAA path, or the
     * raw "formule" setting string in the remote path.
     */
    private String formulaValue;

    @Override
    public void beforeCreate() {

    }

    @Override
    public void beforeUpdate() {

    }

    /**
     * Turns this field into a multiple-value field that takes its list, display and format
     * settings from childField. The six values are copied as references, so detailStructureId and
     * groupFilter are the same map and list objects as the child's, and later changes to one show
     * in the other.
     */
    public void copyFormulaValues(StructureField childField){
        this.multiple = true;
        this.labelText = childField.labelText;
        this.listId = childField.listId;
        this.detailStructureId = childField.detailStructureId;
        this.groupFilter = childField.groupFilter;
        this.formatMask = childField.formatMask;
        this.display = childField.display;
    }

    public DAAStructureFieldAccessRights getAccessRights() {
        return accessRights;
    }

    public String getDependency() {
        return dependency;
    }

    public Long getDependentFieldId() {
        return dependentFieldId;
    }

    public int getDependentListLevel() {
        return dependentListLevel;
    }

    public int getDependentListMaxLevel() {
        return dependentListMaxLevel;
    }

    public String getDescription() {
        return description;
    }

    public SimpleArrayMap<Long, String> getDetailStructureId() {
        return detailStructureId;
    }

    public String getDisplay() {
        return display;
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so a label of "" with name "city" yields
     * "city".
     */
    public String getDisplayLabel() {
        return (TextUtils.isEmpty(labelText) ? name : labelText);
    }

    public String getFormatMask() {
        return formatMask;
    }

    public String getFormulaFieldType() {
        return formulaFieldType;
    }

    /**
     * A new object on each call, built from the current listId, formatMask and display; the second
     * and third arguments are passed as null.
     */
    public DAAFormulaProperties getFormulaProperties() {
        return new DAAFormulaProperties(listId, null, null, formatMask, display);
    }

    public String getFormulaValue() {
        return formulaValue;
    }

    public List<Integer> getGroupFilter() {
        return groupFilter;
    }

    public String getLabelText() {
        return labelText;
    }

    public String getLinkedListName() {
        return linkedListName;
    }

    public Long getListId() {
        return listId;
    }

    public Integer getListLevel() {
        return listLevel;
    }

    /**
     * Finds this field's stored Line for the given document through LineDAO and reads its value as
     * a LocationModel JSON object. It returns null when there is no line, the value is null,
     * latitude or longitude is missing, or parsing throws a JSONException, which is logged at info
     * level rather than rethrown.
     */
    public LatLng getLocation(Document document) {
        Line line = LineDAO.getInstance().findByDocumentIdAndFieldId(document.getId(), this.getId());

        LatLng location = null;
        if (line != null && line.getValue() != null) {
            try {
            JSONObject json = new JSONObject(line.getValue());
            LocationModel mcpLocation = LocationModel.fromJson(json);
            if (mcpLocation.getLatitude() != null && mcpLocation.getLongitude() != null) {
                location = new LatLng(mcpLocation.getLatitude(), mcpLocation.getLongitude());
            }
            } catch (JSONException e) {
                Timber.i(e, "JSONException while DocumentHelper:getDocumentPosition");
            }
        }

        return location;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public Integer getMax() {
        return max;
    }

    public Double getMaxLimitated() {
        return maxLimitated;
    }

    public Double getMinLimitated() {
        return minLimitated;
    }

    public String getMobileDisplay() {
        return mobileDisplay;
    }

    public String getName() {
        return name;
    }

    public StructureFieldOldRights getOldRights() {
        return oldRights;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public int getPosition() {
        return position;
    }

    public String getPrefillValue() {
        return prefillValue;
    }

    /**
     * Falls back to "default" when no ratio was set.
     */
    public String getRatio() { return ratio != null ? ratio : "default";}

    public String getRelationField() {
        return relationField;
    }

    public Long getRelationId() { return relationId; }

    /**
     * Falls back to "medium" when the server gave no format.
     */
    public String getResolution() {
        return resolution != null ? resolution : "medium";
    }

    public String getScanProperties() {
        return scanProperties;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public Long getServerId() {
        return serverId;
    }

    public Long getStructureId() {
        return structureId;
    }

    public int getStructureVersion() {
        return structureVersion;
    }

    public int getTmpDepth() {
        return tmpDepth;
    }

    public String getTooltip() {
        return tooltip;
    }

    public FieldType getType() {
        return type;
    }

    /**
     * A FORMULA field with a non-null formulaFieldType reports whatever FieldType.getEnum returns
     * for that string. Any other field, and a FORMULA with a null formulaFieldType, reports its
     * raw type. Most is...Type checks below go through this method, while isFormulaType,
     * isImageType and similar ones compare the raw type.
     */
    public FieldType getUsageType() {
        return (type == FieldType.FORMULA && formulaFieldType != null) ? FieldType.getEnum(formulaFieldType) : type;
    }

    public boolean hasLogoUrl() {
        return !TextUtils.isEmpty(logoUrl);
    }

    /**
     * Visible unless the rights hold a constant visibility; any other kind of visibility rule, or
     * no rights at all, gives true.
     */
    public boolean isActiveByDefault() {
        boolean result = true;
        if (accessRights != null && accessRights.getVisible() instanceof DAAStructureFieldAccessRightsTypeConstant) {
            result = ((DAAStructureFieldAccessRightsTypeConstant) accessRights.getVisible()).getValue();
        }

        return result;
    }

    public boolean isAttachedFile() {
        return FieldType.ATTACHED_FILE == type;
    }

    public boolean isAutoFill() {
        return this.autoFill;
    }

    public boolean isAutoRefresh() {
        return autoRefresh;
    }

    public boolean isBanner() {
        return banner;
    }

    /**
     * Because this uses the usage type, a formula that yields a boolean also counts.
     */
    public boolean isBooleanType() { return FieldType.BOOLEAN == getUsageType(); }

    /**
     * Mixes usage-type checks with raw-type checks: EMAIL, FORMULA, LIST_ITEM and RELATION_ITEM
     * are compared against the raw type. As a result, every FORMULA field is conditional whatever
     * its result type.
     */
    public boolean isConditional() {
        return isBooleanType() || isDurationType() || isListSingleType() || isListMultipleType() || isNumberType() || isStringType() || FieldType.EMAIL == type || isDateType() || isDateTimeType() || isFormulaType() || isListItem() || isRelationItem() || isUserType();
    }

    public boolean isCountable() {
        return this.countable;
    }

    public boolean isCreate() {
        return this.create;
    }

    /**
     * True only when the mask is exactly "datetime"; a null mask gives false.
     */
    public boolean isDateTimeType() {
        if (FieldType.DATE == getUsageType() && formatMask != null) {
            return "datetime".equals(formatMask);
        }

        return false;
    }

    /**
     * A DATE field with no mask counts as a plain date, and so does one whose mask is "date". A
     * DATE field with the mask "datetime" is false here and true in isDateTimeType; any other mask
     * makes both false.
     */
    public boolean isDateType() {
        final FieldType ut = getUsageType();
        return (formatMask == null) ? FieldType.DATE == ut
                                : FieldType.DATE == ut && "date".equals(formatMask);
    }

    public boolean isDependent() {
        return dependent;
    }

    public boolean isDurationType() {
        return FieldType.DURATION == getUsageType();
    }

    public boolean isEdit() {
        return this.edit;
    }

    /**
     * Editable unless the rights hold a constant editability; non-constant rules default to true.
     */
    public boolean isEditableByDefault() {
        boolean result = true;
        if (accessRights != null && accessRights.getEditable() instanceof DAAStructureFieldAccessRightsTypeConstant) {
            result = ((DAAStructureFieldAccessRightsTypeConstant) accessRights.getEditable()).getValue();
        }

        return result;
    }

    /**
     * Compares the raw type, so it stays true even when getUsageType reports the formula's result
     * type.
     */
    public boolean isFormulaType() {
        return FieldType.FORMULA == type;
    }

    public boolean isGrid() {
        return grid;
    }

    public boolean isImageType() {
        return FieldType.IMAGE == type;
    }

    public boolean isLabelType() {
        return FieldType.LABEL == type || FieldType.STATIC_TEXT == type;
    }

    public boolean isListItem() {
        return FieldType.LIST_ITEM == type;
    }

    /**
     * This method and isListSingleType split LIST fields by the multiple flag, so for a LIST field
     * exactly one of the two is true.
     */
    public boolean isListMultipleType() {
        return FieldType.LIST == getUsageType() && isMultiple();
    }

    public boolean isListSingleType() {
        return FieldType.LIST == getUsageType() && !isMultiple();
    }

    /**
     * Also true for LOCATION fields, unlike isListSingleType and isListMultipleType.
     */
    public boolean isListType() {
        FieldType usageType = getUsageType();
        return FieldType.LIST == usageType || FieldType.LOCATION == usageType;
    }

    public boolean isLocationType() {
        return FieldType.LOCATION == getUsageType();
    }

    public boolean isLogoType() {
        return FieldType.LOGO == type;
    }

    public boolean isMapView() {
        return this.mapView;
    }

    public boolean isMultiple() {
        return this.multiple;
    }

    public boolean isNumberType() {
        return FieldType.NUMBER == getUsageType();
    }

    public boolean isOneTimeCalculation() {
        return oneTimeCalculation;
    }

    public boolean isRelationItem() {
        return FieldType.RELATION_ITEM == type;
    }

    public boolean isRelationship() {
        return FieldType.RELATION == type;
    }

    /**
     * Unlike visible and editable, required defaults to false when no constant rule is present.
     */
    public boolean isRequiredByDefault() {
        boolean result = false;
        if (accessRights != null && accessRights.getRequired() instanceof DAAStructureFieldAccessRightsTypeConstant) {
            result = ((DAAStructureFieldAccessRightsTypeConstant) accessRights.getRequired()).getValue();
        }

        return result;
    }

    public boolean isRichtext() {
        return richtext;
    }

    public boolean isScannable() {
        return scannable;
    }

    /**
     * A field whose type is null is not in the list, so it counts as scriptable.
     */
    public boolean isScriptable() {
        return !nonScriptableTypes.contains(type);
    }

    public boolean isSearchable() {
        return searchable;
    }

    public boolean isSelect() {
        return select;
    }

    public boolean isSendChildOnCreate() {
        return sendChildOnCreate;
    }

    public boolean isSeparatorType() {
        return FieldType.SEPARATOR == type;
    }

    public boolean isSignatureType() {
        return FieldType.SIGNATURE == type;
    }

    public boolean isSkipValidation() {
        return skipValidation;
    }

    public boolean isStringType() {
        return FieldType.STRING == getUsageType();
    }

    public boolean isSupport() {
        return support;
    }

    /**
     * Can return null, so unboxing it directly can throw.
     */
    public Boolean isUseCurrentDate() {
        return useCurrentDate;
    }

    public boolean isUserType() {
        return FieldType.USER == getUsageType();
    }

    public void setAccessRights(DAAStructureFieldAccessRights accessRights) {
        this.accessRights = accessRights;
    }

    public void setAutoFill(boolean autoFill) {
        this.autoFill = autoFill;
    }

    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    public void setBanner(boolean banner) {
        this.banner = banner;
    }

    public void setDependency(String dependency) {
        this.dependency = dependency;
    }

    public void setDependentFieldId(Long dependentFieldId) {
        this.dependentFieldId = dependentFieldId;
    }

    public void setDependentListLevel(int dependentListLevel) {
        this.dependentListLevel = dependentListLevel;
    }

    public void setDependentListMaxLevel(int dependentListMaxLevel) {
        this.dependentListMaxLevel = dependentListMaxLevel;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDetailStructureId(SimpleArrayMap<Long, String> detailStructureId) {
        this.detailStructureId = detailStructureId;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public void setFormatMask(String formatMask) {
        this.formatMask = formatMask;
    }

    public void setFormulaFieldType(String formulaFieldType) {
        this.formulaFieldType = formulaFieldType;
    }

    public void setFormulaValue(String formulaValue) {
        this.formulaValue = formulaValue;
    }

    public void setGroupFilter(List<Integer> groupFilter) {
        this.groupFilter = groupFilter;
    }

    public void setIsDependent(boolean dependent) {
        this.dependent = dependent;
    }

    public void setLabelText(String labelText) {
        this.labelText = labelText;
    }

    public void setListId(Long listId) {
        this.listId = listId;
    }

    public void setListLevel(Integer listLevel) {
        this.listLevel = listLevel;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public void setMapView(boolean mapView) {
        this.mapView = mapView;
    }

    public void setMax(Integer max) {
        this.max = max;
    }

    public void setMaxLimitated(Double maxLimitated) {
        this.maxLimitated = maxLimitated;
    }

    public void setMinLimitated(Double minLimitated) {
        this.minLimitated = minLimitated;
    }

    public void setMobileDisplay(String mobileDisplay) {
        this.mobileDisplay = mobileDisplay;
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOldRights(StructureFieldOldRights oldRights) {
        this.oldRights = oldRights;
    }

    public void setOneTimeCalculation(boolean oneTimeCalculation) {
        this.oneTimeCalculation = oneTimeCalculation;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setPrefillValue(String prefillValue) {
        this.prefillValue = prefillValue;
    }

    public void setRatio(String ratio) {
        this.ratio = ratio;
    }

    public void setRelationField(String relationField) {
        this.relationField = relationField;
    }

    public void setRelationId(Long relationId) { this.relationId = relationId; }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public void setRichtext(boolean richtext) {
        this.richtext = richtext;
    }

    public void setScanProperties(String scanProperties) {
        this.scanProperties = scanProperties;
    }

    public void setScannable(boolean scannable) {
        this.scannable = scannable;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }

    public void setSendChildOnCreate(boolean sendChildOnCreate) {
        this.sendChildOnCreate = sendChildOnCreate;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    public void setSkipValidation(boolean skipValidation) {
        this.skipValidation = skipValidation;
    }

    public void setStructureId(Long structureId) {
        this.structureId = structureId;
    }

    public void setStructureVersion(int structureVersion) {
        this.structureVersion = structureVersion;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    /**
     * Takes the type's string name and converts it through FieldType.getEnum; the constructors
     * assign the enum directly.
     */
    public void setType(String type) {
        this.type = FieldType.getEnum(type);
    }

    public void setUseCurrentDate(Boolean useCurrentDate) {
        this.useCurrentDate = useCurrentDate;
    }

    /**
     * Leaves every field at its declared default, such as autoRefresh true and listLevel -1.
     */
    public StructureField() {
    }

    /**
     * Maps a DAAStructureField to a StructureField.
     *
     * @param daaStructureField
     * @param daaStructure
     * @param pageNumber
     */
    public StructureField(DAAStructureField daaStructureField, DAAStructure daaStructure, int pageNumber) {

        // Stored first because the separator branch decrements the field in place. For example, a
        // separator named "page" on page 3 becomes "page2", and the field holds 2.
        this.pageNumber = pageNumber;
        this.name = daaStructureField.getName();

        if (daaStructureField.getType().equals(DAAStructureFieldType.SEPARATOR)) {
            name = daaStructureField.getName() + --this.pageNumber;
        }

        // Relation items are only logged here; they get no special mapping.
        if (daaStructureField.getType().equals(DAAStructureFieldType.RELATIONITEM)) {
            Timber.i("RELATIONITEM");
        }

        this.structureId = daaStructure.getId();
        this.structureVersion = daaStructure.getVersion();
        // The "content" text wins over the label when both exist.
        this.labelText = daaStructureField.getContent() != null ? daaStructureField.getContent() : daaStructureField.getLabel();
        // The DAA enum is turned into a legacy string by StructureSaver and then parsed into
        // FieldType, so both mappings must know every type.
        this.type = FieldType.getEnum(StructureSaver.INSTANCE.toLegacyTypeString(daaStructureField.getType()));
        this.position = daaStructureField.getPosition();
        this.autoRefresh = daaStructureField.getAutoRefresh();
        this.oneTimeCalculation = daaStructureField.getOneTimeCalculation();
        this.listId = daaStructureField.getLinkedList();
        this.autoFill = daaStructureField.getPrefill();

        // A non-null Boolean prefill becomes "1" for true and "0" for false; null stays null.
        if (daaStructureField.getType().equals(DAAStructureFieldType.BOOLEAN)) {
            this.prefillValue = (daaStructureField.getPrefillValue() != null) ? ((Boolean) daaStructureField.getPrefillValue() ? "1" : "0") : null;
        } else if (daaStructureField.getPrefillValue() instanceof Double && (Double) daaStructureField.getPrefillValue() % 1 == 0) {
            // JSON numbers come as Double: a whole one is kept as the server wrote it ("50", not "50.0").
            this.prefillValue = String.valueOf(((Double) daaStructureField.getPrefillValue()).longValue());
        } else {
            // Strings and non-whole numbers use toString, so 2.5 stays "2.5".
            this.prefillValue = daaStructureField.getPrefillValue() != null ? daaStructureField.getPrefillValue().toString() : null;
        }

        this.multiple = daaStructureField.getMultiple();
        // The URL is built from the platform URL, the vertical's short name, structureId (already
        // assigned above) and the image name, joined as base/short/structures/id/file/image.
        this.logoUrl = daaStructureField.getImage() != null ? Settings.getInstance().getPlatformURL() + "/"
                + Settings.getInstance().getVerticalMetier().getShortName()
                + "/structures/" + structureId + "/file/" + daaStructureField.getImage() : null;

        this.tooltip = daaStructureField.getTooltip();
        this.scannable = daaStructureField.getBarcodeScan();
        // The same server format feeds both resolution and formatMask; formatMask may be replaced
        // below by the formula parameters.
        this.resolution = daaStructureField.getFormat();
        this.formatMask = daaStructureField.getFormat();
        this.searchable = daaStructureField.getSearchable();
        this.banner = daaStructureField.getBanner();
        // intValue truncates toward zero, so a max of 12.7 is stored as 12.
        this.max = daaStructureField.getMax() == null ? null : daaStructureField.getMax().intValue();
        this.listLevel = daaStructureField.getLevel();
        this.richtext = daaStructureField.getRichtext();
        this.linkedListName = daaStructureField.getLinkedField();
        this.mobileDisplay = daaStructureField.getDisplayMobile();
        // The relation field list is stored as Moshi JSON text; a null list stays null.
        this.relationField = (daaStructureField.getRelationField() != null ? DAAConstants.INSTANCE.getMoshi().adapter(List.class).toJson(daaStructureField.getRelationField()) : null);
        // toDetailMap turns a null list into an empty map, so this is never null at this point.
        this.detailStructureId = this.toDetailMap(daaStructureField.getStructure());
        this.edit = daaStructureField.getEdit();
        this.create = daaStructureField.getAdd();
        this.select = daaStructureField.getSelect();
        this.grid = daaStructureField.getGrid();
        this.countable = daaStructureField.getCountable();
        this.scanProperties = (daaStructureField.getScan() != null ? DAAConstants.INSTANCE.getMoshi().adapter(List.class).toJson(daaStructureField.getScan()) : null);
        this.support = daaStructureField.getPositioningSupport();
        this.sendChildOnCreate = daaStructureField.getSendChildOnCreate();

        // Checks the raw type, so the limits are kept only for plain NUMBER fields and not for
        // formulas that yield numbers; for other types they stay null.
        if (this.type == FieldType.NUMBER) {
            this.maxLimitated = daaStructureField.getMax();
            this.minLimitated = daaStructureField.getMin();
        }

        // The flag is set whenever any dependency exists, and the dependency itself is kept in the
        // next field.
        this.dependent = (daaStructureField.getDependency() != null);
        this.dependency = daaStructureField.getDependency();
        this.tmpDepth = daaStructureField.getDepth();
        this.display = daaStructureField.getDisplay();
        this.skipValidation = daaStructureField.getSkipValidation();

        // A group filter of 0 counts as no filter, which leaves groupFilter null.
        if (daaStructureField.getGroupFilter() != null && daaStructureField.getGroupFilter() != 0) {
            this.groupFilter = Collections.singletonList(daaStructureField.getGroupFilter());
        }

        this.useCurrentDate = daaStructureField.getUseCurrentDate();
        this.accessRights = daaStructureField.getAccessRights();
        this.formulaValue = (daaStructureField.getFormula() != null ? DAAConstants.INSTANCE.getMoshi().adapter(DAAStructureFieldFormula.class).toJson(daaStructureField.getFormula()) : null);
        // Defaulting to "string" means a FORMULA field built here never keeps a null formula type,
        // so getUsageType always resolves it through FieldType.getEnum.
        this.formulaFieldType = daaStructureField.getFormulaFieldType() != null ? daaStructureField.getFormulaFieldType() : "string";
        //formula Options
        if (daaStructureField.getFormulaParameters() != null) {

            // When formula parameters are present they override values set above: listId, display
            // and formatMask are replaced unconditionally, even with null. detailStructureId and
            // groupFilter change only when the parameters supply them.
            DAAFormulaProperties formulaProperties = daaStructureField.getFormulaParameters();
            this.listId = formulaProperties.getListRootId();

            if (formulaProperties.getStructure() != null) {
                this.detailStructureId = this.toDetailMap(formulaProperties.getStructure());
            }

            if (formulaProperties.getUserGroupFilter() != null && formulaProperties.getUserGroupFilter() != 0) {
                this.groupFilter = Collections.singletonList(formulaProperties.getUserGroupFilter());
            }

            this.display = formulaProperties.getDisplay();
            this.formatMask = formulaProperties.getFormat();
        }
    }

    /**
     * Builds the same field from the older settings-based shape. Each option is looked up by key,
     * and a missing setting falls back to a default chosen per key.
     */
    public StructureField(RemoteStructureField remoteField, int structureVersion, int pageNumber) {

        // The parameter is decremented before being stored, so a separator gets the same name and
        // page as in the DAA path.
        if (remoteField.getType().equals(FieldType.SEPARATOR)) {
            this.name = remoteField.getName() + --pageNumber;
            this.pageNumber = pageNumber;
        } else {
            this.name = remoteField.getName();
            this.pageNumber = pageNumber;
        }

        this.structureId = remoteField.getStructureId();
        this.structureVersion = structureVersion;
        this.labelText = remoteField.getLabel();
        this.type = remoteField.getType();
        this.position = remoteField.getPosition();
        this.autoRefresh = remoteField.isAutoRefresh();
        this.oneTimeCalculation = remoteField.isOneTimeCalculation();

        // A missing "linkedlist" setting leaves listId null.
        FieldSetting listSetting = remoteField.getSetting("linkedlist");
        this.listId = listSetting == null ? null : listSetting.getValueLong();

        FieldSetting fillSetting = remoteField.getSetting("prefill");
        this.autoFill = fillSetting == null ? false : fillSetting.getValueBool();

        FieldSetting prefillValueSetting = remoteField.getSetting("prefill_value");

        if (remoteField.getType().equals(FieldType.BOOLEAN)) {
            // Only the exact string "true" gives "1"; any other value gives "0", and a missing
            // setting gives null.
            this.prefillValue = (prefillValueSetting != null) ? ("true".equals(prefillValueSetting.getValueString()) ? "1" : "0") : null;
        } else {
            this.prefillValue = prefillValueSetting != null ? prefillValueSetting.getValueString() : null;
        }

        FieldSetting multipleSetting = remoteField.getSetting("multiple");
        this.multiple = multipleSetting == null ? false : multipleSetting.getValueBool();

        FieldSetting imageSetting = remoteField.getSetting("image");
        String image = imageSetting == null ? null : imageSetting.getValueString();
        // The logo URL is built only when an image setting exists. structureId was assigned above,
        // which matters because the URL embeds it.
        if(image != null){
            this.logoUrl = Settings.getInstance().getPlatformURL() + "/"
                    + Settings.getInstance().getVerticalMetier().getShortName()
                    + "/structures/" + structureId + "/file/" + image;
        }

        FieldSetting formulaSetting = remoteField.getSetting("formule");
        this.formulaValue = formulaSetting == null ? null : formulaSetting.getValueString();

        FieldSetting tooltipSetting = remoteField.getSetting("tooltip");
        this.tooltip = tooltipSetting == null ? null : tooltipSetting.getValueString();

        FieldSetting scannableSetting = remoteField.getSetting("barcodescan");
        this.setScannable(scannableSetting == null ? false : scannableSetting.getValueBool());

        // One "format" setting supplies both resolution and formatMask, as in the DAA path.
        FieldSetting resolutionSetting = remoteField.getSetting("format");
        this.resolution = resolutionSetting == null ? null : resolutionSetting.getValueString();
        this.formatMask = resolutionSetting == null ? null : resolutionSetting.getValueString();

        FieldSetting searchableSetting = remoteField.getSetting("searchable");
        this.searchable = searchableSetting == null ? false : searchableSetting.getValueBool();

        FieldSetting bannerSetting = remoteField.getSetting("banner");
        this.banner = bannerSetting == null ? false : bannerSetting.getValueBool();

        FieldSetting maxSetting = remoteField.getSetting("max");
        // Defaults to 1 when the setting is absent, whereas the DAA path leaves max null.
        this.max = (maxSetting != null) ? maxSetting.getValueInt() : 1;

        FieldSetting listLevel = remoteField.getSetting("level");
        this.listLevel = (listLevel != null) ? listLevel.getValueInt() : -1;

        FieldSetting richtextSetting = remoteField.getSetting("richtext");
        this.richtext = richtextSetting == null ? false : richtextSetting.getValueBool();

        FieldSetting linkedListSetting = remoteField.getSetting("linkedField");
        this.linkedListName = linkedListSetting == null ? null : linkedListSetting.getValueString();

        FieldSetting mobileDisplaySetting = remoteField.getSetting("displayMobile");
        this.mobileDisplay = mobileDisplaySetting != null ? mobileDisplaySetting.getValueString() :
                "default";

        FieldSetting relationSetting = remoteField.getSetting("relationField");
        this.relationField = relationSetting == null ? null : relationSetting.getValueString();

        FieldSetting displaySetting = remoteField.getSetting("display");
        this.display = (displaySetting != null) ? displaySetting.getValueString() : "";

        FieldSetting skipValidationSetting = remoteField.getSetting("skip_validation");
        this.skipValidation = (skipValidationSetting != null)
                && skipValidationSetting.getValueBool();

        FieldSetting useCurrentDate = remoteField.getSetting("current_date");
        // Stays null rather than false when the setting is absent.
        this.useCurrentDate = (useCurrentDate == null) ? null : useCurrentDate.getValueBool();

        this.accessRights = remoteField.getAccessRights();

        // These settings are read only for RELATION fields; other types keep the false defaults,
        // and scanProperties and detailStructureId stay null. For a relation, select defaults to
        // true when its setting is missing, while edit, add, grid, countable, positioningSupport
        // and send_child_on_create default to false.
        if (isRelationship()) {
            FieldSetting detailStructureId = remoteField.getSetting("structure");
            this.detailStructureId = (detailStructureId != null) ? detailStructureId.getValueMap() : null;

            FieldSetting editSetting = remoteField.getSetting("edit");
            this.edit = (editSetting != null && editSetting.getValueBool());

            FieldSetting addSetting = remoteField.getSetting("add");
            this.create = (addSetting != null && addSetting.getValueBool());

            FieldSetting selectSetting = remoteField.getSetting("select");
            this.select = (selectSetting == null || selectSetting.getValueBool());

            FieldSetting gridSetting = remoteField.getSetting("grid");
            this.grid = (gridSetting != null && gridSetting.getValueBool());

            FieldSetting countableSetting = remoteField.getSetting("countable");
            this.countable = (countableSetting != null && countableSetting.getValueBool());

            FieldSetting scanPropertiesSetting = remoteField.getSetting("scan");
            this.scanProperties = (scanPropertiesSetting != null) ? scanPropertiesSetting.getValueString() : null;

            FieldSetting supportSetting = remoteField.getSetting("positioningSupport");
            this.support = (supportSetting != null && supportSetting.getValueBool());

            FieldSetting sendChildOnCreate = remoteField.getSetting("send_child_on_create");
            this.sendChildOnCreate = sendChildOnCreate != null && sendChildOnCreate.getValueBool();
        }

        //Update max and min values for the field of type "NUMBER" with value of settings
        if (isNumberType()) {
            // The "max" setting is read a second time, now as a double limit. isNumberType uses
            // the usage type, but formulaFieldType is never set in this constructor, so a FORMULA
            // field never enters this block.
            FieldSetting maxLimit = remoteField.getSetting("max");
            this.maxLimitated = maxLimit == null ? null : maxLimit.getValueDouble();

            FieldSetting minValue = remoteField.getSetting("min");
            this.minLimitated = minValue == null ? null : minValue.getValueDouble();
        }

        //Update value from settings field
        FieldSetting contentSetting = remoteField.getSetting("content");
        // Runs after the label was set, so "content" overrides it, the same precedence as in the
        // DAA path.
        if (contentSetting != null) {
            this.labelText = contentSetting.getValueString();
        }

        // Depends on multiple having been set above, since the list checks read it. Only the
        // presence of a "dependency" setting is kept; its value is not stored, so dependency stays
        // null in this path.
        if (isListMultipleType() || isListSingleType()) {
            FieldSetting dependency = remoteField.getSetting("dependency");
            this.dependent = (dependency != null);
            FieldSetting depth = remoteField.getSetting("depth");
            this.tmpDepth = (depth != null) ? depth.getValueInt() : -1;
        }
    }

    /**
     * Turns a null list into an empty map, and sizes the map to the list length. If a structure id
     * appears twice, SimpleArrayMap.put replaces the earlier entry, so for [(5, red), (5, blue)]
     * the result is {5: blue}.
     */
    private SimpleArrayMap<Long, String> toDetailMap(List<DAAStructureFieldStructureId> structureFieldStructureId) {
        if (structureFieldStructureId == null) {
            structureFieldStructureId = new ArrayList<>();
        }

        SimpleArrayMap<Long, String> result = new SimpleArrayMap<>(structureFieldStructureId.size());
        for (DAAStructureFieldStructureId structureIds : structureFieldStructureId) {
            result.put(structureIds.getStructureId(), structureIds.getColor());
        }

        return result;
    }
}
