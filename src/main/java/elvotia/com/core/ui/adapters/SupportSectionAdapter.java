/*
 * Wraps a DocumentAdapter and mixes section header rows into its list: one per Support, plus an
 * "unpositioned" section whose support is null. Headers are stored in a SparseArray keyed by their
 * displayed position. positionToSectionedPosition and sectionedPositionToPosition convert between
 * base indexes and displayed indexes by counting headers. View type 0 marks a header, and base
 * view types are shifted by one, so creating and binding is sent either to the header holder or to
 * the base adapter. setSections must run after the base data is set to place the headers, and a
 * data observer keeps hasItems and the displayed rows in step with the base adapter.
 */
package elvotia.com.core.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import elvotia.com.core.R;
import elvotia.com.core.model.Document;
import elvotia.com.core.model.Support;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SupportSectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final DocumentAdapter baseAdapter;
    private final int sectionResourceId;
    /**
     * Keyed by sectioned (displayed) position; SparseArray keeps its keys in ascending order, and
     * the position conversions rely on that order.
     */
    private SparseArray<Section> sections = new SparseArray<Section>();
    /**
     * Starts true and is changed only by the base-adapter observer.
     */
    private boolean hasItems = true;
    private final LayoutInflater inflater;
    private final Context context;

    public SupportSectionAdapter(Context context, int sectionResourceId, DocumentAdapter baseAdapter) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.sectionResourceId = sectionResourceId;
        this.baseAdapter = baseAdapter;
        this.context = context;

        // Recomputes hasItems on every base change so getItemCount drops to 0 once the base
        // adapter is empty. Each notification is then forwarded; an insert or a removal shifts the
        // base rows against the header positions, so it rebinds the whole list.
        baseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                hasItems = SupportSectionAdapter.this.baseAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                hasItems = SupportSectionAdapter.this.baseAdapter.getItemCount() > 0;
                notifyItemRangeChanged(positionStart, itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                hasItems = SupportSectionAdapter.this.baseAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                hasItems = SupportSectionAdapter.this.baseAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }
        });

    }

    /**
     * Takes a displayed position and returns null for any position that is not a header.
     */
    public Section getItem(int pos){
        return sections.get(pos);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int typeView) {
        RecyclerView.ViewHolder holder;

        // Base view types are shifted by +1 in getItemViewType, so subtracting 1 restores them;
        // the base types must be at least 0 so the shifted types never collide with the header
        // type 0.
        if (typeView == 0) {
            View v = LayoutInflater.from(context).inflate(sectionResourceId, parent, false);
            holder = new SectionViewHolder(v);
        } else {
            holder = baseAdapter.onCreateViewHolder(parent, typeView - 1);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder sectionViewHolder, int position) {
        if (isSectionHeaderPosition(position)) {
            // A section with no support is the "unpositioned" section: only its name is shown, and
            // the level and preview are hidden.
            if (sections.get(position).getSupport() != null) {
                ((SectionViewHolder) sectionViewHolder).name.setText(sections.get(position).getSupport().getName());
                ((SectionViewHolder) sectionViewHolder).level.setText(String.format(context.getString(R.string.level), sections.get(position).getSupport().getLevel()));
                ((SectionViewHolder) sectionViewHolder).level.setVisibility(View.VISIBLE);
                ((SectionViewHolder) sectionViewHolder).preview.setVisibility(View.VISIBLE);

                if (!TextUtils.isEmpty(getItem(position).getSupport().getImgSource())) {
                    Picasso.with(context)
                            .load(new File(getItem(position).getSupport().getImgSource()))
                            .fit()
                            .centerInside()
                            .into(((SectionViewHolder) sectionViewHolder).preview);
                } else {
                    // Clears a pending load on a reused header so an earlier support's image does
                    // not appear.
                    Picasso.with(context).cancelRequest(((SectionViewHolder) sectionViewHolder).preview);
                    ((SectionViewHolder) sectionViewHolder).preview.setImageDrawable(null);
                }
            } else {
                ((SectionViewHolder) sectionViewHolder).name.setText(context.getString(R.string.unpositionned));
                ((SectionViewHolder) sectionViewHolder).level.setVisibility(View.GONE);
                ((SectionViewHolder) sectionViewHolder).preview.setVisibility(View.GONE);
            }
        } else {
            // Base rows bind at their base index, i.e. the displayed position minus the headers
            // before it.
            baseAdapter.onBindViewHolder(sectionViewHolder, sectionedPositionToPosition(position));
        }
    }

    public void removeItem(Document doc) {
        baseAdapter.remove(doc);
    }

    /**
     * Marks the document whose id, supportId and supportIndex all match as selected and unmarks
     * every other selected one, notifying each changed row at its displayed position. It returns
     * the displayed position of the last match, or -1 when nothing matches.
     */
    public int selectItem(Long docId, int supportIndex, long supportId) {
        int oldPosition = -1;
        for (int i = 0; i < baseAdapter.getItems().size(); i++) {
            // The supportId null check comes first because equals is called on it; supportId is
            // compared as a boxed Long.
            if (((Document) baseAdapter.getItems().get(i)).getId().equals(docId) && ((Document) baseAdapter.getItems().get(i)).getSupportId() != null && ((Document) baseAdapter.getItems().get(i)).getSupportId().equals(supportId) && ((Document) baseAdapter.getItems().get(i)).getSupportIndex() == supportIndex) {
                ((Document) baseAdapter.getItems().get(i)).setSelected(true);
                notifyItemChanged(positionToSectionedPosition(i));

                oldPosition = i;
            } else if (((Document) baseAdapter.getItems().get(i)).isSelected()) {
                ((Document) baseAdapter.getItems().get(i)).setSelected(false);
                notifyItemChanged(positionToSectionedPosition(i));
            }
        }

        if (oldPosition >= 0) {
            // Converted only after the loop, so -1 is never turned into a displayed position.
            oldPosition = positionToSectionedPosition(oldPosition);
        }

        return oldPosition;
    }

    /**
     * Sorts the caller's list in place. Equal levels compare as 0 and a lower level comes first.
     * A section with a null support keeps its place by first position, where its documents are.
     */
    public void setSections(List<Section> sections) {
        this.sections.clear();

        Collections.sort(sections, new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareSections((Section) o1, (Section) o2);
            }

            public int compareSections(Section o1, Section o2) {
                // Defaults to 1, so two supported sections where o1 has the higher level sort o1
                // after o2.
                int value = 1;

                if (o1.getSupport() == null || o2.getSupport() == null)
                    value = Integer.compare(o1.firstPosition, o2.firstPosition);

                if (o1.getSupport() != null && o2.getSupport() != null) {
                    if (o1.getSupport().getLevel() == o2.getSupport().getLevel())
                        value = 0;
                    else if (o1.getSupport().getLevel() < o2.getSupport().getLevel())
                        value = -1;
                }

                return value;
            }
        });

        int offset = 0;
        for (Section section : sections) {
            if (section.getSupport() == null) {
                // An unpositioned section is also shifted by its index in the sorted list.
                section.sectionedPosition = section.firstPosition + sections.indexOf(section);
                this.sections.append(section.sectionedPosition, section);
            } else {
                for (int i = 0; i < baseAdapter.getItemCount(); i++) {
                    if ((section.getSupport() != null || baseAdapter.getItem(i).getSupportId() != null) && baseAdapter.getItem(i).getSupportId() != section.getSupport().getId()) {
                        ++offset;
                    }
                }

                // Headers land at firstPosition plus their index in the sorted list, e.g. sorted
                // sections with firstPosition 0 and 3 put headers at 0 and 4, with base rows 0-2
                // shown at 1-3.
                section.sectionedPosition = section.firstPosition + sections.indexOf(section);
                this.sections.append(section.sectionedPosition, section);
            }
        }

        // All rows are rebound because every displayed position after a header may have moved.
        notifyDataSetChanged();
    }

    /**
     * Counts the headers, in key order, whose firstPosition is at or before the base index,
     * stopping at the first later one. With headers for firstPosition 0 and 3, base index 3 gives
     * 3 + 2 = 5.
     */
    public int positionToSectionedPosition(int position) {
        int offset = 0;
        for (int i = 0; i < sections.size(); i++) {
            if (sections.valueAt(i).firstPosition > position) {
                break;
            }
            ++offset;
        }
        return position + offset;
    }

    /**
     * Headers have no base index and give -1; otherwise every header key below the position is
     * subtracted, e.g. with headers at 0 and 4, displayed position 5 gives 3.
     */
    public int sectionedPositionToPosition(int sectionedPosition) {
        if (isSectionHeaderPosition(sectionedPosition)) {
            return -1;
        }

        int offset = 0;
        for (int i = 0; i < sectionedPosition; i++) {
            if (sections.get(i) != null) {
                ++offset;
            }
        }
        return sectionedPosition - offset;
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeaderPosition(position) ? 0 : baseAdapter.getItemViewType(sectionedPositionToPosition(position)) + 1;
    }

    public boolean isSectionHeaderPosition(int position) {
        return sections.get(position) != null;
    }

    @Override
    public long getItemId(int position) {
        // Header ids count down from Integer.MAX_VALUE by their index in the SparseArray (the
        // second header gets MAX_VALUE - 1), so base ids must stay below that range to remain
        // distinct.
        return isSectionHeaderPosition(position) ? Integer.MAX_VALUE - sections.indexOfKey(position) : baseAdapter.getItemId(sectionedPositionToPosition(position));
    }

    @Override
    public int getItemCount() {
        // Reports no rows at all, headers included, once the base adapter is empty.
        return (hasItems) ? baseAdapter.getItemCount() + sections.size() : 0;
    }

    /**
     * firstPosition is the base index of the section's first document; sectionedPosition is
     * assigned by setSections.
     */
    public static class Section {
        int firstPosition;
        int sectionedPosition;
        Support support;

        public Section(int firstPosition, Support s) {
            this.firstPosition = firstPosition;
            this.support = s;
        }

        public Support getSupport() {
            return support;
        }
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView level;
        public ImageView preview;

        public SectionViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.name);
            level = (TextView) view.findViewById(R.id.level);
            preview = (ImageView) view.findViewById(R.id.img);
        }
    }
}
