/*
 * Shows documents in a RecyclerView and forwards taps to a listener. A long press records the row
 * in currentPosition before opening the context menu, so a menu handler can read it. Bound holders
 * are cached by position, which lets selectItem toggle selection without rebinding.
 */
package com.elvotia.core.edition.document

import android.support.v4.util.SimpleArrayMap
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.elvotia.core.data.model.Document
import com.elvotia.core.submissions.SubmissionItemViewHolder

class DocumentItemAdapter(var documents: MutableList<Document>, private val layoutId: Int, private val listener: OnDocumentActionListener): RecyclerView.Adapter<SubmissionItemViewHolder>() {

    /**
     * Set on each long press before the context menu opens. It keeps the last pressed position
     * until the next long press.
     */
    var currentPosition: Int = 0
    /**
     * Filled in onBindViewHolder and keyed by the position at bind time. selectItem does nothing
     * for a position that was never bound.
     */
    private val viewHolders = SimpleArrayMap<Int, SubmissionItemViewHolder>()

    fun getItem(position: Int): Document {
        return documents[position]
    }

    override fun getItemCount(): Int {
        return documents.size
    }

    fun remove(item: Document) {
        val index = documents.indexOf(item)
        // Items are matched with equals, and an item not in the list is ignored.
        if (index > -1) {
            documents.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    fun selectItem(position: Int, selected: Boolean) {
        viewHolders[position]?.setSelected(selected)
    }

    override fun onBindViewHolder(holder: SubmissionItemViewHolder, position: Int) {
        viewHolders.put(position, holder)
        holder.bind(documents[position], position)
        holder.itemView?.setOnClickListener {
            // The position is read at click time, so the right document is used after removals.
            // NO_POSITION marks a holder that is being detached.
            val pos = holder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) listener.onDocumentClick(documents[pos])
        }
        holder.itemView?.setOnLongClickListener {
            if (holder.adapterPosition == RecyclerView.NO_POSITION) return@setOnLongClickListener false
            currentPosition = holder.adapterPosition
            holder.itemView.showContextMenu()
            true
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubmissionItemViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(layoutId, parent, false)
        return SubmissionItemViewHolder(parent.context, view)
    }

    interface OnDocumentActionListener {
        fun onDocumentClick(document: Document)
    }
}
