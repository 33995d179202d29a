/*
 * Builds round 48 by 48 letter avatars with TextDrawable, either for custom app data or directly
 * into an ImageView.
 */
package com.elvotia.core.common.extensions

import android.support.v4.content.ContextCompat
import android.widget.ImageView
import com.amulyakhare.textdrawable.TextDrawable
import com.amulyakhare.textdrawable.util.ColorGenerator
import com.elvotia.air.api.models.DAACustomAppData
import com.elvotia.core.R

/**
 * One shared palette, created on first use; ColorGenerator picks a color from the key's hash, so a
 * given name gets the same color each time.
 */
val colorGenerator: ColorGenerator by lazy { ColorGenerator.DEFAULT }

/**
 * name must be non-empty, since first() throws on an empty string.
 */
fun DAACustomAppData.getDrawable(): TextDrawable = TextDrawable.builder()
    .beginConfig()
    .height(48)
    .width(48)
    .endConfig()
    .buildRound(name.first().toString(), colorGenerator.getColor(name))

fun ImageView.setCircleDrawable(text: String, colorId: Int = R.color.da_secondary_dark_blue) {
    // Falls back to using colorId as a raw color when it is not a color resource
    val color: Int = try {
        ContextCompat.getColor(context, colorId)
    } catch (e: Exception) {
        colorId
    }

    setImageDrawable(TextDrawable.builder()
        .beginConfig()
        .height(48)
        .width(48)
        .endConfig()
        .buildRound(text, color))
}
