/*
 * Runs two DCLoginActivity actions only once storage-write permission is held. Each wrapper calls
 * its action at once if the permission is already granted; otherwise it asks the system with its
 * own request code. The result handler routes by that code to the action, to
 * onStoragePermissionNeverAskAgain, or to onStoragePermissionDenied. An action whose request went
 * to the system runs only when onRequestPermissionsResult is called with that result.
 */
package com.elvotia.core.login

import android.Manifest
import android.support.v4.app.ActivityCompat

import permissions.dispatcher.PermissionUtils

/**
 * Each request code has its own array, and its result branch uses that same array for the
 * rationale check.
 */
private val gotoDemoPermissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)

private val loginPermissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)

fun DCLoginActivity.onClickGotoDemoWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *gotoDemoPermissions)) {
        onClickGotoDemo()
    } else {
        ActivityCompat.requestPermissions(this, gotoDemoPermissions, 3)
    }
}

fun DCLoginActivity.onClickLoginWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *loginPermissions)) {
        onClickLogin()
    } else {
        ActivityCompat.requestPermissions(this, loginPermissions, 4)
    }
}

fun DCLoginActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    // 3 and 4 are the request codes used by the two permission checks above
    when (requestCode) {
        3 ->
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                onClickGotoDemo()
            } else if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *gotoDemoPermissions)) {
                onStoragePermissionNeverAskAgain()
            } else {
                // The permission was denied but can still be requested again.
                onStoragePermissionDenied()
            }
        4 ->
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                onClickLogin()
            } else if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *loginPermissions)) {
                onStoragePermissionNeverAskAgain()
            } else {
                onStoragePermissionDenied()
            }
        else -> {
        }
    }
}
