package com.elvotia.core.login.startup

import android.view.View
import com.elvotia.core.common.extensions.getDrawable
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

/**
 * Loads the logo url into the callback's view, with the app's initials as placeholder. The
 * progress bar is hidden once the load ends; the logo is shown only when it loaded.
 */
internal suspend fun LogoLoadRequest(callback: LogoLoadCallback, logoUrl: String?) {
    val logoView = callback.logoView
    val progressBar = callback.progressBar
    logoView.context?.let { context ->
        Picasso.with(context)
                .load(logoUrl)
                .placeholder(callback.appData.getDrawable())
                .into(logoView, object : Callback {
                    override fun onSuccess() {
                        logoView.visibility = View.VISIBLE
                        progressBar.visibility = View.INVISIBLE
                    }

                    override fun onError() {
                        progressBar.visibility = View.INVISIBLE
                    }
                })
    }
}
