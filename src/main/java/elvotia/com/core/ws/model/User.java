/*
 * Builds a User from a JSON response that holds a user object and a company object, copying the
 * user's id, active flag, email and names, and the company's title.
 */
package elvotia.com.core.ws.model;

import elvotia.com.core.ws.ElvotiaLogger;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
    /**
     * All keys except title are read from the user object; title is read from the company object.
     */
    private static String KEY_ID = "id";
    private static String KEY_ACTIVE = "active";
    private static String KEY_EMAIL = "email";
    private static String KEY_FIRST_NAME = "first_name";
    private static String KEY_LAST_NAME = "last_name";
    private static String KEY_TITLE = "title";

    private Long id;
    private boolean active;
    private String email;
    private String firstName;
    private String lastName;

    /**
     * Filled from the company object's title, not from the user object.
     */
    private String companyTitle;

    public String getCompanyTitle() {
        return companyTitle;
    }

    public void setCompanyTitle(String companyTitle) {
        this.companyTitle = companyTitle;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * Both user and company must be present and non-null, or null is returned. Each user field is
     * set only when present and non-null, so missing fields keep null or false.
     */
    public static User fromJson(String jsonStringUser) {
        User returnedUser = null;
        try {
            JSONObject object = new JSONObject(jsonStringUser);
            if (object.isNull("user") || object.isNull("company")) {
                return returnedUser;
            }
            // getJSONObject throws JSONException when either value is not an object; the handler
            // below catches it.
            JSONObject userObject = object.getJSONObject("user");
            JSONObject companyObject = object.getJSONObject("company");
            User user = new User();
            if (!userObject.isNull(KEY_ID)) {
                user.setId(userObject.getLong(KEY_ID));
            }
            if (!userObject.isNull(KEY_ACTIVE)) {
                user.setActive(userObject.getBoolean(KEY_ACTIVE));
            }
            if (!userObject.isNull(KEY_EMAIL)) {
                user.setEmail(userObject.getString(KEY_EMAIL));
            }
            if (!userObject.isNull(KEY_FIRST_NAME)) {
                user.setFirstName(userObject.getString(KEY_FIRST_NAME));
            }
            if (!userObject.isNull(KEY_LAST_NAME)) {
                user.setLastName(userObject.getString(KEY_LAST_NAME));
            }
            if (!companyObject.isNull(KEY_TITLE)) {
                user.setCompanyTitle(companyObject.getString(KEY_TITLE));
            }
            // Assigned only after every read has succeeded, so a JSONException partway through
            // returns null instead of a partially filled user.
            returnedUser = user;
        } catch (JSONException e) {
            // Logged at SEVERE, and the result stays null.
            ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
        }
        return returnedUser;
    }
}
