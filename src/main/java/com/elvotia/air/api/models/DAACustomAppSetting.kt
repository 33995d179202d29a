package com.elvotia.air.api.models

import java.io.Serializable

/**
 * Serializable, so any value stored in defaultValue must itself be serializable for the setting to
 * be passed along.
 */
data class DAACustomAppSetting(
	val key: String,
	val visible: Boolean,
	val editable: Boolean,
	/**
	 * Les types sont parfois mal transmis par le serveur comme, par exemple, le type Int qui est souvent retourné en type Double :-(
	 * Par la suite, selon le type de la valeur, il sera possible de le caster dans le type qu'il est vraiment
	 * (voir DAACustomAppSettingDefaultValueAdapter)
	 */
	var defaultValue: Any
): Serializable
