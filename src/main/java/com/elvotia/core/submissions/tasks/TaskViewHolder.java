/*
 * Binds one task to a list row. The row is tinted when the current time falls inside the task's
 * planned window, and the planned duration appears as hours and minutes. The start date,
 * representation, status strip, status icon and first representative image are filled from the
 * task and its document. The image is loaded through Picasso from a local file, and any failure
 * there hides the image instead of breaking the row.
 */
package com.elvotia.core.submissions.tasks;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvotia.core.R;
import com.elvotia.core.data.model.Task;
import com.elvotia.core.edition.document.DocumentHelper;
import com.elvotia.core.submissions.DCRepresentation;
import com.joanzapata.iconify.widget.IconTextView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;

import timber.log.Timber;

public class TaskViewHolder extends RecyclerView.ViewHolder {

    private final Context context;
    private TextView dateView;
    private TextView representationView;
    private final TextView durationView;
    private View statusLayout;
    private View row;
    private ImageView image;
    private IconTextView statusIcon;
    /**
     * The zone of this format is never set, so start dates show in the device time zone.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);

    public TaskViewHolder(Context context, View itemView) {
        super(itemView);

        this.row = itemView;
        this.context = context;

        statusLayout = itemView.findViewById(R.id.statusLayout);
        image = (ImageView) itemView.findViewById(R.id.task_image);
        statusIcon = (IconTextView) itemView.findViewById(R.id.icon_statut);
        dateView = (TextView) itemView.findViewById(R.id.date);
        durationView = (TextView) itemView.findViewById(R.id.duration);
        representationView = (TextView) itemView.findViewById(R.id.representation);
    }

    public View getRow() {
        return row;
    }

    public void populateFrom(Task task) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        // Both bounds are inclusive. The calendar zone does not change the milliseconds, so this
        // compares the current instant with the start and due instants.
        if (calendar.getTimeInMillis() >= task.getStartDate().getUTCTimeInMillis() &&
                calendar.getTimeInMillis() <= task.getDueDate().getUTCTimeInMillis()) {
            row.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent_green));
        } else {
            row.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        }


        String duration;
        if (task.getDuration() > 0) {
            // UTC makes the milliseconds read as hours and minutes. For example, 5400 s gives
            // "01:30", and 90,000 s gives "25:00".
            Calendar calendarDuration = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendarDuration.setTimeInMillis(task.getDuration() * 1000L);
            duration = String.format("%1$02d:%2$tM", calendarDuration.getTimeInMillis() / 3600000L, calendarDuration);
        } else {
            duration = "";
        }
        durationView.setText(duration);

        dateView.setText(dateFormat.format(task.getStartDate().getUTCDate()));

        DCRepresentation.setRepresentation(0, task.getDocument(), task.getStructure(), context, representationView);

        // -1 means the document has no status colour, and the strip then gets a colour with zero
        // alpha.
        int statusColor = DocumentHelper.getDocumentStatusColor(task.getDocument());
        if (statusColor != -1) {
            statusLayout.setBackgroundColor(statusColor);
        } else {
            statusLayout.setBackgroundColor(Color.parseColor("#00FFFFFF"));
        }

        String statusIconValue = TaskStatusUtils.getStatusIcon(task);
        if (!TextUtils.isEmpty(statusIconValue)) {
            statusIcon.setTextColor(TaskStatusUtils.getStatusColor(context, task));
        } else {
            // Without a status icon, a generic tasks icon is used, tinted with the document
            // colour. -1 (no colour) paints it black.
            statusIcon.setTextColor(statusColor != -1 ? statusColor : Color.BLACK);
            statusIconValue = "{fa-tasks}";
        }
        statusIcon.setText(statusIconValue);

        try {
            // The stored path is either a single file path or a JSON array of paths. Text
            // containing '[' is parsed and its first entry is used, so ["/a.jpg","/b.jpg"] gives
            // /a.jpg; an empty array leaves no image.
            String path = task.getDocument().getRepresentativeImageFilePath(0);
            if (!TextUtils.isEmpty(path) && path.contains("[")) {
                JSONArray images = new JSONArray(path);
                if (images.length() > 0) {
                    path = images.getString(0);
                } else {
                    path = null;
                }
            }
            boolean hasImages = !TextUtils.isEmpty(path);
            // Rows are reused, so the visibility is set on every bind, not only when an image
            // exists.
            image.setVisibility(hasImages ? View.VISIBLE : View.GONE);
            if (hasImages) {
                Picasso.with(context).load(new File(path)).noPlaceholder().into(image);
            }
        } catch (Exception e) {
            // Bad JSON or a failing load request hides the image and logs the error, leaving the
            // rest of the row filled.
            image.setVisibility(View.GONE);
            Timber.e(e);
        }
    }
}
