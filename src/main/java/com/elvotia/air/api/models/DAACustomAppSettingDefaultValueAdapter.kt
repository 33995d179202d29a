/*
 * Builds a DAACustomAppSetting from the raw map Moshi passes in, then narrows defaultValue by
 * runtime type: a Double is truncated to Int (5.0 gives 5, 2.7 gives 2), while other types stay as
 * read.
 */
package com.elvotia.air.api.models

import com.squareup.moshi.FromJson

class DAACustomAppSettingDefaultValueAdapter {
	@FromJson
	fun fromJson(settingMap: Any): DAACustomAppSetting {
		val map = settingMap as Map<String, Any?>

		// Throws if key, visible or editable is absent or of another type.
		val key = map["key"] as String
		val visible = map["visible"] as Boolean
		val editable = map["editable"] as Boolean
		val defaultValue = map["defaultValue"] ?: ""
		val setting = DAACustomAppSetting(key, visible, editable, defaultValue)

		val rawDefaultValue = map["defaultValue"]

		when (rawDefaultValue) {
			// Casting
			is Int -> setting.defaultValue = rawDefaultValue
			is Double -> setting.defaultValue = rawDefaultValue.toInt()
			is Boolean -> setting.defaultValue = rawDefaultValue
			null -> setting.defaultValue = ""
		}

		return setting
	}
}
