/*
 * Holds the views of one document row or grid cell and fills them from a Document in bind. The
 * list and grid layouts may lack some views, so every field may be null and each is filled only
 * when present. bind looks up the document's structure by id and version for name fallbacks and
 * leaves status icons, colours, representation and thumbnail to helper classes. setSelected
 * repaints only the highlight, without a full rebind.
 */
package com.elvotia.core.submissions;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvotia.core.R;
import com.elvotia.core.common.DAConstants;
import com.elvotia.core.common.helpers.StringUtils;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Structure;
import com.elvotia.core.edition.document.DocumentHelper;
import com.joanzapata.iconify.widget.IconTextView;

public class SubmissionItemViewHolder extends RecyclerView.ViewHolder
{

    /**
     * Used to resolve colours and to format the relative update time.
     */
    protected final Context       context;

    /**
     * Views arrangement
     */
    private final TextView        dateView;
    private final TextView        structureView;
    private final View            statusView;
    private final View            selectionView;
    private final TextView        descriptionView;
    private final ImageView       imageView;
    private final TextView        lastUpdateView;
    private final TextView        errorView;
    private final TextView        representationView;
    private final ImageView       remoteIconView;
    private ProgressBar           loadingView;
    private IconTextView          statusIconView;

    /**
     * The document from the most recent bind, returned by getDoc.
     */
    private Document              document;

    /**
     * findViewById returns null for ids the inflated layout lacks, which is why every view is
     * checked for null later.
     */
    public SubmissionItemViewHolder(Context context, View convertView)
    {
        super(convertView);

        this.context = context;

        dateView = convertView.findViewById(R.id.date);
        structureView = convertView.findViewById(R.id.submission_item_list_view_structure);
        statusView = convertView.findViewById(R.id.submission_item_list_view_status_view);
        selectionView = convertView.findViewById(R.id.submission_item_list_view_selection_view);
        descriptionView = convertView.findViewById(R.id.description);
        imageView = (ImageView) convertView.findViewById(R.id.image);
        lastUpdateView = convertView.findViewById(R.id.submission_item_list_view_date_textview);
        errorView = convertView.findViewById(R.id.error_message);
        representationView = convertView.findViewById(R.id.representation);
        remoteIconView = convertView.findViewById(R.id.item_gridview_document_remote_document_icon);
        statusIconView = convertView.findViewById(R.id.icon_statut);
        loadingView = convertView.findViewById(R.id.submission_item_list_view_loading);
    }

    public void bind(Document doc, int position)
    {
        document = doc;

        final long structureId = doc.getStructureId();
        final int  structureVersion = doc.getStructureVersion();
        // May be null. It feeds the name fallbacks in both the description and the structure view.
        final Structure structure = StructureDAO.getInstance().findByIdAndVersion(structureId, structureVersion);

        if (null != dateView)
        {
            dateView.setText(DAConstants.DATETIME_FORMAT.format(doc.getCreatedAt().getUTCDate()));
        }
        if (null != lastUpdateView)
        {
            // The update time is shown relative to now, while the creation time above uses the
            // absolute DATETIME_FORMAT.
            final String dateAgo = DateUtils.getRelativeTimeSpanString(context, doc.getUpdatedAt().getUTCDate().getTime(), true).toString();
            lastUpdateView.setText(dateAgo);
        }

        if (remoteIconView != null)
        {
            // Only non-local documents show the remote icon.
            remoteIconView.setVisibility(doc.isLocal()? View.GONE : View.VISIBLE);
        }

        if (statusIconView != null)
        {
            statusIconView.setText(DocumentHelper.getStatusIcon(doc));
            statusIconView.setTextColor(DocumentHelper.getStatusIconColor(context, doc));
        }

        if (descriptionView != null)
        {
            // Fallback order is the task description, then the title when no structure view shows
            // it, then the structure name, then empty.
            String description = "";
            // A description is taken only from documents tied to a task.
            if (doc.isRelatedToTask())
                description = StringUtils.safe(doc.getDescription());

            // description in the title if there's no structure view
            if (TextUtils.isEmpty(description) && null == structureView)
            {
                description = doc.getTitle();
            }

            // if there is no description nor document title, use the structure name
            if (TextUtils.isEmpty(description))
            {
                // Empty text is set explicitly so a recycled holder does not keep a previous
                // document's description.
                description = structure != null ? structure.getName() : "";
            }
            descriptionView.setText(description);
        }

        if (null != selectionView)
        {
            // Repeats the highlight choice made by setSelected, so a rebind keeps a selected row
            // blue.
            selectionView.setBackgroundColor(ContextCompat.getColor(context,
                doc.isSelected() ? R.color.selectionBlue : R.color.transparent));
        }

        if (null != statusView)
        {
            final int statusCode = DocumentHelper.getDocumentStatusColor(doc);
            statusView.setBackgroundColor(statusCode);
        }

        // Set doc representation view
        DCRepresentation.setRepresentation(position, doc, null, context, representationView);

        DocumentItemHelper.setBitmapView(context, doc, imageView);

        // Set error message
        if (null != errorView)
        {
            final String lastErrorMessage = doc.getLastErrorMessage();
            // The error view is hidden for a null or empty message, so recycled holders never show
            // a stale error.
            if (!TextUtils.isEmpty(lastErrorMessage))
            {
                errorView.setVisibility(View.VISIBLE);
                errorView.setText(lastErrorMessage);
            }
            else
            {
                errorView.setVisibility(View.GONE);
            }
        }

        if (null != structureView)
        {
            // Fallback order is the title, then the structure name, then empty. The last branch
            // clears text left over from a recycled holder.
            final String docTitle = doc.getTitle();
            if (!TextUtils.isEmpty(docTitle))
            {
                structureView.setText(docTitle);
            }
            else if (null != structure)
            {
                structureView.setText(structure.getName());
            }
            else
                structureView.setText("");
        }
    }

    public Document getDoc()
    {
        return document;
    }

    public TextView getErrorMessage()
    {
        return errorView;
    }

    public ImageView getImageView()
    {
        return imageView;
    }

    public TextView getLastUpdate()
    {
        return lastUpdateView;
    }

    public ProgressBar getLoading()
    {
        return loadingView;
    }

    public TextView getRepresentation()
    {
        return representationView;
    }

    public View getSelectionView()
    {
        return selectionView;
    }

    public IconTextView getStatusIcon()
    {
        return statusIconView;
    }

    public View getStatusView()
    {
        return statusView;
    }

    public TextView getStructureField()
    {
        return structureView;
    }

    /**
     * Only the view is repainted, not the Document's flag. Without a selection view, the status
     * view takes the colour and its status colour is overwritten until the next bind.
     */
    public void setSelected(final boolean selected)
    {
        final int backgroundColor = ContextCompat.getColor(context,
                selected ? R.color.selectionBlue : R.color.transparent);
        if (selectionView != null)
        {
            selectionView.setBackgroundColor(backgroundColor);
        }
        else if (statusView != null)
        {
            statusView.setBackgroundColor(backgroundColor);
        }
    }

}
