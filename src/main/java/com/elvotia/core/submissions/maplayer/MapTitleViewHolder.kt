/*
 * Wraps a list row view and sets the text of its map_selection_title TextView from a string
 * resource ID.
 */
package com.elvotia.core.submissions.maplayer

import android.support.annotation.StringRes
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.elvotia.core.R
import org.jetbrains.anko.setTextResource

class MapTitleViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView) {

    fun setTitle(@StringRes stringRes: Int) {
        rootView.findViewById<TextView>(R.id.map_selection_title).setTextResource(stringRes)
    }
}
