/*
 * Shows a list of documents, each with a count taken from its DocumentRelation, and routes count
 * edits, selection and taps back to the caller. setDocuments fills the list either directly or
 * from the keys of a document-to-relation map. onBindViewHolder reads each row's count from that
 * map and gives the row a DocumentRelationCountableViewHolder whose modify callbacks forward to
 * the action listener. Selected documents are kept by id in a set that outlives row recycling. The
 * editable and selectable flags are only read when rows are created, so they should be set before
 * the list is first shown.
 */
package elvotia.com.core.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.util.SimpleArrayMap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import elvotia.com.core.model.Document;
import elvotia.com.core.model.DocumentRelation;
import elvotia.com.core.ui.wrapper.DocumentRelationCountableViewHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import timber.log.Timber;

/**
 * Adapter qui agit sur les DocumentRelation
 */
public class DocumentRelationCountableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Ids of selected documents, keyed by id rather than position so the selection survives
     * recycling, insertion and removal.
     */
    private HashSet<Long> selectedDocuments = new HashSet<>();
    private List<Document> documents = new ArrayList<>();
    /**
     * Count source for each document; it stays null until setDocuments is given a map, and while
     * it is null every count shows as 0.
     */
    private SimpleArrayMap<Document, DocumentRelation> documentRelations;

    private final Context context;
    private OnDocumentRelationCountableAdapterActionListener actionListener;
    private OnDocumentRelationCountableAdapterSearchListener searchListener;
    private boolean editable;
    private boolean selectable;
    private boolean multiple;

    public DocumentRelationCountableAdapter(Context context) {
        this.context = context;
    }

    @Override
    public DocumentRelationCountableViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Each time a new row is created, whatever view holds focus in the activity is made to
        // lose it; the cast requires the context to be an Activity.
        View currentFocus = ((Activity) context).getCurrentFocus();
        if (currentFocus != null) {
            Timber.w("currentFocus.clearFocus();");
            currentFocus.clearFocus();
        }
        return new DocumentRelationCountableViewHolder(context, parent, editable, selectable, multiple);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Document item = documents.get(position);
        DocumentRelationCountableViewHolder drcVh = (DocumentRelationCountableViewHolder) holder;
        // The count is the relation's count when the map has an entry for this document, else 0;
        // for example, a document missing from the map shows 0.
        drcVh.populate(item,
                documentRelations != null &&
                        documentRelations.get(item) != null ? documentRelations.get(item).getCount() : 0,
                selectedDocuments.contains(item.getId()), multiple);

        drcVh.setOnModifyListener(new DocumentRelationCountableViewHolder.OnModifyDocumentRelationCountableViewHolderListener() {

            @Override
            public Long onDecrement(Document document) {
                // With no action listener set, every count change reports 0 back to the row.
                return actionListener == null ? 0L : actionListener.onDecrement(document);
            }

            @Override
            public Long onIncrement(Document document) {
                return actionListener == null ? 0L : actionListener.onIncrement(document);
            }

            @Override
            public Long onEditQuantity(Document document, Long newCount) {
                return actionListener == null ? 0L : actionListener.onEditQuantity(document, newCount);
            }

            @Override
            public void onSelected(Document document, boolean selected) {
                // Selection is recorded by document id, so adding an id already present or
                // removing one that is absent leaves the set unchanged.
                if (selected)
                    selectedDocuments.add(document.getId());
                else
                    selectedDocuments.remove(document.getId());

                Timber.i("selectedDocuments: " + selectedDocuments.size());
            }
        });

        // Row taps are only reported in single mode; in multiple mode the search listener is never
        // called from here.
        if (!multiple) {
            drcVh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (searchListener != null)
                        searchListener.onItemClick(item);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return documents.size();
    }

    public void addDocument(Document document) {
        // New documents go to the top at position 0, so every existing row moves down by one.
        documents.add(0, document);
        notifyItemInserted(0);
    }

    public void removeDocument(int position) {
        // The listener sees the document before it leaves the list; rows from the removed position
        // onward are then rebound.
        actionListener.onItemRemove(documents.get(position));
        documents.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, documents.size());
    }

    /**
     * Each setter returns the adapter so the setters can be chained when building it.
     */
    public DocumentRelationCountableAdapter setActionListener(OnDocumentRelationCountableAdapterActionListener actionListener) {
        this.actionListener = actionListener;
        return this;
    }

    public DocumentRelationCountableAdapter setSearchListener(OnDocumentRelationCountableAdapterSearchListener searchListener) {
        this.searchListener = searchListener;
        return this;
    }

    public DocumentRelationCountableAdapter setEditable(boolean editable) {
        this.editable = editable;
        return this;
    }

    public DocumentRelationCountableAdapter setSelectionable(boolean selectionable) {
        this.selectable = selectionable;
        return this;
    }

    public DocumentRelationCountableAdapter setMultiple(boolean multiple) {
        this.multiple = multiple;
        return this;
    }

    public DocumentRelationCountableAdapter setDocuments(List<Document> documents, SimpleArrayMap<Document, DocumentRelation> mapDocumentToDocumentRelation) {
        // Without a map, the caller's list is used as is and the count map keeps whatever it held
        // before; with a map, the list is rebuilt from the map's keys in its index order.
        if (mapDocumentToDocumentRelation == null) {
            this.documents = documents;
        } else {
            this.documentRelations = mapDocumentToDocumentRelation;
            this.documents.clear();
            for (int i = 0; i < mapDocumentToDocumentRelation.size(); i++) {
                Document document = mapDocumentToDocumentRelation.keyAt(i);
                this.documents.add(document);
            }
        }

        notifyDataSetChanged();
        return this;
    }

    /**
     * Returns the live set, so changes the caller makes to it also change which rows show as
     * selected.
     */
    public HashSet<Long> getSelectedDocuments() {
        return selectedDocuments;
    }

    public interface OnDocumentRelationCountableAdapterActionListener {

        void onItemRemove(Document document);

        Long onDecrement(Document document);

        Long onIncrement(Document document);

        Long onEditQuantity(Document document, Long newCount);
    }

    public interface OnDocumentRelationCountableAdapterSearchListener {
        void onItemClick(Document document);
    }

}
