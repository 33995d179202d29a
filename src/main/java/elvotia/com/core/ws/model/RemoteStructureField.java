/*
 * Turns one field description from a remote structure's JSON into a RemoteStructureField whose
 * optional attributes become FieldSetting objects. fromJson first copies the identity attributes
 * (type, name, label, position, enable), then the condition ids, then adds one setting for each
 * recognized attribute that is present and not JSON null, reading each with a type-specific
 * getter. Every setting goes through addSetting, which stores it both in an ordered list and in a
 * map keyed by the setting key; getSetting reads that map. Any JSONException during the attribute
 * phase is logged and makes fromJson return null, so callers must check the result before use.
 */
package elvotia.com.core.ws.model;

import android.support.v4.util.SimpleArrayMap;

import elvotia.com.core.ws.ElvotiaLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are normally built by fromJson; only the ids, name, label, type, position and enable
 * flag can be changed from outside, while conditions and settings are filled only through the
 * private setters during parsing.
 */
public class RemoteStructureField {
	  /**
     *
     * List of Json key for elements in a field (key of each returned value)
     */
    public static final String STRUCTURE_FIELD_JSON_KEY_BARCODE = "richtext";


    //JSON keys of the field attributes
    public static final String MIN 						= "min",
                               MAX 						= "max",
                               BARCODE						= "barcodescan",
                               FILENAME 					= "filename",
    						   FORMAT						= "format",
    						   FORMULE						= "formule",
    						   TOOLTIP						= "tooltip",
    						   LINKEDLIST					= "linkedlist",
    						   LINKEDFIELD					= "linkedField",
                               LEVEL  						= "level",
                               MULTIPLE 					= "multiple",
    						   PREFILL 					= "prefill",
    						   PREFILL_VALUE 				= "prefill_value",
							   SKIP_VALIDATION				= "skip_validation",
                               READONLY 					= "readonly",
                               REQUIRED 					= "required",
                               SEARCHABLE 					= "searchable",
                               CONDITIONS 					= "conditions",
                               SETTINGS 					= "_settings",
                               STRUCTURE 					= "structure",
                               VALUE 						= "value",
                               CONTENT 					= "content",
                               IMAGE 						= "image",
    						   BANNER						= "banner",
							   CREATE						= "add",
							   EDIT						= "edit",
							   GRID						= "grid",
    						   COUNTABLE					= "countable",
    						   SCAN_PROPERTIES				= "scan",
								POSITIONING_SUPPORT			= "positioningSupport",
								MOBILEDISPLAY				= "displayMobile",
    						   RELATIONFIELD				= "relationField",
							DEPENDENCY                  = "dependency",
    						   DEPTH						= "depth",
    						   EXTERNALSCAN				= "externalscan";
    /**
     * fromJson never sets the id; it stays null until setId is called.
     */
    private Long id;
    /**
     * The structure id passed to fromJson is also copied into every FieldSetting of this field
     * through setFieldName.
     */
    private Long structureId;

    /**
     * Unique name of the field (id value)
     */
  	private String name;

  	/**
     * Field originale label value
     */
  	private String label;

  	/**
     * Field type
     */
  	private FieldType type;

    /**
     * Position in the original structure
     */
    private int position;

    /**
     * If false, this field is not to be displayed.
     */
	private boolean enable;

    /**
     * List of condition ids, to apply to this field.
     */
    private List<String> conditionIds;

	/**
	 * List of related settings, to apply to this field.
	  */
	private List<FieldSetting> settings;

	/**
	 * Related settings of this field, by setting key.
	 */
	private SimpleArrayMap<String, FieldSetting> settingMap;

  	/**
  	 * Leaves every field at its Java default: null references, position 0 and enable false.
  	 */
  	public RemoteStructureField() {
  		//empty
  	}

    /**
     * Returns a populated field, or null when a present attribute cannot be read with the getter
     * chosen for it; a null jsonField fails on the first call with a NullPointerException, since
     * the first read is a method call on it.
     */
    public static RemoteStructureField fromJson(JSONObject jsonField, Long structureId) {
        RemoteStructureField myField = new RemoteStructureField();
        myField.setStructureId(structureId);
        // optString yields "" when "type" is absent, and that string is what FieldType.getEnum
        // receives.
        myField.setType(FieldType.getEnum(jsonField.optString("type")));
        // A field without a "name" gets the SEPARATOR type value as its name; the name must be set
        // here, before any setting is built, because each setting copies it through setFieldName.
        myField.setName(jsonField.optString("name", FieldType.SEPARATOR.value()));
        myField.setLabel(jsonField.optString("label"));
        // optInt gives 0 and optBoolean gives false when the key is missing, so an absent position
        // or enable flag never throws.
        myField.setPosition(jsonField.optInt("position"));
        myField.setEnable(jsonField.optBoolean("enable", false));
        FieldSetting fieldSetting;

        // Everything inside this try uses throwing getters: one attribute with an unexpected type,
        // such as "required":"maybe", discards the whole field, including settings already added.
        try {
            //On execute independamment des conditions d'activation
            //Contrairement aux option qui ne s'execute que dans les conditions du type de fields
            if (!jsonField.isNull(CONDITIONS)) {
                JSONArray jsonConditionArray = jsonField.getJSONArray(CONDITIONS);
                ArrayList<String> conditions = new ArrayList<>();
                // An empty conditions array still produces an empty, non-null list.
                for (int j = 0; j < jsonConditionArray.length(); j++) {
                    conditions.add(jsonConditionArray.getString(j));
                }
                myField.setConditionIds(conditions);
            }
            if (!jsonField.isNull(BARCODE)) {
                fieldSetting = new FieldSetting();
                // Each setting records the owning structure id and field name before its key and
                // value are filled in.
                fieldSetting.setFieldName(structureId, myField.getName());
                fieldSetting.setKey(BARCODE);
                fieldSetting.setValue(jsonField.getBoolean(BARCODE));
                myField.addSetting(fieldSetting);
            }
            if (!jsonField.isNull(STRUCTURE_FIELD_JSON_KEY_BARCODE)) {
                fieldSetting = new FieldSetting();
                fieldSetting.setFieldName(structureId, myField.getName());
                fieldSetting.setKey(STRUCTURE_FIELD_JSON_KEY_BARCODE);
                fieldSetting.setValue(jsonField.getBoolean(STRUCTURE_FIELD_JSON_KEY_BARCODE));
                myField.addSetting(fieldSetting);
            }
            if (!jsonField.isNull(EXTERNALSCAN)) {
                fieldSetting = new FieldSetting();
                fieldSetting.setFieldName(structureId, myField.getName());
                fieldSetting.setKey(EXTERNALSCAN);
                fieldSetting.setValue(jsonField.getBoolean(EXTERNALSCAN));
                myField.addSetting(fieldSetting);
            }
            if (!jsonField.isNull(FILENAME)) {
                fieldSetting = new FieldSetting();
                fieldSetting.setFieldName(structureId, myField.getName());
                fieldSetting.setKey(FILENAME);
                fieldSetting.setValue(jsonField.getString(FILENAME));
                myField.addSetting(fieldSetting);
            }
            if (!jsonField.isNull(FORMAT)) {
                fieldSetting = new FieldSetting();
                fieldSetting.setFieldName(structureId, myField.getName());
                fieldSetting.setKey(FORMAT);
                fieldSetting.setValue(jsonField.getString(FORMAT));
                myField.addSetting(fieldSetting);
            }
            if (!jsonField.isNull(FORMULE)) {
                fieldSetting = new FieldSetting();
                fieldSetting.setFieldName(structureId, myField.getName());
                fieldSetting.setKey(FORMULE);
                // The formula may arrive as a JSON object or as text; an object is stored as its
                // serialized text, e.g. {"op":"sum"} becomes the string "{\"op\":\"sum\"}".
                try {
                    fieldSetting.setValue(jsonField.getJSONObject(FORMULE).toString());
                } catch (JSONException exception) {
                    fieldSetting.setValue(jsonField.getString(FORMULE));
                }
                myField.addSetting(fieldSetting);
            }
            if (!jsonField.isNull(TOOLTIP)) {
                fieldSetting = new FieldSetting();
                fieldSetting.setFieldName(structureId, myField.getName());
                fieldSetting.setKey(TOOLTIP);
                fieldSetting.setValue(jsonField.getString(TOOLTIP));
                myField.addSetting(fieldSetting);
            }
            if (!jsonField.isNull(LINKEDLIST)) {
                fieldSetting = new FieldSetting();
                fieldSetting.setFieldName(structureId, myField.getName());
                fieldSetting.setKey(LINKEDLIST);
                // The linked list reference is stored as a long, so a non-numeric value makes the
                // field parse fail.
                fieldSetting.setValue(jsonField.getLong(LINKEDLIST));
                myField.addSetting(fieldSetting);
            }
            if (!jsonField.isNull(LINKEDFIELD)) {
                fieldSetting = new FieldSetting();
                fieldSetting.setFieldName(structureId, myField.getName());
                fieldSetting.setKey(LINKEDFIELD);
                fieldSetting.setValue(jsonField.getString(LINKEDFIELD));
                myField.addSetting(fieldSetting);
            }
            if (!jsonField.isNull(LEVEL)) {
                fieldSetting = new FieldSetting();
                fieldSetting.setFieldName(structureId, myField.getName());
                fieldSetting.setKey(LEVEL);
                fieldSetting.setValue(jsonField.getInt(LEVEL));
                myField.addSetting(fieldSetting);
            }
            // NUMBER fields keep fractional bounds, e.g. "max":2.5 is stored as the double 2.5,
            // while every other type stores min and max as ints, e.g. a length limit "max":255
            // becomes the int 255; each key is added in only one of the two branches.
            if (myField.getType().equals(FieldType.NUMBER)) {
                if (!jsonField.isNull(MAX)) {
                    fieldSetting = new FieldSetting();
                    fieldSetting.setFieldName(structureId, myField.getName());
                    fieldSetting.setKey(MAX);
                    fieldSetting.setValue(jsonField.getDouble(MAX));
                    myField.addSetting(fieldSetting);
                }

                if (!jsonField.isNull(MIN)) {
                    fieldSetting = new FieldSetting();
                    fieldSetting.setFieldName(structureId, myField.getName());
                    fieldSetting.setKey(MIN);
                    fieldSetting.setValue(jsonField.getDouble(MIN));
                    myField.addSetting(fieldSetting);
                }
            } else {
                if (!jsonField.isNull(MAX)) {
                    fieldSetting = new FieldSetting();
                    fieldSetting.setFieldName(structureId, myField.getName());
                    fieldSetting.setKey(MAX);
                    fieldSetting.setValue(jsonField.getInt(MAX));
                    myField.addSetting(fieldSetting);
                }

                if (!jsonField.isNull(MIN)) {
                    fieldSetting = new FieldSetting();
                    fieldSetting.setFieldName(structureId, myField.getName());
                    fieldSetting.setKey(MIN);
                    fieldSetting.setValue(jsonField.getInt(MIN));
                    myField.addSetting(fieldSetting);
                }
            }

            // Unlike the other attributes, "multiple" is always stored, defaulting to false when
            // absent, so a field returned by fromJson always has a non-null setting map and
            // getSetting(MULTIPLE) never returns null for it.
            if (!jsonField.isNull(MULTIPLE)) {
                fieldSetting = new FieldSetting();
                fieldSetting.setFieldName(structureId, myField.getName());
                fieldSetting.setKey(MULTIPLE);
                fieldSetting.setValue(jsonField.getBoolean(MULTIPLE));
                myField.addSetting(fieldSetting);
            } else {
                fieldSetting = new FieldSetting();
                fieldSetting.setFieldName(structureId, myField.getName());
                fieldSetting.setKey(MULTIPLE);
                fieldSetting.setValue(false);
                myField.addSetting(fieldSetting);
            }
            if (!jsonField.isNull(PREFILL)) {
                fieldSetting = new FieldSetting();
                fieldSetting.setFieldName(structureId, myField.getName());
                fieldSetting.setKey(PREFILL);
                fieldSetting.setValue(jsonField.getBoolean(PREFILL));
                myField.addSetting(fieldSetting);
            }
            if (!jsonField.isNull(PREFILL_VALUE)) {
                fieldSetting = new FieldSetting();
                fieldSetting.setFieldName(structureId, myField.getName());
                fieldSetting.setKey(PREFILL_VALUE);
                fieldSetting.setValue(jsonField.getString(PREFILL_VALUE));
                myField.addSetting(fieldSetting);
            }
            if (!jsonField.isNull(READONLY)) {
                fieldSetting = new FieldSetting();
                fieldSetting.setFieldName(structureId, myField.getName());
                fieldSetting.setKey(READONLY);
                fieldSetting.setValue(jsonField.getBoolean(READONLY));
                myField.addSetting(fieldSetting);
            }
            if (!jsonField.isNull(REQUIRED)) {
                fieldSetting = new FieldSetting();
                fieldSetting.setFieldName(structureId, myField.getName());
                fieldSetting.setKey(REQUIRED);
                fieldSetting.setValue(jsonField.getBoolean(REQUIRED));
                myField.addSetting(fieldSetting);
            }
            if (!jsonField.isNull(SEARCHABLE)) {
                fieldSetting = new FieldSetting();
                fieldSetting.setFieldName(structureId, myField.getName());
                fieldSetting.setKey(SEARCHABLE);
                fieldSetting.setValue(jsonField.getBoolean(SEARCHABLE));
                myField.addSetting(fieldSetting);
            }
            // The "_settings" attribute is stored as one string value rather than being split into
            // separate settings.
            if (!jsonField.isNull(SETTINGS)) {
                fieldSetting = new FieldSetting();
                fieldSetting.setFieldName(structureId, myField.getName());
                fieldSetting.setKey(SETTINGS);
                fieldSetting.setValue(jsonField.getString(SETTINGS));
                myField.addSetting(fieldSetting);
            }
            if (!jsonField.isNull(STRUCTURE)) {
                fieldSetting = new FieldSetting();
                fieldSetting.setFieldName(structureId, myField.getName());
                fieldSetting.setKey(STRUCTURE);
                // The attribute must be an array, otherwise getJSONArray throws and the field is
                // discarded.
                JSONArray values = jsonField.getJSONArray(STRUCTURE);
                // An empty array adds no setting at all, so getSetting(STRUCTURE) returns null for
                // it.
                if (values.length() > 0) {
                    HashMap<Long, String> structureMap = new HashMap<>();
                    JSONObject subStructure;
                    // Builds a map from each entry's structureId to its color, with "" for a
                    // missing or null color: [{"structureId":4,"color":"#f00"},{"structureId":7}]
                    // gives {4="#f00", 7=""}; a repeated structureId keeps the last color, and an
                    // entry without structureId throws.
                    for (int j = 0; j < values.length(); j++) {
                        subStructure = values.getJSONObject(j);
                        structureMap.put(subStructure.getLong("structureId"), subStructure.isNull("color") ? "" : subStructure.getString("color"));
                    }
                    fieldSetting.setValue(structureMap);
                    myField.addSetting(fieldSetting);
                }
            }
            if (!jsonField.isNull(VALUE)) {
                fieldSetting = new FieldSetting();
                fieldSetting.setFieldName(structureId, myField.getName());
                fieldSetting.setKey(VALUE);
                // The raw value is stored as returned by get, so it may be a String, Number,
                // Boolean, JSONObject or JSONArray; consumers must check its type.
                fieldSetting.setValue(jsonField.get(VALUE));
                myField.addSetting(fieldSetting);
            }
            if (!jsonField.isNull(CONTENT)) {
                fieldSetting = new FieldSetting();
                fieldSetting.setFieldName(structureId, myField.getName());
                fieldSetting.setKey(CONTENT);
                fieldSetting.setValue(jsonField.getString(CONTENT));
                myField.addSetting(fieldSetting);
            }
            if (!jsonField.isNull(IMAGE)) {
                fieldSetting = new FieldSetting();
                fieldSetting.setFieldName(structureId, myField.getName());
                fieldSetting.setKey(IMAGE);
                fieldSetting.setValue(jsonField.getString(IMAGE));
                myField.addSetting(fieldSetting);
            }
            if (!jsonField.isNull(BANNER)) {
                fieldSetting = new FieldSetting();
                fieldSetting.setFieldName(structureId, myField.getName());
                fieldSetting.setKey(BANNER);
                fieldSetting.setValue(jsonField.getBoolean(BANNER));
                myField.addSetting(fieldSetting);
            }
            if (!jsonField.isNull(CREATE)) {
                fieldSetting = new FieldSetting();
                fieldSetting.setFieldName(structureId, myField.getName());
                fieldSetting.setKey(CREATE);
                fieldSetting.setValue(jsonField.getBoolean(CREATE));
                myField.addSetting(fieldSetting);
            }
            if (!jsonField.isNull(EDIT)) {
                fieldSetting = new FieldSetting();
                fieldSetting.setFieldName(structureId, myField.getName());
                fieldSetting.setKey(EDIT);
                fieldSetting.setValue(jsonField.getBoolean(EDIT));
                myField.addSetting(fieldSetting);
            }
            if (!jsonField.isNull(GRID)) {
                fieldSetting = new FieldSetting();
                fieldSetting.setFieldName(structureId, myField.getName());
                fieldSetting.setKey(GRID);
                fieldSetting.setValue(jsonField.getBoolean(GRID));
                myField.addSetting(fieldSetting);
            }
            if (!jsonField.isNull(COUNTABLE)) {
                fieldSetting = new FieldSetting();
                fieldSetting.setFieldName(structureId, myField.getName());
                fieldSetting.setKey(COUNTABLE);
                fieldSetting.setValue(jsonField.getBoolean(COUNTABLE));
                myField.addSetting(fieldSetting);
            }
            if (!jsonField.isNull(SCAN_PROPERTIES)) {
                fieldSetting = new FieldSetting();
                fieldSetting.setFieldName(structureId, myField.getName());
                fieldSetting.setKey(SCAN_PROPERTIES);
                // Scan properties are kept as the serialized array text, and only when the array
                // has at least one element.
                JSONArray values = jsonField.getJSONArray(SCAN_PROPERTIES);
                if (values.length() > 0) {
                    fieldSetting.setValue(values.toString());
                    myField.addSetting(fieldSetting);
                }
            }
            if (!jsonField.isNull(POSITIONING_SUPPORT)) {
                fieldSetting = new FieldSetting();
                fieldSetting.setFieldName(structureId, myField.getName());
                fieldSetting.setKey(POSITIONING_SUPPORT);
                fieldSetting.setValue(jsonField.getBoolean(POSITIONING_SUPPORT));
                myField.addSetting(fieldSetting);
            }
            if (!jsonField.isNull(MOBILEDISPLAY)) {
                fieldSetting = new FieldSetting();
                fieldSetting.setFieldName(structureId, myField.getName());
                fieldSetting.setKey(MOBILEDISPLAY);
                fieldSetting.setValue(jsonField.getString(MOBILEDISPLAY));
                myField.addSetting(fieldSetting);
            }
            if (!jsonField.isNull(RELATIONFIELD)) {
                fieldSetting = new FieldSetting();
                fieldSetting.setFieldName(structureId, myField.getName());
                fieldSetting.setKey(RELATIONFIELD);
                // Relation fields are also stored as serialized array text, but an empty array is
                // still stored, as "[]".
                fieldSetting.setValue(jsonField.getJSONArray(RELATIONFIELD).toString());
                myField.addSetting(fieldSetting);
            }
			if (!jsonField.isNull(DEPENDENCY)) {
				fieldSetting = new FieldSetting();
				fieldSetting.setFieldName(structureId, myField.getName());
				fieldSetting.setKey(DEPENDENCY);
				fieldSetting.setValue(jsonField.getString(DEPENDENCY));
				myField.addSetting(fieldSetting);
			}
			if (!jsonField.isNull(DEPTH)) {
				fieldSetting = new FieldSetting();
				fieldSetting.setFieldName(structureId, myField.getName());
				fieldSetting.setKey(DEPTH);
				fieldSetting.setValue(jsonField.getInt(DEPTH));
				myField.addSetting(fieldSetting);
			}
			if (!jsonField.isNull(SKIP_VALIDATION)) {
				fieldSetting = new FieldSetting();
				fieldSetting.setFieldName(structureId, myField.getName());
				fieldSetting.setKey(SKIP_VALIDATION);
				fieldSetting.setValue(jsonField.getBoolean(SKIP_VALIDATION));
				myField.addSetting(fieldSetting);
			}

        } catch (JSONException je) {
            ElvotiaLogger.log(Level.SEVERE, je.getMessage(), je);
            myField = null;
        }

        return myField;
    }


	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() 		{ return label; }
    public void setLabel(String label) { this.label = label; }

	public FieldType getType() { return type; }
	public void setType(FieldType type) { this.type = type; }

	/**
	 * False unless the JSON carried "enable":true, because fromJson defaults it to false.
	 */
	public boolean isEnable() {
		return enable;
	}
	public void setEnable(boolean active) {
		this.enable = active;
	}

	/**
	 * Null when the JSON had no conditions array; an empty list when the array was empty.
	 */
	public List<String> getConditionIds() {
        return conditionIds;
    }
 	/**
 	 * Private so that condition ids are only set while parsing in fromJson.
 	 */
 	private void setConditionIds(List<String> conditionIds) {
		this.conditionIds = conditionIds;
	}

	public Long getStructureId() {
		return structureId;
	}

	public void setStructureId(Long structureId) {
		this.structureId = structureId;
	}

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }


    /**
     * Returns null when no setting has been added yet or when the key was not present in the
     * parsed JSON; keys are the constants of this class.
     */
    public FieldSetting getSetting(String settingKey) {
        return settingMap != null ? settingMap.get(settingKey) : null;
    }

    /**
     * Creates the list and the map on first use; the list keeps settings in insertion order while
     * the map keeps only the last setting per key, which is why the key must be set before the
     * call, as fromJson does for each attribute it adds once.
     */
    private void addSetting(FieldSetting setting) {
        if (settings == null) {
            settings = new ArrayList<>();
        }
        settings.add(setting);
        if (settingMap == null) {
            settingMap = new SimpleArrayMap<>();
        }
        settingMap.put(setting.getKey(), setting);
    }

}
