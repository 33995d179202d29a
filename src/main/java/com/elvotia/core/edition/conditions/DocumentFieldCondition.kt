/*
 * Decides whether a set of conditions holds for a document. It serializes chosen fields to JSON
 * and hands them to ConditionEvaluator along with the document info, the current user and a state
 * string. Callers register fields through addConditionFields, which fills triggeredFields, and may
 * set currentState before calling exec. Each evaluation rebuilds the fields JSON from the fields'
 * current values, so edits made between calls are seen.
 */
package com.elvotia.core.edition.conditions

import android.text.TextUtils
import com.elvotia.core.api.remotemodel.FieldType
import com.elvotia.core.data.localuser.LocalUserRepository
import com.elvotia.core.data.model.Condition
import com.elvotia.core.data.model.User
import com.elvotia.core.data.repositories.UserRepository
import com.elvotia.core.edition.document.DocumentField
import com.elvotia.core.edition.document.DocumentInfo
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

class DocumentFieldCondition(private val conditions: List<Condition>,
                             private val userRepository: UserRepository,
                             private val localUserRepository: LocalUserRepository,
                             private val submissionInfo: DocumentInfo
) {
    /**
     * Fields whose values feed the conditions. addConditionFields appends to this list and nothing
     * here clears it, so registering the same field again adds a duplicate.
     */
    val triggeredFields = ArrayList<DocumentField>()
    var currentState: String? = null

    /**
     * Builds a JSON object keyed by field name, and fields with an empty value are left out
     * entirely rather than written as empty.
     */
    private fun buildFieldsJson(): String {
        val json = JSONObject()
        triggeredFields.asSequence().forEach { field ->
            val value = field.sfWrapper.value
            val name = field.sfWrapper.structureField.name
            if (TextUtils.isEmpty(value)) return@forEach
            // Convert the raw string value according to the field's usage type
            val jsonValue: Any = when (field.structureField.usageType) {
                FieldType.BOOLEAN -> "1" == value
                // Dates are held in milliseconds and passed on as seconds, so "1500000" becomes
                // 1500.
                FieldType.DATE -> value.toLong() / 1000
                FieldType.LIST -> {
                    val arr = JSONArray()
                    // A comma-separated id string such as "3,7" becomes the array [3, 7].
                    val ids = value.split(",")
                    ids.forEach {
                        arr.put(it.toLong())
                    }
                    arr
                }
                FieldType.USER -> {
                    val arr = JSONArray()
                    // Each user found is written as its JSON object plus a groups array.
                    val users = userRepository.getFromIds(value)
                    users.forEach {
                        val groupsArr = JSONArray()
                        it.groups.forEach {
                            groupsArr.put(it)
                        }
                        val userObj = it.toJsonObject()
                        userObj.put("groups", groupsArr)
                        arr.put(userObj)
                    }
                    arr
                }
                else -> value
            }
            json.put(name, jsonValue)
        }
        return json.toString()
    }

    /**
     * For each name in conditionFields, in order, appends every field whose structure field has
     * that name, and a name with no match adds nothing.
     */
    fun addConditionFields(conditionFields: List<String>, fields: List<DocumentField>) {
        conditionFields.forEach { condField ->
            fields.filter { it.structureField.name == condField }
                    .forEach {
                        triggeredFields.add(it)
                    }
        }
    }

    /**
     * Returns true if any condition with a non-null cdt evaluates true, and false if none do or
     * there are none. Once a result is true, later conditions are not evaluated. A condition that
     * throws JSONException is logged and skipped without changing the result.
     */
    fun exec(): Boolean {
        // Looked up from the stored current user id, and null when there is no id or no user for
        // it.
        var currentUser: User? =
                localUserRepository.currentUserId?.let {
                    val user = userRepository.getFromId(it.toLong())
                    user?.let {
                        val groupsArr = JSONArray()
                        it.groups.asSequence().forEach {
                            groupsArr.put(it)
                        }
                        val userObj = it.toJsonObject()
                        userObj.put("groups", groupsArr)
                        userObj.toString()
                    }
                    user
                }

        var ret = false
        var init = true
        conditions.filter { it.cdt != null }
                .forEach {
                    try {
                        val jsonFields = buildFieldsJson()
                        val ev = ConditionEvaluator(it.cdt!!, jsonFields, submissionInfo, currentUser, currentState)
                        if (init) {
                            ret = ev.eval()
                            init = false
                        } else {
                            if (ret == false)
                                ret = ev.eval()
                            else
                                ret = true
                        }
                    } catch (e: JSONException) {
                        Timber.e(e)
                    }
                }
        return ret
    }
}
