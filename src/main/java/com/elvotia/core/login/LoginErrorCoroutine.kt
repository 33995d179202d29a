package com.elvotia.core.login

import android.widget.ListView
import com.elvotia.core.R
import com.elvotia.core.data.ApiDataRepository

// Re-enables the vertical list and shows the error message
suspend fun LoginErrorCoroutine(activity: DCLoginActivity, error: Throwable)
{
    // Only the vertical list is re-enabled here; the error is then turned into a message.
    activity.findViewById<ListView>(R.id.fragment_vertical_picker_verticals)?.isEnabled = true
    activity.showError(ApiDataRepository.extractError(error, activity))
}
