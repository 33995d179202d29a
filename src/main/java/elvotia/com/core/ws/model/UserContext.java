/*
 * Builds a user's server time and list of submission records from JSON payloads. The constructor
 * reads only the optional "server_time" and starts an empty submission list. addSubmissions must
 * then be called with an object holding a "contexts" array; each element becomes a SingleContext
 * appended to that list, so repeated calls accumulate. SingleContext turns second-based timestamps
 * into Date values.
 */
package elvotia.com.core.ws.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserContext {
    /**
     * Stays 0 when the payload has no usable "server_time".
     */
    int serverTime;

    public List<SingleContext> getSubmissions() {
        return submissions;
    }

    public void setSubmissions(List<SingleContext> submissions) {
        this.submissions = submissions;
    }

    List<SingleContext> submissions;

    public static final String CONTEXTS = "contexts";


    public UserContext(JSONObject jsonUser) throws JSONException {
        // isNull is true both for an absent key and for a JSON null, so either case leaves
        // serverTime at 0; a non-numeric value makes getInt throw JSONException.
        if (!jsonUser.isNull("server_time"))
            this.serverTime = jsonUser.getInt("server_time");
        submissions = new ArrayList<SingleContext>();
    }

    public int getServerTime() {
        return serverTime;
    }

    public void setServerTime(int serverTime) {
        this.serverTime = serverTime;
    }


    /**
     * A non-static inner class, so each instance needs an enclosing UserContext; addSubmissions
     * supplies it. Every field stays null when its key is absent or null.
     */
    public class SingleContext {
        String uuid;
        Date createdAt;
        Date updatedAt;
        Date deletedAt;
        Date contextDeletedAt;

        private final String submissionIdKey = "submission_id";
        private final String submissionCreatedAtKey = "submission_created_at";
        private final String submissionUpdatedAtKey = "submission_updated_at";
        private final String submissionDeletedAtKey = "submission_deleted_at";
        private final String deletedAtKey = "deleted_at";


        public SingleContext(final JSONObject jsonObject) throws JSONException {
            if (!jsonObject.isNull(submissionIdKey)) {
                this.uuid = jsonObject.getString(submissionIdKey);
            }

            if (!jsonObject.isNull(submissionCreatedAtKey)) {
                long timstampLong = jsonObject.getLong(submissionCreatedAtKey);
                // The payload gives seconds since the epoch and Date wants milliseconds, so
                // 1500000000 becomes 1500000000000 ms.
                this.createdAt = new Date(timstampLong * 1000);
            }

            if (!jsonObject.isNull(submissionUpdatedAtKey)) {
                long timstampLong = jsonObject.getLong(submissionUpdatedAtKey);
                this.updatedAt = new Date(timstampLong * 1000);
            }

            if (!jsonObject.isNull(submissionDeletedAtKey)) {
                long timstampLong = jsonObject.getLong(submissionDeletedAtKey);
                this.deletedAt = new Date(timstampLong * 1000);
            }


            // The plain "deleted_at" key is kept apart from "submission_deleted_at" and stored in
            // contextDeletedAt.
            if (!jsonObject.isNull(deletedAtKey)) {
                long timestampLong = jsonObject.getLong(deletedAtKey);
                this.contextDeletedAt = new Date(timestampLong * 1000);
            }
        }

        public Date getUpdatedAt() {
            return updatedAt;
        }

        public void setUpdatedAt(Date updatedAt) {
            this.updatedAt = updatedAt;
        }

        public Date getCreatedAt() {
            return createdAt;
        }

        public void setCreatedAt(Date createdAt) {
            this.createdAt = createdAt;
        }

        public String getUuid() {
            return uuid;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }

        public Date getDeletedAt() {
            return deletedAt;
        }

        public void setDeletedAt(Date deletedAt) {
            this.deletedAt = deletedAt;
        }

        public Date getContextDeletedAt() {
            return contextDeletedAt;
        }

        public void setContextDeletedAt(Date contextDeletedAt) {
            this.contextDeletedAt = contextDeletedAt;
        }
    }

    public void addSubmissions(JSONObject jsonObject) throws JSONException {
        // An absent or null "contexts" adds nothing. If an element is not an object, getJSONObject
        // throws, and elements read before it remain in the list.
        if (!jsonObject.isNull(CONTEXTS)) {
            JSONArray jsonArray = jsonObject.getJSONArray(CONTEXTS);
            for (int i = 0; i < jsonArray.length(); i++) {
                this.getSubmissions().add(new SingleContext(jsonArray.getJSONObject(i)));
            }
        }
    }
}
