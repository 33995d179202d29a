/*
 * Shows a list of documents as clustered markers on a Google map and lets the user toggle a
 * checked state per document, reporting each change to the hosting activity. setCursor stores the
 * documents and the checked ids, then reloadMarkers works out positions on a background thread and
 * hands MyItem objects to a ClusterManager, whose renderer colours each marker from its item's
 * checked flag. In single pane, tapping a marker or cluster shows the matching documents in a
 * horizontal RecyclerView strip, whose card clicks toggle selection. In dual pane, tapping a
 * marker toggles selection directly. The checkedDocs map is shared by the adapter, the renderer
 * path, toggleSelection and the listener callbacks. Markers load only once the map is ready,
 * documents are set and the activity is attached.
 */
package elvotia.com.core.ui.fragment;

import android.Manifest;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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

import elvotia.com.core.DCAnalyticsManager;
import elvotia.com.core.PictBaseApplication;
import elvotia.com.core.R;
import elvotia.com.core.dao.DocumentDAO;
import elvotia.com.core.model.Document;
import elvotia.com.core.model.Structure;
import elvotia.com.core.model.StructureField;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.ui.adapters.DocumentMapAdapter;
import elvotia.com.core.util.DocumentHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import permissions.dispatcher.PermissionUtils;

/**
 * Fragment used to display a list of documents using a recycler view or a
 * google map
 */
public class DocMapSelectionFragment extends Fragment {

    /**
     * Bundle key from which initializeMap reads a saved CameraPosition to restore the camera.
     */
    public static final String CURRENT_CAMERA_POSITION = "current_camera_position";
    public static final String POSITION = "position";


    /**
     * The map where the markers are displayed
     */
    protected GoogleMap map;
    private ProgressBar progressBar;

    /**
     * Green icon for checked documents and red for the rest, built once in onCreate and shared by
     * the renderer and toggleSelection.
     */
    private BitmapDescriptor checkedIcon;
    private BitmapDescriptor uncheckedIcon;

    /**
     * The host activity, set in onAttach and cleared in onDetach; while it is null, reloadMarkers
     * does nothing.
     */
    private OnActivityListener listener;
    /**
     * Null until setCursor is called, and reloadMarkers skips loading while it is null.
     */
    private List<Document> documents;

    /**
     * Document id to checked flag. A missing key counts as unchecked, and unchecking stores false
     * rather than removing the key.
     */
    private HashMap<Long, Boolean> checkedDocs = new HashMap<>();


    /**
     * Creates a new instance of the fragment
     */
    public static DocMapSelectionFragment newInstance(long masterId, long sfId, boolean readOnly) {
        // The three arguments are read back from the bundle in onCreateView.
        DocMapSelectionFragment fragment = new DocMapSelectionFragment();

        Bundle arguments = new Bundle();
        arguments.putLong("masterId", masterId);
        arguments.putLong("sfId", sfId);
        arguments.putBoolean("readOnly", readOnly);
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Backs the horizontal strip; its contents are replaced on every marker or cluster tap in
     * single pane.
     */
    private DocumentMapAdapter adapter;

    /**
     * Created in initializeMap once a map exists, so it is null before the first onMapReady.
     */
    private ClusterManager<MyItem> clusterManager;
    /**
     * Items from the latest reloadMarkers run; selectSubmission searches them to find the item for
     * a document id.
     */
    private List<MyItem> items;

    /**
     * When non-null at reload time, the strip is hidden, the map padding reset and this field
     * cleared.
     */
    private Marker selectedMarker;
    private RecyclerView recyclerView;
    private MapView mapView;

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initializes the Maps SDK first so BitmapDescriptorFactory can build the marker icons
        // below.
        MapsInitializer.initialize(PictBaseApplication.getInstance());
        try {
            checkedIcon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN);
            uncheckedIcon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
        } catch (NullPointerException e){
            e.printStackTrace();
        }

        // Keeps this instance across configuration changes, so documents, checkedDocs and icons
        // survive while the views are rebuilt in onCreateView.
        setRetainInstance(true);
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_doc_map, container, false);
        mapView = rootView.findViewById(R.id.map);
        // If restoring MapView state from the bundle throws, the map is created again with no
        // saved state, so it still shows without its old camera.
        try {
            mapView.onCreate(savedInstanceState);
            DCAnalyticsManager.sendEvent("ANALYTICS_GOOGLE_MAPS_CREATED", getClass().getName());

        } catch (Exception e){
            mapView.onCreate(null);
            DCAnalyticsManager.sendEvent("ANALYTICS_GOOGLE_MAPS_CREATED", getClass().getName());
            e.printStackTrace();
        }


        // Gets to GoogleMap from the MapView and does initialization stuff
        mapView.getMapAsync(new OnMapReadyCallback() {


            @Override
            public void onMapReady(GoogleMap googleMap) {
                // This callback runs after onCreateView has returned, so recyclerView is already
                // assigned when it is used here.
                map = googleMap;
                // The my-location layer is turned on only if fine location permission is already
                // granted, since setMyLocationEnabled needs it.
                if (PermissionUtils.hasSelfPermissions(mapView.getContext(), Manifest.permission.ACCESS_FINE_LOCATION))
                    map.setMyLocationEnabled(true);

                // The strip stays hidden until a marker or cluster is tapped.
                recyclerView.setVisibility(View.GONE);
                initializeMap(savedInstanceState);
                // Tapping empty map hides the strip and removes the bottom padding it added.
                map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

                    @Override
                    public void onMapClick(LatLng arg0) {
                        recyclerView.setVisibility(View.GONE);
                        map.setPadding(0, 0, 0, 0);
                    }
                });

                // While the strip is visible, each layout pass sets the bottom map padding to the
                // strip height plus 10 px, e.g. a 240 px strip gives 250 px, which keeps the
                // camera centre and map controls above it.
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        if (recyclerView.getVisibility() == View.VISIBLE) {
                            map.setPadding(0, 0, 0, recyclerView.getHeight() + 10);

                        }

                    }
                });
            }
        });
        final Long sfId = getArguments().getLong("sfId");
        final Long masterId = getArguments().getLong("masterId");
        boolean readOnly = getArguments().getBoolean("readOnly");

        recyclerView = rootView.findViewById(R.id.recyclerView);
        // A card click toggles that document, passes the updated map to the adapter, redraws only
        // that row and reports the new state. checkedDocs.get cannot be null here, because
        // toggleSelection always stores the id.
        adapter = new DocumentMapAdapter(new ArrayList<Document>(), getActivity(), new DocumentMapAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Document item) {
                selectSubmission(item.getId());
                adapter.setCheckedDoc(checkedDocs);
                adapter.notifyItemChanged(adapter.getItemPosition(item.getId()));
                listener.onSelect(item.getId(), checkedDocs.get(item.getId()));

            }

        }, true);

        // Horizontal list, so the documents for a tapped cluster scroll sideways along the bottom
        // of the map.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        progressBar = rootView.findViewById(R.id.progress);
        progressBar.setVisibility(View.GONE);

        // When the retained fragment rebuilds its view, map can still be set from the earlier
        // view; in that case the same setup as in onMapReady runs at once.
        if (map != null) {

            if (PermissionUtils.hasSelfPermissions(mapView.getContext(), Manifest.permission.ACCESS_FINE_LOCATION))
                map.setMyLocationEnabled(true);

            recyclerView.setVisibility(View.GONE);
            initializeMap(savedInstanceState);
            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

                @Override
                public void onMapClick(LatLng arg0) {
                    recyclerView.setVisibility(View.GONE);
                    map.setPadding(0, 0, 0, 0);
                }
            });


            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    if (recyclerView.getVisibility() == View.VISIBLE) {
                        map.setPadding(0, 0, 0, recyclerView.getHeight() + 10);

                    }

                }
            });

        } else {
            recyclerView.setVisibility(View.GONE);
        }


        return rootView;
    }

    /**
     * Restores the camera and sets up the marker clustering on the map
     *
     * @param savedInstanceState
     */
    protected void initializeMap(Bundle savedInstanceState) {
        // Does nothing until a GoogleMap is available.
        if (map != null) {
            if (savedInstanceState != null) {
                // Set the camera if it was already initialized
                CameraPosition cameraPosition = savedInstanceState.getParcelable(CURRENT_CAMERA_POSITION);
                if (cameraPosition != null) {
                    map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            }

            // Each call builds a new ClusterManager. Camera-idle events make it re-cluster for the
            // new zoom, and marker taps are routed through it to the listeners below.
            clusterManager = new ClusterManager<>(getActivity(), map);
            map.setOnCameraIdleListener(clusterManager);
            map.setOnMarkerClickListener(clusterManager);

            final CheckableMarkerRenderer renderer = new CheckableMarkerRenderer(getActivity().getApplicationContext(), map, clusterManager);
            clusterManager.setRenderer(renderer);

            // Handles a tap on a single, unclustered document marker.
            clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<MyItem>() {
                @Override
                public boolean onClusterItemClick(MyItem clusterItem) {
                    return handleItemClick(clusterItem);
                }

                public boolean handleItemClick(MyItem item) {
                    final Long docId = item.getDocId();
                    recyclerView.setVisibility(View.GONE);

                    // Above zoom 17 the camera only pans, keeping the zoom (e.g. zoom 18 stays
                    // 18); at 17 or below it also zooms to 17 (e.g. 12 becomes 17).
                    if (map.getCameraPosition().zoom > 17) {
                        map.animateCamera(CameraUpdateFactory.newLatLng(item.getPosition()));

                    } else {
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(item.getPosition(), 17));

                    }

                    // Single pane shows the tapped document alone in the strip; dual pane toggles
                    // its selection instead and reports it.
                    if (!getResources().getBoolean(R.bool.dual_pane)) {


                        // If the document is no longer found, the strip stays hidden and nothing
                        // is shown.
                        Document document = DocumentDAO.getInstance().findByPrimaryKey(docId);
                        if (document != null) {
                            adapter.setData(new ArrayList<Document>());
                            recyclerView.setVisibility(View.VISIBLE);
                            adapter.setCheckedDoc(checkedDocs);
                            adapter.add(0, document);
                        }
                    } else {
                        toggleSelection(docId, item);
                        // After toggleSelection the id is always present, so this get returns a
                        // non-null value.
                        listener.onSelect(docId, checkedDocs.get(docId));
                    }
                    // Returning true consumes the tap, so the map's default marker-click behaviour
                    // does not move the camera as well.
                    return true;
                }
            });


            // Handles a tap on a grouped cluster marker.
            clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<MyItem>() {
                @Override
                public boolean onClusterClick(Cluster<MyItem> cluster) {
                    recyclerView.setVisibility(View.GONE);

                    Document document;
                    List<Document> docs = new ArrayList<>();
                    // Single pane loads the document for each item in the cluster, skips ids that
                    // are not found and shows the rest in the strip. Dual pane only hides the
                    // strip.
                    if (!getResources().getBoolean(R.bool.dual_pane)) {

                        Iterator<MyItem> i = cluster.getItems().iterator();

                        while (i.hasNext()) {
                            MyItem element = i.next();
                            document = DocumentDAO.getInstance().findByPrimaryKey(element.getDocId());
                            if (document != null) {
                                docs.add(document);
                            }
                        }
                        adapter.setData(new ArrayList<Document>());
                        recyclerView.setVisibility(View.VISIBLE);
                        adapter.setCheckedDoc(checkedDocs);
                        adapter.setData(docs);

                    }
                    // Unlike single-item taps, returning false leaves the tap unconsumed, so the
                    // map's default marker-click behaviour still runs.
                    return false;
                }
            });
        }


    }

    /**
     * Cluster item that pairs a map position with a document id and a mutable checked flag; the
     * renderer reads the flag when it creates the marker.
     */
    public class MyItem implements ClusterItem {
        private final LatLng position;
        private Long docId;
        private boolean checked;


        public MyItem(double lat, double lng, Long id, boolean isChecked) {
            position = new LatLng(lat, lng);
            docId = id;
            checked = isChecked;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        public Long getDocId() {
            return docId;
        }

        public boolean isChecked() {
            return checked;
        }

        /**
         * Affects only markers rendered after this call; markers already on the map are recoloured
         * separately by toggleSelection.
         */
        public void setChecked(boolean checked) {
            this.checked = checked;
        }
    }


    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        // MapView must receive the fragment's lifecycle calls to work.
        mapView.onResume();

        // Gets to GoogleMap from the MapView and does initialization stuff
        mapView.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Fetches the map again and reloads the markers on every resume, so the map
                // reflects documents set while the fragment was paused.
                map = googleMap;
                reloadMarkers();
            }
        });


    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onDestroyView()
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The MapView is destroyed with the view, while the retained fragment and its fields live
        // on.
        mapView.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnActivityListener, otherwise this cast throws
        // ClassCastException.
        listener = (OnActivityListener) context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Replaces both the document list and the checked set: only ids in checkedIds become true and
     * all others become absent, so an empty list unchecks everything.
     */
    public void setCursor(List<Document> data, List<Long> checkedIds) {
        documents = data;
        checkedDocs.clear();
        Iterator i = checkedIds.listIterator();
        while (i.hasNext()) {
            checkedDocs.put((Long) i.next(), true);
        }

        reloadMarkers();
    }

    /**
     * Reload the markers in the map
     */
    private void reloadMarkers() {
        if (map != null && documents != null && listener != null) {

            // Markers are loaded only while Settings reports a logged-in user.
            if (Settings.getInstance().isLogged()) {
                new AsyncTask<Void, Void, List<MyItem>>() {
                    private LatLngBounds.Builder bounds;
                    // Copy made on the UI thread so the background step reads a fixed view of
                    // checked ids while the user keeps toggling.
                    private HashMap<Long, Boolean> checkedSnapshot;

                    @Override
                    protected void onPreExecute() {
                        checkedSnapshot = new HashMap<>(checkedDocs);
                        progressBar.setVisibility(View.VISIBLE);
                        // Clears the old markers and cluster items before loading, so stale
                        // positions do not remain during the load.
                        map.clear();
                        if (clusterManager != null) {
                            clusterManager.clearItems();
                        }
                        if (recyclerView != null) {
                            if (selectedMarker != null) {

                                recyclerView.setVisibility(View.GONE);
                                map.setPadding(0, 0, 0, 0);
                                selectedMarker = null;

                            }
                        }
                    }

                    @Override
                    protected List<MyItem> doInBackground(Void... voids) {
                        // Collects every found position so the camera can be fitted to all of them
                        // afterwards.
                        bounds = LatLngBounds.builder();
                        List<MyItem> items = new ArrayList<>();
                        try {

                            // These two lists are created once and reused for every document in
                            // this run.
                            ArrayList<Structure> structureList = new ArrayList<Structure>();
                            ArrayList<StructureField> structureFieldList = new ArrayList<StructureField>();
                            for (Document document : documents) {
                                LatLng position = DocumentHelper.getDocumentPosition(document, structureList, structureFieldList);
                                // Documents without a position get no marker and do not widen the
                                // bounds.
                                if (position != null) {
                                    bounds.include(position);
                                    if (checkedSnapshot.containsKey(document.getId())) {
                                        items.add(new MyItem(position.latitude, position.longitude, document.getId(), checkedSnapshot.get(document.getId())));
                                    } else {
                                        items.add(new MyItem(position.latitude, position.longitude, document.getId(), false));
                                    }

                                }
                            }
                        } catch (IllegalStateException e) {
                            // If an IllegalStateException is thrown, the items collected before it
                            // are still returned.
                            e.printStackTrace();
                        }
                        return items;
                    }

                    @Override
                    protected void onPostExecute(List<MyItem> result) {
                        // Stored for selectSubmission, which looks items up by document id.
                        items = result;
                        // Cleared again so the result replaces whatever is on the map when the
                        // task finishes.
                        map.clear();
                        if (clusterManager != null) {
                            clusterManager.clearItems();
                        }
                        if (recyclerView != null) {

                            if (selectedMarker != null) {

                                recyclerView.setVisibility(View.GONE);
                                map.setPadding(0, 0, 0, 0);
                                selectedMarker = null;
                            }
                        }
                        // An empty result skips the camera move, because
                        // LatLngBounds.Builder.build throws IllegalStateException when no point
                        // was included.
                        if (!result.isEmpty()) {
                            if (clusterManager != null) {

                                for (MyItem marker : result) {
                                    // The checked flag is recomputed from the live checkedDocs, so
                                    // toggles made during the background step are kept; a missing
                                    // or false entry gives an unchecked marker.
                                    marker.setChecked(Boolean.TRUE.equals(checkedDocs.get(marker.getDocId())));
                                    clusterManager.addItem(marker);

                                }

                            }
                            try {
                                // Fits the camera to all marker positions with 200 px padding.
                                // newLatLngBounds throws IllegalStateException if the map has not
                                // been laid out yet, which is caught below.
                                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 200));
                            } catch (IllegalStateException e) {
                                e.printStackTrace();

                            }

                        }
                        progressBar.setVisibility(View.GONE);

                    }
                }.execute();
            }

        }

    }

    /**
     * Finds the cluster item for the id by linear search. With no loaded items or no match, item
     * stays null and only checkedDocs and the drawn markers change.
     */
    public void selectSubmission(Long id) {

        MyItem item = null;

        if (items != null) {
            for (MyItem markerItem : items) {
                if (markerItem.getDocId().equals(id)) {
                    item = markerItem;
                    break;
                }
            }
            toggleSelection(id, item);
        }else {

            toggleSelection(id, item);
        }

    }

    /**
     * Flips true to false and false to true, treats a missing id as unchecked and sets it to true,
     * and mirrors the result onto the item when one is given.
     */
    private void toggleSelection(Long docId, MyItem item) {
        if (checkedDocs.containsKey(docId)) {
            if (checkedDocs.get(docId)) {
                if (item != null) {
                    item.setChecked(false);
                }

                checkedDocs.put(docId, false);
            } else {
                if (item != null) {
                    item.setChecked(true);
                }
                checkedDocs.put(docId, true);
            }

        } else {
            if (item != null) {
                item.setChecked(true);
            }
            checkedDocs.put(docId, true);
        }

        // Recolours the markers currently drawn for single items, matched through the snippet that
        // applyMarkerStyle sets to the document id. Items inside a cluster pick up their flag when
        // they are next rendered.
        for (Marker marker : clusterManager.getMarkerCollection().getMarkers()) {
            if (marker.getSnippet().equals(docId.toString())) {
                if (checkedDocs.containsKey(docId) && checkedDocs.get(docId)) {
                    marker.setIcon(checkedIcon);
                } else {
                    marker.setIcon(uncheckedIcon);
                }
            }
        }
    }

    /**
     * Renderer that gives each single-item marker the document id as its snippet and an icon that
     * matches its checked flag.
     */
    class CheckableMarkerRenderer extends DefaultClusterRenderer {
        @Override
        protected void onBeforeClusterItemRendered(ClusterItem clusterItem, MarkerOptions options) {
            applyMarkerStyle((MyItem) clusterItem, options);

        }

        public CheckableMarkerRenderer(Context context, GoogleMap googleMap, ClusterManager clusterManager) {
            super(context, googleMap, clusterManager);
        }

        protected void applyMarkerStyle(MyItem item, MarkerOptions markerOptions) {
            // The snippet carries the document id, which toggleSelection uses to find this marker
            // later.
            markerOptions.snippet(String.valueOf(item.getDocId()));
            markerOptions.icon(item.isChecked() ? checkedIcon : uncheckedIcon);
            super.onBeforeClusterItemRendered(item, markerOptions);
        }
    }


    /**
     * Activity listener
     */
    public interface OnActivityListener {
         /**
          * Reports a document id and its new checked state after each toggle.
          */
         void onSelect(Long doctorId, boolean checked);

         void onActivityLoadedMap();
    }
}
