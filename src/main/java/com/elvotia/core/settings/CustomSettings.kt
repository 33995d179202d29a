/*
 * Holds one settings record, an app id, key, visibility and edit flags and a string default value
 * that can also be read as an integer.
 */
package com.elvotia.core.settings

import com.elvotia.core.data.model.AbstractModel

class CustomSettings : AbstractModel() {

    public override fun beforeCreate() {

    }

    public override fun beforeUpdate() {
    }

    var appId: Long? = null

    var key: String? = null

    var isVisible: Boolean = false

    var isEditable: Boolean = false

    var defaultValue: String? = ""

    fun getIntegerValue(): Int{
        return try{
            // A null default becomes "1" before parsing, and text that fails to parse, such as
            // "12a", also yields 1.
            val currentValue = defaultValue ?: "1"
            Integer.parseInt(currentValue)
        }
        catch(ex: NumberFormatException){
            1
        }
    }
}
