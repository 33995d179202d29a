/*
 * Holds a postal location with coordinates, reads it from JSON, and exposes it as a JSON object or
 * as a Rhino scriptable object. Both outputs use the same keys and take the address from
 * getAddress, so a missing address is replaced by one built from the other parts.
 */
package elvotia.com.core.ws.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class LocationModel {
    //    - lat (Double), pour latitude
// - lng (Double), pour longitude
// - address (String)
// - streetNumber (String)
// - streetName (String)
// - postCode (String)
// - city (String)
// - country (String)
// - countryCode (String)
    private Double latitude;
    private Double longitude;
    private String address;
    private String streetNumber;
    private String streetName;
    private String postCode;
    private String city;
    private String country;
    private String countryCode;

    public LocationModel() {

    }

    /**
     * Builds an anonymous ScriptableObject whose class name is "LocationModel" and sets each value
     * as a property on that object. Absent values are stored as Java null, not left out.
     */
    public Scriptable getScriptable() {
        Scriptable result = new ScriptableObject() {
            @Override
            public String getClassName() {
                return "LocationModel";
            }
        };
        result.put("lat", result, this.getLatitude());
        result.put("lng", result, this.getLongitude());
        result.put("address", result, this.getAddress());
        result.put("streetNumber", result, this.getStreetNumber());
        result.put("streetName", result, this.getStreetName());
        result.put("postCode", result, this.getPostCode());
        result.put("city", result, this.getCity());
        result.put("country", result, this.getCountry());
        result.put("countryCode", result, this.getCountryCode());
        return result;
    }

    /**
     * JSONObject.put removes a key when given null, so null fields are left out; a null latitude,
     * for example, gives no "lat" key.
     */
    public JSONObject getJson() throws JSONException {
        JSONObject jsonMap = new JSONObject();
        jsonMap.put("lat", this.getLatitude());
        jsonMap.put("lng", this.getLongitude());
        jsonMap.put("address", this.getAddress());
        jsonMap.put("streetNumber", this.getStreetNumber());
        jsonMap.put("streetName", this.getStreetName());
        jsonMap.put("postCode", this.getPostCode());
        jsonMap.put("city", this.getCity());
        jsonMap.put("country", this.getCountry());
        jsonMap.put("countryCode", this.getCountryCode());
        return jsonMap;
    }

    /**
     * The json argument must not be null. Absent or null keys leave their fields unset. If a value
     * cannot be converted, e.g. "lat":"north", the error is printed and the partly filled object
     * is still returned: the text fields were already read, and lng is not set.
     */
    public static LocationModel fromJson(JSONObject json) {

        LocationModel result = new LocationModel();
        try {
            if (!json.isNull("address")) {
                result.setAddress(json.getString("address"));
            }
            if (!json.isNull("streetNumber")) {
                result.setStreetNumber(json.getString("streetNumber"));
            }
            if (!json.isNull("streetName")) {
                result.setStreetName(json.getString("streetName"));
            }
            if (!json.isNull("postCode")) {
                result.setPostCode(json.getString("postCode"));
            }
            if (!json.isNull("city")) {
                result.setCity(json.getString("city"));
            }
            if (!json.isNull("country")) {
                result.setCountry(json.getString("country"));
            }
            if (!json.isNull("countryCode")) {
                result.setCountryCode(json.getString("countryCode"));
            }
            if (!json.isNull("lat")) {
                result.setLatitude(json.getDouble("lat"));
            }
            if (!json.isNull("lng")) {
                result.setLongitude(json.getDouble("lng"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the stored address when it is not empty. Otherwise, if street name, post code, city
     * or country is set, the parts are joined into three lines: number "5", street "Main St" and
     * city "Lyon" give "5 Main St\n Lyon\n". A street number alone, or no parts at all, gives
     * null.
     */
    public String getAddress() {
        if (!TextUtils.isEmpty(address)) {
            return address;
        } else if (!TextUtils.isEmpty(getStreetName())
                || !TextUtils.isEmpty(getPostCode())
                || !TextUtils.isEmpty(getCity())
                || !TextUtils.isEmpty(getCountry())) {
            return orEmpty(getStreetNumber()) + " " + orEmpty(getStreetName()) + "\n" + orEmpty(getPostCode()) + " " + orEmpty(getCity()) + "\n" + orEmpty(getCountry());
        }
        return null;
    }

    /**
     * Stops missing parts from showing up as the word "null" in the composed address.
     */
    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getStreetNumber() {
        return streetNumber;
    }

    public void setStreetNumber(String streetNumber) {
        this.streetNumber = streetNumber;
    }

    public String getStreetName() {
        return streetName;
    }

    public void setStreetName(String streetName) {
        this.streetName = streetName;
    }

    public String getPostCode() {
        return postCode;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }
}
