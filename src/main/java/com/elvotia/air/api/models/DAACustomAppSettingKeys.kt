/*
 * Holds the setting key names as constants, a reflected list of all of them, and the subset whose
 * values are integers.
 */
package com.elvotia.air.api.models

import kotlin.reflect.full.memberProperties

/**
 * Classe statique des noms des clés des paramètres de configuration
 */
object DAACustomAppSettingKeys {

	const val KEY_ENABLE_SEARCH = "ENABLE_SEARCH"
	const val KEY_IS_SYNCHRO_FULL = "IS_SYNCHRO_FULL"
	const val KEY_TAKE_PICTURES_FROM_GALLERY = "TAKE_PICTURES_FROM_GALLERY"
	const val KEY_UPLOAD_ON_SAVE = "UPLOAD_ON_SAVE"
	const val KEY_DOCUMENT_PAGE_NAVIGATION = "DOCUMENT_PAGE_NAVIGATION"
	const val KEY_SUBMISSION_CONSERVATION_PERIOD_IN_DAYS = "SUBMISSION_CONSERVATION_PERIOD_IN_DAYS" // Period to save data on app
	const val KEY_LOCALIZE_SUBMISSIONS = "LOCALIZE_SUBMISSIONS"
	const val KEY_CLEAR_ALL = "CLEAR_ALL"
	const val KEY_DELETE_ITEMS = "DELETE_ITEMS"
	const val KEY_DELETE_ITEMS_ON_UPLOAD = "DELETE_ITEMS_ON_UPLOAD"
	const val KEY_SYNCHRO_CONTEXT = "SYNCHRO_CONTEXT" // Context of sync
	const val KEY_FUTURE_TASKS_SYNC_PERIOD_IN_DAYS = "FUTURE_TASKS_SYNC_PERIOD_IN_DAYS"
	const val KEY_UNFINISHED_PAST_TASKS_SYNC_PERIOD_IN_DAYS = "UNFINISHED_PAST_TASKS_SYNC_PERIOD_IN_DAYS"
	const val KEY_FINISHED_TASKS_CONSERVATION_PERIOD_IN_DAYS = "FINISHED_TASKS_CONSERVATION_PERIOD_IN_DAYS"
	const val KEY_DOCUMENT_DISPLAY_MODE = "DOCUMENT_DISPLAY_MODE"
	const val KEY_FORCE_UPLOAD_ENABLED = "FORCE_UPLOAD_ENABLED"

	/**
	 * Built by reflection over the object's own properties, so any new const whose name starts
	 * with KEY_ is picked up; it holds property names such as KEY_ENABLE_SEARCH, not their string
	 * values.
	 */
	val keys: List<String> = DAACustomAppSettingKeys::class.memberProperties.map { it.name }.filter { it.startsWith("KEY_") }
	/**
	 * Unlike keys, this list holds the string values and is kept by hand, so a new integer key
	 * must be added here too.
	 */
	val integerSettings = listOf(KEY_DOCUMENT_DISPLAY_MODE, KEY_SUBMISSION_CONSERVATION_PERIOD_IN_DAYS, KEY_FUTURE_TASKS_SYNC_PERIOD_IN_DAYS, KEY_UNFINISHED_PAST_TASKS_SYNC_PERIOD_IN_DAYS, KEY_FINISHED_TASKS_CONSERVATION_PERIOD_IN_DAYS)
}
