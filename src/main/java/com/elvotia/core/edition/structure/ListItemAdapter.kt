/*
 * Fills list rows from a cursor of structures. newView inflates a structure_row and tags it with a
 * ViewHolder. bindView reads the cursor row into a Structure and shows its name, its field count
 * for that id and version, and its icon. getItem returns that same row object instead of the
 * cursor.
 */
package com.elvotia.core.edition.structure

import android.content.Context
import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CursorAdapter
import android.widget.ImageView
import android.widget.TextView

import com.elvotia.core.R
import com.elvotia.core.data.dao.StructureDAO
import com.elvotia.core.data.dao.StructureFieldDAO
import com.elvotia.core.data.model.Structure
import com.squareup.picasso.Picasso

class ListItemAdapter(context: Context, cursor: Cursor?) : CursorAdapter(context, cursor) {

    private var inflater: LayoutInflater? = null

    init {
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    /**
     * Relies on the tag that newView set. The field count is queried on every bind, so a structure
     * with 3 fields shows "3 " followed by the label_fields string.
     */
    override fun bindView(view: View, context: Context, cursor: Cursor) {
        val holder = view.tag as ViewHolder
        val stru = StructureDAO.getInstance().fromCursor(cursor)
        holder.structure = stru
        holder.structureTitle.text = stru.name
        val count = StructureFieldDAO.getInstance()
                .findAllByStructureIdAndVersion(stru.id, stru.version).size
        holder.structureDesc.text = "${count} ${context.getString(R.string.label_fields)}"
        // The paste icon stays in place until Picasso finishes loading iconUrl.
        Picasso.with(context).load(stru.iconUrl).placeholder(R.drawable.ic_action_paste).into(holder.logo)
    }

    override fun getItem(position: Int): Any {
        val cursor = super.getItem(position) as Cursor
        return StructureDAO.getInstance().fromCursor(cursor)!!
    }

    override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
        val view = inflater!!.inflate(R.layout.structure_row, null)
        view.tag = ViewHolder(view)
        return view
    }

    /**
     * With a single view type, every recycled view is a structure_row that carries a ViewHolder,
     * which the cast in bindView depends on.
     */
    override fun getItemViewType(position: Int): Int {
        return 0
    }

    class ViewHolder(view: View) {
        internal val logo: ImageView = view.findViewById<View>(R.id.galaryRowImg) as ImageView
        internal val structureTitle: TextView = view.findViewById<View>(R.id.appTitle) as TextView
        internal val structureDesc: TextView = view.findViewById<View>(R.id.appDesc) as TextView
        var structure: Structure? = null
    }


}
