/*
 * Rights decided by the listed condition ids, written with the tag "condition".
 */
package com.elvotia.air.api.models

data class DAAStructureFieldAccessRightsTypeCondition(val ids : List<String>):
    DAAStructureFieldAccessRightsType()
