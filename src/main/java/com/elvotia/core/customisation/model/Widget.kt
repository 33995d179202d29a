/*
 * Data model for a widget built from a JSON object holding its type, colour, target link,
 * background and an optional nested icon object. The label object is passed to Label.createLabels,
 * and the result is stored as labelId. The target is parsed lazily into an ElvotiaURI and then
 * into target parameters, and each is computed once, on first access. The create and update hooks
 * do nothing.
 */
package com.elvotia.core.customisation.model

import com.elvotia.core.data.model.AbstractModel
import org.json.JSONObject

data class Widget(
    val pageId: Long? = null,
    val type: String? = null,
    val labelId: Long? = null,
    val index: Int = 0,
    val color: String? = null,
    val target: String? = null,
    val iconType: String? = null,
    var iconValue: String? = null,
    var background: String? = null
) : AbstractModel() {
    companion object {
        val WIDGET_MODEL_KEY_PAGE_ID = "page_id"

        val WIDGET_MODEL_KEY_TYPE = "type"

        val WIDGET_MODEL_KEY_LABEL = "label"

        val WIDGET_MODEL_KEY_INDEX = "index"

        val WIDGET_MODEL_KEY_COLOR = "color"

        val WIDGET_MODEL_KEY_TARGET = "target"

        val WIDGET_MODEL_KEY_ICON = "icon"

        /**
         * This has the same key string as the widget's own type key, but it is read from the
         * nested icon object.
         */
        val WIDGET_MODEL_KEY_ICON_TYPE = "type"

        val WIDGET_MODEL_KEY_ICON_VALUE = "value"

        val WIDGET_MODEL_KEY_BACKGROUND = "background"

        val WIDGET_ICON_TYPE_IMAGE = "image"
    }

    /**
     * pageId is not read from the JSON and stays null. optString turns a missing key into an empty
     * string rather than null.
     */
    constructor(json: JSONObject) : this(
        type = json.optString(WIDGET_MODEL_KEY_TYPE),
        labelId = Label.createLabels(json.optJSONObject(WIDGET_MODEL_KEY_LABEL)),
        index = json.optInt(WIDGET_MODEL_KEY_INDEX),
        color = json.optString(WIDGET_MODEL_KEY_COLOR),
        target = json.optString(WIDGET_MODEL_KEY_TARGET),
        iconType = json.optJSONObject(WIDGET_MODEL_KEY_ICON)?.optString(WIDGET_MODEL_KEY_ICON_TYPE),
        iconValue = json.optJSONObject(WIDGET_MODEL_KEY_ICON)?.optString(WIDGET_MODEL_KEY_ICON_VALUE),
        background = json.optString(WIDGET_MODEL_KEY_BACKGROUND)
    )

    val uri: ElvotiaURI by lazy {
        ElvotiaURI(target)
    }

    val targetParameters: ElvotiaURITargetParameters? by lazy {
        ElvotiaURITargetParameters.createFromUri(uri)
    }

    override fun beforeCreate() = Unit

    override fun beforeUpdate() = Unit
}
