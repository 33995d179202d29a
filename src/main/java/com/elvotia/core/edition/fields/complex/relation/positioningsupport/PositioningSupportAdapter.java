package com.elvotia.core.edition.fields.complex.relation.positioningsupport;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvotia.core.R;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Support;
import com.elvotia.core.edition.document.DocumentItemAdapter;
import com.elvotia.core.submissions.SubmissionItemViewHolder;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PositioningSupportAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    /**
     * The wrapped adapter owns the documents, their view holders and their binding; this class
     * only adds headers and shifts positions.
     */
    private final DocumentItemAdapter documentAdapter;

    /**
     * Header rows keyed by adapter row, rebuilt as a whole by setSections.
     */
    private SparseArray<Section> sections = new SparseArray<>();

    /**
     * Mirrors whether the wrapped adapter has any document. It is refreshed only in the observer
     * callbacks, and while it is false getItemCount hides the headers too.
     */
    private boolean hasItems = true;

    PositioningSupportAdapter(Context context, DocumentItemAdapter documentAdapter) {
        this.context = context;
        this.documentAdapter = documentAdapter;
        // Each callback recomputes hasItems before notifying, so a RecyclerView that reads
        // getItemCount during the notification sees the new count.
        this.documentAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {

            @Override
            public void onChanged() {
                hasItems = documentAdapter.getItemCount() > 0;
                PositioningSupportAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                hasItems = documentAdapter.getItemCount() > 0;
                // The first and last changed documents are mapped separately, so the notified span
                // also covers any headers between them. Example: headers at indexes 0 and 2 (rows
                // 0 and 3) and documents 1 to 2 changed give start 2, end 4 and count 3.
                int start = toAdapterPosition(positionStart);
                PositioningSupportAdapter.this.notifyItemRangeChanged(start, toAdapterPosition(positionStart + itemCount - 1) - start + 1);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                hasItems = documentAdapter.getItemCount() > 0;
                // Only the start is converted; the count passes through unchanged and the header
                // map stays as it is.
                PositioningSupportAdapter.this.notifyItemRangeInserted(toAdapterPosition(positionStart), itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                hasItems = documentAdapter.getItemCount() > 0;
                PositioningSupportAdapter.this.notifyItemRangeRemoved(toAdapterPosition(positionStart), itemCount);
            }

        });
    }

    private boolean isSection(int position) {
        return sections.get(position) != null;
    }

    /**
     * Counts the headers whose first-document index is at or before the given document and adds
     * that count. The early break relies on valueAt walking headers in ascending index order,
     * which holds when row order and index order agree. Example: headers at indexes 0 and 2 map
     * document 1 to row 2 and document 2 to row 4.
     */
    private int toAdapterPosition(int documentPosition) {
        int sectionsBefore = 0;
        for (int i = 0; i < sections.size(); i++) {
            if (sections.valueAt(i).index <= documentPosition) {
                sectionsBefore++;
            } else {
                break;
            }
        }
        return documentPosition + sectionsBefore;
    }

    /**
     * Header rows have no document and give -1. Otherwise it subtracts the headers at earlier
     * rows: with headers at rows 0 and 3, row 4 gives document 2. The loop probes every earlier
     * row, so each call costs time in proportion to the position.
     */
    private int toDocumentPosition(int position) {
        if (isSection(position)) {
            return -1;
        }
        int sectionsBefore = 0;
        for (int i = 0; i < position; i++) {
            if (sections.get(i) != null) {
                sectionsBefore++;
            }
        }
        return position - sectionsBefore;
    }

    /**
     * Returns the header at that row, or null for a document row.
     */
    public Section getItem(int position) {
        return sections.get(position);
    }

    /**
     * Counts documents plus headers, or returns 0 once the observer has seen the wrapped adapter
     * empty.
     */
    @Override
    public int getItemCount() {
        int size = 0;
        if (hasItems) {
            int adapterItems = documentAdapter.getItemCount();
            int sectionsCount = sections.size();
            size = adapterItems + sectionsCount;
        }
        return size;
    }

    @Override
    public long getItemId(int position) {
        // Header ids count down from Integer.MAX_VALUE by the header's rank among all headers: the
        // first header gets MAX_VALUE and the second MAX_VALUE - 1.
        if (isSection(position)) {
            return Integer.MAX_VALUE - sections.indexOfKey(position);
        } else {
            return documentAdapter.getItemId(toDocumentPosition(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is reserved for headers, so document types are shifted up by one.
        // onCreateViewHolder subtracts the one again, and the two methods must stay paired.
        return isSection(position) ? 0 : documentAdapter.getItemViewType(toDocumentPosition(position)) + 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders are reused across headers with and without a support, so each branch sets the
        // visibility of level and preview explicitly.
        if (isSection(position)) {
            if (sections.get(position).getSupport() != null) {
                SectionViewHolder sectionHolder = (SectionViewHolder) holder;
                sectionHolder.name.setText(sections.get(position).getSupport().getName());
                sectionHolder.level.setText(String.format(context.getString(R.string.level), getItem(position).getSupport().getLevel()));
                sectionHolder.level.setVisibility(View.VISIBLE);
                sectionHolder.preview.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(getItem(position).getSupport().getImgSource())) {
                    Picasso.with(context)
                            .load(new File(getItem(position).getSupport().getImgSource()))
                            .fit()
                            .centerInside()
                            .into(sectionHolder.preview);
                } else {
                    // Cancelling drops a load still pending from an earlier binding of this reused
                    // view, so an old image cannot land on a header that has none.
                    Picasso.with(context).cancelRequest(sectionHolder.preview);
                    sectionHolder.preview.setVisibility(View.GONE);
                }
            } else {
                SectionViewHolder sectionHolder = (SectionViewHolder) holder;
                sectionHolder.name.setText(context.getString(R.string.unpositionned));
                sectionHolder.level.setVisibility(View.GONE);
                sectionHolder.preview.setVisibility(View.GONE);
            }
        } else {
            // The wrapped adapter binds SubmissionItemViewHolder, so every holder it creates for
            // document types must be one.
            documentAdapter.onBindViewHolder((SubmissionItemViewHolder) holder, toDocumentPosition(position));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View v = LayoutInflater.from(context).inflate(R.layout.support_spinner_item, parent, false);
            return new SectionViewHolder(v);
        } else {
            return documentAdapter.onCreateViewHolder(parent, viewType - 1);
        }
    }

    /**
     * Removal goes through the wrapped adapter; any change events it raises reach this adapter
     * through the observer.
     */
    public void removeItem(Document doc) {
        documentAdapter.remove(doc);
    }

    /**
     * Marks as selected each document whose id, support id and support index all match, and clears
     * the flag on every other selected document, notifying each changed row. It returns the
     * adapter row of the last match, or -1 when none matched. A document with no support id never
     * matches.
     */
    public int selectItem(Long detailDocumentId, int supportIndex, long supportId) {
        int selection = -1;

        for (int i = 0; i < documentAdapter.getItemCount(); i++) {
            if (documentAdapter.getItem(i).getId().equals(detailDocumentId) &&
                    documentAdapter.getItem(i).getSupportId() != null &&
                    documentAdapter.getItem(i).getSupportId().equals(supportId) &&
                    documentAdapter.getItem(i).getSupportIndex() == supportIndex) {
                documentAdapter.getItem(i).setSelected(true);
                notifyItemChanged(toAdapterPosition(i));
                selection = i;
            } else if (documentAdapter.getItem(i).isSelected()) {
                documentAdapter.getItem(i).setSelected(false);
                notifyItemChanged(toAdapterPosition(i));
            }
        }

        if (selection >= 0)
            selection = toAdapterPosition(selection);
        return selection;
    }

    /**
     * Replaces all headers and sorts the caller's list in place. The rows computed below assume
     * the wrapped adapter's documents are in the same level order.
     */
    public void setSections(List<Section> collection) {
        sections.clear();
        // Orders headers by support level, lowest first. Equal levels compare as 0, and because
        // Collections.sort is stable they keep their incoming order.
        Collections.sort(collection, new Comparator() {

            @Override
            public int compare(Object left, Object right) {
                // A header without a support sorts first, as its documents do in the list.
                int retval = 1;
                Support leftSupport = ((Section) left).getSupport();
                Support rightSupport = ((Section) right).getSupport();
                if (leftSupport == null || rightSupport == null) {
                    retval = leftSupport == rightSupport ? 0 : (leftSupport == null ? -1 : 1);
                } else {
                    if (((Section) left).getSupport().getLevel() == ((Section) right).getSupport().getLevel()) {
                        retval = 0;
                    } else {
                        if (((Section) left).getSupport().getLevel() < ((Section) right).getSupport().getLevel()) {
                            retval = -1;
                        }
                    }
                }
                return retval;
            }

        });
        // Every header is pushed down by its rank
        // in the sorted list. Example: index 0 and index 2 at ranks 0 and 1 give rows 0 and 3.
        for (Section section : collection) {
            if (section.getSupport() == null) {
                section.position = section.index + collection.indexOf(section);
                // append is cheapest when keys arrive in increasing order, which they do when
                // index and rank rise together; otherwise it falls back to an ordinary put.
                sections.append(section.position, section);
            } else {
                section.position = section.index + collection.indexOf(section);
                sections.append(section.position, section);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * A header holds the support it stands for (null for unplaced documents), the index of its
     * first document in the wrapped adapter, and the row it occupies here, which setSections sets.
     */
    public static class Section {
        Support support;
        int index;
        int position;

        public Section(int firstPosition, Support support) {
            this.index = firstPosition;
            this.support = support;
        }

        public Support getSupport() {
            return support;
        }
    }

    /**
     * Holds the name, level and preview views of the support_spinner_item layout used for header
     * rows.
     */
    public static class SectionViewHolder extends RecyclerView.ViewHolder {

        public TextView name;
        public TextView level;
        public ImageView preview;

        public SectionViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            level = (TextView) itemView.findViewById(R.id.level);
            preview = (ImageView) itemView.findViewById(R.id.img);
        }
    }

}
