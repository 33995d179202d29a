package com.elvotia.core.login

import android.support.v7.widget.AppCompatButton
import android.widget.ListView
import com.elvotia.air.api.models.DAACustomAppData
import com.elvotia.core.R

// Re-enables the pickers, hides the progress and goes on with the loaded custom apps
suspend fun LoginSuccessCoroutine(activity: DCLoginActivity, apps: List<DAACustomAppData>)
{
    // Re-enable both pickers and clear the loading state before handing the apps on.
    activity.findViewById<ListView>(R.id.fragment_vertical_picker_verticals)?.isEnabled = true
    activity.findViewById<AppCompatButton>(R.id.fragment_login_login_button)?.isEnabled = true
    activity.showProgress(false)
    activity.selectCustomApp(apps)
}
