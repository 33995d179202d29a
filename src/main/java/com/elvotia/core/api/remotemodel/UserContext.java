/*
 * Holds the server time from one response and a growing list of submission contexts parsed from
 * the contexts array of one or more responses. The constructor reads only server_time, and
 * addSubmissions must then be called with each response that carries contexts. Each element
 * becomes a SingleContext whose timestamps are converted from seconds to Date.
 */
package com.elvotia.core.api.remotemodel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserContext {

    private static final String CONTEXTS = "contexts";

    /**
     * Stays 0 when the response has no server_time or it is null.
     */
    private int serverTime;

    private List<SingleContext> submissions = new ArrayList<>();

    public UserContext(JSONObject response) throws JSONException {
        if (!response.isNull("server_time")) {
            serverTime = response.getInt("server_time");
        }
    }

    /**
     * Appends rather than replaces, so calling it for several responses accumulates their
     * contexts; a JSON error propagates after the earlier elements of that array were already
     * added.
     */
    public void addSubmissions(JSONObject response) throws JSONException {
        if (!response.isNull(CONTEXTS)) {
            JSONArray context = response.getJSONArray(CONTEXTS);
            for (int j = 0; j < context.length(); j++) {
                JSONObject singleContextJson = context.getJSONObject(j);
                submissions.add(new SingleContext(singleContextJson));
            }
        }
    }

    public int getServerTime() {
        return serverTime;
    }

    public List<SingleContext> getSubmissions() {
        return submissions;
    }

    public void setSubmissions(List<SingleContext> submissions) {
        this.submissions = submissions;
    }

    /**
     * A non-static inner class, so each instance is tied to an enclosing UserContext; its
     * constructor is package-private.
     */
    public class SingleContext {

        private static final String CREATED_AT = "submission_created_at";
        private static final String UPDATED_AT = "submission_updated_at";
        private static final String DELETED_AT = "submission_deleted_at";
        /**
         * Unlike the submission_ keys, this one fills contextDeletedAt.
         */
        private static final String CTX_DELETED_AT = "deleted_at";
        private static final String SUBMISSION_ID = "submission_id";

        String uuid;
        Date createdAt;
        Date updatedAt;
        Date deletedAt;
        Date contextDeletedAt;

        /**
         * A missing or null key leaves its field null. Timestamps are epoch seconds multiplied by
         * 1000 for Date's milliseconds, so 90 becomes 90000 ms.
         */
        SingleContext(JSONObject response) throws JSONException {
            if (!response.isNull(SUBMISSION_ID)) {
                uuid = response.getString(SUBMISSION_ID);
            }
            if (!response.isNull(CREATED_AT)) {
                long date = response.getLong(CREATED_AT);
                createdAt = new Date(date * 1000);
            }
            if (!response.isNull(UPDATED_AT)) {
                long date = response.getLong(UPDATED_AT);
                updatedAt = new Date(date * 1000);
            }
            if (!response.isNull(DELETED_AT)) {
                long date = response.getLong(DELETED_AT);
                deletedAt = new Date(date * 1000);
            }
            if (!response.isNull(CTX_DELETED_AT)) {
                long date = response.getLong(CTX_DELETED_AT);
                contextDeletedAt = new Date(date * 1000);
            }

        }

        public Date getContextDeletedAt() {
            return contextDeletedAt;
        }

        public Date getDeletedAt() {
            return deletedAt;
        }

        public Date getUpdatedAt() {
            return updatedAt;
        }

        public String getUuid() {
            return uuid;
        }

        public void setDeletedAt(Date deletedAt) {
            this.deletedAt = deletedAt;
        }

        public void setUpdatedAt(Date updatedAt) {
            this.updatedAt = updatedAt;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }
    }

}
