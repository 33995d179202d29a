/*
 * Sealed base for access rights; the constant, condition and generic classes extend it.
 */
package com.elvotia.air.api.models

sealed class DAAStructureFieldAccessRightsType
