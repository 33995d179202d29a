/*
 * Parses an HTML string into a Spanned, using legacy mode on API 24 and above and the deprecated
 * single-argument call below.
 */
package com.elvotia.core.common.extensions

import android.os.Build
import android.text.Html
import android.text.Spanned

fun String.toHtmlSpannable(): Spanned {
    return if (Build.VERSION.SDK_INT >= 24) {
        Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)
    } else {
        @Suppress("DEPRECATION")
        Html.fromHtml(this)
    }
}
