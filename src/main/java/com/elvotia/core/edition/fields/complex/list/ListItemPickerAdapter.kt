/*
 * Binds list items into rows of a picker list. Each row shows the item's caption, optional
 * ancestor path, image, color, child marker, checkbox and selected-descendant count. Row state
 * comes from the constructor's selectedItemMap, keyed by item id with a set of selected ids as
 * value, and from ListItemDAO queries run on every bind. Clicks go straight to
 * OnItemClickListener, and the adapter keeps no selection state of its own, so a changed selection
 * shows only after rows are rebound with a new map. A file-level debounce helper shares one
 * Handler.
 */
package com.elvotia.core.edition.fields.complex.list

import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import com.elvotia.core.R
import com.elvotia.core.data.dao.ListItemDAO
import com.elvotia.core.data.model.ListItem
import com.squareup.picasso.Picasso

/**
 * The handler is created on first use, so it binds to the Looper of the thread that first calls
 * debounce, and that thread must have one.
 */
private val handler: Handler by lazy { Handler() }

/**
 * All callers share the handler, and every call clears all of its pending posts, so only the last
 * call within duration runs. Example: calls at 0 ms and 300 ms with the default 500 ms run only
 * the second runnable, at 800 ms.
 */
fun debounce(duration: Long = 500L, runnable: () -> Unit) {
    handler.removeCallbacksAndMessages(null)
    handler.postDelayed({ runnable() }, duration)
}

class ListItemPickerAdapter(
        val items: List<ListItem>,
        val withHierarchy: Boolean,
        val listener: OnItemClickListener,
        val isMultiple: Boolean = false,
        val selectedItemMap: Map<Long, Set<Long>>
) : RecyclerView.Adapter<ListItemPickerAdapter.ListItemPickerViewHolder>() {

    override fun getItemCount(): Int {
        return this.items.size
    }

    override fun onBindViewHolder(holder: ListItemPickerViewHolder, position: Int) {
        holder.bind(this.items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListItemPickerViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.listitem_row_cl, parent, false)
        return ListItemPickerViewHolder(view)
    }

    inner class ListItemPickerViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Returns the result of the last let, which is null when the row has no count view, and
         * onBindViewHolder ignores it. Each view's visibility is set on every branch because
         * holders are recycled and may carry a previous item's state.
         */
        fun bind(listItem: ListItem): Unit? {
            // Bind the listener to the item
            itemView.setOnClickListener { listener.onItemClick(listItem) }

            // Bind hirerarchy if needed
            val itemHierarchy: TextView? = itemView.findViewById(R.id.listitem_row_cl_hierarchy)
            itemHierarchy?.let {
                it.visibility = View.GONE
                if (withHierarchy) {
                    // The returned ancestors lose their first entry and are reversed, so [C, B, A]
                    // becomes "A > B". A null caption leaves an empty segment.
                    val hierarchy = ListItemDAO.getInstance().getRecursiveParentIds(listItem)
                            .drop(1)
                            .reversed()
                            .joinToString(" > ") { parent -> parent.caption ?: "" }

                    if (hierarchy.isNotEmpty()) {
                        it.visibility = View.VISIBLE
                    }

                    it.text = hierarchy
                }
            }

            // Bind the name of the list item
            val itemName: TextView? = itemView.findViewById(R.id.listitem_row_cl_name)
            itemName?.let {
                it.text = listItem.caption
                val list: MutableList<Long> = mutableListOf()
                // An item is bold when its id appears in any set of the map, whatever the key.
                selectedItemMap.forEach {
                    list.addAll(it.value)
                }
                it.typeface = if (list.contains(listItem.id)) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            }

            // Bind the icon of the list item
            val itemIcon: ImageView? = itemView.findViewById(R.id.listitem_row_cl_icon)
            itemIcon?.let {
                // The image loads only when the item is flagged as having one and the path is
                // non-empty.
                if (listItem.isHasImage && listItem.imageFile != null && listItem.imageFile!!.isNotEmpty()) {
                    Picasso.with(it.context).load(listItem.imageFile).into(it)
                    it.visibility = View.VISIBLE
                } else {
                    it.visibility = View.GONE
                }
            }

            // Bind the list item color
            val itemColor: View? = itemView.findViewById(R.id.listitem_row_cl_color)
            itemColor?.let {
                it.setBackgroundColor(
                        if (!listItem.color.isNullOrEmpty()) Color.parseColor(listItem.color) else ContextCompat.getColor(
                                view.context,
                                R.color.transparent
                        )
                )
            }

            // Bind the sub-icon of the list item
            val itemSubIcon: View? = itemView.findViewById(R.id.listitem_row_cl_sub_icon)
            itemSubIcon?.let {
                if (ListItemDAO.getInstance().hasDirectChildren(listItem.id)) {
                    it.setBackgroundResource(R.drawable.navigation_next_item)
                    it.visibility = View.VISIBLE
                } else {
                    it.visibility = View.GONE
                }
            }

            // Bind the checkbox of the list item
            val itemCheckbox: CheckBox? = itemView.findViewById(R.id.listitem_row_cl_checkbox)
            itemCheckbox?.let {
                // Checkboxes appear only for items without direct children in multiple mode; items
                // with children show the sub-icon instead.
                if (!ListItemDAO.getInstance().hasDirectChildren(listItem.id) && isMultiple) {
                    val list: MutableList<Long> = mutableListOf()
                    selectedItemMap.forEach {
                        list.addAll(it.value)
                    }
                    it.isChecked = list.contains(listItem.id)
                    it.visibility = View.VISIBLE
                } else {
                    it.visibility = View.GONE
                }
            }


            // Bind the number of items of this list item
            val itemNumberView: TextView? = itemView.findViewById(R.id.listitem_row_cl_number)
            return itemNumberView?.let {
                val children = ListItemDAO.getInstance().hasDirectChildren(listItem.id)
                if (children) {
                    // Lollipop and later load children using the item's level, and older versions
                    // use loadListRecursive. Either result supplies the ids counted below.
                    val recursiveChildren = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ListItemDAO.getInstance().loadChildrenOf(listItem.id, listItem.level) else ListItemDAO.getInstance().loadListRecursive(listItem.id)
                    val finalIds = mutableListOf(listItem.id)
                    recursiveChildren.forEach { child ->
                        finalIds.add(child.id)
                    }
                    var number = 0
                    // Sums the selection sets keyed by the item and by each loaded child. Example:
                    // item 5 with children 6 and 7 and map {5: {a}, 7: {b, c}} shows 3, and a
                    // total of 0 hides the view.
                    finalIds.forEach { id ->
                        number += selectedItemMap[id]?.size ?: 0
                    }

                    it.text = number.toString()
                    it.visibility = if (number > 0) View.VISIBLE else View.GONE
                } else {
                    it.visibility = View.GONE
                }
            }
        }
    }

    interface OnItemClickListener {
        fun onItemClick(item: ListItem?)
    }
}
