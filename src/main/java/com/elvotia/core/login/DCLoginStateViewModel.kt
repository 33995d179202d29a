/*
 * Keeps login screen state (credentials, passcode, users, apps, verticals, icon) in companion
 * fields and exposes it through a ViewModel. Each setter writes the field, then puts the companion
 * object itself into loginState so observers re-read it. Every emission is the same reference, so
 * observers see the current values of all fields, not a snapshot. LiveData's setValue requires the
 * main thread, so every setter except setApps must be called there. setApps posts its emission to
 * the main looper instead.
 */
package com.elvotia.core.login

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.os.Handler
import android.os.Looper

import com.elvotia.air.api.models.DAACustomAppData
import com.elvotia.air.api.models.DAAVertical
import com.elvotia.core.data.localuser.LocalUser

class DCLoginStateViewModel : ViewModel() {

    // The login state is shared by all instances of the view model.
    companion object DCLoginState {
        var username: String = ""
        var password: String = ""
        var userId: Long = 0

        var passCode: String = ""
        var isPassCodeWrong: Boolean = false
        var users: List<LocalUser> = ArrayList()
        var apps: List<DAACustomAppData> = listOf()
        var verticals: List<DAAVertical> = listOf()

        /**
         * Defaults to true, and reset restores true.
         */
        var hasPassCode: Boolean = true
        var loginIcon: Int = 0
    }

    /**
     * Null until the first setter runs; afterwards it always holds the companion object.
     */
    val loginState = MutableLiveData<DCLoginState>()

    /**
     * These four are read-only here; setCredentials, setPassCode and setIsPassCodeWrong change
     * them and emit.
     */
    val username: String
        get() = DCLoginState.username

    val password: String
        get() = DCLoginState.password

    val passcode: String
        get() = DCLoginState.passCode

    val isPassCodeWrong: Boolean
        get() = DCLoginState.isPassCodeWrong

    var userId: Long
        get() = DCLoginState.userId
        set(value) {
            DCLoginState.userId = value
            loginState.value = DCLoginState
        }

    var users: List<LocalUser>
        get() = DCLoginState.users
        set(value) {
            DCLoginState.users = value
            loginState.value = DCLoginState
        }

    var hasPassCode: Boolean
        get() = DCLoginState.hasPassCode
        set(value) {
            DCLoginState.hasPassCode = value
            loginState.value = DCLoginState
        }

    var loginIcon: Int
        get() = DCLoginState.loginIcon
        set(value) {
            DCLoginState.loginIcon = value
            loginState.value = DCLoginState
        }

    fun setIsPassCodeWrong(value: Boolean) {
        DCLoginState.isPassCodeWrong = value
        loginState.value = DCLoginState
    }

    fun setPassCode(value: String) {
        DCLoginState.passCode = value
        loginState.value = DCLoginState
    }

    /**
     * Both fields are written before one emission, so observers never see a new username paired
     * with the old password.
     */
    fun setCredentials(usernameValue: String, passwordValue: String) {
        DCLoginState.username = usernameValue
        DCLoginState.password = passwordValue
        loginState.value = DCLoginState
    }

    fun setApps(value: List<DAACustomAppData>) {
        // The field changes at once, so anyone reading before the posted emission runs already
        // sees the new apps.
        DCLoginState.apps = value

        Handler(Looper.getMainLooper()).post {
            loginState.value = DCLoginState
        }
    }

    fun setVerticals(value: List<DAAVertical>) {
        DCLoginState.verticals = value
        loginState.value = DCLoginState
    }

    /**
     * Nothing is emitted, so observers learn of the cleared values only when the next setter
     * fires.
     */
    fun reset() {
        DCLoginState.username = ""
        DCLoginState.password = ""
        DCLoginState.hasPassCode = true
        DCLoginState.users = ArrayList()
        DCLoginState.apps = listOf()
        DCLoginState.verticals = listOf()
        DCLoginState.userId = 0
        DCLoginState.passCode = ""
        DCLoginState.isPassCodeWrong = false
    }

}
