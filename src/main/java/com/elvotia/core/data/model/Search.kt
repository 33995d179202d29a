package com.elvotia.core.data.model

import android.support.v4.util.SimpleArrayMap
import android.text.TextUtils
import com.elvotia.core.api.remotemodel.FieldType
import com.elvotia.core.edition.fields.StructureFieldWrapper
import com.elvotia.core.edition.fields.basic.PhoneNumberFieldView
import com.elvotia.core.edition.fields.basic.duration.DurationFieldView
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class Search

/**
 * Collects the current values of the given field wrappers, keyed by field name.
 *
 * @param fields List of Fields
 */
constructor(fields: List<StructureFieldWrapper>) {

    /**
     * The actual list of Values, keyed by field name
     */
    private val values: SimpleArrayMap<String, Any?> = SimpleArrayMap(fields.size)

    init {
        for (editorItem in fields) {
            val value = when (editorItem) {
                // For phone number displayed format, we need to save unformatted string for query
                is PhoneNumberFieldView -> editorItem.rawValue
                // A duration the user didn't set is no criterion
                is DurationFieldView -> editorItem.value.takeIf { editorItem.isValueSet }
                else -> editorItem.value
            }
            // A later wrapper with the same field name overwrites the earlier value.
            values.put(editorItem.structureField.name, value)
        }
    }

    /**
     * Use this to create a JSON Object tree that can be passed to the server for searches
     *
     * @param fields List of Fields
     * @return The Contract
     */
    @Throws(JSONException::class)
    fun serialize(fields: List<StructureField>): JSONObject {

        val payload = JSONObject()

        // Only fields with a non-empty value are serialized
        val validFields = mutableListOf<StructureField>()
        for (field in fields) {
            // Fields with no collected value, a null value or a value whose text is empty are
            // skipped.
            if (values.containsKey(field.name) && values[field.name] != null && !TextUtils.isEmpty(values[field.name].toString())) {
                validFields.add(field)
            }
        }

        // Build the payload
        for (field in validFields) {

            val name = field.name
            val value = values[name].toString()
            val rules = JSONObject()
            val type = field.type

            // We only have contracts for these
            // ("BOOLEAN", "DATE", "DURATION", "NUMBER", "LIST", "USER", "EMAIL", "FORMULA", "PHONE_NUMBER", "STRING")

            if (type == null) {
                // Fields without a type produce no entry.
                continue
            }

            when (type) {
                FieldType.BOOLEAN -> {
                    // The value must parse as an integer: "1" gives TRUE and any other number
                    // gives FALSE. Non-numeric text throws NumberFormatException.
                    val trueFalse = (Integer.parseInt(value) == 1)
                    payload.put(name, rules
                            .put("operator", if (trueFalse) "TRUE" else "FALSE")
                            .put("value", trueFalse.toString()))
                }

                FieldType.DURATION, FieldType.NUMBER -> payload.put(name, rules
                        .put("operator", "EQ")
                        .put("value", value))

                FieldType.EMAIL, FieldType.FORMULA, FieldType.PHONE_NUMBER, FieldType.STRING -> payload.put(name, rules
                        .put("operator", "CONTAINS")
                        .put("value", value))

                // Comma-separated values become an array, e.g. "3,7" gives ["3","7"]. Empty pieces
                // are kept.
                FieldType.LIST, FieldType.USER ->
                    payload.put(name, rules
                            .put("operator", "IN")
                            .put("value", JSONArray(value.split(",".toRegex()))))

                // Only the "start##end" epoch-millisecond form is sent. A date without "##" adds
                // nothing, and parts after a second "##" are ignored.
                FieldType.DATE -> if (value.contains("##")) {
                    rules.put("operator", "RANGE")
                    val dateRange = value.split("##".toRegex())
                    // If either bound is empty, e.g. "1000##", the field is skipped.
                    if (TextUtils.isEmpty(dateRange[0]) || TextUtils.isEmpty(dateRange[1])) {
                        continue
                    }

                    val value_json = JSONObject()
                    // Z writes the device time zone offset, e.g. 0 ms in UTC gives
                    // 1970-01-01T00:00:00+0000.
                    val formater = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)

                    value_json.put("start", formater.format(Date(java.lang.Long.parseLong(dateRange[0]))))
                    value_json.put("end", formater.format(Date(java.lang.Long.parseLong(dateRange[1]))))

                    payload.put(name, rules
                            .put("value", value_json))
                }
                else -> {
                }
            }
        }
        return payload
    }

}
