/*
 * Rights fixed to one flag, written with the tag "constant".
 */
package com.elvotia.air.api.models

data class DAAStructureFieldAccessRightsTypeConstant(val value : Boolean):
    DAAStructureFieldAccessRightsType()
