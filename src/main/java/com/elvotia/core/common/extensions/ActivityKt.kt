/*
 * Standalone extension helpers that launch system screens, build a notification intent, markdown
 * styling and storage-permission snackbars; they share no state, and camera or gallery results
 * come back through onActivityResult under the request code the caller passes.
 */
@file:JvmName("ActivityKt")

package com.elvotia.core.common.extensions

import android.Manifest
import android.app.PendingIntent
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.support.v4.app.FragmentActivity
import android.support.v4.app.TaskStackBuilder
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.View
import com.elvotia.air.events.ElvotiaAirEvents
import com.elvotia.core.R
import com.elvotia.core.services.DCDownloadManager
import de.mateware.snacky.Snacky
import java.io.File
import ru.noties.markwon.SpannableConfiguration
import ru.noties.markwon.spans.SpannableTheme
import timber.log.Timber

/**
 * Builds a PendingIntent that opens dest with its declared parent activities beneath it, so Back
 * walks the parent chain. Request code 0 with FLAG_UPDATE_CURRENT makes calls for the same dest
 * share one PendingIntent, with the newest extras replacing older ones.
 */
fun Context.createIntentWithBackStack(dest: Class<out FragmentActivity>, extras: Bundle? = null): PendingIntent? {
    val i = Intent(this, dest)
    if (extras != null)
        i.putExtras(extras)
    return TaskStackBuilder.create(this).run {
        addNextIntentWithParentStack(i)
        getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
    }
}

/**
 * Starts from the default theme for this context and changes only the heading break colour to
 * white.
 */
fun Context.getMarkdownConfiguration(): SpannableConfiguration {
    val theme = SpannableTheme
            .builder(SpannableTheme.create(this))
            .headingBreakColor(ContextCompat.getColor(this, R.color.white))
            .build()

    return SpannableConfiguration.builder(this)
            .theme(theme)
            .build()
}

fun AppCompatActivity.openAppSettings() {
    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A package: URI naming this app makes settings open this app's detail page.
        data = Uri.fromParts("package", packageName, null)
        startActivity(this)
    }
}

fun AppCompatActivity.openGallery(requestCode: Int) {
    val intent = Intent().apply {
        type = "image/*"
        action = Intent.ACTION_GET_CONTENT
    }
    startActivityForResult(intent, requestCode)
}

fun AppCompatActivity.showStoragePermissionDenied(onClick: () -> Unit) {
    ElvotiaAirEvents.log("USER_DENIED_PERMISSION", Manifest.permission.WRITE_EXTERNAL_STORAGE)

    Snacky.builder().apply {
        setDuration(Snacky.LENGTH_INDEFINITE)
        // The snackbar is attached to the root view above the activity's content frame.
        setView(findViewById<View>(android.R.id.content).rootView)
        setText(R.string.activity_base_storage_permission_denied)
        setActionText(R.string.activity_base_storage_permission_ask_again)
        setActionClickListener {
            onClick()
        }
        // LENGTH_INDEFINITE keeps the snackbar up until the action or a dismissal; error() applies
        // Snacky's error style before showing.
        error().show()
    }
}

/**
 * Same flow as above, with text for a permission the user has denied permanently.
 */
fun AppCompatActivity.showStoragePermissionNeverAskAgain(onClick: () -> Unit) {
    ElvotiaAirEvents.log("USER_NEVER_ASK_PERMISSION", Manifest.permission.WRITE_EXTERNAL_STORAGE)

    Snacky.builder().apply {
        setDuration(Snacky.LENGTH_INDEFINITE)
        setView(findViewById<View>(android.R.id.content).rootView)
        setText(R.string.activity_base_storage_permission_denied_forever)
        setActionText(R.string.activity_base_permission_allow)
        setActionClickListener {
            onClick()
        }
        error().show()
    }
}

fun AppCompatActivity.takePicture(fileName: String, requestCode: Int) {
    // An empty name logs and returns without launching anything, so no result arrives for
    // requestCode.
    if (TextUtils.isEmpty(fileName)) {
        Timber.e("CameraActivity called without a fileName")
        return
    }
    // getUriForFile throws IllegalArgumentException when the file lies outside the paths
    // configured for that provider authority.
    val uri = FileProvider.getUriForFile(this, DCDownloadManager.getFileProviderAuthority(), File(fileName))
    val pictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
    pictureIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.name)

    // On API 21 and below the URI is also placed in clipData with read and write grant flags, so
    // the camera app receiving the intent may write to it.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
        pictureIntent.clipData = ClipData.newRawUri("", uri)
        pictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
    }

    startActivityForResult(pictureIntent, requestCode)
}
