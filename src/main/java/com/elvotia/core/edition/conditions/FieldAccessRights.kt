/*
 * Holds a field's resolved visible, editable and required flags.
 */
package com.elvotia.core.edition.conditions

data class FieldAccessRights(val visible: Boolean, val editable: Boolean, val required: Boolean)
