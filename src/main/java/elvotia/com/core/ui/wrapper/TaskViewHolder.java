/*
 * Fills a task card row from a Task. The constructor looks up the child views once. populateFrom,
 * called on each bind, tints the card green while the current UTC time lies between the task's
 * start and due dates, and writes the duration and start date. It also sets the representation,
 * colours the status strip and icon from the document status, and loads the document's first
 * representative image with Picasso. The row view must be a CardView, since populateFrom casts it.
 */
package elvotia.com.core.ui.wrapper;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.joanzapata.iconify.widget.IconTextView;
import com.squareup.picasso.Picasso;

import elvotia.com.core.R;
import elvotia.com.core.model.Task;
import elvotia.com.core.submission.DCRepresentation;
import elvotia.com.core.util.DocumentHelper;
import elvotia.com.core.util.TaskHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;

/**
 * Recycler view holder for a task row
 */
public class TaskViewHolder extends RecyclerView.ViewHolder {
    /**
     * Formats in the device's default time zone and locale. Each holder has its own instance, used
     * only from populateFrom.
     */
    private final SimpleDateFormat dateFormat =
            new SimpleDateFormat("dd/MM/yyyy HH:mm");
    private final Context context;
    private final TextView durationView;
    private View row;
    private View statusLayout;
    private ImageView taskImage;
    private TextView dateView;
    private IconTextView representationView;
    private IconTextView statusIcon;

    public TaskViewHolder(Context context, View row) {
        super(row);
        this.row = row;
        this.context = context;
        statusLayout = row.findViewById(R.id.statusLayout);
        taskImage = (ImageView) row.findViewById(R.id.task_image);
        statusIcon = (IconTextView) row.findViewById(R.id.icon_statut);
        dateView = (TextView) row.findViewById(R.id.date);
        durationView = (TextView) row.findViewById(R.id.duration);
        representationView = (IconTextView) row.findViewById(R.id.representation);
    }

    /**
     * Populate the row with @task task.
     *
     * @param task the task that will be used to populate the row.
     */
    public void populateFrom(Task task) {
        final Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        // Both ends of the range are inclusive, so a task whose due time equals now is still
        // tinted green.
        if (now.getTimeInMillis() >=
                task.getStartDate().getUTCTimeInMillis() &&
                now.getTimeInMillis() <=
                        task.getDueDate().getUTCTimeInMillis()) {
            ((CardView) row).setCardBackgroundColor(
                    ContextCompat.getColor(context, R.color.transparent_green));
        } else {
            ((CardView) row).setCardBackgroundColor(
                    ContextCompat.getColor(context, R.color.white));
        }

        String duration = "";

        // Duration is in seconds and is shown as whole hours, then the minutes of a UTC calendar
        // counted from the epoch. For example, 5400 s gives 5,400,000 ms, shown as "01:30", and
        // 90,000 s gives "25:00". A zero or negative duration leaves the field empty.
        if (task.getDuration().intValue() > 0) {
            final Calendar cal =
                    Calendar.getInstance(TimeZone.getTimeZone("UTC"));

            cal.setTimeInMillis(task.getDuration().longValue() * 1000L);
            duration = String.format("%1$02d:%2$tM", cal.getTimeInMillis() / 3600000L, cal);
        }

        durationView.setText(duration);
        dateView.setText(
                dateFormat.format(task.getStartDate().getUTCDate()));

        DCRepresentation.setRepresentation(0, task.getDocument(),
                task.getStructure(), context, representationView);

        final int statusColor =
                DocumentHelper.getDocumentStatusColor(context, task.getDocument());

        // -1 is the value for no status colour. In that case the strip gets a fully transparent
        // background instead of keeping the colour from a previous bind.
        if (statusColor != -1) {
            statusLayout.setBackgroundColor(statusColor);
        } else {
            statusLayout.setBackgroundColor(Color.parseColor("#00FFFFFF"));
        }

        String iconName = TaskHelper.getDocumentStatusIcon(task);

        // When the helper gives no icon name, the Iconify token {fa-tasks} is shown instead. It is
        // coloured like the status strip, or black when there is no status colour.
        if (!TextUtils.isEmpty(iconName)) {
            statusIcon.setTextColor(
                    TaskHelper.getDocumentStatusIconColor(context, task));
        } else {
            iconName = "{fa-tasks}";
            statusIcon.setTextColor(statusColor != -1 ? statusColor : Color.BLACK);
        }

        statusIcon.setText(iconName);

        // Resets the height for recycled rows, so a row without an image does not keep the full
        // height set when an earlier task's image was loaded.
        taskImage.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

        // Cancels any Picasso load still pending for this recycled view, so an earlier task's
        // image cannot land in this row after the camera drawable is set.
        Picasso.with(context).cancelRequest(taskImage);
        taskImage.setImageDrawable(
                context.getResources().getDrawable(R.drawable.ic_photo_camera_black_24px));

        try {
            String fileToLoad = task.getDocument()
                    .getRepresentativeImageFilePath(0);

            // The path may be stored as JSON array text. Any string containing "[" is parsed as an
            // array and its first entry is used: ["/a.jpg","/b.jpg"] loads /a.jpg.
            if (!TextUtils.isEmpty(fileToLoad) && fileToLoad.contains("[")) {
                final JSONArray jsonArray = new JSONArray(fileToLoad);

                if (jsonArray.length() > 0) {
                    fileToLoad = jsonArray.getString(0);
                }
            }

            if (!TextUtils.isEmpty(fileToLoad)) {
                taskImage.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                // noPlaceholder keeps the camera drawable in the view until the file decodes,
                // instead of clearing it.
                Picasso.with(context).load(new File(fileToLoad))
                        .noPlaceholder()
                        .into(taskImage);
            }
        } catch (Exception e) {
            // A malformed JSON path throws before the height changes, so the row keeps the camera
            // drawable at wrap-content height.
            e.printStackTrace();
        }
    }

    /**
     * Gets the row.
     *
     * @return the row.
     */
    public View getRow() {
        return row;
    }
}
