/*
 * Declares DAAField as a sealed base with no members of its own.
 */
package com.elvotia.air.api.models

sealed class DAAField
