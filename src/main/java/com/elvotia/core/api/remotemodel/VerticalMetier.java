package com.elvotia.core.api.remotemodel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class VerticalMetier {

    private static final String KEY_NAME = "name";

    private static final String KEY_SHORT_NAME = "short";

    private static final String KEY_DESCRIPTION = "description";

    /**
     * This field tells if the vertical metier shall have the vertical map enabled in the mobile application or not.
     */
    private static final String KEY_ALLOWS_MAP = "android_map";

    private String name;

    private String shortName;

    /**
     * fromJson always passes a non-null value, but the public constructor accepts null.
     */
    private Boolean allowsMap;

    public VerticalMetier(final String name, final String shortName, final String description, final Boolean allowsMap) {
        this.name = name;
        this.shortName = shortName;
        this.allowsMap = allowsMap;
    }

    /**
     * This method will instantiate a new VerticalMetier from a json description of the metier.
     *
     * @param json The data to use to instantiate the vertical metier.
     * @return The VerticalMetier instantiated, null if the required data to do so are missing.
     */
    public static VerticalMetier fromJson(final JSONObject json) {
        // The short name is the only required key. name falls back to "", and allowsMap falls back
        // to true when android_map is absent.
        VerticalMetier verticalMetier = null;
        try {
            if (!json.isNull(KEY_SHORT_NAME)) {
                verticalMetier = new VerticalMetier(json.optString(KEY_NAME, ""), json.getString(KEY_SHORT_NAME), json.optString(KEY_DESCRIPTION, ""), json.optBoolean(KEY_ALLOWS_MAP, true));
            }
        } catch (JSONException e) {
            Timber.e(e,"JSONException while fromJson");
        }

        return verticalMetier;
    }

    /**
     * This method will instantiate a new list of VerticalMetier from a json list description of the metier.
     *
     * @param jsonListString The data to use to instantiate the vertical metier.
     * @return The list of VerticalMetier instantiated, can be an empty list but never null.
     */
    public static List<VerticalMetier> listFromJson(final String jsonListString) {
        // An unparsable string gives an empty list. An array element that is not an object stops
        // the loop, keeping only the entries read before it. Entries without a short name are
        // skipped.
        List<VerticalMetier> verticalMetierList = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(jsonListString);
            for (int i = 0; i < jsonArray.length(); i++) {
                VerticalMetier verticalMetier = VerticalMetier.fromJson(jsonArray.getJSONObject(i));
                if (verticalMetier != null) {
                    verticalMetierList.add(verticalMetier);
                }
            }
        } catch (JSONException e) {
            Timber.e(e, "JSONException while listFromJson");
        }

        return verticalMetierList;
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    public Boolean getAllowsMap() {
        return allowsMap;
    }
}
