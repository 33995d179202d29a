/*
 * Shows the user's documents as clustered markers on a MapView, with optional map layers, a
 * horizontal card list for the tapped marker or cluster, and an info card for tapped layer shapes.
 * Document lists arrive from MyDocumentsViewModel or setCursor and go through refreshMarkers,
 * which computes positions on a background task and then adds cluster items and positions the
 * camera on the main thread. The map arrives asynchronously: onActivityCreated creates the MapView
 * and requests the map, and onMapReady stores it, runs initializeMap to set up clustering and
 * marker clicks, and wires the layer observers. Every camera move writes the position to the user
 * StorageUnit, and later refreshes start from that stored position. The host activity must
 * implement OnActivityListener, which receives the map-ready signal and the document ids selected
 * in landscape or dual-pane layouts.
 */
package com.elvotia.core.submissions;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.elvotia.core.R;
import com.elvotia.core.common.BaseActivity;
import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.DocumentRelationDAO;
import com.elvotia.core.data.model.AbstractModel;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.preferences.StorageUnit;
import com.elvotia.core.di.KoinJavaUtils;
import com.elvotia.core.edition.document.DocumentActivity;
import com.elvotia.core.edition.document.DocumentHelper;
import com.elvotia.core.edition.document.DocumentMapAdapter;
import com.elvotia.core.services.DCAnalyticsManager;
import com.elvotia.core.settings.Settings;
import com.elvotia.core.submissions.maplayer.DALayerFactory;
import com.elvotia.core.submissions.maplayer.DisplayedMapLayerHolder;
import com.elvotia.core.submissions.maplayer.MapLayerInfoAdapter;
import com.elvotia.core.submissions.maplayer.MapLayerViewModel;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.data.Feature;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * Fragment that display the user documents on a map
 */
public class UserDocumentsMapFragment extends Fragment {

    /**
     * Keys of the camera state in the user StorageUnit. saveCameraPosition writes only latitude,
     * longitude and zoom; initializeMap reads tilt and bearing with a default of 0.
     */
    public static final String SU_KEY_LATITUDE = "MY_SUBMISSIONS_MAP_LATITUDE";
    public static final String SU_KEY_LONGITUDE = "MY_SUBMISSIONS_MAP_LONGITUDE";
    public static final String SU_KEY_ZOOM = "MY_SUBMISSIONS_MAP_ZOOM";
    public static final String SU_KEY_TILT = "MY_SUBMISSIONS_MAP_TILT";
    public static final String SU_KEY_BEARING = "MY_SUBMISSIONS_MAP_BEARING";

    /**
     * Latest document list. It is null until the first delivery, and while it is null
     * refreshMarkers does nothing.
     */
    private List<Document> documents;
    private StorageUnit userStorage;
    //region Map components
    protected GoogleMap map;
    private MapView mapView;
    private View loadingOverlay;
    /**
     * One background thread, handed to DALayerFactory for map-layer work and shut down in
     * onDestroy.
     */
    private final ExecutorService layerExecutor = Executors.newSingleThreadExecutor();
    /**
     * Tracks the map layers currently drawn. Its factory gets the layer executor and a Handler
     * bound to the main looper.
     */
    private final DisplayedMapLayerHolder displayedLayerHolder = new DisplayedMapLayerHolder(new DALayerFactory(layerExecutor, new Handler(Looper.getMainLooper())));
    /**
     * structureFieldId and masterId come from the fragment arguments. A relation is looked up only
     * when both are greater than -1.
     */
    private long structureFieldId;
    private long masterId;
    private boolean readOnly;
    private View mapLayerFab;
    //endregion
    //region MapLayerInfo
    private View cardLayerInfo;
    private RecyclerView layerInfoRecycler;
    private MapLayerInfoAdapter layerInfoAdapter;
    //endregion
    //region Cluster and markers
    private BitmapDescriptor selectedIcon;
    private BitmapDescriptor defaultIcon;
    /**
     * The marker currently selected by a user. Null when no one has been user touched.
     */
    Marker selectedMarker;
    /**
     * Created in initializeMap, so it is null until the map is ready.
     */
    private ClusterManager<DocumentClusterItem> clusterManager;
    private DocumentMapAdapter adapter;
    private RecyclerView documentsList;
    //endregion
    //region ViewModels
    private MapLayerViewModel mapLayerViewModel;
    private MyDocumentsViewModel documentsViewModel;
    private OnActivityListener listener;
    private ProgressBar progressBar;

    //endregion
    public UserDocumentsMapFragment() {
        // The instance survives configuration changes, so the list, icons, executor and previous
        // MapView carry over into the new view; onViewCreated and the removeObservers calls rely
        // on this.
        setRetainInstance(true);
        userStorage = BaseApplication.getInstance().getUserStorageUnit();
    }

    /**
     * Needs a non-null map. Coordinates are stored as floats, so they keep less precision than the
     * camera's doubles.
     */
    private void saveCameraPosition() {
        userStorage.set(SU_KEY_LATITUDE, (float) map.getCameraPosition().target.latitude);
        userStorage.set(SU_KEY_LONGITUDE, (float) map.getCameraPosition().target.longitude);
        userStorage.set(SU_KEY_ZOOM, map.getCameraPosition().zoom);
    }

    /**
     * Zoom level at which the given fraction of the world fits in mapSize pixels.
     *
     * @param mapSize  size of the map on the screen
     * @param tileSize size of a map tile
     * @param fraction fraction of the world to display
     * @return the zoom level
     */
    private double computeZoom(int mapSize, int tileSize, double fraction) {
        // Integer division runs first: for mapSize 1080 and tileSize 256, 1080/256 gives 4; with
        // fraction 0.01 that is 400, log2 is about 8.64, and the floor gives 8. A fraction of 0
        // gives Infinity, and a mapSize below 256 gives 0 and so -Infinity.
        return Math.floor(Math.log(mapSize / tileSize / fraction) / Math.log(2));
    }

    /**
     * Method that give you the max level of zoom you have to make on the map according to its bounds
     *
     * @param bounds bounds of the map when the function is called.
     * @param width width on the screen of the map component
     * @param height height on the screen of the map component
     * @return the zoom level, at most 21
     */
    double computeMaxZoom(LatLngBounds bounds, int width, int height) {
        double zoom;
        LatLng ne = bounds.northeast;
        LatLng sw = bounds.southwest;
        // The fraction of the world's height and width the bounds cover. The smaller zoom of the
        // two keeps both spans on screen.
        double latFraction = (mercatorY(ne.latitude) - mercatorY(sw.latitude)) / Math.PI;
        double lngDiff = ne.longitude - sw.longitude;
        // When the bounds cross the antimeridian, northeast is west of southwest: sw 170 and ne
        // -170 give -340, plus 360 makes 20, a fraction of about 0.056.
        double lngFraction = (lngDiff < 0.0 ? lngDiff + 360. : lngDiff) / 360.0;

        double latZoom = computeZoom(height, 256, latFraction);
        double lngZoom = computeZoom(width, 256, lngFraction);
        zoom = Math.min(latZoom, lngZoom);

        // A single-point bounds has both fractions at 0, so both zooms are Infinity and the result
        // is clamped to 21.
        return Math.min(zoom, 21);
    }

    /**
     * Mercator y: half the log of (1+sin)/(1-sin), clamped to ±π and then halved, so the whole
     * world spans π and dividing a difference by π gives a fraction of its height. Latitude 0
     * gives 0, and ±90 hits the clamp.
     */
    private double mercatorY(double latitude) {
        double sin = Math.sin(Math.PI * latitude / 180);
        return Math.max(Math.min(Math.log((1 + sin) / (1 - sin)) / 2, Math.PI), -Math.PI) / 2;
    }

    /**
     * @return A new instance of fragment {@link UserDocumentsMapFragment}.
     */
    public static UserDocumentsMapFragment newInstance(long rootMasterId, long rootStructureFieldId, boolean readOnly) {
        // These argument keys must match the ones onActivityCreated reads back.
        UserDocumentsMapFragment fragment = new UserDocumentsMapFragment();
        Bundle args = new Bundle();
        args.putLong("masterId", rootMasterId);
        args.putLong("sfId", rootStructureFieldId);
        args.putBoolean("readOnly", readOnly);
        fragment.setArguments(args);
        return fragment;
    }

    private void refreshMarkers() {
        // Nothing happens until the map, a document list and a listener all exist and the user is
        // logged in. The map and list can arrive in either order because each arrival calls this
        // method again.
        if (map != null && documents != null && listener != null && Settings.getInstance().isLogged()) {
            new AsyncTask<Void, Void, List<DocumentClusterItem>>() {

                private LatLngBounds.Builder boundsBuilder;

                @Override
                protected List<DocumentClusterItem> doInBackground(Void... voids) {
                    boundsBuilder = LatLngBounds.builder();
                    List<DocumentClusterItem> result = new ArrayList<>();
                    try {
                        // Documents without a position are left out of both the bounds and the
                        // markers.
                        for (Document document : documents) {
                            LatLng ll = DocumentHelper.getDocumentPosition(document);
                            if (ll != null) {
                                boundsBuilder.include(ll);
                                result.add(new DocumentClusterItem(ll.latitude, ll.longitude, document.getId()));
                            }
                        }
                    } catch (IllegalStateException ex) {
                        Timber.w(ex, "IllegalStateException while initialize:doInBackground");
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(List<DocumentClusterItem> clusterItems) {
                    Timber.d("Nb items: " + clusterItems.size());
                    // An empty result leaves the camera and markers untouched, and only hides the
                    // progress bar.
                    if (!clusterItems.isEmpty()) {

                        // Center on markers
                        for (DocumentClusterItem clusterItem : clusterItems) {
                            clusterManager.addItem(clusterItem);
                        }
                        clusterManager.cluster();

                        try {
                            LatLngBounds bounds = boundsBuilder.build();
                            double zoom = computeMaxZoom(bounds, mapView.getWidth(), mapView.getHeight());

                            // Stored values win over the computed ones. The computed bounds centre
                            // and zoom minus one apply only while nothing is stored, and
                            // saveCameraPosition then stores them, so later refreshes keep the
                            // user's view.
                            LatLng center = new LatLng(userStorage.get(SU_KEY_LATITUDE, (float) bounds.getCenter().latitude), userStorage.get(SU_KEY_LONGITUDE, (float) bounds.getCenter().longitude));
                            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(center,
                                    userStorage.get(SU_KEY_ZOOM, (float) (zoom - 1)));
                            map.moveCamera(cu);
                            saveCameraPosition();
                        } catch (Exception ex) {
                            Timber.w(ex,
                                    ex.getClass().getName() + " while initialize:onPostExecute");
                        }
                    }
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                protected void onPreExecute() {
                    progressBar.setVisibility(View.VISIBLE);
                    // Only the document markers are dropped; the map layers' shapes stay. The
                    // cluster items are cleared too, and the selection is dropped because its
                    // marker is gone.
                    if (clusterManager != null) {
                        clusterManager.getMarkerCollection().clear();
                        clusterManager.getClusterMarkerCollection().clear();
                        clusterManager.clearItems();
                    }
                    if (documentsList != null && selectedMarker != null) {
                        documentsList.setVisibility(View.GONE);
                        map.setPadding(0, 0, 0, 0);
                        selectedMarker = null;
                    }
                }
            }.execute();
        }
    }

    private class DocumentClusterRenderer extends DefaultClusterRenderer<DocumentClusterItem> {

        DocumentClusterRenderer(Context context, GoogleMap googleMap, ClusterManager<DocumentClusterItem> clusterManager) {
            super(context, googleMap, clusterManager);
        }

        @Override
        protected void onBeforeClusterItemRendered(DocumentClusterItem documentClusterItem, MarkerOptions markerOptions) {
            // The document id travels in the marker snippet as text. The marker click handler and
            // onSaveInstanceState parse it back with Long.parseLong.
            markerOptions.snippet(String.valueOf(documentClusterItem.getDocumentId()));
            markerOptions.icon(defaultIcon);
            super.onBeforeClusterItemRendered(documentClusterItem, markerOptions);
        }
    }

    /**
     * Static, taking the fragment explicitly. It does nothing once the fragment is detached. A
     * feature with properties swaps the layer button for the info card, and a null feature or one
     * without properties swaps them back.
     */
    public static void showFeatureInfo(UserDocumentsMapFragment fragment, Feature inFeature) {
        if (fragment.getActivity() != null) {
            if(inFeature != null && inFeature.hasProperties())
            {
                fragment.cardLayerInfo.setVisibility(View.VISIBLE);
                fragment.mapLayerFab.setVisibility(View.GONE);

                fragment.layerInfoAdapter.setData(inFeature);
            }
            else
            {
                fragment.cardLayerInfo.setVisibility(View.GONE);
                fragment.mapLayerFab.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Override this if needed to initialize map.
     */
    protected void initializeMap() {
        // Set the position to the last saved position
        LatLng center = new LatLng(userStorage.get(SU_KEY_LATITUDE, 0F), userStorage.get(SU_KEY_LONGITUDE, 0F));

        // With nothing stored, the camera starts at latitude 0, longitude 0, zoom 17, tilt 0 and
        // bearing 0.
        CameraPosition lastPosition = new CameraPosition(center,
                userStorage.get(SU_KEY_ZOOM, 17F),
                userStorage.get(SU_KEY_TILT, 0F),
                userStorage.get(SU_KEY_BEARING, 0F));

        map.moveCamera(CameraUpdateFactory.newCameraPosition(lastPosition));

        //Clustering
        clusterManager = new ClusterManager<>(getActivity(), map);
        // The cluster manager takes both map events: it re-clusters when the camera stops and
        // passes marker clicks on to its marker collections.
        map.setOnCameraIdleListener(clusterManager);
        map.setOnMarkerClickListener(clusterManager);
        // The renderer gets the application context rather than the activity.
        clusterManager.setRenderer(new DocumentClusterRenderer(getActivity().getApplicationContext(), map, clusterManager));

        // MarkerManager - clustering
        MarkerManager.Collection clusterManagerMarkerMng = clusterManager.getMarkerCollection();
        // Handles taps on single-document markers only. Cluster taps go to the cluster click
        // listener set at the end of this method.
        clusterManagerMarkerMng.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                if (selectedMarker != null) {
                    // A failure to reset the previous icon is logged, and the new selection still
                    // goes ahead.
                    try {
                        selectedMarker.setIcon(defaultIcon);
                    } catch (IllegalArgumentException e) {
                        Timber.w(e, "IllegalArgumentException on setting icon on cluster Marker");
                    }
                }
                selectedMarker = marker;
                selectedMarker.setIcon(selectedIcon);

                //Show touch effect
                ValueAnimator alphaAnimation = new ValueAnimator();
                alphaAnimation.addUpdateListener(new MapAlphaUpdateListener(UserDocumentsMapFragment.this));
                alphaAnimation.setFloatValues(1F, 0.7F);
                alphaAnimation.setDuration(500);
                alphaAnimation.setRepeatMode(ValueAnimator.REVERSE);
                alphaAnimation.start();

                documentsList.setVisibility(View.GONE);
                Document selectedDocument;
                // This relies on the id snippet that DocumentClusterRenderer writes.
                Long id = Long.parseLong(selectedMarker.getSnippet());
                map.animateCamera(CameraUpdateFactory.newLatLng(selectedMarker.getPosition()));
                // This stores the position from before the animation; the camera-move listener set
                // in onMapReady records the positions the animation passes through.
                saveCameraPosition();

                // In portrait, the tapped document becomes the only card in the list, and a
                // document missing from the DAO leaves the list hidden. In landscape, the id goes
                // to the host activity instead.
                if (!getResources().getBoolean(R.bool.bool_device_is_landscape)) {
                    selectedDocument = DocumentDAO.getInstance().findByPrimaryKey(id);
                    if (selectedDocument != null) {
                        adapter.setData(new ArrayList<Document>());
                        documentsList.setVisibility(View.VISIBLE);
                        adapter.add(0, selectedDocument);
                    }
                } else {
                    listener.onLandscapeSelect(id);
                }

                // Returning false also lets the map run its default marker-click behaviour.
                return false;
            }
        });

        clusterManager.setOnClusterClickListener(new ClusterClickHandler(this));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both view models come from the activity, so the activity and its other views share them.
        documentsViewModel = KoinJavaUtils.getViewModel(getActivity(), MyDocumentsViewModel.class).getValue();
        mapLayerViewModel = KoinJavaUtils.getViewModel(getActivity(), MapLayerViewModel.class).getValue();

        // Fragment initialisation
        Bundle mapSaveState = (savedInstanceState != null ? savedInstanceState.getBundle("KEY_MAP_SAVED_STATE") : null);
        try {
            mapView.onCreate(mapSaveState);
            DCAnalyticsManager.INSTANCE.sendEvent("ANALYTICS_GOOGLE_MAPS_CREATED", getClass().getName());
        } catch (Exception e) {
            mapView.onCreate(null);
            DCAnalyticsManager.INSTANCE.sendEvent("ANALYTICS_GOOGLE_MAPS_CREATED", getClass().getName());
            Timber.w(e, "Error while creating MapView");
        }
        // The saved state is handed on so that onMapReady can replay a saved selection once the
        // map exists.
        mapView.getMapAsync(googleMap -> onMapReady(savedInstanceState, googleMap));

        structureFieldId = getArguments().getLong("sfId");
        masterId = getArguments().getLong("masterId");
        readOnly = getArguments().getBoolean("readOnly");

        // A card click opens DocumentActivity with the document id, the read-only flag and, when a
        // relation is found, its id. The activity starts it for result with request code 2001, so
        // the result reaches the activity.
        adapter = new DocumentMapAdapter(new ArrayList<>(), getActivity(), document -> {
            // Start a DocumentActivity
            Intent intent = new Intent(getActivity(), DocumentActivity.class);
            intent.putExtra("doc_id", document.getId());

            if (structureFieldId > -1 && masterId > -1) {

                AbstractModel dr = DocumentRelationDAO.getInstance().findByMasterDetailAndStructureField(masterId, document.getId(), structureFieldId);

                if (dr != null)
                    intent.putExtra("DOCUMENT_RELATION_ID", dr.getId());
            }

            intent.putExtra("IS_READ_ONLY", readOnly);

            getActivity().startActivityForResult(intent, 2001);
        }, false);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        documentsList.setLayoutManager(llm);
        documentsList.setAdapter(adapter);
        documentsList.setItemAnimator(new DefaultItemAnimator());
        progressBar.setVisibility(View.GONE);

        // Because the instance is retained, this method can run again for a new activity. Removing
        // earlier observers keeps one callback per list change.
        documentsViewModel.getDocuments().removeObservers(this);
        documentsViewModel.getDocuments().observe(this, documents -> {
            if (documents != null) {
                this.documents = documents;
                Timber.d("%d docs sent to map from ViewModel", documents.size());
                refreshMarkers();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement OnActivityListener makes this cast throw a
        // ClassCastException.
        listener = (OnActivityListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialises the maps library before the BitmapDescriptorFactory calls below.
        MapsInitializer.initialize(BaseApplication.getInstance());

        try {
            // Marker hues 120 and 0; the first is used for the selected marker.
            selectedIcon = BitmapDescriptorFactory.defaultMarker(120);
            defaultIcon = BitmapDescriptorFactory.defaultMarker(0F);
        } catch (NullPointerException e) {
            Timber.w(e, "NullPointerException while creating UserDocumentsMapFragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_doc_map, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The MapView needs the fragment's lifecycle calls forwarded to it, as here and in onPause
        // and onResume.
        mapView.onDestroy();
        // The layer executor is shut down, and layer work submitted after this is rejected.
        layerExecutor.shutdown();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With the listener null, refreshMarkers does nothing until the fragment is attached
        // again.
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        Bundle mapState = new Bundle();
        mapView.onSaveInstanceState(mapState);
        bundle.putBundle("KEY_MAP_SAVED_STATE", mapState);
        if (selectedMarker != null) {
            // The selected document id is saved so that onMapReady can hand it back to the
            // activity in dual-pane layouts.
            bundle.putLong("KEY_SAVED_SELECTED_ID", Long.parseLong(selectedMarker.getSnippet()));
        }

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mapView != null) {
            // A retained instance may still hold the MapView of a previous view, so that one is
            // destroyed before the new one is looked up.
            mapView.onDestroy();
        }
        mapView = view.findViewById(R.id.map);
        documentsList = view.findViewById(R.id.recyclerView);
        mapLayerFab = view.findViewById(R.id.map_layer_fab);
        progressBar = view.findViewById(R.id.progress);
        cardLayerInfo = view.findViewById(R.id.card_layer_info);
        layerInfoRecycler = view.findViewById(R.id.layer_info_recycler_view);
        loadingOverlay = view.findViewById(R.id.map_loading_overlay);
    }


    /**
     * Another way to hand in documents besides the view model. A null list throws at size().
     */
    public void setCursor(List<Document> _documents) {
        this.documents = _documents;
        Timber.d("%d docs sent to map.", _documents.size());
        refreshMarkers();
    }

    /**
     * Clears any single-marker selection first. If resetting its icon throws, the selection and
     * the activity are left unchanged. Outside dual-pane layouts, the cluster's documents are
     * listed, and ids missing from the DAO are skipped. Returning false also lets the default
     * click handling run.
     */
    public boolean onClusterSelected(Cluster<DocumentClusterItem> cluster) {
        if (selectedMarker != null) {
            try {
                selectedMarker.setIcon(defaultIcon);
                selectedMarker = null;
                listener.onLandscapeSelect(-1L);
            } catch (IllegalArgumentException e) {
                Timber.w(e, "IllegalArgumentException on setting icon on cluster Marker");
            }
        }
        documentsList.setVisibility(View.GONE);
        Document selectedDocument;
        final List<Document> selectedDocuments = new ArrayList<>();
        if (!getResources().getBoolean(R.bool.dual_pane)) {
            for (DocumentClusterItem item : cluster.getItems()) {
                selectedDocument = DocumentDAO.getInstance().findByPrimaryKey(item.getDocumentId());
                if (selectedDocument != null)
                    selectedDocuments.add(selectedDocument);
            }

            // reset existing data
            adapter.setData(new ArrayList<Document>());

            // update with new data
            documentsList.setVisibility(View.VISIBLE);
            adapter.setData(selectedDocuments);
        }
        return false;
    }

    public void onMapReady(Bundle savedInstanceState, GoogleMap googleMap) {
        map = googleMap;

        // This runs before initializeMap, so onPreExecute may still see a null cluster manager.
        // onPostExecute comes later on the main thread, after this method returns, so by then the
        // manager exists.
        refreshMarkers();
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).onLastLocation(new MapLocationListener(this));
        }
        // Moves the camera to the stored position; the marker refresh started above may move it
        // again when it finishes.
        initializeMap();

        // Every later camera move writes the position to user storage.
        map.setOnCameraMoveListener(this::saveCameraPosition);

        // Shape taps on layers open the info card, and the layer holder's loading callback hides
        // the overlay shown below.
        displayedLayerHolder.setOnGeometricFormClickListener(inFeature -> UserDocumentsMapFragment.showFeatureInfo(this, inFeature));
        displayedLayerHolder.setOnDALayerLoadingListener(() -> loadingOverlay.setVisibility(View.GONE));

        mapLayerViewModel.getMapBackgroundType().removeObservers(this);
        mapLayerViewModel.getMapBackgroundType().observe(this, mapTypeId -> {
            if(mapTypeId != null)
            {
                map.setMapType(mapTypeId);
            }
        });

        mapLayerViewModel.getSelectedMapLayers().removeObservers(this);
        mapLayerViewModel.getSelectedMapLayers().observe(this, daLayers -> {
            if(getActivity() != null)
            {
                // A null selection is passed on as an empty list. The loading overlay stays
                // visible until the layer holder reports it has loaded.
                List layersToLoad = daLayers == null ? new ArrayList<>() : daLayers;
                loadingOverlay.setVisibility(View.VISIBLE);
                displayedLayerHolder.updateDisplayedMap(getActivity(), map, layersToLoad);
            }
        });

        mapLayerFab.setOnClickListener(new MapLayerClickListener(this));

        layerInfoAdapter = new MapLayerInfoAdapter(getActivity());
        layerInfoRecycler.setLayoutManager(new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false));
        layerInfoRecycler.setAdapter(layerInfoAdapter);

        // A tap on empty map clears everything that was selected: the card list, the map padding,
        // the marker icon, the landscape selection in dual-pane layouts, and the highlighted layer
        // feature.
        map.setOnMapClickListener(latLng -> {
            // Hide the list and reset padding
            documentsList.setVisibility(View.GONE);
            map.setPadding(0, 0, 0, 0);

            // Set Marker color to default
            if (selectedMarker != null) {
                if (getResources().getBoolean(R.bool.dual_pane)) {
                    listener.onLandscapeSelect(-1L);
                }
                try {
                    selectedMarker.setIcon(BitmapDescriptorFactory.defaultMarker(0F));
                } catch (IllegalArgumentException e) {
                    Timber.w(e, "IllegalArgumentException on setting icon on Marker");
                }
                selectedMarker = null;
            }

            displayedLayerHolder.deselectCurrentFeature();
        });

        //Adjust map padding with documentsList size;
        documentsList.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            // Bottom padding is the list height plus 10 px, so the camera centres on the area the
            // list leaves visible. A hidden list leaves the padding to be reset where it is
            // hidden.
            if (documentsList.getVisibility() == View.VISIBLE) {
                map.setPadding(0, 0, 0, documentsList.getHeight() + 10);
            }
        });

        listener.onFragmentMapReady();

        if (savedInstanceState != null) {
            // getLong returns 0 when no id was saved, so only a saved positive id is replayed, and
            // only in dual-pane layouts.
            if (listener != null && savedInstanceState.getLong("KEY_SAVED_SELECTED_ID") > 0 && getResources().getBoolean(R.bool.dual_pane)) {
                listener.onLandscapeSelect(savedInstanceState.getLong("KEY_SAVED_SELECTED_ID"));
            }
        }
    }

    /**
     * Implemented by the host activity. onLandscapeSelect receives a document id, or -1 to clear
     * the selection.
     */
    public interface OnActivityListener {
        void onLandscapeSelect(Long id);

        void onFragmentMapReady();
    }

    /**
     * A cluster item with its document id. Title and snippet are null here; the renderer writes
     * the id into the marker snippet itself.
     */
    class DocumentClusterItem implements ClusterItem {

        private final LatLng position;
        private Long documentId;

        DocumentClusterItem(double lat, double lng, Long _documentId) {
            this.position = new LatLng(lat, lng);
            this.documentId = _documentId;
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

        public Long getDocumentId() {
            return documentId;
        }
    }
}
