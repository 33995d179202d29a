/*
 * Holds a name, short name and description, and turns a JSON array string into a list of these.
 * fromJson keeps only elements that have all three keys non-null.
 */
package elvotia.com.core.ws.model;

import elvotia.com.core.ws.ElvotiaLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VerticalMetier {
    private String name;
    private String shortName;
    private String description;

    /**
     * Keys read from each array element by fromJson.
     */
    private static String nameKey = "name";
    private static String shortNameKey = "short";
    private static String descriptionKey = "description";

    public VerticalMetier(String n, String sN, String d) {
        name = n;
        shortName = sN;
        description = d;
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    public String getDescription() {
        return description;
    }

    public static List<VerticalMetier> fromJson(final String jsonString) {
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            List<VerticalMetier> verticalMetiers = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // An element missing any of the three keys, or holding null for one, is dropped
                // without logging.
                if (jsonObject.isNull(nameKey) || jsonObject.isNull(shortNameKey) || jsonObject.isNull(descriptionKey))
                    continue;

                verticalMetiers.add(new VerticalMetier(jsonObject.getString(nameKey), jsonObject.getString(shortNameKey), jsonObject.getString(descriptionKey)));
            }
            return verticalMetiers;

        } catch (JSONException ex) {
            ElvotiaLogger.log(Level.SEVERE, ex.getMessage(), ex);
            // Null marks a parse failure, while "[]" or an array whose elements are all skipped
            // yields an empty list, so callers can tell the two apart.
            return null;
        }
    }

}
