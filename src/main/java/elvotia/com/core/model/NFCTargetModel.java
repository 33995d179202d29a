/*
 * Holds the names of the two submission fields that receive a start time and an end time, read
 * from a tag's "target" object and written back by getJson. A name stays null when its key is
 * absent or null.
 */
package elvotia.com.core.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NFCTargetModel {

    private String startTimeField;
    private String endTimeField;

    public NFCTargetModel() {


    }

    /**
     * A null object leaves both names null. A JSONException is printed, and the key after the
     * failing one is not read.
     */
    public NFCTargetModel(JSONObject json) {
        if (json != null) {
            try {
                if (!json.isNull("start_time_field")) {
                    startTimeField = json.getString("start_time_field");
                }
                if (!json.isNull("end_time_field")) {
                    endTimeField = json.getString("end_time_field");
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
    }

    /**
     * Null or empty names are left out, so a target with neither name gives {}.
     */
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        if (!TextUtils.isEmpty(startTimeField)) {
            json.put("start_time_field", startTimeField);
        }
        if (!TextUtils.isEmpty(endTimeField)) {
            json.put("end_time_field", endTimeField);
        }
        return json;
    }

    public String getStartTimeField() {
        return startTimeField;
    }

    public void setStartTimeField(String startTimeField) {
        this.startTimeField = startTimeField;
    }

    public String getEndTimeField() {
        return endTimeField;
    }

    public void setEndTimeField(String endTimeField) {
        this.endTimeField = endTimeField;
    }
}
