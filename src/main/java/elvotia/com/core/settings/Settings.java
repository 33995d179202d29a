/*
 * Wraps the app's default SharedPreferences in a lazily created singleton and exposes typed
 * getters and setters for device, login, synchronization, filter, drawing, calendar and NFC
 * preferences. Most per-user values live under keys built by buildUserAppKey, which puts the
 * stored device id and current app id in front of the lowercased name. setDeviceId and setAppId
 * therefore decide which namespace those getters read and write. A few integer defaults come from
 * CustomSettingsDAO records, and loadCustomSettings copies those records into preferences. Sync
 * timestamps use separate keys that combine platform URL and device id, and full-synchro mode
 * makes their getters report no timestamp. Filter maps are stored as JSON strings, and every write
 * uses apply(), so later reads through the same preferences see it at once while disk writing
 * happens in the background.
 */
package elvotia.com.core.settings;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import elvotia.com.core.BaseApplication;
import elvotia.com.core.DCAnalyticsManager;
import elvotia.com.core.R;
import elvotia.com.core.dao.appcustomization.CustomSettingsDAO;
import elvotia.com.core.ui.fieldview.NotificationTypeEnum;
import elvotia.com.core.ui.filter.ItemFilter;
import elvotia.com.core.ui.filter.TaskFilter;
import elvotia.com.core.util.DateUtils;
import elvotia.com.core.util.StringUtils;
import elvotia.com.core.ws.model.Token;
import elvotia.com.core.ws.model.VerticalMetier;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Class for managing the shared preferences
 */
public class Settings {

    /**
     * Values stored and returned by getDocumentFragment and setDocumentFragment; FRAGMENT_LIST is
     * the default when nothing is stored.
     */
    public static final String FRAGMENT_LIST = "fragment_liste";
    public static final String FRAGMENT_MAP = "fragment_map";

    /**
     * Created on the first getInstance call; demoMode is static and separate from the instance, so
     * it can be set before the singleton exists.
     */
    private static Settings instance = null;
    private static boolean demoMode = false;
    private final SharedPreferences preferences;

    private Settings() {
        // Reads the application-wide default preference file, so every caller works on the same
        // store.
        preferences = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getInstance());
    }

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }

    /**
     * Returns null until setDeviceId is called; this value is also the first segment of every
     * user-app key, so while it is null those keys begin with "null_".
     */
    public String getDeviceId() {
        return preferences.getString("device_id", null);
    }

    public void setDeviceId(String devId) {
        preferences.edit().putString("device_id", devId).apply();
    }

    /**
     * Reads the system's ANDROID_ID rather than the stored device_id; the two values are
     * independent of each other.
     */
    public String getDeviceIdentifier() {
        return android.provider.Settings.Secure.getString(BaseApplication.getInstance().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    public String getGCMRegistrationId() {
        return preferences.getString("gcm_registration_id", null);
    }

    public void setGCMRegistrationId(String regId) {
        preferences.edit().putString("gcm_registration_id", regId).apply();
    }

    public void setPlatformUrl(String url) {
        preferences.edit().putString("platform_url", url).apply();
        // Records the URL as a custom analytics event on every call, even when the value is
        // unchanged.
        Answers.getInstance().logCustom(new CustomEvent("CustomSettings::setPlatformUrl").putCustomAttribute("url", url));
    }

    public String getPlatformURL() {
        // In demo mode the stored URL is ignored and a fixed demo endpoint is returned; the sync
        // timestamp keys built from getPlatformURL change with it.
        return isDemoMode() ? "https://api.demo-platform.example" : preferences.getString("platform_url", null);
    }

    /**
     * Held only in memory, not in preferences, so it is false again after the process restarts.
     */
    public static void setIsDemoMode(boolean b) {
        demoMode = b;
    }

    public static boolean isDemoMode() {
        return demoMode;
    }

    public int getCurrentVersion() {
        return preferences.getInt("app_current_version", 0);
    }

    public void updatePreviousVersion(int currentVersion) {
        preferences.edit().putInt("app_previous_version", currentVersion).apply();
    }

    public void updateCurrentVersion(int currentVersion) {
        preferences.edit().putInt("app_current_version", currentVersion).apply();
    }

    public String getClientId() {
        return preferences.getString("Client_Id", "YOUR_CLIENT_ID");
    }

    public void setClientId(String clientId) {
        preferences.edit().putString("Client_Id", clientId).apply();
    }

    public Long getBroadcastSubmissionsServerTime() {
        // While full synchro is on, this reports 0 without erasing the stored server time, which
        // comes back once the flag is cleared.
        return isFullSynchro() ? 0L : preferences.getLong(buildUserAppKey("pref_broadcast_submissions_server_time"), 0L);
    }

    public void setBroadcastSubmissionsServerTime(Long broadcastSubmissionServerTime) {
        preferences.edit().putLong(buildUserAppKey("pref_broadcast_submissions_server_time"), broadcastSubmissionServerTime).apply();
    }

    public String getClientSecret() {
        return preferences.getString("Client_Secret", "YOUR_CLIENT_SECRET");
    }

    public void setClientSecret(String clientSecret) {
        preferences.edit().putString("Client_Secret", clientSecret).apply();
    }

    public void setAppId(Long appId) {
        preferences.edit().putLong("pref_current_app_id", appId).apply();
    }

    /**
     * -1 means no app has been set; buildUserAppKey embeds this value, so keys built before
     * setAppId contain "-1".
     */
    public Long getAppId() {
        return preferences.getLong("pref_current_app_id", -1L);
    }

    public boolean isSynchroContext() {
        // Defaults to true when nothing is stored for this device and app.
        return preferences.getBoolean(buildUserAppKey("SYNCHRO_CONTEXT"), true);
    }

    public void setSynchroContext(boolean p) {
        preferences.edit().putBoolean(buildUserAppKey("SYNCHRO_CONTEXT"), p).apply();
    }

    public boolean localizeSubmission() {
        return preferences.getBoolean(buildUserAppKey("LOCALIZE_SUBMISSIONS"), true);
    }

    public boolean isUploadOnSave() {
        return preferences.getBoolean(buildUserAppKey("UPLOAD_ON_SAVE"), false);
    }

    public boolean isTakePicturesFromGallery() {
        return preferences.getBoolean(buildUserAppKey("TAKE_PICTURES_FROM_GALLERY"), false);
    }

    public boolean isDeleteSubmissionOnUpload() {
        return preferences.getBoolean(buildUserAppKey("DELETE_ITEMS_ON_UPLOAD"), false);
    }

    /**
     * Compares the stored string with each constant's toString; null, unknown or FILTER_ALL
     * strings all yield FILTER_ALL.
     */
    public TaskFilter.FILTER_TYPE getTasksFilterType() {
        String id = preferences.getString(buildUserAppKey("tasks_filter_type"), null);

        if (TaskFilter.FILTER_TYPE.FILTER_DAY.toString().equals(id)) {
            return TaskFilter.FILTER_TYPE.FILTER_DAY;
        }
        if (TaskFilter.FILTER_TYPE.FILTER_WEEK.toString().equals(id)) {
            return TaskFilter.FILTER_TYPE.FILTER_WEEK;
        }
        if (TaskFilter.FILTER_TYPE.FILTER_MONTH.toString().equals(id)) {
            return TaskFilter.FILTER_TYPE.FILTER_MONTH;
        } else {
            return TaskFilter.FILTER_TYPE.FILTER_ALL;
        }
    }

    public void setTasksFilterType(TaskFilter.FILTER_TYPE type) {
        preferences.edit().putString(buildUserAppKey("tasks_filter_type"), type.toString()).apply();
    }

    public long getTaskFilterTime() {
        // The default is the current time passed through DateUtils.localToSameUTC and is computed
        // on each call, so an unset filter follows the clock.
        return preferences.getLong(buildUserAppKey("tasks_filter_date"), DateUtils.localToSameUTC(System.currentTimeMillis()));
    }

    public void setTaskFilterTime(long time) {
        preferences.edit().putLong(buildUserAppKey("tasks_filter_date"), time).apply();
    }

    public boolean isAlreadySawGSDialog() {
        return preferences.getBoolean(buildUserAppKey("already_saw_google_services_dialog"), false);
    }

    public void setAlreadySawGSDialog(boolean b) {
        preferences.edit().putBoolean(buildUserAppKey("already_saw_google_services_dialog"), b).apply();
    }

    public boolean isAlreadySawNetworkDialog() {
        return preferences.getBoolean(buildUserAppKey("already_saw_network_dialog"), false);
    }

    public void setAlreadySawNetworkDialog(boolean b) {
        preferences.edit().putBoolean(buildUserAppKey("already_saw_network_dialog"), b).apply();
    }

    public ItemFilter.VIEW_TYPE getItemsViewType() {
        String id = preferences.getString(buildUserAppKey("items_view_type"), null);
        // Unset or unrecognized values fall back to SIMPLE_VIEW.
        if (ItemFilter.VIEW_TYPE.MIXED_VIEW.toString().equals(id)) {
            return ItemFilter.VIEW_TYPE.MIXED_VIEW;
        }
        if (ItemFilter.VIEW_TYPE.GRID_VIEW.toString().equals(id)) {
            return ItemFilter.VIEW_TYPE.GRID_VIEW;
        }
        return ItemFilter.VIEW_TYPE.SIMPLE_VIEW;
    }

    public void setItemViewType(ItemFilter.VIEW_TYPE type) {
        preferences.edit().putString(buildUserAppKey("items_view_type"), type.toString()).apply();
    }

    public ItemFilter.VIEW_TYPE getDetailItemsViewType() {
        // Only MIXED_VIEW is recognized here; any other stored value, GRID_VIEW included, reads
        // back as SIMPLE_VIEW.
        String id = preferences.getString(buildUserAppKey("pref_detail_view_type"), null);
        if (ItemFilter.VIEW_TYPE.MIXED_VIEW.toString().equals(id)) {
            return ItemFilter.VIEW_TYPE.MIXED_VIEW;
        }
        return ItemFilter.VIEW_TYPE.SIMPLE_VIEW;
    }

    public void setDetailItemsViewType(ItemFilter.VIEW_TYPE type) {
        preferences.edit().putString(buildUserAppKey("pref_detail_view_type"), type.toString()).apply();
    }

    /**
     * Returns an empty string when no password is stored for this device and app.
     */
    public String getAdminPassword() {
        return preferences.getString(buildUserAppKey("password"), "");
    }

    public boolean isAdminPasswordEnabled() {
        return preferences.getBoolean(buildUserAppKey("password_enabled"), false);
    }

    public void setAdminPasswordEnabled(boolean adminPasswordEnabled) {
        preferences.edit().putBoolean(buildUserAppKey("password_enabled"), adminPasswordEnabled).apply();
    }

    public int getBrushSize() {
        return preferences.getInt(buildUserAppKey("brush_size"), 10);
    }

    public void setBrushSize(int brushSize) {
        preferences.edit().putInt(buildUserAppKey("brush_size"), brushSize).apply();
    }

    public int getLastBrushColor() {
        return preferences.getInt(buildUserAppKey("last_brush_color"), Color.BLACK);
    }

    public void setLastBrushColor(int color) {
        preferences.edit().putInt(buildUserAppKey("last_brush_color"), color).apply();
    }

    public int getLastBackgroundColor() {
        return preferences.getInt(buildUserAppKey("last_background_color"), Color.WHITE);
    }

    public void setLastBackgroundColor(int color) {
        preferences.edit().putInt(buildUserAppKey("last_background_color"), color).apply();
    }

    public int getDocumentDisplayColumnNumber() {
        // The value is stored as a string (loadCustomSettings writes this key with putString), so
        // it is parsed here; "3" gives 3, while "abc" leaves 1.
        int columnNumber = 1;
        try {
            columnNumber = Integer.valueOf(preferences.getString(buildUserAppKey("DOCUMENT_DISPLAY_MODE"), "1"));
        } catch (NumberFormatException e) {
            // Exception ignored, we keep the default value of 1
        }
        return columnNumber;
    }

    public int getSubmissionConservationPeriodInDays() {
        return getIntSetting("SUBMISSION_CONSERVATION_PERIOD_IN_DAYS", 30);
    }

    public int getFutureTasksSyncPeriodInDays() {
        return getIntSetting("FUTURE_TASKS_SYNC_PERIOD_IN_DAYS", 30);
    }

    public int getUnfinishedPastTasksSyncPeriodInDays() {
        return getIntSetting("UNFINISHED_PAST_TASKS_SYNC_PERIOD_IN_DAYS", 7);
    }

    public int getFinishedPastTasksSyncPeriodInDays() {
        return getIntSetting("FINISHED_TASKS_CONSERVATION_PERIOD_IN_DAYS", 14);
    }

    /**
     * Precedence: a value stored in preferences wins, then the CustomSettings record's default for
     * the current app, then the literal passed in. Example: no stored value and a record default
     * of "45" give 45; a record default of "x" leaves the passed 30.
     */
    private int getIntSetting(String settingType, int defaultValue) {
        CustomSettings setting = CustomSettingsDAO.getInstance().findSetting(getAppId(), settingType);
        if (setting != null) {
            try {
                defaultValue = Integer.parseInt(setting.getDefaultValue());
            } catch (NumberFormatException e) {
                // In case the number is invalid, keep default value
            }
        }
        // buildUserAppKey lowercases settingType, so the uppercase names used above and the keys
        // written by loadCustomSettings resolve to the same entry.
        return preferences.getInt(buildUserAppKey(settingType), defaultValue);
    }

    public int getTheme() {
        // Always returns the same style; no preference is consulted.
        return R.style.ElvotiaAirDefaultTheme;
    }

    public int getMapsDefaultLayer() {
        return preferences.getInt(buildUserAppKey("maps_default_layer"), 1);
    }

    public void setMapsDefaultLayer(int p) {
        preferences.edit().putInt(buildUserAppKey("maps_default_layer"), p).apply();
    }

    public boolean isDocumentPageNavigationEnabled() {
        return preferences.getBoolean(buildUserAppKey("DOCUMENT_PAGE_NAVIGATION"), true);
    }

    /**
     * The key includes platform URL and device id so that timestamps for different servers or
     * devices don't overwrite each other.
     */
    private String buildStructureSyncKey(String url, String deviceId) {
        return "LASTSTRUCTSYNC_" + StringUtils.safe(url) + "_" + StringUtils.safe(deviceId);
    }

    /**
     * Uses the current platform URL, unlike the task variant, which takes the URL as an argument.
     * Returns null during full synchro and "0" when never synchronized, so callers can tell the
     * two cases apart.
     */
    public String getLastStructureSynchronizationTimestamp(String deviceId) {
        String value = null;
        if (!isFullSynchro()) {
            value = preferences.getString(buildStructureSyncKey(getPlatformURL(), deviceId), "0");
        }
        return value;
    }

    public void setLastStructureSynchronizationTimestamp(String url, String deviceId, String date) {
        preferences.edit().putString(buildStructureSyncKey(url, deviceId), date).apply();
    }

    private String buildTaskSyncKey(String url, String deviceId) {
        return "LASTTASKSYNC_" + StringUtils.safe(url) + "_" + StringUtils.safe(deviceId);
    }

    /**
     * Same contract as the structure timestamp: null during full synchro, "0" when nothing has
     * been stored.
     */
    public String getLastTaskSynchronizationTimestamp(String url, String deviceId) {
        String value = null;
        if (!isFullSynchro()) {
            value = preferences.getString(buildTaskSyncKey(url, deviceId), "0");
        }
        return value;
    }

    public void setLastTaskSynchronizationTimestamp(String url, String deviceId, String date) {
        preferences.edit().putString(buildTaskSyncKey(url, deviceId), date).apply();
    }

    /**
     * Batches the three removals in one editor and applies once, on the last call. The keys use
     * the current platform URL and device id, so timestamps saved under another URL remain.
     */
    public void resetsetLastSynchronizationTimestamps() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(buildStructureSyncKey(getPlatformURL(), getDeviceId())); // Timestamp from structure synchro only
        editor.remove(buildTaskSyncKey(getPlatformURL(), getDeviceId())); // Timestamp from task synchro only
        editor.remove(buildContextSyncKey(getPlatformURL(), getDeviceId())).apply(); // Timestamp from context synchro only
    }

    private String buildContextSyncKey(String url, String deviceId) {
        return "LASTCONTEXTSYNC_" + StringUtils.safe(url) + "_" + StringUtils.safe(deviceId);
    }

    /**
     * The key uses the current URL and device id, so getLastContextSynchronizationTimestamp finds
     * it only when called with those same values. Unlike the other two timestamps, this one is not
     * hidden during full synchro.
     */
    public void setLastContextSynchronizationTimestamp(String date) {
        preferences.edit().putString(buildContextSyncKey(getPlatformURL(), getDeviceId()), date).apply();
    }

    public String getLastContextSynchronizationTimestamp(String url, String deviceId) {
        return preferences.getString(buildContextSyncKey(url, deviceId), "0");
    }

    public boolean isDocumentSearchEnabled() {
        return preferences.getBoolean(buildUserAppKey("ENABLE_SEARCH"), false);
    }

    public boolean isLocalCalendarSynchronizationEnabled() {
        return preferences.getBoolean(buildUserAppKey("synchronizeWithLocalCalendar"), false);
    }

    public void setLocalCalendarSynchronizationEnabled(boolean val) {
        preferences.edit().putBoolean(buildUserAppKey("synchronizeWithLocalCalendar"), val).apply();
    }

    public boolean isCalendarNotificationEnabled() {
        return preferences.getBoolean(buildUserAppKey("taskCalendarNotification"), false);
    }

    public void setCalendarNotificationEnabled(boolean val) {
        preferences.edit().putBoolean(buildUserAppKey("taskCalendarNotification"), val).apply();
    }

    public NotificationTypeEnum getCalendarNotificationType() {
        // The type is stored by ordinal, so reordering NotificationTypeEnum's constants changes
        // what stored values mean; the default 0 is the first constant.
        int idx = preferences.getInt(buildUserAppKey("calendarNotificationType"), 0);
        return NotificationTypeEnum.values()[idx];
    }

    public int getCalendarReminderTime() {
        return preferences.getInt(buildUserAppKey("calendarReminderTime"), 10);
    }

    public long getCurrentCalendarId() {
        return preferences.getLong(buildUserAppKey("currentCalendarId"), -1L);
    }

    public void setCurrentCalendarId(Long calendarId) {
        preferences.edit().putLong(buildUserAppKey("currentCalendarId"), calendarId).apply();
    }

    public void setCalendarNotificationType(NotificationTypeEnum type) {
        preferences.edit().putInt(buildUserAppKey("calendarNotificationType"), type.ordinal()).apply();
    }

    public void setCalendarReminderTime(int time) {
        preferences.edit().putInt(buildUserAppKey("calendarReminderTime"), time).apply();
    }

    public boolean isGPSTrackingEnabled() {
        return preferences.getBoolean(buildUserAppKey("gpsTrackingEnabled"), true);
    }

    public boolean areGridModeAddRemoveButtonsEnabled() {
        return preferences.getBoolean(buildUserAppKey("grid_mode_add_remove_controls"), true);
    }

    public void setLastBrowsedFolder(String lastBrowsedFolder) {
        // Null is ignored rather than clearing the entry, so the previously stored folder is kept.
        if (lastBrowsedFolder != null) {
            preferences.edit().putString(buildUserAppKey("last_browsed_folder"), lastBrowsedFolder).apply();
        }
    }

    public String getLastBrowsedFolder() {
        return preferences.getString(buildUserAppKey("last_browsed_folder"), "");
    }

    public boolean isForceUploadEnabled() {
        return preferences.getBoolean(buildUserAppKey("FORCE_UPLOAD_ENABLED"), false);
    }

    /**
     * Private flag read by the timestamp getters and by getBroadcastSubmissionsServerTime; it is
     * set only through enableSynchroFull.
     */
    private boolean isFullSynchro() {
        return preferences.getBoolean(buildUserAppKey("IS_SYNCHRO_FULL"), false);
    }

    public void enableSynchroFull(boolean b) {
        preferences.edit().putBoolean(buildUserAppKey("IS_SYNCHRO_FULL"), b).apply();
        // Sends an analytics event with the new value and device id on every call, whether
        // enabling or disabling.
        DCAnalyticsManager.sendEvent("ANALYTICS_ENABLE_FULL_SYNCHRO", String.valueOf(b), getDeviceId());
    }


    public Token getToken() {
        // Always returns a new non-null Token; missing values come back as empty strings rather
        // than null.
        Token t = new Token();
        t.setAccessToken(preferences.getString("elvotia_access_token", ""));
        t.setRefreshToken(preferences.getString("elvotia_refresh_token", ""));
        return t;
    }

    public void setToken(Token t) {
        SharedPreferences.Editor prefs = preferences.edit();
        // Passing null to putString removes the key in SharedPreferences, so after a null token
        // getToken returns empty strings.
        if (t == null) {
            prefs.putString("elvotia_access_token", null);
            prefs.putString("elvotia_refresh_token", null).apply();
        } else {
            prefs.putString("elvotia_access_token", t.getAccessToken());
            prefs.putString("elvotia_refresh_token", t.getRefreshToken()).apply();
        }
    }

    public void setConnectedUser(long p) {
        preferences.edit().putLong("connected_user_id", p).apply();
    }

    public long getConnectedUser() {
        // -1 means no connected user; isLogged checks for this value.
        return preferences.getLong("connected_user_id", -1);
    }

    public void setVerticalMetier(VerticalMetier p) {
        SharedPreferences.Editor prefs = preferences.edit();
        if (p != null) {
            prefs.putString("vertical_short", p.getShortName());
            prefs.putString("vertical_desc", p.getDescription());
            // All three strings are written through one editor and applied together.
            prefs.putString("vertical_name", p.getName()).apply();
        } else {
            prefs.putString("vertical_short", null);
            prefs.putString("vertical_desc", null);
            prefs.putString("vertical_name", null).apply();
        }
    }

    public VerticalMetier getVerticalMetier() {
        // Constructor arguments are name, short name, description; missing values become empty
        // strings, so this never returns null.
        return new VerticalMetier(preferences.getString("vertical_name", ""), preferences.getString("vertical_short", ""), preferences.getString("vertical_desc", ""));
    }

    public String getDocumentFragment() {
        return preferences.getString(buildUserAppKey("pref_doc_fragment"), FRAGMENT_LIST);
    }

    public void setDocumentFragment(String name) {
        preferences.edit().putString(buildUserAppKey("pref_doc_fragment"), name).apply();
    }

    public Map<Long, Boolean> getStatusFilterPref() {
        // Returns null when nothing is stored, unlike getTaskStatusFilter, which supplies
        // defaults.
        return loadLongBooleanMap(buildUserAppKey("pref_status_filter"));
    }

    public void setStatusFilter(Map<Long, Boolean> map) {
        saveLongBooleanMap(map, buildUserAppKey("pref_status_filter"));
    }

    public Map<Long, Boolean> getStructureFilterPref() {
        return loadLongBooleanMap(buildUserAppKey("pref_structure_filter"));
    }

    public void setStructureFilter(Map<Long, Boolean> map) {
        saveLongBooleanMap(map, buildUserAppKey("pref_structure_filter"));
    }

    public HashMap<String, Boolean> getTaskStatusFilter() {
        return loadStringBooleanMap(buildUserAppKey("pref_task_status_filter"));
    }

    public void setTaskFilter(Map<String, Boolean> map) {
        saveStringBooleanMap(map, buildUserAppKey("pref_task_status_filter"));
    }

    /**
     * Serializes the map as a JSON object with decimal-string keys, e.g. {5=true, 12=false}
     * becomes {"5":true,"12":false}. A null map stores null, which removes the preference so the
     * matching getter returns null again. Entries that JSONObject rejects are skipped.
     */
    private void saveLongBooleanMap(Map<Long, Boolean> map, String prefName) {
        String value = null;

        if (map != null) {
            JSONObject obj = new JSONObject();
            Iterator<Map.Entry<Long, Boolean>> it = map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Long, Boolean> entry = it.next();
                try {
                    obj.put(entry.getKey().toString(), entry.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            value = obj.toString();
        }
        preferences.edit().putString(prefName, value).apply();
    }

    /**
     * Same scheme as saveLongBooleanMap but keeps the string keys as they are.
     */
    private void saveStringBooleanMap(Map<String, Boolean> map, String prefName) {
        String value = null;

        if (map != null) {
            JSONObject obj = new JSONObject();
            Iterator<Map.Entry<String, Boolean>> it = map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Boolean> entry = it.next();
                try {
                    obj.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            value = obj.toString();
        }
        preferences.edit().putString(prefName, value).apply();
    }

    /**
     * Parses each key back to a long. A malformed key or a non-boolean value ends the loop, and
     * the entries read so far are returned.
     */
    private Map<Long, Boolean> loadLongBooleanMap(String prefName) {
        Map<Long, Boolean> returnedMap = null;
        String value = preferences.getString(prefName, null);

        if (value != null) {
            returnedMap = new HashMap<>();

            try {
                JSONObject obj = new JSONObject(value);
                Iterator<String> keys = obj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    returnedMap.put(Long.parseLong(key), (Boolean) obj.get(key));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return returnedMap;
    }

    private HashMap<String, Boolean> loadStringBooleanMap(String prefName) {
        // When nothing is stored, the three task statuses default to true. A stored map replaces
        // them entirely, so statuses missing from it are missing from the result, and a parse
        // error leaves a partial map.
        HashMap<String, Boolean> returnedMap = new HashMap<String, Boolean>();
        String value = preferences.getString(prefName, null);

        if (value == null) {
            returnedMap.put("active", true);
            returnedMap.put("in_progress", true);
            returnedMap.put("completed", true);
        } else {
            try {
                JSONObject obj = new JSONObject(value);
                Iterator<String> keys = obj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    returnedMap.put(key, (Boolean) obj.get(key));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return returnedMap;
    }

    /**
     * Requires a non-empty access token, a stored device id and a connected user id other than -1;
     * the refresh token is not checked.
     */
    public boolean isLogged() {
        Token t = getToken();
        long connectedUser = getConnectedUser();
        String deviceId = getDeviceId();
        VerticalMetier vertical = getVerticalMetier();
        return t != null && t.getAccessToken() != null && !t.getAccessToken().isEmpty() && deviceId != null && vertical != null && connectedUser != -1l;
    }

    public String getLastConfigNfc() {
        return preferences.getString(buildUserAppKey("pref_last_config_nfc"), null);
    }

    public void setLastNFCConfig(String str) {
        preferences.edit().putString(buildUserAppKey("pref_last_config_nfc"), str).apply();
    }

    /**
     * Example: device id "abc", app id 7 and name "UPLOAD_ON_SAVE" give "abc_7_upload_on_save".
     * Changing the device id or app id points every per-user getter at a different set of keys.
     */
    public String buildUserAppKey(final String p) {
        return getDeviceId() + "_" + getAppId() + "_" + p.toLowerCase();
    }

    /**
     * Reverses buildUserAppKey by stripping the device id, a separator, the app id and another
     * separator, then uppercasing: "abc_7_upload_on_save" gives "UPLOAD_ON_SAVE". replaceFirst
     * treats both ids as regular expressions.
     */
    public String getKeyFromUserAppKey(final String s) {
        return s.replaceFirst(getDeviceId(), "").substring(1).replaceFirst(getAppId().toString(), "").substring(1).toUpperCase();
    }

    /**
     * The varargs parameter acts as an optional list; only the first list is consulted, and it
     * must hold full user-app keys, not bare setting names.
     */
    @SafeVarargs
    public final void loadCustomSettings(final boolean forceFullLoading, final List<String>... modifiedSettings) {
        for (final CustomSettings p : CustomSettingsDAO.getInstance().findAllByField("app_d", getAppId().toString(), null)) {
            final String key = p.getKey();
            final String uakey = buildUserAppKey(key);
            boolean containsKey = preferences.contains(uakey);
            boolean isModified = modifiedSettings != null && modifiedSettings.length > 0 && modifiedSettings[0].contains(uakey);
            // forceFullLoading makes this false, so every record is rewritten. Otherwise an
            // editable, visible setting keeps the user's stored value unless it is missing or
            // listed as modified.
            boolean isEditableAndVisible = !forceFullLoading && p.isEditable() && p.isVisible();

            // Update preference if a full loading is forced, if the parameter is not editable or visible, if it doesn't exist yet, or if it has been modified
            if (!containsKey || isModified || !isEditableAndVisible) {
                Timber.d("Loading setting " + key);

                // The storage type depends on the key. DOCUMENT_DISPLAY_MODE is stored as a
                // string, which getDocumentDisplayColumnNumber reads with getString. Keys in
                // CustomSettings.integerSettingKeys are stored as ints. All others are stored as
                // booleans, where any default other than "true" (in any case) becomes false.
                if (key.equals("DOCUMENT_DISPLAY_MODE")) {
                    preferences.edit().putString(uakey, p.getDefaultValue()).apply();
                } else if (CustomSettings.integerSettingKeys.contains(key)) {
                    preferences.edit().putInt(uakey, p.getDefaultValueAsInt()).apply();
                } else {
                    preferences.edit().putBoolean(uakey, Boolean.parseBoolean(p.getDefaultValue())).apply();
                }
            }
        }
    }

    public Long getNFCTimeValidity() {
        // Returns 120000 when nothing is stored for this device and app.
        return preferences.getLong(buildUserAppKey("nfc_validity_time"), 120000L);
    }

    public long getLastTaskNotification() {
        // 0 when no notification time has been recorded for this device and app.
        return preferences.getLong(buildUserAppKey("pref_last_last_notif"), 0L);
    }

    public void setLastTaskNotification(long d) {
        preferences.edit().putLong(buildUserAppKey("pref_last_last_notif"), d).apply();
    }
}
