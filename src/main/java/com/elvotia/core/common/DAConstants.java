/*
 * Holds app-wide constants and a few helpers, and cannot be instantiated. It contains URI
 * parameter names, intent and bundle keys, request codes, default sync and retention periods in
 * days, shared date formats, and lookup maps. The lookup maps are filled in static blocks. Static
 * fields and blocks run top to bottom while the class loads. As a result, USER_AGENT calls
 * getBuildConfigValue, which reflects on the application module's BuildConfig, the first time any
 * member here is touched.
 */
package com.elvotia.core.common;

import android.Manifest;
import android.os.Build;
import android.support.v4.util.SimpleArrayMap;

import com.elvotia.core.R;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Locale;

import okhttp3.internal.Version;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;

import timber.log.Timber;

public final class DAConstants {

    /**
     * Throwing here blocks instantiation, even through reflection.
     */
    private DAConstants() {
        throw new AssertionError();
    }

    public enum VIEW_TYPE {
        MIXED_VIEW,
        LIST_VIEW,
        GRID_VIEW
    }

    /**
     * URI scheme string; the constants that follow are parameter names used alongside it.
     */
    public static final String ELVOTIA_AIR_URI_SCHEME = "elvotia-air";
    public static final String ELVOTIA_AIR_URI_PARAM_ID_STRUCTURE = "id_structure";
    public static final String ELVOTIA_AIR_URI_PARAM_ID_FILTER = "filter";
    public static final String ELVOTIA_AIR_URI_PARAM_URL = "url";
    public static final String ELVOTIA_AIR_URI_PARAM_VIEW = "view";
    public static final String ELVOTIA_AIR_URI_PARAM_MY_SUBMISSION = "my_submission";
    public static final String ELVOTIA_AIR_URI_PARAM_MY_TASKS = "my_tasks";
    public static final String ELVOTIA_AIR_URI_PARAM_ASSIGNED_TO_ME = "assignedToUser";

    public static final String ELVOTIA_SUPPORT_MAIL = "support@company.example";
    /**
     * Key of the stored last sync date. The limit that follows is computed in int arithmetic: 24 ×
     * 3600 × 1000 = 86,400,000, well within int range before it widens to long.
     */
    public static final String PREF_LAST_SYNC_DATE = "PREF_LAST_SYNC_DATE";
    //24 * 3600 * 1000 miliseconds = 1 jour
    public static final long PREF_LAST_SYNC_DATE_LIMIT = 24 * 3600 * 1000;
    public static final String KEY_RELATION_COUNTABLE_SEARCH_ACTIVITY_DOCUMENTS_ID_RESULT = "KEY_RELATION_COUNTABLE_SEARCH_ACTIVITY_DOCUMENTS_ID_RESULT";
    public static final String KEY_RELATION_COUNTABLE_SEARCH_ACTIVITY_DOCUMENT_ID = "KEY_RELATION_COUNTABLE_SEARCH_ACTIVITY_DOCUMENT_ID";
    public static final String KEY_RELATION_COUNTABLE_SEARCH_ACTIVITY_STRUCTURES_ID = "KEY_RELATION_COUNTABLE_SEARCH_ACTIVITY_STRUCTURES_ID";
    public static final String KEY_RELATION_COUNTABLE_SEARCH_ACTIVITY_STRUCTURE_FIELD_ID = "KEY_RELATION_COUNTABLE_SEARCH_ACTIVITY_STRUCTURE_FIELD_ID";
    public static final String KEY_MULTIPLE_RELATIONS_ID = "KEY_MULTIPLE_RELATIONS_ID";

    public static final String KEY_MARKDOWN_ACTIVITY_TEXT = "KEY_MARKDOWN_ACTIVITY_TEXT";
    public static final String KEY_MARKDOWN_ACTIVITY_LINE_ID = "KEY_MARKDOWN_ACTIVITY_LINE_ID";
    public static final String KEY_MARKDOWN_ACTIVITY_BUNDLE_TEXT = "KEY_MARKDOWN_ACTIVITY_BUNDLE_TEXT";
    public static final String KEY_MARKDOWN_ACTIVITY_BUNDLE_LINE_ID = "KEY_MARKDOWN_ACTIVITY_BUNDLE_LINE_ID";
    public static final String KEY_MARKDOWN_ACTIVITY_BUNDLE_PREFILL_VALUE = "KEY_MARKDOWN_ACTIVITY_BUNDLE_PREFILL_VALUE";
    public static final String KEY_MARKDOWN_ACTIVITY_BUNDLE_AUTOFILL = "KEY_MARKDOWN_ACTIVITY_BUNDLE_AUTOFILL";

    public static final String KEY_MARKDOWN_ACTIVITY_BUNDLE_STRUCTURE_FIELD_ID = "KEY_MARKDOWN_ACTIVITY_BUNDLE_STRUCTURE_FIELD_ID";
    public static final String KEY_MARKDOWN_ACTIVITY_STRUCTURE_FIELD_ID = "KEY_MARKDOWN_ACTIVITY_STRUCTURE_FIELD_ID";

    /**
     * The two request codes differ, so a result handler that matches on the code can tell them
     * apart.
     */
    public static final int DOCUMENT_ACTIVITY_DETAILS_REQUEST_CODE = 2001;
    public static final int STRING_FIELD_VIEW_MARKDOWN_REQUEST_CODE = 2000;

    /**
     * Capacity 3 matches the three entries. SimpleArrayMap accepts a null key, so get("0") gives
     * FALSE, get("1") gives TRUE and get(null) gives null; any other string is absent and also
     * gives null.
     */
    public static final SimpleArrayMap<String, Boolean> TRI_STATE_BOOLEAN = new SimpleArrayMap<>(3);

    static {
        TRI_STATE_BOOLEAN.put("0", Boolean.FALSE);
        TRI_STATE_BOOLEAN.put("1", Boolean.TRUE);
        TRI_STATE_BOOLEAN.put(null, null);
    }

    /**
     * The broadcast default of 0 is the value BgTasksService writes back after each task.
     */
    public static final long DEFAULT_TIMESTAMP = 1;
    public static final long DEFAULT_TIMESTAMP_FOR_BROADCAST_FUN = 0;
    public static final int SUBMISSION_TYPE_SUBMISSION = 0;
    public static final int SUBMISSION_TYPE_TASK_MODEL = 1;

    public static final String PARAM_STRUCTURE_FIELD_ID = "sf_id";
    public static final String PARAM_DOCUMENT_ID = "doc_id";

    /**
     * All four periods are counted in days.
     */
    public static final int DEFAULT_FUTURE_TASKS_SYNC_PERIOD_IN_DAYS = 30;
    public static final int DEFAULT_UNFINISHED_PAST_TASKS_SYNC_PERIOD_IN_DAYS = 7;
    public static final int DEFAULT_SUBMISSION_CONSERVATION_PERIOD_IN_DAYS = 30;
    public static final int DEFAULT_FINISHED_TASKS_CONSERVATION_PERIOD_IN_DAYS = 14;

    /**
     * Sentinel for a version that is not known.
     */
    public static final int UNKNOWN_VERSION = -1;

    public static final String KEY_STRUCTURE_IS_TOP_LEVEL = "KEY_STRUCTURE_IS_TOP_LEVEL";
    public static final String KEY_NFC_MODEL = "nfc_model";
    public static final String KEY_NFC_PREVIOUS_STEP = "KEY_NFC_PREVIOUS_STEP";
    public static final String KEY_NFC_EXISTING_TAG = "existing_tag";

    /**
     * Each format takes the default locale once, at class load, so month names follow the device
     * locale at that moment. For example, "d MMMM yyyy HH:mm" prints the day without a leading
     * zero, the full month name and a 24-hour time. These instances are shared static objects.
     */
    public static final SimpleDateFormat DATETIME_FORMAT = new SimpleDateFormat("d MMMM yyyy HH:mm", Locale.getDefault());
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());
    public static final SimpleDateFormat EXIF_DATE_FORMAT = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault());

    /**
     * Boxed sentinel id.
     */
    public static final Long UNKNOWN_ID = -1L;

    public static final String CUSTOM_APP_IMAGES_ASPECT_FIT = "fit";

    /**
     * Package-private map from a permission name to the string resource shown for it; capacity 3
     * for the three entries.
     */
    static final SimpleArrayMap<String, Integer> permissionMessages = new SimpleArrayMap<>(3);

    static {
        permissionMessages.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.activity_base_generic_permission_storage);
        permissionMessages.put(Manifest.permission.CAMERA, R.string.activity_base_generic_permission_camera);
        permissionMessages.put(Manifest.permission.ACCESS_FINE_LOCATION, R.string.activity_base_generic_permission_location);
    }

    /**
     * Takes the current wall-clock time in UTC and attaches the UTC zone again, so the conversion
     * yields the current instant as whole epoch seconds, returned boxed.
     */
    public static Long getNowInSeconds() {
        LocalDateTime nowDateTime = LocalDateTime.now(ZoneId.of("UTC"));
        return ZonedDateTime.of(nowDateTime, ZoneId.of("UTC")).toInstant().getEpochSecond();
    }

    /**
     * Reads a public static field, so get is called with a null receiver. A missing class, a
     * missing field or denied access is logged and turned into a null return.
     */
    public static Object getBuildConfigValue(String fieldName) {
        try {
            // BuildConfig of the application module, read by reflection
            Class<?> clazz = Class.forName("com.elvotia.air.BuildConfig");
            // getField finds public fields only.
            Field field = clazz.getField(fieldName);
            return field.get(null);
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
            Timber.e(e, "%s while getBuildConfigValue", e.getClass().getName());
            return null;
        }
    }

    /**
     * Built once, at class load. If the VERSION_CODE lookup returns null, the concatenation
     * inserts the text "null" after "FieldApp/". The rest is OkHttp's own user-agent string and
     * the Android release name.
     */
    public static final String USER_AGENT = "FieldApp/" + getBuildConfigValue("VERSION_CODE") + " " + Version.userAgent() + " Android/" + Build.VERSION.RELEASE;

    /**
     * Company codes mapped to their API base URL.
     */
    public static final SimpleArrayMap<String, String> COMPANY_CODES_MAP = new SimpleArrayMap<>();

    static {
        // Maps a company code to its API base URL; a code not listed here gives null from get.
        COMPANY_CODES_MAP.put("dev", "https://api-dev.service.example");
        COMPANY_CODES_MAP.put("feature", "https://api-feature.service.example");
        COMPANY_CODES_MAP.put("staging", "https://api-eu-staging.service.example");
        COMPANY_CODES_MAP.put("staging-asia", "https://api-asia-staging.service.example");
        COMPANY_CODES_MAP.put("chalhoub", "https://api-client-one.service.example");
        COMPANY_CODES_MAP.put("spie", "https://api-client-two.service.example");
        COMPANY_CODES_MAP.put("qualiconsult", "https://api-v3.client-three.example");
    }

    /**
     * Zone id string, the same value that getNowInSeconds passes to ZoneId.of.
     */
    public static final String ELVOTIA_AIR_PLATFORM_TIMEZONE = "UTC";
    /**
     * Sentry DSN
     */
    public static final String ELVOTIA_SENTRY_DSN = "https://SENTRY_PUBLIC_KEY@sentry.service.example/18";
    /**
     * Intent action name string.
     */
    public static final String ACTION_LAUNCH_DEMO = "ACTION_LAUNCH_DEMO";

}
