/*
 * Holds shared constants: request codes, ids, intent and bundle keys, URI scheme parts, sync and
 * conservation periods, and defaults. The class cannot be instantiated. Its one method,
 * getBuildConfigValue, reads a public static field by name from a BuildConfig class through
 * reflection.
 */
package elvotia.com.core;

import java.lang.reflect.Field;

public final class DAConstants {

	// GLOBAL SETTINGS
	public static final int DOCUMENT_ACTIVITY_DETAILS_REQUEST_CODE = 1;

	/**
	 * A boxed Long, so it must be compared with equals rather than ==.
	 */
	public static final Long UNKNOWN_ID = -1L;

	/**
	 * Type of structured (document) submission
	 */
	public static final int SUBMISSION_TYPE_SUBMISSION = 0;
	/**
	 * Submission types distinguish a plain submission (0) from a task model (1).
	 */
	public static final int SUBMISSION_TYPE_TASK_MODEL = 1;
	public static final int UNKNOWN_VERSION = -1;

	private DAConstants() {
		// Throwing here also blocks instantiation through reflection, not only through a normal
		// call.
		throw new AssertionError();
	}

	/**
	 * Returns the field's value as Object, so the caller has to cast it. field.get(null) works
	 * only for static fields, and getField finds only public ones. When the class or field is
	 * missing or cannot be accessed, the error goes to DCExceptionManager and null is returned;
	 * for example, an unknown field name raises NoSuchFieldException and yields null.
	 */
	public static Object getBuildConfigValue(String fieldName) {
		Object value = null;
		try {
			Class<?> clazz = Class.forName("com.elvotia.air.BuildConfig");
			Field field = clazz.getField(fieldName);
			value = field.get(null);
		} catch (ClassNotFoundException e) {
			DCExceptionManager.exception(e);
		} catch (NoSuchFieldException e) {
			DCExceptionManager.exception(e);
		} catch (IllegalAccessException e) {
			DCExceptionManager.exception(e);
		}

		return value;
	}

	// Constant used to remember last synchronization date/time
	public static final String PREF_LAST_SYNC_DATE = "PREF_LAST_SYNC_DATE";

	/**
	 * Each of these extra keys has its own constant name as its string value.
	 */
	public static final String KEY_RELATION_COUNTABLE_SEARCH_ACTIVITY_STRUCTURE_FIELD_ID = "KEY_RELATION_COUNTABLE_SEARCH_ACTIVITY_STRUCTURE_FIELD_ID";
	public static final String KEY_RELATION_COUNTABLE_SEARCH_ACTIVITY_DOCUMENT_ID = "KEY_RELATION_COUNTABLE_SEARCH_ACTIVITY_DOCUMENT_ID";
	public static final String KEY_RELATION_COUNTABLE_SEARCH_ACTIVITY_DOCUMENTS_ID_RESULT = "KEY_RELATION_COUNTABLE_SEARCH_ACTIVITY_DOCUMENTS_ID_RESULT";
	public static final String KEY_RELATION_COUNTABLE_SEARCH_ACTIVITY_STRUCTURES_ID = "KEY_RELATION_COUNTABLE_SEARCH_ACTIVITY_STRUCTURES_ID";

	public static final String KEY_NFC_MODEL = "nfc_model";
	public static final String KEY_NFC_EXISTING_TAG = "existing_tag";

	public final static String PARAM_DOCUMENT_ID = "doc_id";
	public static final String KEY_MARKDOWN_ACTIVITY_STRUCTURE_FIELD_ID = "KEY_MARKDOWN_ACTIVITY_STRUCTURE_FIELD_ID";
	public static final String KEY_MARKDOWN_ACTIVITY_BUNDLE_STRUCTURE_FIELD_ID = "KEY_MARKDOWN_ACTIVITY_BUNDLE_STRUCTURE_FIELD_ID";
	public static final String KEY_MARKDOWN_ACTIVITY_LINE_ID = "KEY_MARKDOWN_ACTIVITY_LINE_ID";
	public static final String KEY_MARKDOWN_ACTIVITY_BUNDLE_LINE_ID = "KEY_MARKDOWN_ACTIVITY_BUNDLE_LINE_ID";
	public static final String KEY_MARKDOWN_ACTIVITY_TEXT = "KEY_MARKDOWN_ACTIVITY_TEXT";
	public static final String KEY_MARKDOWN_ACTIVITY_BUNDLE_TEXT = "KEY_MARKDOWN_ACTIVITY_BUNDLE_TEXT";
	public static final String KEY_MARKDOWN_ACTIVITY_BUNDLE_PREFILL_VALUE = "KEY_MARKDOWN_ACTIVITY_BUNDLE_PREFILL_VALUE";
	public static final String KEY_MARKDOWN_ACTIVITY_BUNDLE_LIST_ID = "KEY_MARKDOWN_ACTIVITY_BUNDLE_LIST_ID";
	public static final String KEY_MARKDOWN_ACTIVITY_BUNDLE_AUTOFILL = "KEY_MARKDOWN_ACTIVITY_BUNDLE_AUTOFILL";
	public static final String PARAM_STRUCTURE_FIELD_ID = "sf_id";
	// One day in milliseconds
	public static final long PREF_LAST_SYNC_DATE_LIMIT = 86400000L;
	/**
	 * Parts of the custom URI scheme; the following constants name the query parameters read from
	 * such URIs.
	 */
	public final static String ELVOTIA_AIR_URI_SCHEME = "elvotia-air";
	public final static String ELVOTIA_AIR_URI_PARAM_ID_STRUCTURE = "id_structure";
	public final static String ELVOTIA_AIR_URI_PARAM_VIEW = "view";
	public final static String ELVOTIA_AIR_URI_PARAM_WEBVIEW = "url";
	public final static String ELVOTIA_AIR_URI_PARAM_MY_SUBMISSION = "my_submission";
	public final static String ELVOTIA_AIR_URI_PARAM_MY_TASKS = "my_tasks";
	// Default period of synchronization for FUTURE tasks
	public final static int DEFAULT_FUTURE_TASKS_SYNC_PERIOD_IN_DAYS = 30;
	/**
	 * Periods are given in days, so callers must convert them before comparing with millisecond
	 * timestamps.
	 */
	public final static int DEFAULT_UNFINISHED_PAST_TASKS_SYNC_PERIOD_IN_DAYS = 7;
	public final static int DEFAULT_SUBMISSION_CONSERVATION_PERIOD_IN_DAYS = 30;
	// Default period of conservation for finished tasks
	public final static int DEFAULT_FINISHED_TASKS_CONSERVATION_PERIOD_IN_DAYS = 14;
	public final static String CUSTOM_APP_IMAGES_ASPECT_FIT = "fit";
	public final static String ELVOTIA_AIR_PROD_URL = "https://api.platform.example";
	public final static String ELVOTIA_AIR_PLATFORM_TIMEZONE = "UTC";
	// Actions
	public final static String ACTION_LAUNCH_DEMO = "ACTION_LAUNCH_DEMO";
	// Pin
	public static final int PIN_CODE_LENGTH = 4;
	// Result Activity
	public static final int STRING_FIELD_VIEW_MARKDOWN_REQUEST_CODE = 0;

}
