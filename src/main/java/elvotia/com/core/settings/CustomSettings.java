/*
 * Model for one configurable setting: its key, whether it is visible and editable, and a default
 * value stored as a string. The JSON constructor uses the key to decide whether the default is an
 * integer or a boolean, and getDefaultValueAsInt parses it back with 1 as fallback. The static
 * helpers return the setting names found through reflection and the keys treated as integers.
 */
package elvotia.com.core.settings;

import elvotia.com.core.dao.DAO;
import elvotia.com.core.model.AbstractModel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class CustomSettings extends AbstractModel {

    public static final String KEY_DOCUMENT_DISPLAY_MODE = "DOCUMENT_DISPLAY_MODE";

    /**
     * Keys whose default is read as an integer; any other key gets a boolean default.
     */
    static final List<String> integerSettingKeys = Arrays.asList(KEY_DOCUMENT_DISPLAY_MODE,
            "SUBMISSION_CONSERVATION_PERIOD_IN_DAYS", "FUTURE_TASKS_SYNC_PERIOD_IN_DAYS", "UNFINISHED_PAST_TASKS_SYNC_PERIOD_IN_DAYS",
            "FINISHED_TASKS_CONSERVATION_PERIOD_IN_DAYS");

    private Long appId;
    private String key;
    private boolean visible;
    private boolean editable;
    private String defaultValue;

    public CustomSettings() {
    }

    public CustomSettings(JSONObject json) {
        super();
        this.key = json.optString("key");
        this.visible = json.optBoolean("visible", false);
        this.editable = json.optBoolean("editable", false);

        if (integerSettingKeys.contains(key)) {
            // The camelCase field is tried first, and snake_case default_value only when that
            // gives 1 (absent, unparsable or really 1); e.g. {"default_value":7} gives "7".
            int v = json.optInt("defaultValue", 1);
            if (v == 1) {
                v = json.optInt("default_value", 1);
            }
            defaultValue = String.valueOf(v);
        } else {
            // Other keys store "true" or "false", false when absent.
            defaultValue = String.valueOf(json.optBoolean("defaultValue", false));
        }
    }

    public Long getAppId() {
        return appId;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public void beforeCreate(DAO dao) {
        // do nothing when creating
    }

    @Override
    public void beforeUpdate(DAO dao) {
        // do nothing
    }

    int getDefaultValueAsInt() {
        try {
            return Integer.parseInt(getDefaultValue());
        } catch (NumberFormatException e) {
            // A null or unparsable default falls back to 1, the same fallback the JSON constructor
            // uses.
            return 1;
        }
    }

    public static List<String> getCustomSettingsKeys() {
        List<String> keys = new ArrayList<String>();
        // Every declared field whose name starts with KEY_ counts, so adding such a constant adds
        // a key; today the result is [DOCUMENT_DISPLAY_MODE].
        for (Field f : CustomSettings.class.getDeclaredFields()) {
            if (f.getName().startsWith("KEY_")) {
                keys.add(f.getName().replace("KEY_", ""));
            }
        }
        return keys;
    }

    public static List<String> getIntegerSettings() {
        // Returns the shared fixed-size list from Arrays.asList, so callers can't add or remove
        // entries.
        return integerSettingKeys;
    }
}
