/*
 * Feeds a RecyclerView with document cards, each showing a count looked up in a
 * document-to-relation map and a checked state kept as a set of document ids. Callers configure it
 * through chained setters before any holder exists, because the editable, selectionable, multiple
 * and focus flags are read only in onCreateViewHolder. Taps on a card come back through the modify
 * listener attached at bind time. That listener updates the id set when multiple is on, then
 * forwards to the search listener and the action listener. Quantity calls return whatever the
 * action listener decides, or 0 when none is set.
 */
package com.elvotia.core.edition.fields.complex.relation.countable;

import android.content.Context;
import android.support.v4.util.SimpleArrayMap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.DocumentRelation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class DocumentRelationCountableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private boolean multiple;
    private boolean editable;
    private boolean selectionable;
    private OnDocumentRelationCountableAdapterActionListener actionListener;
    private OnDocumentRelationCountableAdapterSearchListener searchListener;

    private List<Document> documents = new ArrayList<>();
    /**
     * Stays null until setDocuments receives a non-null map; binding treats a null map or a
     * missing key as a count of 0.
     */
    private SimpleArrayMap<Document, DocumentRelation> relationCounts;
    /**
     * Holds ids rather than positions, so checked states survive a list replaced by setDocuments
     * and are restored at bind through contains(document.getId()).
     */
    private HashSet<Long> selectedIds = new HashSet<>();

    private boolean descendantFocusable = false;

    public DocumentRelationCountableAdapter(final Context context) {
        this.context = context;
    }

    /**
     * Presence is judged by equals. A document already in the list is only redrawn at its index. A
     * new one goes in at position 0, so the latest addition shows first.
     */
    public void addDocument(final Document document) {
        if (documents.contains(document)) {
            notifyItemChanged(documents.indexOf(document));
        } else {
            documents.add(0, document);
            notifyItemInserted(0);
        }
    }

    /* package */ HashSet<Long> getSelectedIds() {
        return selectedIds;
    }

    /**
     * Returns true whether or not an action listener is set.
     */
    public boolean notifyLongClick(final Document document, final View view) {
        if (actionListener != null) {
            actionListener.onLongClick(document, view);
        }
        return true;
    }

    /* package */ DocumentRelationCountableAdapter enableDescendantFocus() {
        descendantFocusable = true;
        return this;
    }

    @Override public int getItemCount() {
        return documents.size();
    }

    /* package */ DocumentRelationCountableAdapter setSearchListener(final OnDocumentRelationCountableAdapterSearchListener searchListener) {
        this.searchListener = searchListener;
        return this;
    }

    @Override public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        final Document document = documents.get(position);
        final DocumentRelationCountableViewHolder documentRelationCountableViewHolder = (DocumentRelationCountableViewHolder) viewHolder;
        // The count falls back to 0 when there is no map or the document has no entry. For
        // example, a document added through addDocument but absent from the map shows 0.
        documentRelationCountableViewHolder.bind(document, relationCounts != null && relationCounts.get(document) != null ? relationCounts.get(document).getCount() : 0, selectedIds.contains(document.getId()));

        // A fresh listener is attached on every bind. It reads the adapter's fields at tap time,
        // so listeners set later are still reached.
        documentRelationCountableViewHolder.setModifyListener(new DocumentRelationCountableViewHolder.OnModifyDocumentRelationCountableViewHolderListener() {
            @Override public Long onDecrement(final Document document) {
                return actionListener == null ? 0L : actionListener.onDecrement(document);
            }

            @Override public Long onEditQuantity(final Document document, final Long quantity) {
                return actionListener == null ? 0L : actionListener.onEditQuantity(document, quantity);
            }

            @Override public Long onIncrement(final Document document) {
                return actionListener == null ? 0L : actionListener.onIncrement(document);
            }

            // In single mode the id set is left untouched, yet the tap still reaches both
            // listeners, the search listener first.
            @Override public void onSelected(final Document document, final boolean checked) {
                if (multiple) {
                    if (checked) {
                        selectedIds.add(document.getId());
                    } else {
                        selectedIds.remove(document.getId());
                    }
                }

                if (searchListener != null) {
                    searchListener.onItemClick(document);
                }

                if (actionListener != null) {
                    actionListener.onClick(document);
                }
            }
        });

        viewHolder.itemView.setOnLongClickListener(new DocumentLongClickListener(this, document));
    }

    /**
     * The action listener is told before the removal, while the document is still at that
     * position. The range change then rebinds the cards that moved up one place.
     */
    public void removeDocument(final int position) {
        actionListener.onItemRemove(documents.get(position));
        documents.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, documents.size());
    }

    public DocumentRelationCountableAdapter setActionListener(final OnDocumentRelationCountableAdapterActionListener actionListener) {
        this.actionListener = actionListener;
        return this;
    }

    /**
     * There are two modes. With a null map, the list is replaced by the given reference and any
     * earlier counts are kept. With a map, only the counts are replaced, and the list is filled
     * from the map keys only if it is empty. Example: a list of 3 documents given a map of 5 keys
     * stays at 3 documents with new counts.
     */
    public DocumentRelationCountableAdapter setDocuments(final List<Document> documents, final SimpleArrayMap<Document, DocumentRelation> relationCounts) {
        if (relationCounts == null) {
            this.documents = documents;
        } else {
            this.relationCounts = relationCounts;
            if (this.documents.isEmpty()) {
                for (int i = 0; i < relationCounts.size(); i++) {
                    Document doc = relationCounts.keyAt(i);
                    this.documents.add(doc);
                }
            }
        }
        notifyDataSetChanged();
        return this;
    }

    public DocumentRelationCountableAdapter setEditable(final boolean editable) {
        this.editable = editable;
        return this;
    }

    public DocumentRelationCountableAdapter setMultiple(final boolean multiple) {
        this.multiple = multiple;

        return this;
    }

    public DocumentRelationCountableAdapter setSelectionable(final boolean selectionable) {
        this.selectionable = selectionable;
        return this;
    }

    /**
     * Each holder fixes its visible controls from the flags as they are at this moment.
     */
    @Override public DocumentRelationCountableViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
        return new DocumentRelationCountableViewHolder(context, viewGroup, editable, selectionable, multiple, descendantFocusable);
    }

    public interface OnDocumentRelationCountableAdapterActionListener {
        void onClick(Document document);

        Long onDecrement(Document document);

        Long onEditQuantity(Document document, Long quantity);

        Long onIncrement(Document document);

        void onItemRemove(Document document);

        void onLongClick(Document document, View view);
    }

    public interface OnDocumentRelationCountableAdapterSearchListener {
        void onItemClick(Document document);
    }
}
