/*
 * Displays search results, each a remote LightDocument, and shows whether a local copy of it
 * exists. For each row it loads the structure by id and version for the title, then looks up a
 * local Document by the result's id. With a local copy, the row shows its status, a thumbnail and
 * an update notice when the remote copy is newer. Without one, the row shows a cloud icon and, in
 * action mode, a checkbox. Checked rows are kept in a SparseBooleanArray keyed by position, which
 * add and remove shift to follow the list. Taps go to the hosting SearchResultActivity, either to
 * toggle a selection or to start a download.
 */
package elvotia.com.core.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.joanzapata.iconify.widget.IconTextView;

import elvotia.com.core.R;
import elvotia.com.core.dao.DocumentDAO;
import elvotia.com.core.dao.StructureDAO;
import elvotia.com.core.model.Document;
import elvotia.com.core.model.SearchResult;
import elvotia.com.core.model.Structure;
import elvotia.com.core.submission.DCRepresentation;
import elvotia.com.core.ui.SearchResultActivity;
import elvotia.com.core.ui.wrapper.DocumentItemHelper;
import elvotia.com.core.util.DocumentHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewHolder capable de contenir la représentation d'une structure. C'est une référence vers
 * la vue longState item dans la liste.
 */
public class DocumentSearchAdapter extends RecyclerView.Adapter<DocumentSearchAdapter.ViewHolder> {

    /**
     * Shared with the caller that passed it to the constructor; add and remove change that same
     * list.
     */
    private List<SearchResult.LightDocument> lightDocuments;
    private final Context context;
    /**
     * When true, remote-only rows show a checkbox and taps toggle selection instead of
     * downloading.
     */
    private boolean actionModeOn = false;

    // Indique si l'item à la $position de la liste est coché
    private SparseBooleanArray selectedPositions = new SparseBooleanArray();


    public DocumentSearchAdapter(List<SearchResult.LightDocument> myDataset, Context ctx) {
        lightDocuments = myDataset;
        context = ctx;
    }

    public void add(int position, SearchResult.LightDocument item) {
        lightDocuments.add(position, item);
        shiftSelections(position, 1);
        notifyItemInserted(position);
    }

    /**
     * Rebuilds the selection map, moving every key at or above from by delta and keeping lower
     * keys as they are; for example, selections {2, 5} after an add at position 3 become {2, 6}.
     */
    private void shiftSelections(int from, int delta) {
        SparseBooleanArray shifted = new SparseBooleanArray();
        for (int i = 0; i < selectedPositions.size(); i++) {
            int key = selectedPositions.keyAt(i);
            shifted.put(key >= from ? key + delta : key, true);
        }
        selectedPositions = shifted;
    }

    public void remove(SearchResult.LightDocument item) {
        // The removed item's own selection is dropped first, then the keys after it move down by
        // one: selections {1, 3, 4} after removing position 3 become {1, 3}.
        int position = lightDocuments.indexOf(item);
        lightDocuments.remove(position);
        selectedPositions.delete(position);
        shiftSelections(position + 1, -1);
        notifyItemRemoved(position);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.document_mixed_list_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        final SearchResult.LightDocument lightDocument = lightDocuments.get(position);

        // The structure supplies the title and is also used to build the representation below.
        Structure structure = StructureDAO.getInstance().findByIdAndVersion(lightDocument.getStructureId(), lightDocument.getStructureVersion());
        holder.title.setText(structure.getName());
        // le document local
        Document document = DocumentDAO.getInstance().findByUuid(lightDocument.getId());
        if (document != null) {
            holder.status.setText(DocumentHelper.getStatutIcon(document));
            holder.status.setTextColor(DocumentHelper.getStatutIconColor(context, document));

            holder.img.setVisibility(View.VISIBLE);
            holder.statusLayout.setBackgroundColor(DocumentHelper.getDocumentStatusColor(context, document));

            DocumentItemHelper.setBitmapView(context, document, holder.img);

            // Rows with a local copy never show a checkbox, and toggleSelection ignores them too.
            holder.check.setVisibility(View.GONE);

            // si le document distant est plus récent que le document local, on indique la mise à jour disponible
            if (document.getUpdatedAt().getUTCTimeInMillis() < lightDocument.getUpdatedAt().getTime()) {
                holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.orange_end));
                holder.errorMessage.setText("Mise à jour disponible");
                holder.errorMessage.setVisibility(View.VISIBLE);
            } else {
                // Resets the background and message, since a recycled row may still show a
                // previous row's update notice.
                holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.white));
                holder.errorMessage.setVisibility(View.GONE);
            }

            // en cours de chargement
            if (lightDocument.isLoading())
                holder.loading.setVisibility(View.VISIBLE);
            else
                holder.loading.setVisibility(View.GONE);

        } else {
            // Afficher status distant

            // document distant
            holder.status.setText("{fa-cloud}");
            holder.status.setTextColor(context.getResources().getColor(R.color.status_search_result));
            holder.img.setVisibility(View.GONE);
            holder.statusLayout.setBackgroundColor(context.getResources().getColor(R.color.white));

            holder.errorMessage.setVisibility(View.GONE);

            // en cours de téléchargement
            if (lightDocument.isLoading())
                holder.loading.setVisibility(View.VISIBLE);
            else
                holder.loading.setVisibility(View.GONE);

            // Remote-only rows get a checkbox only in action mode.
            if (actionModeOn)
                holder.check.setVisibility(View.VISIBLE);
            else
                holder.check.setVisibility(View.GONE);

            holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.white));
            holder.errorMessage.setVisibility(View.GONE);

            // The checked state is keyed by position; add and remove shift the keys along with
            // the list.
            holder.check.setChecked(selectedPositions.get(position, false));
        }

        // Shows the remote update time relative to now, with a preposition where the wording needs
        // one.
        String relDate = DateUtils.getRelativeTimeSpanString(context, lightDocument.getUpdatedAt().getTime(), true).toString();
        holder.date.setText(relDate);

        Spanned compiledRepresentationHtml;

        // For remote-only rows the representation is rendered as HTML built from the structure;
        // rows with a local copy delegate it to DCRepresentation.
        if (document == null) {
            compiledRepresentationHtml = Html.fromHtml(lightDocument.getPopulatedRepresentation(structure, context));
            holder.representation.setText(compiledRepresentationHtml);
        } else {
            DCRepresentation.setRepresentation(0, lightDocument, structure, context, holder.representation);
        }

        // The position is read at click time, and the cast requires the context to be a
        // SearchResultActivity.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside action mode, any tap asks the activity to download this result, whether
                // or not a local copy exists.
                if (actionModeOn) {
                    int currentPosition = holder.getAdapterPosition();
                    // NO_POSITION means the row is no longer tied to an adapter position, so the
                    // tap is dropped.
                    if (currentPosition != RecyclerView.NO_POSITION)
                        ((SearchResultActivity) context).myToggleSelection(currentPosition);
                } else {
                    // télécharger le document
                    ((SearchResultActivity) context).downloadSubmission(lightDocument, true);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return lightDocuments.size();
    }

    // l'item en cours de téléchargement se trouve quelque part dans la liste
    // il faut donc l'identifier puis faire un semi de cette position.

    public void notifyItemChanged(String id) {
        // Rebinds only the first row whose id matches; an id that is not in the list does nothing.
        for (int i = 0; i < lightDocuments.size(); i++) {
            if (lightDocuments.get(i).getId().equals(id)) {
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Marks the matching result as loading so its next bind shows the progress bar.
     */
    public void setDocumentLoading(String id) {
        for (int i = 0; i < lightDocuments.size(); i++) {
            if (lightDocuments.get(i).getId().equals(id)) {
                lightDocuments.get(i).setLoading(true);
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Clears the loading flag so the rebind hides the progress bar.
     */
    public void setDocumentDownloaded(String id) {
        for (int i = 0; i < lightDocuments.size(); i++) {
            if (lightDocuments.get(i).getId().equals(id)) {
                lightDocuments.get(i).setLoading(false);
                Log.d("tag", "finished loading id:" + id + " pos:" + i);
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Only rows with no local copy can be toggled; for a row whose document exists locally, the
     * call changes nothing and does not rebind.
     */
    public void toggleSelection(int pos) {

        Document document = null;
        if (pos > -1) {
            document = DocumentDAO.getInstance().findByUuid(lightDocuments.get(pos).getId());
        }

        if (document == null) {
            // Unchecking deletes the key instead of storing false, so the map size stays equal to
            // the number of checked rows.
            if (selectedPositions.get(pos, false)) {
                selectedPositions.delete(pos);
            } else {
                selectedPositions.put(pos, true);
            }
            notifyItemChanged(pos);
        }
    }

    /**
     * Rebinds every row so all checkboxes appear cleared on screen.
     */
    public void clearSelections() {
        selectedPositions.clear();
        notifyDataSetChanged();
    }

    /**
     * Marks every position from 0 to size - 1, whether or not the row has a local copy, then
     * rebinds all rows.
     */
    public void selectAll() {
        for (int i = 0; i < lightDocuments.size(); i++) {
            selectedPositions.delete(i);
            selectedPositions.put(i, true);
        }
        notifyDataSetChanged();
    }

    /**
     * Works as a count because only true entries are ever stored.
     */
    public int getSelectedItemCount() {
        return selectedPositions.size();
    }

    public List<Integer> getSelectedItems() {
        // Keys come out in ascending order because SparseBooleanArray keeps them sorted, for
        // example [0, 4, 7].
        List<Integer> items = new ArrayList<>(selectedPositions.size());
        for (int i = 0; i < selectedPositions.size(); i++) {
            items.add(selectedPositions.keyAt(i));
        }
        return items;
    }

    public SearchResult.LightDocument getItem(int pos) {
        return lightDocuments.get(pos);
    }

    public boolean isActionModeOn() {
        return actionModeOn;
    }

    /**
     * Rebinds all rows so the checkboxes appear or disappear at once.
     */
    public void setActionModeOn(boolean actionModeOn) {
        this.actionModeOn = actionModeOn;
        notifyDataSetChanged();
    }

    /**
     * Finds each child view once when the row is inflated, so binding does no view lookups.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView img; // bitmap document
        public TextView title; // titre de la structure (pour le moment)
        public IconTextView status; // statut du document
        public IconTextView representation; // representation (html)
        public TextView date; // date modification
        public LinearLayout statusLayout; // layout status_bar
        public CheckedTextView check; // checkbox
        public ProgressBar loading; // indication chargement
        public TextView errorMessage; // message d'erreur

        public ViewHolder(View itemView) {
            super(itemView);

            img = (ImageView) itemView.findViewById(R.id.image);
            title = (TextView) itemView.findViewById(R.id.structure);
            status = (IconTextView) itemView.findViewById(R.id.icon_statut);
            representation = (IconTextView) itemView.findViewById(R.id.representation);
            date = (TextView) itemView.findViewById(R.id.last_update);
            statusLayout = (LinearLayout) itemView.findViewById(R.id.statusLayout);
            check = (CheckedTextView) itemView.findViewById(R.id.selected);
            loading = (ProgressBar) itemView.findViewById(R.id.loading);
            errorMessage = (TextView) itemView.findViewById(R.id.error_message);
        }
    }

}
