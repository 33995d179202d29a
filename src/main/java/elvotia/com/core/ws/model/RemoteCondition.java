/*
 * Parses a condition entry from JSON into its condition text, name, identifier and the field names
 * it refers to.
 */
package elvotia.com.core.ws.model;

import elvotia.com.core.ws.ElvotiaLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteCondition {

    /**
     * Filled as plain text from the "cdt" key.
     */
    private String cdtJS;

    private String name;

    /**
     * Filled from the "uuid" key.
     */
    private String uiid;

    private List<String> fields;

    private static String cdtKey = "cdt";
    private static String nameKey = "name";
    private static String uuidKey = "uuid";
    private static String fieldsKey = "fields";

    public String getCdtJS() {
        return cdtJS;
    }

    public void setCdtJS(String cdtJS) {
        this.cdtJS = cdtJS;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUiid() {
        return uiid;
    }

    public void setUiid(String uiid) {
        this.uiid = uiid;
    }

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    /**
     * Absent or null keys leave their fields null, and "fields" is copied string by string into a
     * new list. Any conversion error, e.g. "fields" sent as a plain string so that getJSONArray
     * fails, is logged at SEVERE and makes the whole result null instead of a partial object. A
     * null jsonCdt is not caught and throws a NullPointerException.
     */
    public static RemoteCondition fromJson(JSONObject jsonCdt) {
        RemoteCondition result = null;
        try {
            result = new RemoteCondition();
            if (!jsonCdt.isNull(cdtKey)) {
                result.setCdtJS(jsonCdt.getString(cdtKey));
            }
            if (!jsonCdt.isNull(uuidKey)) {
                result.setUiid(jsonCdt.getString(uuidKey));
            }
            if (!jsonCdt.isNull(nameKey)) {
                result.setName(jsonCdt.getString(nameKey));
            }
            if (!jsonCdt.isNull(fieldsKey)) {
                JSONArray fieldsJSONArray = jsonCdt.getJSONArray(fieldsKey);
                List<String> fields = new ArrayList<>();
                for (int i = 0; i < fieldsJSONArray.length(); i++) {
                    fields.add(fieldsJSONArray.getString(i));
                }
                result.setFields(fields);
            }
        } catch (JSONException e) {
            ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
            result = null;
        }
        return result;
    }
}
