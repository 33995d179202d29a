/*
 * Shows the tasks whose documents have a position as clustered markers on a Google map, with a
 * horizontal card list for the tasks inside a tapped cluster. setData stores the task list, and
 * refreshMarkers turns it into cluster items on a background thread, then clears the map, adds the
 * items and fits the camera to their bounds on the main thread. The map arrives asynchronously
 * twice: in onViewCreated, where the cluster manager, renderer and tap listeners are wired, and in
 * onResume, where markers are refreshed. Taps on a single marker or on a card are forwarded to the
 * host activity, which must implement OnActivityListener.
 */
package com.elvotia.core.submissions.tasks;

import android.Manifest;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import com.elvotia.core.R;
import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Task;
import com.elvotia.core.edition.document.DocumentHelper;
import com.elvotia.core.services.DCAnalyticsManager;
import com.elvotia.core.settings.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import permissions.dispatcher.PermissionUtils;

public class TaskMapFragment extends Fragment {

    /**
     * Bundle key that initializeMap reads for a saved CameraPosition to restore the camera.
     */
    public static final String CURRENT_CAMERA_POSITION = "current_camera_position";
    public static final String POSITION = "position";
    /**
     * Null until the first getMapAsync callback assigns it, which is why initializeMap and
     * refreshMarkers check it first.
     */
    protected GoogleMap map;
    /**
     * Set in onAttach and cleared in onDetach; refreshMarkers does nothing while it is null.
     */
    private OnActivityListener listener;
    /**
     * Last list given to setData, kept so a later onResume can draw it; it is read on the
     * background thread in buildItems.
     */
    private List<Task> tasks;
    /**
     * Created in initializeMap, so it is null until the map is ready; onCameraIdle and
     * onPreExecute check for that.
     */
    private ClusterManager<MyItem> clusterManager;
    private Marker selectedMarker;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TaskAdapter adapter;
    private MapView mapView;
    //Collection de booleen permettant de faire la correspondance entre un item et son état de selection
    private HashMap<Long, Boolean> checkedStates = new HashMap<>();
    /**
     * Default red and green markers built in onCreate; configureMarker picks one per item from its
     * checked flag.
     */
    private BitmapDescriptor unselectedIcon;
    private BitmapDescriptor selectedIcon;

    /**
     * The argument bundle stays empty; the fragment receives its tasks later through setData.
     */
    public static TaskMapFragment newInstance() {
        TaskMapFragment fragment = new TaskMapFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialize the SDK before loading the map
        MapsInitializer.initialize(BaseApplication.getInstance());

        // If the descriptor factory throws NullPointerException, the error is only printed and
        // both icons stay null.
        try {
            selectedIcon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN);
            unselectedIcon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }


        // Retained across configuration changes, so tasks and checkedStates survive while the
        // views are rebuilt in onViewCreated.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_doc_map,container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mapView = (MapView) view.findViewById(R.id.map);
        //Si la restauration de l'état échoue, la carte est créée sans état
        try {
            mapView.onCreate(savedInstanceState);
            // The same analytics event is sent whether or not the saved state could be restored.
            DCAnalyticsManager.INSTANCE.sendEvent("ANALYTICS_GOOGLE_MAPS_CREATED", getClass().getName());
        } catch (Exception e) {
            mapView.onCreate(null);
            DCAnalyticsManager.INSTANCE.sendEvent("ANALYTICS_GOOGLE_MAPS_CREATED", getClass().getName());
            e.printStackTrace();
        }
        // The callback runs later on the main thread, after recyclerView and the adapter below are
        // assigned, so it can use them.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {

                map = googleMap;
                // Only with the location permission granted, otherwise the Maps API throws a
                // SecurityException.
                if (PermissionUtils.hasSelfPermissions(mapView.getContext(), Manifest.permission.ACCESS_FINE_LOCATION))
                    map.setMyLocationEnabled(true);

                recyclerView.setVisibility(View.GONE);

                // Hands on the bundle from onViewCreated so initializeMap can restore the saved
                // camera.
                initializeMap(savedInstanceState);

                map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        //Restauration du padding de la carte
                        recyclerView.setVisibility(View.GONE);
                        map.setPadding(0, 0, 0, 0);
                    }
                });

                // On each layout pass while the card list is visible, the map gets bottom padding
                // equal to the list height plus 10 px, so its controls and camera centre stay
                // above the cards; a 240 px list gives 250 px of padding.
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (recyclerView.getVisibility() == View.VISIBLE)
                            map.setPadding(0, 0, 0, recyclerView.getHeight() + 10);
                    }
                });

            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // Starts empty; the cluster click listener fills it with the tapped cluster's tasks.
        adapter = new TaskAdapter(getActivity(), new ArrayList<Task>(), R.layout.task_list_item_h);
        adapter.setListener(new TaskAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Task item) {
                // A tapped card is passed to the host activity as the selected task.
                listener.onSelectItem(item);
            }

        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(false);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        progressBar.setVisibility(View.GONE);
        // Both stay hidden until a load or a cluster tap shows them.
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * Does nothing until the map is set. Each call restores the camera if the bundle holds a
     * position, builds a new ClusterManager that replaces any earlier one, routes marker taps to
     * it and installs the renderer and the item and cluster tap handlers.
     */
    protected void initializeMap(Bundle savedInstanceState) {
        if (map != null) {
            if(savedInstanceState != null) {
                CameraPosition cameraPosition = savedInstanceState.getParcelable(CURRENT_CAMERA_POSITION);
                if(cameraPosition!=null) {
                    map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            }

            // Point the map's listeners at the listeners implemented by the cluster
            // manager.

            // Initialize cluster manager, its listeners, and renderer.
            clusterManager = new ClusterManager<MyItem>(getActivity(), map);
            // Marker taps go to the cluster manager, which dispatches them to the cluster or item
            // listener set below.
            map.setOnMarkerClickListener(clusterManager);

            // Reclusters whenever the camera stops, so markers are grouped for the current zoom
            // level.
            map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    if(clusterManager !=null)

                        clusterManager.cluster();
                }
            });
            // The renderer colours each item marker by its checked flag.
            MarkerRenderer renderer = new MarkerRenderer(getActivity().getApplicationContext(),
                    map, clusterManager);
            clusterManager.setRenderer(renderer);
            clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<MyItem>() {
                @Override
                public boolean onClusterItemClick(MyItem clusterItem) {
                    return moveToItem(clusterItem);
                }

                public boolean moveToItem(MyItem item) {
                    // Past zoom 17 the camera only pans; otherwise it zooms in to 17. Returning
                    // true consumes the tap, so the map's default marker handling does not move
                    // the camera as well.
                    if (map.getCameraPosition().zoom > 17f)
                        map.animateCamera(CameraUpdateFactory.newLatLng(item.getPosition()));
                    else
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(item.getPosition(), 17f));
                    // After the camera move, the item's task is reported to the host activity.
                    listener.onSelectItem(item.getTask());
                    return true;
                }
            });

            // On single-pane layouts the tapped cluster's tasks are shown as cards; on dual-pane
            // layouts the list is only hidden.
            clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<MyItem>() {
                @Override
                public boolean onClusterClick(Cluster<MyItem> clusterItem) {

                    recyclerView.setVisibility(View.GONE);
                    List<Task> listToDisplay = new ArrayList<>();
                    if(!getResources().getBoolean(R.bool.dual_pane)) {
                        for (MyItem item : clusterItem.getItems()) {
                            listToDisplay.add(item.getTask());
                        }
                        adapter.setTasksList(new ArrayList<Task>());
                        recyclerView.setVisibility(View.VISIBLE);
                        adapter.setTasksList(listToDisplay);
                    }

                    // Returning false does not consume the tap, so the map's default marker
                    // handling still runs for the cluster marker.
                    return false;
                }
            });
        }
    }

    @Override
    public void onResume() {
        // The map is requested again on each resume and the markers are rebuilt, so data given to
        // setData before the map was ready, or while paused, gets drawn.
        super.onResume();
        mapView.onResume();
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                refreshMarkers();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the map view is destroyed; the retained fragment keeps its task list and checked
        // states.
        mapView.onDestroy();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host does not implement OnActivityListener.
        listener = (OnActivityListener) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so refreshMarkers skips work while the fragment is detached.
        listener = null;
    }

    /**
     * Can be called before the map is ready; the list is then kept and drawn by the onResume
     * callback.
     */
    public void setData(List<Task> data) {
        tasks = data;
        refreshMarkers();
    }

    private void refreshMarkers() {
        // All four conditions must hold, including a logged-in session; otherwise nothing is drawn
        // and the list waits for the next refresh.
        if (map != null && tasks != null && listener != null && Settings.getInstance().isLogged())
            new AsyncTask() {
                // Written in buildItems on the background thread and read in showItems; AsyncTask
                // makes doInBackground's writes visible to onPostExecute.
                private LatLngBounds.Builder boundsBuilder;

                @Override
                protected Object doInBackground(Object[] objects) {
                    return buildItems((Void[]) objects);
                }

                @Override
                protected void onPostExecute(Object items) {
                    showItems((List<MyItem>) items);
                }

                @Override
                protected void onPreExecute() {
                    // Runs on the main thread before the background work: shows progress and
                    // removes the old markers and items.
                    progressBar.setVisibility(View.VISIBLE);
                    map.clear();
                    if (clusterManager != null)
                        clusterManager.clearItems();
                    if (recyclerView != null && map != null && selectedMarker != null) {
                        recyclerView.setVisibility(View.GONE);
                        map.setPadding(0, 0, 0, 0);
                        selectedMarker = null;
                    }
                }

                // Tasks without a document or without a document position are skipped, and only
                // the positions kept widen the bounds.
                protected List<MyItem> buildItems(Void[] objects) {
                    boundsBuilder = LatLngBounds.builder();
                    List<MyItem> items = new ArrayList<>();
                    try {
                        Log.d("task","rendering "+tasks.size()+" tasks location");
                        for (Task task : tasks) {
                            Document document = task.getDocument();
                            if(document!=null) {
                                LatLng position = DocumentHelper.getDocumentPosition(document);
                                if (position != null) {
                                    boundsBuilder.include(position);
                                    // The checked flag comes from checkedStates by document id and
                                    // defaults to false.
                                    if (checkedStates.containsKey(document.getId()))
                                        items.add(new MyItem(position.latitude, position.longitude, task, checkedStates.get(document.getId())));
                                    else
                                        items.add(new MyItem(position.latitude, position.longitude, task,false));
                                }
                            }

                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    return items;
                }

                protected void showItems(List<MyItem> items) {
                    Log.d("task","rendered "+items.size()+" tasks location");
                    // The map and cluster manager are cleared again on the main thread before the
                    // new items are added.
                    map.clear();
                    if (clusterManager != null)
                        clusterManager.clearItems();
                    if (recyclerView != null && map != null && selectedMarker != null) {
                        recyclerView.setVisibility(View.GONE);
                        map.setPadding(0, 0, 0, 0);
                        selectedMarker = null;
                    }
                    // With no items, the camera is not moved and the map stays empty; the progress
                    // bar is still hidden below.
                    if (items.size() > 0) {
                        for (MyItem item : items) {
                            clusterManager.addItem(item);
                        }
                        clusterManager.cluster();
                        try {
                            // The 200 px margin surrounds all markers. A map that has not been
                            // laid out yet throws an IllegalStateException here, which leaves the
                            // camera unmoved; the markers are drawn all the same.
                            map.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 200));
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                    // Hidden on every path, including when the camera move failed.
                    progressBar.setVisibility(View.GONE);
                }
            }.execute(new Void[0]);

    }

    /**
     * Cluster item holding a task and its fixed position; title and snippet are null, so markers
     * carry no info-window text.
     */
    public class MyItem implements ClusterItem {
        private final LatLng position;
        private Task task;
        /**
         * Read by the renderer to pick the green or red icon.
         */
        private boolean checked = false;

        public MyItem(double lat, double lng, Task task, boolean checked) {
            this.position = new LatLng(lat, lng);
            this.task = task;
            this.checked = checked;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public String getTitle() {
            return null;
        }

        @Override
        public String getSnippet() {
            return null;
        }

        public Task getTask() {
            return task;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean mChecked) {
            checked = mChecked;
        }
    }

    /**
     * Draws single items with the selected or unselected icon while keeping the base cluster
     * rendering.
     */
    class MarkerRenderer extends DefaultClusterRenderer<MyItem> {

        public MarkerRenderer(Context context, GoogleMap map, ClusterManager<MyItem> clusterManager) {

            super(context, map, clusterManager);

        }

        @Override
        protected void onBeforeClusterItemRendered(MyItem item, MarkerOptions markerOptions) {
            configureMarker(item, markerOptions);
        }

        protected void configureMarker(MyItem item, MarkerOptions markerOptions) {
            // Checked items get the green icon and unchecked ones the red icon; the base renderer
            // then applies its own defaults.
            markerOptions.icon(item.isChecked() ? selectedIcon : unselectedIcon);
            super.onBeforeClusterItemRendered(item,markerOptions);
        }
    }

    /**
     * Must be implemented by the host activity, which receives the task chosen on the map or in
     * the card list.
     */
    public interface OnActivityListener {
        void onSelectItem(Task task);
    }


}
