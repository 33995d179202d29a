/*
 * Shows one task, loaded by id from TaskDAO, as a dialog: start, due and duration figures picked
 * by the task's status, a status icon, a representation text, an image and, when enabled, a map
 * with a marker at the document's position. newInstance stores the id, scan time and map flag in
 * the arguments bundle. onCreateView reads the map flag to pick a layout, and onViewCreated reads
 * the rest, binds the views and sets up the map. The MapView follows the fragment's resume, pause
 * and destroy-view callbacks. The start button uses the structure's required NFC scan count and
 * the age of the scan time to decide between opening the task editor and asking the host activity
 * for a scan.
 */
package elvotia.com.core.ui;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.joanzapata.iconify.widget.IconTextView;

import elvotia.com.core.DCAnalyticsManager;
import elvotia.com.core.R;
import elvotia.com.core.action.ActivityActions;
import elvotia.com.core.dao.LineDAO;
import elvotia.com.core.dao.StructureDAO;
import elvotia.com.core.dao.TaskDAO;
import elvotia.com.core.model.Document;
import elvotia.com.core.model.Line;
import elvotia.com.core.model.Structure;
import elvotia.com.core.model.Task;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.submission.DCRepresentation;
import elvotia.com.core.ui.wrapper.DocumentItemHelper;
import elvotia.com.core.util.DocumentHelper;
import elvotia.com.core.util.TaskHelper;

import java.util.Calendar;
import java.util.TimeZone;

import permissions.dispatcher.PermissionUtils;
import timber.log.Timber;

public class TaskDetailDialog extends DialogFragment {

    private TextView startDateView;
    private TextView endDateView;
    private TextView durationView;
    private TextView durationRealView;
    /**
     * Scan time passed to newInstance, in the same clock as System.currentTimeMillis. The click
     * listener compares it against the NFC validity window from Settings.
     */
    private Long scanTime;
    /**
     * Set in onViewCreated and read later by the bind methods, the asynchronous map callback and
     * the click listener.
     */
    private Task task;
    /**
     * The host activity, set in onAttach and cleared in onDetach, so the click listener checks it
     * for null before use.
     */
    private ActivityCallback activityCallback;
    private boolean mapOn;
    /**
     * Stays null when the map is off, which is why every lifecycle forwarder checks it before
     * calling it.
     */
    private MapView mapView;

    /**
     * The hosting activity must implement this, because onAttach casts the activity to it.
     */
    public interface ActivityCallback {
        void onNfcRequired(Task task);
    }

    public TaskDetailDialog() {

    }

    /**
     * The values go into the arguments bundle rather than fields, so they survive re-creation of
     * the fragment. The keys must match the ones read in onCreateView and onViewCreated.
     */
    public static TaskDetailDialog newInstance(long taskId, long scanTime, boolean mapOn) {
        TaskDetailDialog instance = new TaskDetailDialog();
        Bundle arg = new Bundle();
        arg.putLong("taskId", taskId);
        arg.putLong("scanTime", scanTime);
        arg.putBoolean("mapOn", mapOn);
        instance.setArguments(arg);
        return instance;
    }

    @Override
    public void onAttach(Activity activity) {
        // Throws ClassCastException if the activity does not implement ActivityCallback.
        activityCallback = (ActivityCallback) activity;
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        activityCallback = null;
        super.onDetach();

    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The default of true applies only when the argument is absent. newInstance always sets
        // it.
        mapOn = getArguments().getBoolean("mapOn", true);
        return inflater.inflate((mapOn ? R.layout.fragment_task_detail : R.layout.fragment_task_detail_no_map), container);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // A missing id reads as -1.
        long taskId = getArguments().getLong("taskId", -1);
        scanTime = getArguments().getLong("scanTime", -1);
        task = TaskDAO.getInstance().findByPrimaryKey(taskId);

        // With no task found, the dialog dismisses itself, binds nothing and leaves the view
        // fields null.
        if (task == null) {
            Timber.e("Cannot find task", taskId);
            dismiss();
        } else {

            startDateView = (TextView) view.findViewById(R.id.date);
            endDateView = (TextView) view.findViewById(R.id.date_end);
            durationView = (TextView) view.findViewById(R.id.duration);
            durationRealView = (TextView) view.findViewById(R.id.duration_real);
            // Any status other than these three leaves the date and duration views as the layout
            // defines them.
            if ("active".equals(task.getStatus())) {
                bindActiveTask();
            } else if ("in_progress".equals(task.getStatus())) {
                bindInProgressTask();
            } else if ("completed".equals(task.getStatus())) {
                bindCompletedTask();
            }

            IconTextView status = (IconTextView) view.findViewById(R.id.icon_statut);

            final String statusStatusIcon = TaskHelper.getDocumentStatusIcon(task);
            // An empty icon clears the text, so no glyph is left in place.
            if (!TextUtils.isEmpty(statusStatusIcon)) {
                status.setText(statusStatusIcon);
                status.setTextColor(TaskHelper.getDocumentStatusIconColor(getContext(), task));
            } else {
                status.setText("");
            }


            // Runs after the task is loaded, because the map callback reads the task's document.
            setupMap(view);

            IconTextView textView = (IconTextView) view.findViewById(R.id.representation);
            DCRepresentation.setRepresentation(0, task.getDocument(), task.getStructure(), getContext(), textView);

            final ImageView imageView = (ImageView) view.findViewById(R.id.image);
            DocumentItemHelper.setBitmapView(getContext(), task.getDocument(), imageView);

            FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.start_task);
            fab.setOnClickListener(startTaskClickListener);


        }
    }

    private void bindActiveTask() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(task.getStartDate().getUTCTimeInMillis());
        // The Calendar itself is the format argument, so the resource string is expected to use
        // date/time conversions. The same instance is reset for the due date after it has been
        // formatted.
        startDateView.setText(String.format(getContext().getString(R.string.start_date_task), cal));
        cal.setTimeInMillis(task.getDueDate().getUTCTimeInMillis());
        endDateView.setText(String.format(getContext().getString(R.string.end_date_task), cal));
        // A zero or negative planned duration hides the duration view.
        if (task.getDuration() > 0) {
            Calendar calendar = Calendar.getInstance();
            // Duration is stored in seconds and converted to milliseconds. The GMT zone makes the
            // calendar's time fields read as elapsed time rather than local clock time. The whole
            // hour count is passed separately, because the calendar's hour wraps at 24: 90000 s
            // gives 25 hours but an hour field of 1.
            calendar.setTimeInMillis(task.getDuration() * 1000L);
            calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
            durationView.setText(String.format(getContext().getString(R.string.duration), calendar.getTimeInMillis() / 3600000L, calendar));
        } else {
            durationView.setVisibility(View.GONE);
        }
        // Real elapsed time is not shown for tasks that have not started.
        durationRealView.setVisibility(View.GONE);
    }

    private void bindInProgressTask() {
        Document document = task.getDocument();

        // The structure is looked up by the document's structure id and version. Its start-task
        // field id names the document line that holds the recorded start time, as a millisecond
        // string.
        Structure structure = StructureDAO.getInstance().findByIdAndVersion(document.getStructureId(), document.getStructureVersion());
        Line startTimeLine = LineDAO.getInstance().findByDocumentIdAndFieldId(document.getId(), structure.getStartTaskFieldId());
        Long timeStamp;
        // Without a recorded start, the task's planned start date is used instead.
        if (startTimeLine == null || startTimeLine.getValue() == null) {
            timeStamp = task.getStartDate().getUTCTimeInMillis();
        } else {
            // parseLong throws NumberFormatException if the stored value is not a whole number.
            timeStamp = Long.parseLong(startTimeLine.getValue());
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeStamp);
        startDateView.setText(String.format(getContext().getString(R.string.start_date_task), calendar));
        calendar.setTimeInMillis(task.getDueDate().getUTCTimeInMillis());
        endDateView.setText(String.format(getContext().getString(R.string.end_date_task), calendar));
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(task.getDuration() * 1000L);
        c.setTimeZone(TimeZone.getTimeZone("GMT"));
        durationView.setText(String.format(getContext().getString(R.string.duration), c.getTimeInMillis() / 3600000L, c));
        Calendar now = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Elapsed time since the start, read in GMT so its fields show a duration.
        cal.setTimeInMillis(now.getTimeInMillis() - timeStamp);
        durationRealView.setText(String.format(getContext().getString(R.string.duration_real), cal));
        // Green when the planned duration covers the elapsed time. For example, a duration of 3600
        // s gives 3,600,000 ms, which is at least 50 minutes (3,000,000 ms), so the text is green.
        if (task.getDuration() * 1000 >= (cal.getTimeInMillis())) {
            durationRealView.setTextColor(getResources().getColor(R.color.green));
        } else {
            durationRealView.setTextColor(getResources().getColor(R.color.light_red));
        }

    }

    private void bindCompletedTask() {
        Calendar calendar = Calendar.getInstance();

        Document document = task.getDocument();

        Structure structure = StructureDAO.getInstance().findByIdAndVersion(document.getStructureId(), document.getStructureVersion());
        Line startTimeLine = LineDAO.getInstance().findByDocumentIdAndFieldId(document.getId(), structure.getStartTaskFieldId());
        // A missing start or end stays 0, which displays as the Unix epoch and also feeds the
        // difference below.
        Long startDate = 0L;
        if (startTimeLine != null && startTimeLine.getValue() != null) {
            startDate = Long.parseLong(startTimeLine.getValue());
        }

        Line endTimeLine = LineDAO.getInstance().findByDocumentIdAndFieldId(document.getId(), structure.getEndTaskFieldId());
        Long endDate = 0l;
        if (endTimeLine != null && endTimeLine.getValue() != null) {
            endDate = Long.parseLong(endTimeLine.getValue());
        }
        calendar.setTimeInMillis(startDate);
        startDateView.setText(String.format(getContext().getString(R.string.start_date_task), calendar));
        calendar.setTimeInMillis(endDate);
        endDateView.setText(String.format(getContext().getString(R.string.end_date_task), calendar));
        // Only the real duration is shown for completed tasks.
        durationView.setVisibility(View.GONE);

        Calendar cal = Calendar.getInstance();
        // Real duration is end minus start. For example, 10,000,000 minus 4,600,000 is 5,400,000
        // ms, read in GMT as 01:30.
        cal.setTimeInMillis(endDate - startDate);
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        durationRealView.setText(String.format(getContext().getString(R.string.duration_real), cal));
        // Same colour rule as for in-progress tasks.
        if (task.getDuration() * 1000 >= (cal.getTimeInMillis())) {
            durationRealView.setTextColor(getResources().getColor(R.color.green));
        } else {
            durationRealView.setTextColor(getResources().getColor(R.color.light_red));
        }
    }

    private void setupMap(View view) {
        if (mapOn) {
            mapView = (MapView) view.findViewById(R.id.map);

            // No saved state is passed, so the map starts fresh each time the view is created.
            mapView.onCreate(null);

            DCAnalyticsManager.sendEvent("ANALYTICS_GOOGLE_MAPS_CREATED", getClass().getName());

            // The callback runs later, once the map is ready, and reads the task field at that
            // time.
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // Bottom padding of 50 pixels shifts the map's controls and centre up.
                    googleMap.setPadding(0, 0, 0, 50);
                    // Only with location permission granted, otherwise Google Maps throws
                    // SecurityException.
                    if (PermissionUtils.hasSelfPermissions(mapView.getContext(), Manifest.permission.ACCESS_FINE_LOCATION))
                        googleMap.setMyLocationEnabled(true);

                    // The marker and camera move happen only when the document has a position.
                    // Zoom level 17 is a street-level view.
                    LatLng markerPosition = DocumentHelper.getDocumentPosition(task.getDocument());
                    if (markerPosition != null) {
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.icon(BitmapDescriptorFactory.defaultMarker());
                        markerOptions.position(markerPosition);
                        googleMap.addMarker(markerOptions);
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(markerPosition, 17));
                    }
                }
            });
        }
    }

    private final View.OnClickListener startTaskClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The number of NFC scans the task's structure requires decides the path below.
            int minNfcScan = task.getStructure().getNbNfcScanRequired();
            if (minNfcScan == 2) {
                // The scan counts as valid while scanTime plus the validity window is at least
                // now. For example, a scan at 1000 with a window of 60000 stays valid until 61000.
                if (scanTime + Settings.getInstance().getNFCTimeValidity() >= System.currentTimeMillis()) {
                    ActivityActions.EDIT_ITEM_FOR_TASK.perform(getContext(), 111, task, 1);
                } else {
                    // With no valid scan, the host activity is asked to obtain one. If the dialog
                    // is detached, nothing happens.
                    if (activityCallback != null) {
                        activityCallback.onNfcRequired(task);
                    }
                }
            } else if (minNfcScan == 1) {
                boolean validNfc = scanTime + Settings.getInstance().getNFCTimeValidity() >= System.currentTimeMillis();
                // With one scan required, the editor opens either way, and the last argument is 1
                // only when the scan is still valid.
                ActivityActions.EDIT_ITEM_FOR_TASK.perform(getContext(), 111, task,  validNfc ? 1 : 0);
            } else {
                // Any other required count opens the editor with 0.
                ActivityActions.EDIT_ITEM_FOR_TASK.perform(getContext(), 111, task, 0);
            }
            // The dialog closes on every path, including when an NFC scan was requested.
            getDialog().dismiss();
        }

    };

}
