/*
 * Keeps the app's persisted settings in the default SharedPreferences behind a lazily created
 * singleton. Most per-user values are stored under keys from buildUserAppKey, which prefixes the
 * name with the stored device id and current app id, so setDeviceId and setAppId change which
 * stored values every later read sees. Server-provided CustomSettings records supply defaults:
 * getIntSetting reads them on each call, and loadCustomSettings copies them into preferences. Sync
 * timestamps use separate keys built from platform URL and database id, and are hidden when the
 * full-sync flag is set. Filters are stored as JSON object strings.
 */
package com.elvotia.core.settings;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.elvotia.air.api.models.DAACustomAppSettingKeys;
import com.elvotia.air.api.models.DAAVertical;
import com.elvotia.core.R;
import com.elvotia.core.api.remotemodel.VerticalMetier;
import com.elvotia.core.common.DAConstants;
import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.common.helpers.StringUtils;
import com.elvotia.core.submissions.tasks.TaskFilter;
import com.google.android.gms.maps.GoogleMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Writes use apply(), so they reach memory at once and disk asynchronously; nothing here waits for
 * the disk write to finish.
 */
public class Settings {
    public static final String CONNECTED_USER_ID = "connected_user_id";
    public static final String CURRENT_APP_ID = "pref_current_app_id";
    public static final String DEVICE_ID = "device_id";
    /**
     * Held only in memory, not in preferences, so it returns to false whenever the process
     * restarts.
     */
    private static boolean demoMode;
    private static Settings instance;
    private final SharedPreferences prefs;

    private Settings() {
        prefs = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getInstance());
    }

    /**
     * Context, task and structure timestamps use different prefixes so that one platform and
     * database pair keeps three independent values. For example, URL "u" and database "d" give
     * "LASTCONTEXTSYNC_u_d", passed through StringUtils.safe first.
     */
    private String buildContextSyncKey(String platformUrl, String databaseId) {
        return new StringBuilder("LASTCONTEXTSYNC_").append(StringUtils.safe(platformUrl)).append("_").append(StringUtils.safe(databaseId)).toString();
    }

    private String buildTaskSyncKey(String platformUrl, String databaseId) {
        return new StringBuilder("LASTTASKSYNC_").append(StringUtils.safe(platformUrl)).append("_").append(StringUtils.safe(databaseId)).toString();
    }

    private String buildStructureSyncKey(String platformUrl, String databaseId) {
        return new StringBuilder("LASTSTRUCTSYNC_").append(StringUtils.safe(platformUrl)).append("_").append(StringUtils.safe(databaseId)).toString();
    }

    /**
     * Precedence is the stored preference, then the parsed custom-setting default, then the
     * caller's default. A custom default of "abc" fails to parse and leaves the caller's value in
     * place. The custom setting is looked up again on every call.
     */
    private int getIntSetting(String key, int defaultValue) {
        CustomSettings customSetting = CustomSettingsDAO.getInstance().findSetting(getAppId(), key);
        if (customSetting != null) {
            try {
                defaultValue = Integer.parseInt(customSetting.getDefaultValue());
            } catch (NumberFormatException unused) {
            }
        }
        // The lookup key includes device and app ids, so switching app changes both the custom
        // setting found and the stored value read.
        return this.prefs.getInt(buildUserAppKey(key), defaultValue);
    }

    /**
     * When true, the sync timestamp getters return null or 0 instead of the stored values, so
     * callers treat the next sync as starting from nothing.
     */
    private boolean isSynchroFull() {
        return this.prefs.getBoolean(buildUserAppKey("IS_SYNCHRO_FULL"), false);
    }

    /**
     * Returns null when nothing is stored, which callers can tell apart from an empty filter. If
     * parsing fails, the entries read before the failure are kept and returned. Exception is
     * caught broadly, so a non-numeric key or a non-boolean value also ends the loop early.
     */
    private Map<Long, Boolean> loadFilterMap(String key) {
        String stored = this.prefs.getString(key, null);
        if (stored == null) {
            return null;
        }
        Map<Long, Boolean> filter = new HashMap<>();
        try {
            JSONObject json = new JSONObject(stored);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String id = keys.next();
                filter.put(Long.parseLong(id), (Boolean) json.get(id));
            }
        } catch (Exception e) {
            Timber.i(e);
        }
        return filter;
    }

    /**
     * A null map is written as a null string, which SharedPreferences treats as removing the key,
     * so loadFilterMap then returns null again.
     */
    private void saveFilterMap(Map<Long, Boolean> map, String key) {
        String stored;
        if (map != null) {
            JSONObject json = new JSONObject();
            for (Map.Entry<Long, Boolean> entry : map.entrySet()) {
                try {
                    // JSON object keys must be strings, so ids are written in decimal text and
                    // loadFilterMap turns them back into Long values.
                    json.put(entry.getKey().toString(), entry.getValue());
                } catch (JSONException e) {
                    Timber.i(e);
                }
            }
            stored = json.toString();
        } else {
            stored = null;
        }
        this.prefs.edit().putString(key, stored).apply();
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances that each hold their
     * own preferences reference.
     */
    public static synchronized Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }

    public static boolean isDemoMode() {
        return demoMode;
    }

    public static void setIsDemoMode(boolean enabled) {
        demoMode = enabled;
    }

    public boolean areGridModeAddRemoveButtonsEnabled() {
        return this.prefs.getBoolean(buildUserAppKey("grid_mode_add_remove_controls"), true);
    }

    /**
     * For example, device "abc", app 42 and name "UPLOAD_ON_SAVE" give "abc_42_upload_on_save".
     * Lowercasing means names that differ only in case map to the same stored value.
     */
    public String buildUserAppKey(String name) {
        StringBuilder sb = new StringBuilder();
        sb.append(getDeviceId());
        sb.append("_");
        sb.append(getAppId());
        sb.append("_");
        sb.append(name.toLowerCase());
        return sb.toString();
    }

    public Long getAppId() {
        return Long.valueOf(this.prefs.getLong(CURRENT_APP_ID, DAConstants.UNKNOWN_ID));
    }

    /**
     * Returns 0 when the full-sync flag is set, as it does when nothing has been stored yet.
     */
    public Long getBroadcastSubmissionsServerTime() {
        if (!isSynchroFull()) {
            return Long.valueOf(this.prefs.getLong(buildUserAppKey("pref_broadcast_submissions_server_time"), 0));
        }
        return Long.valueOf(0);
    }

    public int getBrushSize() {
        return this.prefs.getInt(buildUserAppKey("brush_size"), 10);
    }

    public long getConnectedUser() {
        // -1 marks "no user"; isLogged relies on this value.
        return this.prefs.getLong(CONNECTED_USER_ID, -1);
    }

    @Nullable
    public String getConnectedUserEmail() {
        return this.prefs.getString("connected_user_email", null);
    }

    public int getCurrentVersion() {
        return this.prefs.getInt("app_current_version", 0);
    }

    public String getDeviceId() {
        return this.prefs.getString(DEVICE_ID, "");
    }

    @SuppressLint({"HardwareIds"})
    public String getDeviceIdentifier() {
        // Reads the platform's ANDROID_ID from the secure settings provider, which is separate
        // from the device id stored by setDeviceId.
        return android.provider.Settings.Secure.getString(BaseApplication.getInstance().getContentResolver(), "android_id");
    }

    /**
     * Stored as a string, since loadCustomSettings writes DOCUMENT_DISPLAY_MODE with putString.
     * Text that does not parse, such as "two", falls back to one column.
     */
    public int getDocumentDisplayColumnNumber() {
        int columns;
        try {
            columns = Integer.valueOf(this.prefs.getString(buildUserAppKey("DOCUMENT_DISPLAY_MODE"), "1")).intValue();
        } catch (NumberFormatException unused) {
            columns = 1;
        }
        return columns;
    }

    public int getFinishedPastTasksSyncPeriodInDays() {
        return getIntSetting("FINISHED_TASKS_CONSERVATION_PERIOD_IN_DAYS", DAConstants.DEFAULT_FINISHED_TASKS_CONSERVATION_PERIOD_IN_DAYS);
    }

    public int getFutureTasksSyncPeriodInDays() {
        return getIntSetting("FUTURE_TASKS_SYNC_PERIOD_IN_DAYS", DAConstants.DEFAULT_FUTURE_TASKS_SYNC_PERIOD_IN_DAYS);
    }

    /**
     * Only an exact match of GRID_VIEW's string form selects grid. Null or any other text gives
     * LIST_VIEW.
     */
    public DAConstants.VIEW_TYPE getItemsViewType() {
        String stored = this.prefs.getString(buildUserAppKey("items_view_type"), null);
        DAConstants.VIEW_TYPE gridView = DAConstants.VIEW_TYPE.GRID_VIEW;
        if (gridView.toString().equals(stored)) {
            return gridView;
        }
        return DAConstants.VIEW_TYPE.LIST_VIEW;
    }

    public int getLastBackgroundColor() {
        return this.prefs.getInt(buildUserAppKey("last_background_color"), Color.WHITE);
    }

    public String getLastBrowsedFolder() {
        return this.prefs.getString(buildUserAppKey("last_browsed_folder"), "");
    }

    public int getLastBrushColor() {
        return this.prefs.getInt(buildUserAppKey("last_brush_color"), Color.BLACK);
    }

    public String getLastConfigNfc() {
        return this.prefs.getString(buildUserAppKey("pref_last_config_nfc"), null);
    }

    /**
     * The setter builds this key from getPlatformURL and getDeviceId, so callers must pass those
     * same values to read back what was saved. "0" is returned when nothing is stored.
     */
    public String getLastContextSynchronizationTimestamp(String platformUrl, String databaseId) {
        return this.prefs.getString(buildContextSyncKey(platformUrl, databaseId), "0");
    }

    /**
     * Always uses the current platform URL, so changing the URL makes earlier timestamps
     * unreachable until the URL is set back. Callers must handle null when the full-sync flag is
     * set.
     */
    public String getLastStructureSynchronizationTimestamp(String databaseId) {
        if (isSynchroFull()) {
            return null;
        }
        return this.prefs.getString(buildStructureSyncKey(getPlatformURL(), databaseId), "0");
    }

    public String getLastTaskSynchronizationTimestamp(String platformUrl, String databaseId) {
        if (!isSynchroFull()) {
            return this.prefs.getString(buildTaskSyncKey(platformUrl, databaseId), "0");
        }
        return null;
    }

    public int getMapsDefaultLayer() {
        return this.prefs.getInt(buildUserAppKey("maps_default_layer"), GoogleMap.MAP_TYPE_NORMAL);
    }

    public Long getNFCTimeValidity() {
        return Long.valueOf(this.prefs.getLong(buildUserAppKey("nfc_validity_time"), 120000));
    }

    public String getPlatformURL() {
        // The fallback URL comes from a build config value, so it only applies while no URL has
        // been stored.
        return this.prefs.getString("platform_url", (String) DAConstants.getBuildConfigValue("DA_API_URL_EUROPE"));
    }

    /**
     * Writes the same key as setPlatformUrl, but without logging an analytics event.
     */
    public void setPlatformURL(String url) {
        this.prefs.edit().putString("platform_url", url).apply();
    }

    public int getPreviousVersion() {
        return this.prefs.getInt("app_previous_version", 0);
    }

    public Map<Long, Boolean> getStatusFilterPref() {
        return loadFilterMap(buildUserAppKey("pref_status_filter"));
    }

    public Map<Long, Boolean> getStructureFilterPref() {
        return loadFilterMap(buildUserAppKey("pref_structure_filter"));
    }

    public int getSubmissionConservationPeriodInDays() {
        return getIntSetting("SUBMISSION_CONSERVATION_PERIOD_IN_DAYS", DAConstants.DEFAULT_SUBMISSION_CONSERVATION_PERIOD_IN_DAYS);
    }

    public long getTaskFilterTime() {
        // The default is the time of the call, so before any value is stored each call can return
        // a different time.
        return this.prefs.getLong(buildUserAppKey("tasks_filter_date"), System.currentTimeMillis());
    }

    /**
     * With nothing stored, all three statuses start included. A parse failure returns whatever was
     * read up to that point, which may be an empty map, not these defaults.
     */
    public HashMap<String, Boolean> getTaskStatusFilter() {
        String buildUserAppKey = buildUserAppKey("pref_task_status_filter");
        HashMap<String, Boolean> filter = new HashMap<>();
        String stored = this.prefs.getString(buildUserAppKey, null);
        if (stored == null) {
            Boolean included = Boolean.valueOf(true);
            filter.put("active", included);
            filter.put("in_progress", included);
            filter.put("completed", included);
        } else {
            try {
                JSONObject json = new JSONObject(stored);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String status = keys.next();
                    filter.put(status, (Boolean) json.get(status));
                }
            } catch (Exception e) {
                Timber.i(e);
            }
        }
        return filter;
    }

    /**
     * Each known type is matched by its string form, in the order day, week, month. Null or
     * unknown text falls back to FILTER_ALL.
     */
    public TaskFilter.FILTER_TYPE getTasksFilterType() {
        String stored = this.prefs.getString(buildUserAppKey("tasks_filter_type"), null);
        TaskFilter.FILTER_TYPE filterType = TaskFilter.FILTER_TYPE.FILTER_DAY;
        if (filterType.toString().equals(stored)) {
            return filterType;
        }
        filterType = TaskFilter.FILTER_TYPE.FILTER_WEEK;
        if (filterType.toString().equals(stored)) {
            return filterType;
        }
        filterType = TaskFilter.FILTER_TYPE.FILTER_MONTH;
        return filterType.toString().equals(stored) ? filterType : TaskFilter.FILTER_TYPE.FILTER_ALL;
    }

    public int getTheme() {
        return R.style.ElvotiaAirDefaultTheme;
    }

    public int getUnfinishedPastTasksSyncPeriodInDays() {
        return getIntSetting("UNFINISHED_PAST_TASKS_SYNC_PERIOD_IN_DAYS", DAConstants.DEFAULT_UNFINISHED_PAST_TASKS_SYNC_PERIOD_IN_DAYS);
    }

    public VerticalMetier getVerticalMetier() {
        // Builds a new object on every call, so the result is never null. With nothing stored it
        // holds empty strings and allows the map.
        return new VerticalMetier(this.prefs.getString("vertical_name", ""), this.prefs.getString("vertical_short", ""), this.prefs.getString("vertical_desc", ""), this.prefs.getBoolean("vertical_allows_map", true));
    }

    /**
     * Shares its key with isEnterNewLine, so that getter reads what this setter writes.
     */
    void setKeyboardNextButtonEnabled(boolean enabled) {
        this.prefs.edit().putBoolean(buildUserAppKey("pref_keyboard_next_button_enabled"), enabled).apply();
    }

    void setGridModeAddRemoveControls(boolean enabled) {
        this.prefs.edit().putBoolean(buildUserAppKey("grid_mode_add_remove_controls"), enabled).apply();
    }

    public boolean isAlreadySawGSDialog() {
        return this.prefs.getBoolean(buildUserAppKey("already_saw_google_services_dialog"), false);
    }

    public boolean isAlreadySawNetworkDialog() {
        return this.prefs.getBoolean(buildUserAppKey("already_saw_network_dialog"), false);
    }

    public boolean isDeleteSubmissionOnUpload() {
        return this.prefs.getBoolean(buildUserAppKey("DELETE_ITEMS_ON_UPLOAD"), false);
    }

    public boolean isDocumentPageNavigationEnabled() {
        return this.prefs.getBoolean(buildUserAppKey("DOCUMENT_PAGE_NAVIGATION"), true);
    }

    public boolean isEnterNewLine() {
        return this.prefs.getBoolean(buildUserAppKey("pref_keyboard_next_button_enabled"), false);
    }

    public boolean isForceUploadEnabled() {
        return this.prefs.getBoolean(buildUserAppKey("FORCE_UPLOAD_ENABLED"), false);
    }

    public boolean isGPSTrackingEnabled() {
        return this.prefs.getBoolean(buildUserAppKey("gpsTrackingEnabled"), true);
    }

    /**
     * getDeviceId and getVerticalMetier supply non-null defaults, so the result turns on whether
     * the stored user id differs from -1. Storing -1 through setConnectedUser therefore counts as
     * logged out.
     */
    public boolean isLogged() {
        long connectedUser = getConnectedUser();
        String deviceId = getDeviceId();
        VerticalMetier verticalMetier = getVerticalMetier();
        return (deviceId == null || verticalMetier == null || connectedUser == -1) ? false : true;
    }

    public boolean isSynchroContext() {
        return this.prefs.getBoolean(buildUserAppKey("SYNCHRO_CONTEXT"), false);
    }

    public boolean isTakePicturesFromGallery() {
        return this.prefs.getBoolean(buildUserAppKey("TAKE_PICTURES_FROM_GALLERY"), false);
    }

    public boolean isUploadOnSave() {
        return this.prefs.getBoolean(buildUserAppKey("UPLOAD_ON_SAVE"), false);
    }

    /**
     * Copies the current app's custom settings into preferences, choosing the storage type by key
     * so the typed getters read them correctly.
     */
    @SafeVarargs
    public final void loadCustomSettings(boolean forceAll, List<String>... listedKeys) {
        for (CustomSettings customSettings : CustomSettingsDAO.getInstance().findAllByField("app_d", getAppId().toString(), null)) {
            String key = customSettings.getKey();
            String buildUserAppKey = buildUserAppKey(key);
            boolean contains = this.prefs.contains(buildUserAppKey);
            int overwrite = 0;
            // Only the first list is checked, and it must hold full user-app keys (device and app
            // prefixed), not bare setting names.
            boolean listed = (listedKeys == null || listedKeys.length <= 0) ? false : listedKeys[0].contains(buildUserAppKey);
            // Settings that are forced, not editable or not visible are always reset to the server
            // default. The user's stored choice survives only for editable, visible settings.
            if (forceAll || !(customSettings.isEditable() && customSettings.isVisible())) {
                overwrite = 1;
            }
            // Stored values are kept unless listed, forced or not user-editable
            if (!contains || listed || overwrite != 0) {
                Timber.d("Loading setting %s", key);
                if (key.equals("DOCUMENT_DISPLAY_MODE")) {
                    // Stored as a string to match getDocumentDisplayColumnNumber, which reads it
                    // with getString.
                    this.prefs.edit().putString(buildUserAppKey, customSettings.getDefaultValue()).apply();
                } else if (DAACustomAppSettingKeys.INSTANCE.getIntegerSettings().contains(key)) {
                    this.prefs.edit().putInt(buildUserAppKey, customSettings.getIntegerValue()).apply();
                } else {
                    // Boolean.parseBoolean gives false for anything but "true" in any case, so a
                    // missing or malformed default turns the setting off.
                    this.prefs.edit().putBoolean(buildUserAppKey, Boolean.parseBoolean(customSettings.getDefaultValue())).apply();
                }
            }
        }
    }

    public boolean localizeSubmission() {
        return this.prefs.getBoolean(buildUserAppKey("LOCALIZE_SUBMISSIONS"), true);
    }

    /**
     * Builds all three keys with getDeviceId as the database id and commits them in one apply.
     * Timestamps saved under another database id are left in place.
     */
    public void resetsetLastSynchronizationTimestamps() {
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.remove(buildStructureSyncKey(getPlatformURL(), getDeviceId()));
        edit.remove(buildTaskSyncKey(getPlatformURL(), getDeviceId()));
        edit.remove(buildContextSyncKey(getPlatformURL(), getDeviceId())).apply();
    }

    public void setAlreadySawGSDialog(boolean alreadySaw) {
        this.prefs.edit().putBoolean(buildUserAppKey("already_saw_google_services_dialog"), alreadySaw).apply();
    }

    public void setAlreadySawNetworkDialog(boolean alreadySaw) {
        this.prefs.edit().putBoolean(buildUserAppKey("already_saw_network_dialog"), alreadySaw).apply();
    }

    /**
     * Every key from buildUserAppKey depends on this id, so after a change the getters read that
     * app's values and defaults.
     */
    public void setAppId(Long appId) {
        this.prefs.edit().putLong(CURRENT_APP_ID, appId.longValue()).apply();
    }

    public void setBroadcastSubmissionsServerTime(Long serverTime) {
        this.prefs.edit().putLong(buildUserAppKey("pref_broadcast_submissions_server_time"), serverTime.longValue()).apply();
    }

    public void setBrushSize(int size) {
        this.prefs.edit().putInt(buildUserAppKey("brush_size"), size).apply();
    }

    public void setConnectedUser(long userId) {
        this.prefs.edit().putLong(CONNECTED_USER_ID, userId).apply();
    }

    public void setConnectedUserEmail(@Nullable String email) {
        this.prefs.edit().putString("connected_user_email", email).apply();
    }

    public void setDeviceId(String deviceId) {
        this.prefs.edit().putString(DEVICE_ID, deviceId).apply();
    }

    public void setDocumentLocationDialogShown() {
        this.prefs.edit().putBoolean(buildUserAppKey("shown_document_location_info_dialog"), true).apply();
    }

    public void setItemViewType(DAConstants.VIEW_TYPE viewType) {
        this.prefs.edit().putString(buildUserAppKey("items_view_type"), viewType.toString()).apply();
    }

    public void setLastBackgroundColor(int color) {
        this.prefs.edit().putInt(buildUserAppKey("last_background_color"), color).apply();
    }

    public void setLastBrowsedFolder(String folder) {
        // Null is ignored, so the previous folder is kept rather than cleared.
        if (folder != null) {
            this.prefs.edit().putString(buildUserAppKey("last_browsed_folder"), folder).apply();
        }
    }

    public void setLastBrushColor(int color) {
        this.prefs.edit().putInt(buildUserAppKey("last_brush_color"), color).apply();
    }

    public void setLastContextSynchronizationTimestamp(String timestamp) {
        // Unlike the other timestamp setters this one takes no URL or database id and uses the
        // current platform URL and device id.
        this.prefs.edit().putString(buildContextSyncKey(getPlatformURL(), getDeviceId()), timestamp).apply();
    }

    public void setLastNFCConfig(String config) {
        this.prefs.edit().putString(buildUserAppKey("pref_last_config_nfc"), config).apply();
    }

    public void setLastStructureSynchronizationTimestamp(String platformUrl, String databaseId, String timestamp) {
        this.prefs.edit().putString(buildStructureSyncKey(platformUrl, databaseId), timestamp).apply();
    }

    public void setLastTaskSynchronizationTimestamp(String platformUrl, String databaseId, String timestamp) {
        this.prefs.edit().putString(buildTaskSyncKey(platformUrl, databaseId), timestamp).apply();
    }

    public void setMapsDefaultLayer(int layer) {
        this.prefs.edit().putInt(buildUserAppKey("maps_default_layer"), layer).apply();
    }

    public void setPlatformUrl(String url) {
        this.prefs.edit().putString("platform_url", url).apply();
        // Also sends a custom analytics event whose attribute is the new URL.
        Answers.getInstance().logCustom(new CustomEvent("CustomSettings::setPlatformUrl").putCustomAttribute("url", url));
    }

    public void setStatusFilter(Map<Long, Boolean> map) {
        saveFilterMap(map, buildUserAppKey("pref_status_filter"));
    }

    public void setStructureFilter(Map<Long, Boolean> map) {
        saveFilterMap(map, buildUserAppKey("pref_structure_filter"));
    }

    public void setTaskFilter(Map<String, Boolean> map) {
        // Uses the same JSON object format as getTaskStatusFilter. A null map removes the key, so
        // the next read gives the three default statuses.
        String buildUserAppKey = buildUserAppKey("pref_task_status_filter");
        String stored = null;
        if (map != null) {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, Boolean> entry : map.entrySet()) {
                try {
                    json.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    Timber.i(e);
                }
            }
            stored = json.toString();
        }
        this.prefs.edit().putString(buildUserAppKey, stored).apply();
    }

    public void setTaskFilterTime(long time) {
        this.prefs.edit().putLong(buildUserAppKey("tasks_filter_date"), time).apply();
    }

    public void setTasksFilterType(TaskFilter.FILTER_TYPE filterType) {
        this.prefs.edit().putString(buildUserAppKey("tasks_filter_type"), filterType.toString()).apply();
    }

    public void setUploadOnSave(boolean enabled) {
        this.prefs.edit().putBoolean(buildUserAppKey("UPLOAD_ON_SAVE"), enabled).apply();
    }

    public void setVerticalMetier(DAAVertical vertical) {
        // All four fields go through one editor, and apply is called once at the end of either
        // branch, so the vertical's fields are written or removed together.
        SharedPreferences.Editor edit = this.prefs.edit();
        if (vertical != null) {
            edit.putString("vertical_short", vertical.getShortName());
            edit.putString("vertical_desc", vertical.getDescription());
            edit.putString("vertical_name", vertical.getName());
            edit.putBoolean("vertical_allows_map", vertical.getAllowsMap()).apply();
            return;
        }
        // After removal getVerticalMetier returns empty strings and allows the map, and isLogged
        // is not affected.
        edit.remove("vertical_short");
        edit.remove("vertical_desc");
        edit.remove("vertical_name");
        edit.remove("vertical_allows_map").apply();
    }

    public boolean shouldShowDocumentLocationDialog() {
        // The flag is only ever set to true, so once setDocumentLocationDialogShown runs for this
        // device and app this returns false.
        return !this.prefs.getBoolean(buildUserAppKey("shown_document_location_info_dialog"), false);
    }

    public void updateCurrentVersion(int version) {
        this.prefs.edit().putInt("app_current_version", version).apply();
    }

    public void updatePreviousVersion(int version) {
        this.prefs.edit().putInt("app_previous_version", version).apply();
    }
}
