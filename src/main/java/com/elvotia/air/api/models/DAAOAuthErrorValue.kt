/*
 * Names three OAuth error cases as constants.
 */
package com.elvotia.air.api.models

enum class DAAOAuthErrorValue {
    INVALID_CLIENT,
    INVALID_GRANT,
    NO_CODE
}
