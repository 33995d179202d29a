/*
 * Wraps the platform DownloadManager. download enqueues a request and records the download id with
 * the file URI it targets. A receiver registered in create handles each completion broadcast: it
 * opens the file through a FileProvider URI when the status maps to success, and otherwise shows a
 * toast built from string resources. create must run before download or any query, because the
 * manager reference is set there, and terminate unregisters the receiver. The other public helpers
 * resolve MIME types and open local files on their own, outside the download flow.
 */
package com.elvotia.core.services

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.support.v4.content.FileProvider
import android.support.v4.util.SimpleArrayMap
import android.text.TextUtils
import android.webkit.MimeTypeMap
import android.widget.Toast

import com.crashlytics.android.Crashlytics
import com.elvotia.core.R
import com.elvotia.core.common.DAConstants
import com.elvotia.core.common.helpers.IOUtils

import java.io.File

import timber.log.Timber

/**
 * Service to manage downloads
 * @see android.app.DownloadManager
 */
object DCDownloadManager {
    /**
     * A single Query instance shared by queryStatus and localFilePath. Each caller resets the id
     * filter before querying, so the filter from an earlier call does not carry over.
     */
    private val queryLazy = lazy { DownloadManager.Query() }
    /**
     * Maps each enqueued download id to the destination URI computed in download. The receiver
     * reads it to locate the file and then removes the entry, whatever the status.
     */
    private val referencesByDownloadId = SimpleArrayMap<Long, Uri>()

    private lateinit var downloadManager: DownloadManager

    private val downloadCompleteReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            val status = queryStatus(downloadId)

            // A status of 0 means the download succeeded
            if (status.status == 0) {
                openDownloadedResource(context, downloadId)
            } else {
                val statusMessage = context.getString(status.status)

                // A zero reason means there is no detail resource, so only the status text is
                // shown. Otherwise the two texts are joined, e.g. the paused title followed by the
                // waiting-for-network text.
                val message = when (status.reason) {
                    0 -> statusMessage
                    else -> statusMessage + " - " + context.getString(status.reason)
                }

                val toast = Toast.makeText(context, message, Toast.LENGTH_SHORT)
                toast.show()
            }
            referencesByDownloadId.remove(downloadId)
        }
    }

    /**
     * Uses MimeTypeMap's parsing first. When that gives an empty result, it falls back to the text
     * after the last dot, so a name ending in a dot yields an empty string. A name with no dot
     * returns MimeTypeMap's empty result unchanged.
     */
    private fun extractFileExtension(url: String): String {
        var extension = MimeTypeMap.getFileExtensionFromUrl(url)

        if (TextUtils.isEmpty(extension)) {
            val index = url.lastIndexOf('.')
            if (index != -1 && index < url.length) {
                extension = url.substring(index + 1)
            }
        }
        return extension
    }

    /**
     * Reads COLUMN_STATUS and COLUMN_REASON for one download and maps them to string resource ids,
     * where 0 in either field means no resource. When no row matches, it returns the default
     * unknown status.
     */
    private fun queryStatus(id: Long): DCDownloadStatus {
        // Query the manager for the given id
        val query = queryLazy.value
        query.setFilterById(id)
        val cursor = downloadManager.query(query)

        // Cursor is empty, then status is unknown
        if (!cursor.moveToFirst()) {
            cursor.close()
            return DCDownloadStatus()
        }

        // Extract Status and Reason integer value
        val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
        val reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON))
        cursor.close()

        // Default value for error
        var title = 0
        var message = 0

        // Get String resource for status and reason if it exists
        when (status) {
            DownloadManager.STATUS_PENDING -> title = R.string.dm_status_pending
            DownloadManager.STATUS_RUNNING -> title = R.string.dm_status_running
            // Success leaves the title at 0, which the receiver treats as the signal to open the
            // file.
            DownloadManager.STATUS_SUCCESSFUL -> {
            }
            DownloadManager.STATUS_PAUSED -> {
                title = R.string.dm_status_paused
                message = when (reason) {
                    DownloadManager.PAUSED_QUEUED_FOR_WIFI -> R.string.dm_status_paused_queued_for_wifi
                    DownloadManager.PAUSED_WAITING_FOR_NETWORK -> R.string.dm_status_paused_waiting_for_network
                    DownloadManager.PAUSED_WAITING_TO_RETRY -> R.string.dm_status_paused_waiting_to_retry
                    else -> R.string.dm_status_paused_unknown
                }
            }
            DownloadManager.STATUS_FAILED -> {
                title = R.string.dm_status_failed
                message = when (reason) {
                    DownloadManager.ERROR_CANNOT_RESUME -> R.string.dm_status_failed_cannot_resume
                    DownloadManager.ERROR_DEVICE_NOT_FOUND -> R.string.dm_status_failed_device_not_found
                    DownloadManager.ERROR_FILE_ALREADY_EXISTS -> R.string.dm_status_failed_file_already_exists
                    DownloadManager.ERROR_FILE_ERROR -> R.string.dm_status_failed_file_error
                    DownloadManager.ERROR_HTTP_DATA_ERROR -> R.string.dm_status_failed_http_data_error
                    DownloadManager.ERROR_INSUFFICIENT_SPACE -> R.string.dm_status_failed_insufficient_space
                    DownloadManager.ERROR_TOO_MANY_REDIRECTS -> R.string.dm_status_failed_too_many_redirects
                    DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> R.string.dm_status_failed_unhandled_http_code
                    else -> R.string.dm_status_failed_unknown
                }
            }
            else -> title = R.string.dm_status_unknown
        }

        return DCDownloadStatus(title, message)
    }

    /**
     * Returns the filesystem path of COLUMN_LOCAL_URI. It returns null when no row exists or the
     * column is null, so the caller falls back to its stored URI.
     */
    private fun localFilePath(id: Long): String? {
        val query = queryLazy.value
        query.setFilterById(id)
        val cursor = downloadManager.query(query)
        val localUri = if (cursor.moveToFirst()) cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)) else null
        cursor.close()
        return localUri?.let { Uri.parse(it).path }
    }

    private fun openDownloadedResource(context: Context, id: Long) {
        val uri = referencesByDownloadId.get(id).toString()
        val startIndex = "file://".length

        val pathname = localFilePath(id) ?: uri.substring(startIndex)

        try {
            val fileProviderUri = FileProvider.getUriForFile(context, getFileProviderAuthority(), File(pathname))
            val intent = Intent(Intent.ACTION_VIEW, fileProviderUri)
            // NEW_TASK is required because the receiver's context is not an Activity. Assigning
            // flags replaces any existing ones; the read grant added next lets the viewer open the
            // content URI.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context,
                    R.string.external_resource_not_readable,
                    Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Initialises the lateinit manager, so it must run before download or any status query. The
     * same context must later be passed to terminate.
     */
    fun create(context: Context) {
        downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        context.registerReceiver(this.downloadCompleteReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
    }

    /**
     * Plan a file download
     */
    fun download(context: Context, uri: Uri): Long {
        // The receiver opens this URI when the manager reports no local URI. On Android 10 and above the request writes
        // through setDestinationInExternalPublicDir, so both must name the same file in Download.
        val destinationUri =
            when {
                // on Android 10 we need to have a specific download folder
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> Uri.parse("file:///storage/emulated/0/Download/${uri.lastPathSegment}")
                else -> Uri.parse("file://${IOUtils.getDownloadDir()}${uri.lastPathSegment}")
            }
        Timber.d("Downloading $uri to $destinationUri")
        // The id returned by enqueue is both the return value and the key under which
        // destinationUri is stored for the receiver.
        return DownloadManager.Request(uri).apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.lastPathSegment)
            } else {
                // Below Android 10 the destination is an explicit file URI.
                // IOUtils.getDownloadDir() is joined to the file name with no separator added, so
                // the directory string has to end with one.
                setDestinationUri(destinationUri)
            }
            setTitle(context.getString(R.string.da_download))
            setDescription(uri.lastPathSegment)
            setVisibleInDownloadsUi(false)
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
        }.run {
            // Run download
            downloadManager.enqueue(this)
        }.also { downloadId ->
            referencesByDownloadId.put(downloadId, destinationUri)
        }
    }

    fun getFileMimeType(fileName: String): String? =
            if (!TextUtils.isEmpty(fileName)) {
                val extension = extractFileExtension(fileName)
                when {
                    !TextUtils.isEmpty(extension) -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase())
                    else -> "*/*"
                }
            } else {
                "*/*"
            }

    /**
     * Builds "<application id>.DCDownloadProvider" from the build config value. It must equal the
     * authority declared for the FileProvider, or getUriForFile fails.
     */
    fun getFileProviderAuthority(): String =
            "${DAConstants.getBuildConfigValue("APPLICATION_ID") as String}.DCDownloadProvider"

    /**
     * Treats url as a local file path and does nothing when it is empty. The extension table below
     * matches case-sensitively, so "PDF" falls through to getFileMimeType, which lowercases it.
     */
    fun openFileWithDataAndType(context: Context, url: String) {
        if (!TextUtils.isEmpty(url)) {
            val extension = extractFileExtension(url)

            // Get a File provider Uri to avoid Uri exposure
            val fileProviderUri = FileProvider.getUriForFile(context, getFileProviderAuthority(), File(url))

            // Set the MimeType
            val type = when (extension) {
                "3gp", "avi", "mp4", "mpe", "mpg", "mpeg" -> "video/*"
                "pdf" -> "application/pdf"
                "doc", "docx" -> "application/msword"
                "jpg", "png", "jpeg" -> "image/jpeg"
                "gif" -> "image/gif"
                "ppt", "pptx" -> "application/vnd.ms-powerpoint"
                "xls", "xlsx" -> "application/vnd.ms-excel"
                "zip" -> "application/zip"
                "rar" -> "application/x-rar-compressed"
                "wav", "mp3" -> "audio/x-wav"
                "rtf" -> "application/rtf"
                "txt" -> "text/plain"
                else -> getFileMimeType(url)
            }

            // Set the file data and type
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(fileProviderUri, type)

            // Grant permission
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            // Launch intent
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // A missing viewer app shows a message naming the file, while any other failure
                // shows a generic error; both are reported to Crashlytics.
                Crashlytics.logException(e)
                Toast.makeText(context, context.getString(R.string.failToOpenFile, url), Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                Crashlytics.logException(e)
                Toast.makeText(context, context.getString(R.string.error_unknown_verbose), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Unregisters the receiver registered in create, so the context must be the one used there.
     */
    fun terminate(context: Context) {
        context.unregisterReceiver(this.downloadCompleteReceiver)
    }
}
