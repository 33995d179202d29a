/*
 * Turns one field description from a server JSON object into a typed model. The constructor first
 * reads fixed attributes such as type, name, label and position into fields. It then copies each
 * optional setting it finds into a map of FieldSetting values, keyed by the JSON key, which
 * getSetting looks up later. Every helper reads from the stored json, so that object must be
 * assigned before any of them runs, and type must be set before createLimit. A malformed value is
 * logged and only that setting is skipped, while access rights are parsed on demand from the kept
 * JSON.
 */
package com.elvotia.core.api.remotemodel;

import android.support.v4.util.SimpleArrayMap;

import com.elvotia.air.api.DAAConstants;
import com.elvotia.air.api.models.DAAStructureFieldAccessRights;
import com.elvotia.air.api.models.DAAStructureFieldAccessRightsTypeConstant;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class RemoteStructureField {

    /**
     * These strings are both the JSON keys read by the constructor and the keys under which
     * settings are stored, so callers pass them to getSetting; a key that was absent or null in
     * the JSON gives null there.
     */
    public final static String CREATE = "add";
    public final static String EDIT = "edit";
    public final static String IMAGE = "image";
    public final static String DISPLAY = "display";
    public final static String MOBILE_DISPLAY = "displayMobile";
    public final static String COUNTABLE = "countable";
    public final static String DEPENDENCY = "dependency";
    public final static String SEARCHABLE = "searchable";
    public final static String MULTIPLE = "multiple";
    public final static String STRUCTURE = "structure";
    public final static String DEPTH = "depth";
    public final static String LEVEL = "level";
    public final static String MAX = "max";
    public final static String MIN = "min";
    public final static String REQUIRED = "required";
    public final static String READONLY = "readonly";
    public final static String CONTENT = "content";
    public final static String FORMAT = "format";
    public final static String SEND_CHILD_ON_CREATE = "send_child_on_create";
    public final static String BANNER = "banner";
    public final static String LINKED_LIST = "linkedlist";
    public final static String LINKED_FIELD = "linkedField";
    public final static String RELATION_FIELD = "relationField";
    public final static String FORMULA = "formule";
    public final static String GRID = "grid";
    public final static String POSITIONING_SUPPORT = "positioningSupport";
    public final static String PREFILL = "prefill";
    public final static String PREFILL_VALUE = "prefill_value";
    private final static String CONDITIONS = "conditions";
    public final static String PERMISSIONS = "permissions";

    public final static String SKIP_VALIDATION = "skip_validation";
    public final static String SELECT = "select";
    public final static String BARCODE = "barcodescan";
    private final static String EXTERNAL_SCAN = "externalscan";
    public final static String SCAN_PROPERTIES = "scan";
    public final static String RICHTEXT = "richtext";
    public final static String USE_CURRENT_DATE = "current_date";
    private final static String FILENAME = "filename";
    public final static String TOOLTIP = "tooltip";

    private static final String KEY_NAME = "name";
    private static final String KEY_LABEL = "label";
    private static final String KEY_TYPE = "type";
    private static final String KEY_POSITION = "position";
    private static final String KEY_ENABLE = "enable";
    private static final String KEY_AUTO_REFRESH = "auto_refresh";
    private static final String KEY_ONE_TIME_CALCULATION = "one_time_calculation";
    private static final String KEY_FORMULA_FIELD_TYPE = "formula_field_type";
    /**
     * Not read from the JSON by the constructor; it stays null until setId is called.
     */
    private Long id;

    private String name;
    private String label;
    private Long structureId;
    private FieldType type;
    /**
     * Kept after construction because getAccessRights reads the permissions object from it on
     * every call.
     */
    private JSONObject json;
    private int position;
    private boolean enable;
    private boolean autoRefresh;
    private boolean oneTimeCalculation;
    /**
     * Created lazily by addSetting; it stays null for an instance built with the no-argument
     * constructor, which is why getSetting checks for null.
     */
    private SimpleArrayMap<String, FieldSetting> settingsMap;
    /**
     * Null when the JSON has no conditions list or an element of it can't be read; an empty array
     * gives an empty list instead.
     */
    private List<String> conditionIds;
    private String formulaFieldType;

    public RemoteStructureField() {
    }

    RemoteStructureField(JSONObject json, Long structId) {
        // Must come first: every create helper below reads this.json.
        this.json = json;
        setStructureId(structId);
        // Set before the settings are read because createLimit compares against it.
        this.setType(FieldType.getEnum(json.optString(KEY_TYPE)));
        // Without a name, we assume it is a separator.
        this.setName(json.optString(KEY_NAME, FieldType.SEPARATOR.value()));
        this.setLabel(json.optString(KEY_LABEL));
        this.setPosition(json.optInt(KEY_POSITION));
        // Enable defaults to false here, but the fallback in getAccessRights defaults it to true.
        this.setEnable(json.optBoolean(KEY_ENABLE, false));
        this.setAutoRefresh(json.optBoolean(KEY_AUTO_REFRESH, true));
        this.setOneTimeCalculation(json.optBoolean(KEY_ONE_TIME_CALCULATION, false));
        this.setFormulaFieldType(json.optString(KEY_FORMULA_FIELD_TYPE));

        // Read as a long; a value that can't be converted is logged and no linked list setting is
        // added.
        createLongFieldSetting(LINKED_LIST);
        // Each key in these lists is read with the matching typed getter; a value of the wrong
        // type throws inside the helper, which logs it and leaves that key out of the map.
        final List<String> booleanFields = Arrays.asList(BANNER, BARCODE, COUNTABLE, CREATE,
                EDIT, EXTERNAL_SCAN, GRID, POSITIONING_SUPPORT, PREFILL, READONLY, REQUIRED,
                SEARCHABLE, SELECT, SEND_CHILD_ON_CREATE, SKIP_VALIDATION, RICHTEXT,
                USE_CURRENT_DATE);
        for (String field : booleanFields) {
            createBooleanFieldSetting(field);
        }
        final List<String> stringFields = Arrays.asList(CONTENT, DEPENDENCY, DISPLAY, FILENAME,
                FORMAT, IMAGE, LINKED_FIELD, MOBILE_DISPLAY, PREFILL_VALUE, TOOLTIP);
        for (String field : stringFields) {
            createStringFieldSetting(field);
        }
        final List<String> intFields = Arrays.asList(DEPTH, LEVEL);
        for (String field : intFields) {
            createIntFieldSetting(field);
        }
        createConditions();
        createFormula();
        createStructure();
        // The stored bound is read with getDouble for NUMBER fields and with getInt for every
        // other type, so readers of getSetting(MAX) or getSetting(MIN) must expect either.
        createLimit(MAX);
        createLimit(MIN);

        // Since a field SHOULD be multiple or simple, it should have this required property.
        addSetting(new FieldSetting(MULTIPLE, json.optBoolean(MULTIPLE, false)));

        // The relation array is stored as its JSON text, not parsed further; a value that is not
        // an array is logged and skipped.
        if (!json.isNull(RELATION_FIELD)) {
            try {
                addSetting(new FieldSetting(RELATION_FIELD, json.getJSONArray(RELATION_FIELD).toString()));
            } catch (JSONException e) {
                Timber.e(e);
            }
        }

        if (!json.isNull(SCAN_PROPERTIES)) {
            try {
                JSONArray scanData = json.getJSONArray(SCAN_PROPERTIES);
                // An empty scan array adds no setting, so getSetting(SCAN_PROPERTIES) returns null
                // both for a missing and for an empty list.
                if (scanData.length() > 0) {
                    addSetting(new FieldSetting(SCAN_PROPERTIES, scanData.toString()));
                }
            } catch (JSONException e) {
                Timber.e(e);
            }
        }

    }

    /**
     * Stores the setting under its own key, so a second setting with the same key replaces the
     * first.
     */
    private void addSetting(FieldSetting setting) {
        if (settingsMap == null) {
            settingsMap = new SimpleArrayMap<>();
        }
        settingsMap.put(setting.getKey(), setting);
    }

    /**
     * isNull is true for a missing key as well as an explicit JSON null, so in either case nothing
     * is added; the same holds for the int, long and string helpers below.
     */
    private void createBooleanFieldSetting(String key) {
        if (!json.isNull(key)) {
            try {
                addSetting(new FieldSetting(key, json.getBoolean(key)));
            } catch (JSONException e) {
                Timber.e(e);
            }
        }
    }

    private void createIntFieldSetting(String key) {
        if (!json.isNull(key)) {
            try {
                addSetting(new FieldSetting(key, json.getInt(key)));
            } catch (JSONException e) {
                Timber.e(e);
            }
        }
    }

    private void createLongFieldSetting(String key) {
        if (!json.isNull(key)) {
            try {
                addSetting(new FieldSetting(key, json.getLong(key)));
            } catch (JSONException e) {
                Timber.e(e);
            }
        }
    }

    private void createStringFieldSetting(String key) {
        if (!json.isNull(key)) {
            try {
                addSetting(new FieldSetting(key, json.getString(key)));
            } catch (JSONException e) {
                Timber.e(e);
            }
        }
    }

    private void createLimit(String key) {
        if (!json.isNull(key)) {
            try {
                if (getType().equals(FieldType.NUMBER)) {
                    addSetting(new FieldSetting(key, json.getDouble(key)));
                } else {
                    addSetting(new FieldSetting(key, json.getInt(key)));
                }
            } catch (JSONException e) {
                Timber.e(e);
            }
        }
    }

    /**
     * Builds a map from each entry's structureId to its color, with a null or missing color stored
     * as an empty string. For [{structureId:5,color:"red"},{structureId:7}] the map is 5 to "red"
     * and 7 to "". A repeated id keeps the last color, and because the setting is added only after
     * the loop, one unreadable entry drops the whole map.
     */
    private void createStructure() {
        if (!json.isNull(STRUCTURE)) {
            try {
                JSONArray structArray = json.getJSONArray(STRUCTURE);
                if (structArray.length() > 0) {
                    SimpleArrayMap<Long, String> structMap = new SimpleArrayMap<>(
                            structArray.length());
                    for (int i = 0; i < structArray.length(); i++) {
                        JSONObject structJson = structArray.getJSONObject(i);
                        structMap.put(structJson.getLong("structureId"),
                                structJson.isNull("color") ? "" : structJson.getString("color"));
                    }
                    addSetting(new FieldSetting(STRUCTURE, structMap));
                }
            } catch (JSONException e) {
                Timber.e(e);
            }
        }
    }

    /**
     * Keeps the condition ids as strings in array order; the list is assigned only after every
     * element was read.
     */
    private void createConditions() {
        if (!json.isNull(CONDITIONS)) {
            try {
                JSONArray conditionsArray = json.getJSONArray(CONDITIONS);
                List<String> conds = new ArrayList<>();
                for (int i = 0; i < conditionsArray.length(); i++) {
                    conds.add(conditionsArray.getString(i));
                }
                setConditionIds(conds);
            } catch (JSONException e) {
                Timber.e(e);
            }
        }
    }

    private void createFormula() {
        if (!json.isNull(FORMULA)) {
            String form = "";
            try {
                // Could be a string if empty (just quotes)
                form = json.getString(FORMULA);
                // If the value is a plain string, this call throws, the exception is logged and
                // form keeps the string read above; if it is an object, form becomes its JSON
                // text. The setting is added in both cases.
                form = json.getJSONObject(FORMULA).toString();
            } catch (JSONException e) {
                Timber.e(e);
            }
            addSetting(new FieldSetting(FORMULA, form));
        }
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Long getStructureId() {
        return structureId;
    }

    public void setStructureId(Long structureId) {
        this.structureId = structureId;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public FieldType getType() {
        return type;
    }

    public void setType(FieldType type) {
        this.type = type;
    }

    public int getPosition() {
        return this.position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isEnable() {
        return this.enable;
    }

    private void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isAutoRefresh() {
        return this.autoRefresh;
    }

    private void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    public boolean isOneTimeCalculation() {
        return oneTimeCalculation;
    }

    public void setOneTimeCalculation(boolean oneTimeCalculation) {
        this.oneTimeCalculation = oneTimeCalculation;
    }

    /**
     * Returns null both when no settings exist at all and when the key was not present.
     */
    public FieldSetting getSetting(String key) {
        if (settingsMap != null) {
            return settingsMap.get(key);
        }
        return null;
    }

    public List<String> getConditionIds() {
        return conditionIds;
    }

    private void setConditionIds(List<String> conditionIds) {
        this.conditionIds = conditionIds;
    }

    /**
     * Gives null rather than UNDEFINED when the stored type string is null or maps to UNDEFINED,
     * so callers need only a null check.
     */
    public FieldType getFormulaFieldType() {
        if (formulaFieldType != null) {
            final FieldType fieldType = FieldType.getEnum(formulaFieldType);
            if (fieldType != FieldType.UNDEFINED) {
                return fieldType;
            }
        }
        return null;
    }

    public void setFormulaFieldType(final String formulaFieldType) {
        this.formulaFieldType = formulaFieldType;
    }

    /**
     * Parses the permissions object with the shared Moshi instance on each call. If the key is
     * missing or parsing fails, it builds rights from the flat keys instead, in order: enable
     * (default true), the negation of readonly (readonly defaults to true, so this defaults to
     * false) and required (default false). For {enable:false, readonly:false} the fallback holds
     * false, true, false.
     */
    public DAAStructureFieldAccessRights getAccessRights() {
        try {
            return DAAConstants.INSTANCE.getMoshi().adapter(DAAStructureFieldAccessRights.class).fromJson(json.getJSONObject(PERMISSIONS).toString());
        } catch (IOException | JSONException e) {
            Timber.e(e);
            return new DAAStructureFieldAccessRights(
                    new DAAStructureFieldAccessRightsTypeConstant(json.optBoolean(KEY_ENABLE, true)),
                    new DAAStructureFieldAccessRightsTypeConstant(!json.optBoolean(READONLY, true)),
                    new DAAStructureFieldAccessRightsTypeConstant(json.optBoolean(REQUIRED, false))
            );
        }
    }

}
