/*
 * Account authenticator that handles almost no requests: addAccount, confirmCredentials,
 * updateCredentials, editProperties and getAuthToken each return null, and hasFeatures always
 * answers false. Only getAuthTokenLabel computes a result, taking the label from BaseApplication
 * for the full-access token type and building one from the type name otherwise.
 */
package com.elvotia.core.api

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.content.Context
import android.os.Bundle
import com.elvotia.core.common.application.BaseApplication

class ElvotiaAuthenticator(context: Context) : AbstractAccountAuthenticator(context) {

    override fun addAccount(
        response: AccountAuthenticatorResponse,
        accountType: String,
        authTokenType: String,
        requiredFeatures: Array<String>,
        options: Bundle
    ): Bundle? {
        return null
    }

    override fun getAuthTokenLabel(authTokenType: String): String {
        // Example: a type "read" that differs from the full-access type gets the label "read
        // (Label)".
        return if (BaseApplication.getAuthTokenTypeFullAccess() == authTokenType) {
            BaseApplication.getAuthTokenTypeFullAccessLabel()
        } else {
            "$authTokenType (Label)"
        }
    }

    override fun confirmCredentials(
        response: AccountAuthenticatorResponse,
        account: Account,
        options: Bundle
    ): Bundle? {
        return null
    }

    override fun updateCredentials(
        response: AccountAuthenticatorResponse,
        account: Account,
        authTokenType: String,
        options: Bundle
    ): Bundle? {
        return null
    }

    override fun editProperties(
        response: AccountAuthenticatorResponse,
        accountType: String
    ): Bundle? {
        return null
    }

    override fun getAuthToken(
        response: AccountAuthenticatorResponse,
        account: Account,
        authTokenType: String,
        options: Bundle
    ): Bundle? {
        // No token is produced here, for any account or token type.
        return null
    }

    override fun hasFeatures(
        response: AccountAuthenticatorResponse,
        account: Account,
        features: Array<String>
    ): Bundle {
        // A false KEY_BOOLEAN_RESULT tells AccountManager the account lacks the requested
        // features, whichever features were passed.
        val result = Bundle()
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false)
        return result
    }
}
