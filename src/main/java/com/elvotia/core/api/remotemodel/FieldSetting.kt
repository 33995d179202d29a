/*
 * Holds one keyed setting whose value sits in one of six typed fields. Each secondary constructor
 * sets the key and only the field that matches its argument's type.
 */
package com.elvotia.core.api.remotemodel

import android.support.v4.util.SimpleArrayMap

/**
 * Being a data class, equals, hashCode, toString and copy use only key, so settings with the same
 * key but different values compare equal and copy resets every value field.
 */
data class FieldSetting(
        var key: String = "") {

    constructor(key: String, value: SimpleArrayMap<Long, String>) : this(key) {
        this.valueMap = value
    }

    constructor(key: String, value: Boolean) : this(key) {
        this.valueBool = value
    }

    constructor(key: String, value: Int) : this(key) {
        this.valueInt = value
    }

    constructor(key: String, value: String) : this(key) {
        this.valueString = value
    }

    constructor(key: String, value: Long) : this(key) {
        this.valueLong = value
    }

    constructor(key: String, value: Double) : this(key) {
        this.valueDouble = value
    }

    /**
     * The fields a constructor does not set keep these defaults; for example, valueLong reads -1
     * unless a Long was given.
     */
    var valueString: String = ""
    var valueLong: Long = -1
    var valueMap : SimpleArrayMap<Long, String> = SimpleArrayMap(0)
    var valueDouble: Double = 0.0
    var valueInt: Int = 0
    var valueBool: Boolean = false
}
