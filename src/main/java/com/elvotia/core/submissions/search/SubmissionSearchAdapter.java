/*
 * Binds search-result submissions to list rows and colours each row by whether a local document
 * with the same id exists and whether that copy is older than the listed one. Per-row state lives
 * in two structures: loadingStates, indexed like submissions, drives the loading indicator through
 * startLoading, finishLoading and clearLoadingStates, and selectedPositions holds the positions
 * picked in selection mode. Row clicks call back into the SearchResultActivity context, either
 * toggling selection or downloading the submission.
 */
package com.elvotia.core.submissions.search;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvotia.air.api.models.DAASubmission;
import com.elvotia.core.R;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Structure;
import com.elvotia.core.edition.document.DocumentHelper;
import com.elvotia.core.submissions.DCRepresentation;
import com.elvotia.core.submissions.DocumentItemHelper;
import com.elvotia.core.submissions.SubmissionItemViewHolder;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class SubmissionSearchAdapter extends RecyclerView.Adapter<SubmissionItemViewHolder> {

    private final Context context;

    private List<DAASubmission> submissions;
    /**
     * Kept index-aligned with submissions; insertItem adds to both lists at the same position so
     * each row's state stays with its submission.
     */
    private List<Boolean> loadingStates;

    /**
     * When true, a row click toggles selection instead of downloading.
     */
    private boolean selectionMode = false;

    /**
     * Keys are adapter positions. Deselecting deletes the key instead of storing false, so size()
     * equals the number of selected rows.
     */
    private SparseBooleanArray selectedPositions = new SparseBooleanArray();


    SubmissionSearchAdapter(Context context, List<DAASubmission> submissions) {
        this.context = context;
        this.submissions = submissions;
        this.loadingStates = new ArrayList<>(submissions.size());
    }

    void insertItem(int pos, DAASubmission submission) {
        submissions.add(pos, submission);
        loadingStates.add(pos, false);
        notifyItemInserted(pos);
    }

    void clearSelection() {
        selectedPositions.clear();
        notifyDataSetChanged();
    }

    int getSelectedCount() {
        return selectedPositions.size();
    }

    /**
     * Returns the selected positions in the array's key order, which SparseBooleanArray keeps
     * ascending.
     */
    List<Integer> getSelectedKeys() {
        List<Integer> keys = new ArrayList<>(selectedPositions.size());

        for (int i = 0; i < selectedPositions.size(); i++) {

            keys.add(selectedPositions.keyAt(i));
        }
        return keys;
    }

    void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        notifyDataSetChanged();
    }

    /**
     * Matches by submission id and clears only the first matching row; an unknown uuid changes
     * nothing.
     */
    void finishLoading(String uuid) {
        for (int i = 0; i < submissions.size(); i++) {
            if (this.submissions.get(i).getId().equals(uuid)) {
                this.loadingStates.set(i, false);
                Timber.d("Finished loading document: %s @ pos: %d", uuid, i);
                notifyItemChanged(i);
                return;
            }
        }
    }

    public DAASubmission getItem(int position) {
        return submissions.get(position);
    }

    @Override
    public int getItemCount() {

        return submissions.size();
    }

    /**
     * SubmissionImportTask calls this when an import fails, since no single row can then be
     * identified from the result; it resets and redraws every row.
     */
    void clearLoadingStates() {
        for (int i = 0; i < submissions.size(); i++) {
            this.loadingStates.set(i, false);
            notifyItemChanged(i);
        }
    }

    /**
     * Sets the loading state only on the first row whose id matches; unknown ids are ignored.
     */
    void startLoading(String uuid) {
        for (int i = 0; i < submissions.size(); i++) {
            if (this.submissions.get(i).getId().equals(uuid)) {
                this.loadingStates.set(i, true);
                notifyItemChanged(i);
                return;
            }
        }
    }

    // Only submissions that are not yet stored locally can be selected.
    void toggleSelection(final int position) {
        DAASubmission item = position > -1 ? submissions.get(position) : null;
        Document doc = item != null ? DocumentDAO.getInstance().findByUuid(item.getId()) : null;

        // Rows whose submission already has a local document are ignored, so clicking them neither
        // selects the row nor redraws it.
        if (doc == null) {
            if (selectedPositions.get(position, false)) {
                selectedPositions.delete(position);
            } else {
                selectedPositions.put(position, true);
            }

            notifyItemChanged(position);
        }
    }

    @Override
    public void onBindViewHolder(final SubmissionItemViewHolder holder, final int position) {
        final DAASubmission submission = submissions.get(position);
        // The structure is found by both id and version and supplies the row title and the
        // representation built below.
        Structure structure = StructureDAO.getInstance().findByIdAndVersion(submission.getStructureId(), submission.getStructureVersion());
        holder.getStructureField().setText(structure.getName());
        // The background is reset on every bind because recycled views keep the colours from their
        // previous row.
        holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.white));

        Document doc = DocumentDAO.getInstance().findByUuid(submission.getId());

        if (doc != null) {
            holder.getStatusIcon().setText(DocumentHelper.getStatusIcon(doc));
            holder.getStatusIcon().setTextColor(DocumentHelper.getStatusIconColor(context, doc));

            if (holder.getStatusView() != null) {
                holder.getStatusView().setBackgroundColor(DocumentHelper.getDocumentStatusColor(doc));
            }

            DocumentItemHelper.setBitmapView(context, doc, holder.getImageView());

            // A local copy older than the listed submission (seconds, scaled to milliseconds) is
            // flagged as having an update available.
            if (doc.getUpdatedAt().getUTCTimeInMillis() < submission.getUpdatedAt() * 1000L) {
                holder.getSelectionView().setBackgroundColor(context.getResources().getColor(R.color.light_red));
                holder.getErrorMessage().setText(R.string.update_available);
                holder.getErrorMessage().setVisibility(View.VISIBLE);
            } else {
                holder.getSelectionView().setBackgroundColor(context.getResources().getColor(R.color.transparent));
                holder.getErrorMessage().setVisibility(View.GONE);
            }
        } else {
            // With no local document, the row shows a cloud icon and colours the status strip from
            // the submission itself, falling back to transparent when no colour is returned.
            holder.getStatusIcon().setText("{fa-cloud}");
            holder.getStatusIcon().setTextColor(context.getResources().getColor(R.color.status_search_result));

            if (holder.getStatusView() != null) {
                Integer color = DocumentHelper.getDocumentStatusColor(submission);

                if (color != null) {
                    holder.getStatusView().setBackgroundColor(color);
                } else {
                    holder.getStatusView().setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
                }
            }
            // The selection highlight is drawn only for rows without a local copy, which matches
            // the rows toggleSelection accepts.
            holder.getSelectionView().setBackgroundColor(ContextCompat.getColor(
                    context, selectedPositions.get(position, false) ? R.color.selectionBlue : R.color.transparent));
            holder.getErrorMessage().setVisibility(View.GONE);
        }
        // A row whose loading flag is true shows the loading indicator; INVISIBLE keeps its layout
        // space when it is hidden.
        if (loadingStates.get(position)) {
            holder.getLoading().setVisibility(View.VISIBLE);
        } else {
            holder.getLoading().setVisibility(View.INVISIBLE);
        }


        // Submission timestamps are in seconds; multiplying by 1000 gives the milliseconds
        // DateUtils expects, so 1500 becomes 1500000.
        String strLastUpdate = DateUtils.getRelativeTimeSpanString(context, submission.getUpdatedAt() * 1000L, true).toString();

        holder.getLastUpdate().setText(strLastUpdate);

        DCRepresentation.setRepresentation(submission, structure, context, holder.getRepresentation());

        // The listener captures the position and submission from this bind, so it acts on the row
        // as it was when last bound.
        holder.itemView.setOnClickListener(view -> {
            if (selectionMode) {
                ((SearchResultActivity) context).myToggleSelection(position);
            } else {
                ((SearchResultActivity) context).downloadSubmission(submission, true);
            }
        });
    }

    @Override
    public SubmissionItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.submission_item_list_view, parent, false);

        // The holder gets the adapter's own context rather than the parent's.
        return new SubmissionItemViewHolder(context, itemView);
    }


}
