/*
 * Shows a list of documents as clustered markers on a Google map and lets the user pick one to
 * open. The host calls setCursor with the documents, and onResume reloads them once the map is
 * ready. loadMarkers then finds each document's position on a background thread and hands the
 * points to a ClusterManager. Tapping a marker or cluster either fills the horizontal RecyclerView
 * under the map or, on dual-pane layouts, reports the document id to the host through
 * OnActivityListener. The map, the selected marker and the list's visibility are shared by all
 * these callbacks, and clearing a selection always hides the list and resets the map padding.
 */
package elvotia.com.core.ui.fragment;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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

import elvotia.com.core.DAConstants;
import elvotia.com.core.DCAnalyticsManager;
import elvotia.com.core.PictBaseApplication;
import elvotia.com.core.R;
import elvotia.com.core.dao.DocumentDAO;
import elvotia.com.core.dao.DocumentRelationDAO;
import elvotia.com.core.model.Document;
import elvotia.com.core.model.DocumentRelation;
import elvotia.com.core.model.Structure;
import elvotia.com.core.model.StructureField;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.ui.DocumentActivity;
import elvotia.com.core.ui.adapters.DocumentMapAdapter;
import elvotia.com.core.util.DocumentHelper;

import java.util.ArrayList;
import java.util.List;

import permissions.dispatcher.PermissionUtils;

/**
 * The host activity must implement OnActivityListener, because onAttach casts the context to it.
 * This fragment must also be built through newInstance, since onCreateView reads its arguments
 * without checking for them.
 */
public class DocMapFragment extends Fragment {
    public static final String POSITION = "position";

    /**
     * Bundle key for a CameraPosition that initializeMap reads from the saved state to put the
     * camera back where it was.
     */
    public static final String CURRENT_CAMERA_POSITION = "current_camera_position";

    /**
     * Stays null until getMapAsync delivers the map. Because the instance is retained, it can
     * still hold a map when the view is rebuilt.
     */
    protected GoogleMap map;
    /**
     * Created once in onCreate. The renderer gives every new item marker the unselected icon, and
     * a marker click swaps in the selected one.
     */
    private BitmapDescriptor selectedIcon;
    private BitmapDescriptor unselectedIcon;
    private List<Document> documents ;
    private OnActivityListener listener;
    /**
     * The marker currently shown as selected, or null. It is cleared on a map click, on a cluster
     * click and whenever markers are reloaded.
     */
    private Marker selectedMarker;
    /**
     * When either id is -1 or lower, no DocumentRelation lookup is made on an item click.
     */
    private long sfId;
    private long masterId;
    private boolean readOnly;
    private ProgressBar progressBar;
    private DocumentMapAdapter adapter;
    private RecyclerView recyclerView;
    private MapView mapView;

    private ClusterManager<MyItem> mClusterManager;

    public DocMapFragment() {
    }

    /**
     * Puts the three values in the argument bundle so they survive fragment recreation;
     * onCreateView reads them back under the same keys.
     */
    public static DocMapFragment newInstance(long masterId, long sfId, boolean readOnly) {
        DocMapFragment fragment = new DocMapFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("masterId", masterId);
        bundle.putLong("sfId", sfId);
        bundle.putBoolean("readOnly", readOnly);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialises the Maps SDK before BitmapDescriptorFactory is used on the next lines,
        // because the factory needs the SDK to be ready.
        MapsInitializer.initialize(PictBaseApplication.getInstance());
        try {
            // HUE_RED is hue 0, so the selected marker uses hue 120, a green pin. The unselected
            // marker stays red.
            selectedIcon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED + 120);
            unselectedIcon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // The instance survives configuration changes, so documents, map and the ids stay set
        // while the view is rebuilt.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_doc_map, container, false);
        mapView = (MapView) rootView.findViewById(R.id.map);
        try {
            // If restoring the MapView from the saved state throws, it is created again from
            // scratch with null, and the same analytics event is sent in both cases.
            mapView.onCreate(savedInstanceState);

            DCAnalyticsManager.sendEvent("ANALYTICS_GOOGLE_MAPS_CREATED", this.getClass().getName());
        } catch (Exception e) {
            mapView.onCreate(null);
            DCAnalyticsManager.sendEvent("ANALYTICS_GOOGLE_MAPS_CREATED", this.getClass().getName());
            e.printStackTrace();
        }

        // The callback uses recyclerView, which is assigned further down in this method, and it
        // repeats the setup that the map != null branch below does for a map that is already
        // known.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                if (PermissionUtils.hasSelfPermissions(mapView.getContext(), Manifest.permission.ACCESS_FINE_LOCATION))
                    map.setMyLocationEnabled(true);
                recyclerView.setVisibility(View.GONE);
                initializeMap(savedInstanceState);
                map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        // A tap on an empty part of the map drops the selection: the list is
                        // hidden, the bottom padding is removed, and in dual pane the host gets -1
                        // to clear its detail view.
                        recyclerView.setVisibility(View.GONE);
                        map.setPadding(0,0, 0,0);
                        if (selectedMarker != null) {
                            if (getResources().getBoolean(R.bool.dual_pane)) {
                                listener.onLandscapeSelect(-1l);
                            }
                            try {
                                selectedMarker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                            selectedMarker = null;
                        }
                    }
                });

                // Runs after each layout pass. While the list is visible, the map's bottom padding
                // is set to the list's height plus 10 px, so map controls and the camera centre
                // stay above it.
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                if (recyclerView.getVisibility() == View.VISIBLE) {
                                    map.setPadding(0, 0, 0, recyclerView.getHeight() + 10);
                                }
                            }
                        });

            }
        });

        // Read after getMapAsync has been called, but before the item click listener below can
        // run, because that listener uses all three values.
        sfId = getArguments().getLong("sfId");
        masterId = getArguments().getLong("masterId");
        readOnly = getArguments().getBoolean("readOnly");

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        // Opens DocumentActivity for the tapped document. The request is started from the
        // activity, so the result is delivered to the activity and not to this fragment.
        adapter = new DocumentMapAdapter(new ArrayList<Document>(), getActivity(), new DocumentMapAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Document item) {
                Intent intent = new Intent(getActivity(), DocumentActivity.class);
                intent.putExtra("doc_id", item.getId());
                // The relation is looked up with masterId, the document id and sfId in that order.
                // REL_ID is added only when a relation exists, and IS_READ_ONLY is always added.
                if (sfId > -1L && masterId > -1L) {
                    DocumentRelation relation = DocumentRelationDAO.getInstance().findByDetailIdSfId(masterId, item.getId(), sfId);
                    if (relation != null) {
                        intent.putExtra("REL_ID", relation.getId());
                    }
                }
                intent.putExtra("IS_READ_ONLY", readOnly);
                getActivity().startActivityForResult(intent, DAConstants.DOCUMENT_ACTIVITY_DETAILS_REQUEST_CODE);
            }
        }, false);

        // A single horizontal row, so the list can sit as a strip under the map.
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
        progressBar.setVisibility(View.GONE);

       // With a retained instance, map can still hold the map of the previous view. In that case
       // the same setup as in the async callback is done at once.
       if (map != null) {
           if (PermissionUtils.hasSelfPermissions(mapView.getContext(), Manifest.permission.ACCESS_FINE_LOCATION))
               map.setMyLocationEnabled(true);
           recyclerView.setVisibility(View.GONE);
           initializeMap(savedInstanceState);

           map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
               @Override
               public void onMapClick(LatLng latLng) {
                   recyclerView.setVisibility(View.GONE);
                   map.setPadding(0,0, 0,0);
                   if (selectedMarker != null) {
                       if (getResources().getBoolean(R.bool.dual_pane)) {
                           listener.onLandscapeSelect(-1l);
                       }
                       try {
                           selectedMarker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                       } catch (IllegalArgumentException e) {
                           e.printStackTrace();
                       }
                       selectedMarker = null;
                   }
               }
           });

           recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                   new ViewTreeObserver.OnGlobalLayoutListener() {
                       @Override
                       public void onGlobalLayout() {
                           if (recyclerView.getVisibility() == View.VISIBLE) {
                               map.setPadding(0, 0, 0, recyclerView.getHeight() + 10);
                           }
                       }
                   });
       }
       else {
           // No map yet, so the list starts hidden and the async callback does the setup later.
           recyclerView.setVisibility(View.GONE);
       }

        return rootView;
    }

    /**
     * Must run only after map is set. It does nothing while map is null. It creates a new
     * ClusterManager each time it is called and wires it in as the map's camera-idle and
     * marker-click listener, so clicks reach the handlers below.
     */
    protected void initializeMap(Bundle savedInstanceState) {
        if (map != null) {
            if (savedInstanceState != null) {
                CameraPosition cameraPosition = savedInstanceState.getParcelable(CURRENT_CAMERA_POSITION);
                // Only a non-null CameraPosition stored under CURRENT_CAMERA_POSITION is restored.
                // Without one, the camera is left as it is until loadMarkers fits it to the
                // markers.
                if (cameraPosition != null) {
                    map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            }

            mClusterManager = new ClusterManager<MyItem>(getActivity(), map);

            map.setOnCameraIdleListener(mClusterManager);
            map.setOnMarkerClickListener(mClusterManager);

            mClusterManager.setRenderer(new MarkerRenderer(getActivity().getApplicationContext(), map, mClusterManager));

            // Handles clicks on single, unclustered item markers. The document id comes back from
            // the snippet that MarkerRenderer wrote as String.valueOf(docId).
            mClusterManager.getMarkerCollection().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // The previous selection is reset to the unselected icon first, so at most one
                    // marker shows the selected icon.
                    if (selectedMarker != null) {
                        try {
                            selectedMarker.setIcon(unselectedIcon);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }

                    selectedMarker = marker;
                    selectedMarker.setIcon(selectedIcon);

                    // Fades the selected marker: its alpha follows the animation's elapsed
                    // fraction over 500 ms.
                    ValueAnimator alphaAnimator = new ValueAnimator();
                    alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float alpha = animation.getAnimatedFraction();
                            if (selectedMarker != null) {
                                selectedMarker.setAlpha(alpha);
                            }
                        }
                    });
                    alphaAnimator.setFloatValues(1f, 0.7f);
                    alphaAnimator.setDuration(500);
                    alphaAnimator.setRepeatMode(ValueAnimator.REVERSE);
                    alphaAnimator.start();

                    recyclerView.setVisibility(View.GONE);

                    Long docId = Long.parseLong(selectedMarker.getSnippet());
                    // Never zooms out on selection. For example, at zoom 12 the camera centres on
                    // the marker and zooms to 17, while at zoom 18 it only pans and keeps 18.
                    if (map.getCameraPosition().zoom > 17) {
                        map.animateCamera(CameraUpdateFactory.newLatLng(selectedMarker.getPosition()));
                    } else {
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(selectedMarker.getPosition(), 17f));
                    }
                    // Single pane shows the document in the list under the map. Dual pane passes
                    // the id to the host instead. If no document with that id exists, the list
                    // simply stays hidden.
                    if (!getResources().getBoolean(R.bool.dual_pane)) {
                        Document doc = DocumentDAO.getInstance().findByPrimaryKey(docId);
                        if (doc != null) {
                            adapter.setData(new ArrayList<Document>());
                            recyclerView.setVisibility(View.VISIBLE);
                            adapter.add(0, doc);
                        }
                    } else {
                        listener.onLandscapeSelect(docId);
                    }
                    // Returning true consumes the event, so the map's default marker handling
                    // does not move the camera as well.
                    return true;
                }
            });

            mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<MyItem>() {
                @Override
                public boolean onClusterClick(Cluster<MyItem> cluster) {
                        // Clicking a cluster drops any selected marker and, in every layout, tells
                        // the host -1 to clear its selection.
                        if (selectedMarker != null) {
                            try {
                                selectedMarker.setIcon(unselectedIcon);
                                selectedMarker = null;
                                listener.onLandscapeSelect(-1l);
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                        }
                    recyclerView.setVisibility(View.GONE);
                    List<Document> docs = new ArrayList<>();
                    // Only single-pane layouts list the cluster's documents. Items whose document
                    // is no longer found are skipped, so the list can hold fewer entries than the
                    // cluster.
                    if (!getResources().getBoolean(R.bool.dual_pane)) {
                        for (MyItem item : cluster.getItems()) {
                            Document doc = DocumentDAO.getInstance().findByPrimaryKey(item.getDocId());
                            if (doc != null) {
                                docs.add(doc);
                            }
                        }

                        adapter.setData(new ArrayList<Document>());
                        recyclerView.setVisibility(View.VISIBLE);
                        adapter.setData(docs);
                    }
                    // Returning false lets the click go on to the map's default marker handling.
                    return false;
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards the lifecycle to MapView, then reloads markers once the map is available. The
        // list is therefore rebuilt on every resume.
        mapView.onResume();
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                loadMarkers();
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
        // MapView needs the lifecycle calls forwarded to it. Here its destruction is tied to this
        // fragment's view and not to the fragment itself.
        mapView.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement OnActivityListener.
        listener = (OnActivityListener)context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so loadMarkers stops once the fragment is detached.
        listener = null;
    }

    /**
     * Stores the list and reloads markers. If the map, the listener or the login state is not
     * ready yet, nothing is drawn until onResume calls loadMarkers again.
     */
    public void setCursor(List<Document> data) {
        documents = data;
        Log.d("tag", "nb doc sent to map : " + documents.size());
        loadMarkers();
    }

    private void loadMarkers() {
        // All four conditions must hold, or nothing happens and the map keeps whatever it showed
        // before.
        if (map != null && documents != null && listener != null && Settings.getInstance().isLogged()) {
            new AsyncTask<Void, Void, List<MyItem>>() {

                // Filled on the background thread and read in showMarkers to fit the camera to
                // every placed document.
                private LatLngBounds.Builder boundsBuilder;

                @Override
                protected void onPreExecute() {
                    // Runs on the UI thread before the work starts. It wipes the previous markers
                    // and any selection, so stale markers are not shown while positions are
                    // computed.
                    progressBar.setVisibility(View.VISIBLE);
                    map.clear();
                    if (mClusterManager != null) {
                        mClusterManager.clearItems();
                    }

                    if (recyclerView != null && map != null && selectedMarker != null) {
                        recyclerView.setVisibility(View.GONE);
                        map.setPadding(0, 0, 0, 0);
                        selectedMarker = null;
                    }
                }

                @Override
                protected List<MyItem> doInBackground(Void... params) {
                    // The same two lists are handed to every getDocumentPosition call in this
                    // loop. Documents without a position are skipped and add no bounds.
                    boundsBuilder = LatLngBounds.builder();
                    List<MyItem> markers = new ArrayList<>();
                    // An IllegalStateException ends the loop early, but the markers found so far
                    // are still returned and shown.
                    try {
                        ArrayList<Structure> structures = new ArrayList<>();
                        ArrayList<StructureField> structureFields = new ArrayList<>();
                        LatLng latLng;
                        for (Document doc : documents) {
                            latLng = DocumentHelper.getDocumentPosition(doc, structures, structureFields);
                            if (latLng != null) {
                                boundsBuilder.include(latLng);
                                markers.add(new MyItem(latLng.latitude, latLng.longitude, doc.getId()));
                            }
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    return markers;
                }

                @Override
                protected void onPostExecute(List<MyItem> markers) {
                    showMarkers(markers);
                }

                // Clears the map and the items a second time, because state may have changed while
                // the task was running, then adds the new items.
                protected void showMarkers(List<MyItem> markers) {
                    Log.d("tag", "nb items : " + markers.size());
                    map.clear();
                    if (mClusterManager != null) {
                        mClusterManager.clearItems();
                    }

                    if (recyclerView != null && map != null && selectedMarker != null) {
                        recyclerView.setVisibility(View.GONE);
                        map.setPadding(0, 0, 0, 0);
                        selectedMarker = null;
                    }

                    // The bounds are only built when at least one point was included, because
                    // LatLngBounds.Builder.build throws IllegalStateException when it is empty.
                    if (markers.size() > 0) {
                        for (MyItem marker : markers) {
                            mClusterManager.addItem(marker);
                        }

                        try {
                            // Fits every marker on screen with 200 px of padding. An
                            // IllegalStateException from the camera update is caught and logged.
                            map.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 200));
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                    progressBar.setVisibility(View.GONE);
                }
            }.execute();
        }
    }

    /**
     * onLandscapeSelect gets a document id when one is picked in dual pane, and -1 when the
     * selection is cleared.
     */
    public interface OnActivityListener {
        void onActivityLoadedMap();
        void onLandscapeSelect(Long docId);
    }

    /**
     * One clustered point per positioned document. The id travels from here into the marker
     * snippet and back to the click handler.
     */
    public class MyItem implements ClusterItem {
        private final LatLng mPosition;
        private Long docId;

        public MyItem(double lat, double lng, Long docId) {
            mPosition = new LatLng(lat, lng);
            this.docId = docId;
        }

        @Override
        public LatLng getPosition() {
            return mPosition;
        }

        public Long getDocId() {
            return docId;
        }
    }

    /**
     * Draws single items with the shared unselected icon and stores the document id in the
     * snippet, which the marker click handler parses with Long.parseLong.
     */
    class MarkerRenderer extends DefaultClusterRenderer<MyItem> {
        public MarkerRenderer(Context context, GoogleMap map, ClusterManager<MyItem> clusterManager) {
            super(context, map, clusterManager);
        }
        @Override
        protected void onBeforeClusterItemRendered(MyItem item, MarkerOptions markerOptions) {
            // The options are filled in before the default renderer uses them to create the
            // marker.
            applyMarkerOptions(item, markerOptions);
            super.onBeforeClusterItemRendered(item, markerOptions);
        }
        protected void applyMarkerOptions(MyItem item, MarkerOptions markerOptions) {
            markerOptions.snippet(String.valueOf(item.getDocId()));
            markerOptions.icon(unselectedIcon);
        }
    }
}
