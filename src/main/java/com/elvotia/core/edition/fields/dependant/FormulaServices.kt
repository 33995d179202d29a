/*
 * Lets formulas search list items under the configured list root. searchList reads type, value and
 * parent, falling back to parentId, from a JS object. It returns an empty array when no properties
 * or root id are set.
 */
package com.elvotia.core.edition.fields.dependant

import com.elvotia.air.api.models.DAAFormulaProperties
import com.elvotia.core.data.dao.ListItemDAO

import org.mozilla.javascript.NativeObject

class FormulaServices(private val formulaParameter: DAAFormulaProperties?) {
    fun searchList(paramObj: NativeObject): Array<Any> {
        val listRootId = formulaParameter?.listRootId ?: return emptyArray()
        val type = paramObj["type"]?.toString()
        val value = paramObj["value"]?.toString()
        val parentId = paramObj["parent"]?.toString() ?: paramObj["parentId"]?.toString()
        return ListItemDAO.getInstance().findAllForRootWithTypeQuery(listRootId, value, type, parentId).toTypedArray()
    }
}
