/*
 * Shows one task in a dialog. newInstance puts the task id, the NFC scan time and the map flag in
 * the arguments. onViewCreated loads the task through TaskDAO and fills the date, duration and
 * elapsed-time views according to the task status, then sets the status icon, representation and
 * image, and starts a map if one is wanted. The map view exists only when the map flag is set, so
 * the resume, pause and destroy hooks forward to it only then. The start button either asks the
 * host for a fresh NFC scan through ActivityCallback or launches the task editing action, and then
 * closes the dialog.
 */
package com.elvotia.core.submissions.tasks;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvotia.core.R;
import com.elvotia.core.customisation.CustomActions;
import com.elvotia.core.data.dao.LineDAO;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.dao.TaskDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.data.model.Structure;
import com.elvotia.core.data.model.Task;
import com.elvotia.core.services.DCAnalyticsManager;
import com.elvotia.core.settings.Settings;
import com.elvotia.core.submissions.DCRepresentation;
import com.elvotia.core.submissions.DocumentItemHelper;
import com.google.android.gms.maps.MapView;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.Calendar;
import java.util.TimeZone;

import timber.log.Timber;

public class TaskDetailDialog extends DialogFragment {
    public static final int DEFAULT_MODE = 0;

    Task task;
    /**
     * Time of the last NFC scan, taken from the arguments, or -1 when absent. The start button
     * adds the NFC validity setting to it and compares the sum with System.currentTimeMillis.
     */
    private Long scanTime;
    private TextView dateView;
    private TextView dateEndView;
    private TextView durationView;
    private TextView durationRealView;
    /**
     * Read from the arguments in onCreateView, with true as the default. It picks the layout and,
     * later in onViewCreated, decides whether the map view is set up.
     */
    private boolean mapOn;
    private MapView mMapView;

    private ActivityCallback callback;

    public interface ActivityCallback {
        void onNfcRequired(Task task);
    }

    /**
     * Fragment arguments are kept when the fragment is recreated, so the values go into the Bundle
     * rather than into fields, and the lifecycle methods read them back.
     */
    public static TaskDetailDialog newInstance(long taskId, long scanTime, boolean mapOn) {
        TaskDetailDialog frag = new TaskDetailDialog();
        Bundle args = new Bundle();
        args.putLong("taskId", taskId);
        args.putLong("scanTime", scanTime);
        args.putBoolean("mapOn", mapOn);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Context context) {
        // The cast throws ClassCastException when the host does not implement ActivityCallback, so
        // this dialog can only be attached to such a host.
        this.callback = (ActivityCallback) context;
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapOn = getArguments().getBoolean("mapOn", true);
        return inflater.inflate(mapOn ? R.layout.fragment_task_detail : R.layout.fragment_task_detail_no_map, container);
    }

    @Override
    public void onDetach() {
        // Cleared so that a click after detach skips the NFC request instead of reaching an
        // activity that is gone.
        this.callback = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        // Widens the dialog window to the full screen width, with the height following the
        // content. This runs on every resume, before the map is resumed.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
        super.onResume();
        // MapView needs its host's lifecycle calls forwarded. It is null when the map is off or
        // when the task was not found.
        if (mMapView != null) {
            mMapView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMapView != null) {
            mMapView.onPause();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        long taskId = getArguments().getLong("taskId", -1);

        this.scanTime = getArguments().getLong("scanTime", -1);

        task = TaskDAO.getInstance().findByPrimaryKey(taskId);
        // With no task there is nothing to show, so the dialog closes before any view is filled
        // and the map is never created.
        if (task == null) {
            Timber.e("Cannot find task %d", taskId);
            dismiss();
            return;
        }

        dateView = (TextView) view.findViewById(R.id.date);
        dateEndView = (TextView) view.findViewById(R.id.date_end);
        durationView = (TextView) view.findViewById(R.id.duration);
        durationRealView = (TextView) view.findViewById(R.id.duration_real);
        // Active: shows the planned start and due dates, shows the planned duration only when it
        // is positive, and never shows an elapsed time. Any other status leaves these four views
        // as the layout defines them.
        if ("active".equals(task.getStatus())) {
            Calendar calendarDate = Calendar.getInstance();
            calendarDate.setTimeInMillis(task.getStartDate().getUTCTimeInMillis());
            dateView.setText(String.format(getContext().getString(R.string.start_date_task), calendarDate));
            calendarDate.setTimeInMillis(task.getDueDate().getUTCTimeInMillis());
            dateEndView.setText(String.format(getContext().getString(R.string.end_date_task), calendarDate));
            if (task.getDuration() > 0) {
                Calendar calendarDuration = Calendar.getInstance();
                // The duration is stored in seconds. Hours come from integer division of the
                // milliseconds, so 9000 s gives 9,000,000 ms and 2 hours, with no wrap past 24.
                // The GMT calendar is also passed to the format, so its fields read the elapsed
                // time from the epoch.
                calendarDuration.setTimeInMillis(task.getDuration() * 1000L);
                calendarDuration.setTimeZone(TimeZone.getTimeZone("GMT"));
                durationView.setText(String.format(getContext().getString(R.string.duration), calendarDuration.getTimeInMillis() / 3600000L, calendarDuration));
            } else {
                durationView.setVisibility(View.GONE);
            }
            durationRealView.setVisibility(View.GONE);
        } else if ("in_progress".equals(task.getStatus())) {
            Line line;
            Structure structure;
            Document document = task.getDocument();
            structure = StructureDAO.getInstance().findByIdAndVersion(document.getStructureId(), document.getStructureVersion());
            // In progress: the real start is the value of the document line bound to the
            // structure's start field, parsed as epoch milliseconds. A missing, empty or
            // non-numeric value falls back to the planned start date.
            line = LineDAO.getInstance().findByDocumentIdAndFieldId(document.getId(), structure.getStartTaskFieldId());
            Long timeMillis;
            if (line != null && !TextUtils.isEmpty(line.getValue())) {
                try {
                    timeMillis = Long.parseLong(line.getValue());
                } catch (NumberFormatException e) {
                    // Not a number. We don't care, fallback on date
                    timeMillis = task.getStartDate().getUTCTimeInMillis();
                }
            } else {
                timeMillis = task.getStartDate().getUTCTimeInMillis();
            }
            Calendar calendarDate = Calendar.getInstance();
            calendarDate.setTimeInMillis(timeMillis);
            dateView.setText(String.format(getContext().getString(R.string.start_date_task), calendarDate));
            calendarDate.setTimeInMillis(task.getDueDate().getUTCTimeInMillis());
            dateEndView.setText(String.format(getContext().getString(R.string.end_date_task), calendarDate));
            Calendar calendarDuration = Calendar.getInstance();
            calendarDuration.setTimeInMillis(task.getDuration() * 1000L);
            calendarDuration.setTimeZone(TimeZone.getTimeZone("GMT"));
            durationView.setText(String.format(getContext().getString(R.string.duration), calendarDuration.getTimeInMillis() / 3600000L, calendarDuration));
            Calendar endDate = Calendar.getInstance();
            Calendar durationRealDate = Calendar.getInstance();
            durationRealDate.setTimeZone(TimeZone.getTimeZone("GMT"));
            // Elapsed time is the current time minus the real start, read in GMT like the planned
            // duration.
            durationRealDate.setTimeInMillis(endDate.getTimeInMillis() - timeMillis);
            durationRealView.setText(String.format(getContext().getString(R.string.duration_real), durationRealDate));
            // The planned seconds are scaled to milliseconds and compared with the elapsed time.
            // For a 3600 s task started 50 minutes ago, 3,600,000 ≥ 3,000,000, so the text is
            // green; once more than an hour has passed it turns light red.
            if ((task.getDuration() * 1000) >= durationRealDate.getTimeInMillis()) {
                durationRealView.setTextColor(this.getResources().getColor(R.color.green));
            } else {
                durationRealView.setTextColor(this.getResources().getColor(R.color.light_red));
            }

        } else if ("completed".equals(task.getStatus())) {
            Calendar calendarDate = Calendar.getInstance();
            Line lineStart, lineEnd;
            Structure structureStart;
            Document documentStart = task.getDocument();
            Long startTime, endTime;
            startTime = 0L;
            endTime = 0L;
            // Completed: both the start and the end come from the document lines bound to the
            // structure's start and end fields. A missing structure, line or value, or a
            // non-numeric value, leaves that time at 0.
            structureStart = StructureDAO.getInstance().findByIdAndVersion(documentStart.getStructureId(), documentStart.getStructureVersion());
            lineStart = structureStart != null ? LineDAO.getInstance().findByDocumentIdAndFieldId(documentStart.getId(), structureStart.getStartTaskFieldId()) : null;
            try {
                startTime = (lineStart != null && lineStart.getValue() != null) ? Long.parseLong(lineStart.getValue()) : 0L;
            } catch (NumberFormatException e) {
                // Not a number. We don't care
                Timber.d(e);
            }
            lineEnd = structureStart != null ? LineDAO.getInstance().findByDocumentIdAndFieldId(documentStart.getId(), structureStart.getEndTaskFieldId()) : null;
            try {
                endTime = lineEnd != null && lineEnd.getValue() != null ? Long.parseLong(lineEnd.getValue()) : 0;
            } catch (NumberFormatException e) {
                // Not a number. We don't care
                Timber.d(e);
            }


            calendarDate.setTimeInMillis(startTime);
            dateView.setText(String.format(getContext().getString(R.string.start_date_task), calendarDate));
            calendarDate.setTimeInMillis(endTime);
            dateEndView.setText(String.format(getContext().getString(R.string.end_date_task), calendarDate));

            durationView.setVisibility(View.GONE);

            // The planned duration is hidden. Only the real duration, end minus start, is shown,
            // and it is coloured against the planned duration in the same way as for a task in
            // progress.
            Calendar durationRealDate = Calendar.getInstance();
            durationRealDate.setTimeInMillis(endTime - startTime);
            durationRealDate.setTimeZone(TimeZone.getTimeZone("GMT"));
            durationRealView.setText(String.format(getContext().getString(R.string.duration_real), durationRealDate));
            if ((task.getDuration() * 1000) >= durationRealDate.getTimeInMillis()) {
                durationRealView.setTextColor(this.getResources().getColor(R.color.green));
            } else {
                durationRealView.setTextColor(this.getResources().getColor(R.color.light_red));
            }
        }

        // When the status has no icon, the text is cleared so the view shows nothing.
        IconTextView statusView = (IconTextView) view.findViewById(R.id.icon_statut);
        String statusIcon = TaskStatusUtils.getStatusIcon(task);
        if (!TextUtils.isEmpty(statusIcon)) {
            statusView.setText(statusIcon);
            statusView.setTextColor(TaskStatusUtils.getStatusColor(getContext(), task));
        } else {
            statusView.setText("");
        }

        // mMapView is assigned only here, which is what the null checks in the lifecycle hooks
        // rely on. onCreate gets no saved state, and TaskDetailMapCallback receives the map once
        // it is ready.
        if (mapOn) {
            mMapView = (MapView) view.findViewById(R.id.map);
            mMapView.onCreate(null);
            DCAnalyticsManager.INSTANCE.sendEvent("ANALYTICS_GOOGLE_MAPS_CREATED", this.getClass().getName());
            mMapView.getMapAsync(new TaskDetailMapCallback(this));
        }

        TextView representationView = (TextView) view.findViewById(R.id.representation);
        DCRepresentation.setRepresentation(0, task.getDocument(), task.getStructure(), getContext(), representationView);

        ImageView imageView = (ImageView) view.findViewById(R.id.image);
        DocumentItemHelper.setBitmapView(getContext(), task.getDocument(), imageView);

        FloatingActionButton button = (FloatingActionButton) view.findViewById(R.id.start_task);
        button.setOnClickListener(startTaskListener);
    }

    private final View.OnClickListener startTaskListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Only structures that require two NFC scans check the scan age. Every other count
            // goes straight to editing.
            if (task.getStructure().getNbNfcScanRequired() == 2) {
                long tagTimeValidity = Settings.getInstance().getNFCTimeValidity();

                // The scan is too old when its time plus the validity setting is earlier than now.
                // For example, a scan time of 10,000, a validity of 5,000 and a current time of
                // 16,000 give 15,000 < 16,000, so a new scan is requested; a recent scan starts
                // editing with 1 as the last argument.
                if (scanTime + tagTimeValidity < System.currentTimeMillis()) {
                    if (callback != null) {
                        callback.onNfcRequired(task);
                    }
                } else {
                    CustomActions.EDIT_ITEM_FOR_TASK.perform(getContext(), 111, task, 1);
                }
            } else {
                // All other scan counts start editing with 0 as the last argument.
                CustomActions.EDIT_ITEM_FOR_TASK.perform(getContext(), 111, task, 0);
            }
            // The dialog closes in every branch, including when no callback is attached and
            // nothing else happens.
            TaskDetailDialog.this.getDialog().dismiss();
        }
    };

}
