package com.elvotia.core.login.startup

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.elvotia.air.api.models.DAACustomAppData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Callback for logo load
 */
internal class LogoLoadCallback(val logoView : ImageView, val progressBar : ProgressBar, val appData : DAACustomAppData) : (String?) -> Unit {

    /**
     * Hides the [ProgressBar] when there is no logo url and continues on the main thread
     *
     * @param logoUrl the logo url
     */
    override fun invoke(logoUrl: String?) {

        // Provides feedback to the user
        if (TextUtils.isEmpty(logoUrl)) {

            // INVISIBLE keeps the progress bar's layout space.
            progressBar.visibility = View.INVISIBLE
        }
        // The request is posted even when the url is null or empty, so LogoLoadRequest must accept
        // both.
        GlobalScope.launch(Dispatchers.Main) {

            LogoLoadRequest(this@LogoLoadCallback, logoUrl)
        }
    }
}
