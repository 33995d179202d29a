/*
 * Supplies inline images for HTML rendering by loading each source synchronously through Picasso.
 * The loaded bitmap is wrapped in a drawable with fixed bounds.
 */
package com.elvotia.core.submissions

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.Html
import com.elvotia.core.services.DCSentryManager
import com.squareup.picasso.Picasso
import java.io.IOException
import timber.log.Timber

class DCImageGetter(private val context: Context) : Html.ImageGetter {
    override fun getDrawable(source: String): Drawable {
        var bitmap: Bitmap? = null

        //Retrieve the bitmap
        try {
            // get() blocks the calling thread; a failed load is logged or reported and leaves
            // bitmap null.
            bitmap = Picasso.with(context).load(source).get()
        } catch (e: IOException) {
            Timber.w(e)
        } catch (e: IllegalStateException) {
            DCSentryManager.capture("Unrecognized type of request", 4, e, mapOf("source" to source))
        }

        // After a failure this wraps a null bitmap, so a drawable is still returned.
        val drawable = BitmapDrawable(context.resources, bitmap)
        // Bounds are always 40 by 40, whatever the image's real size.
        drawable.setBounds(0, 0, 40, 40)
        return drawable
    }
}
