package com.elvotia.core.services

import android.support.annotation.StringRes

import com.elvotia.core.R

/**
 * To map between [android.app.DownloadManager] statuses and
 * string resources to get the correct message
 */
data class DCDownloadStatus(
        @StringRes val status: Int = R.string.dm_status_unknown,
        @StringRes val reason: Int = 0
)
