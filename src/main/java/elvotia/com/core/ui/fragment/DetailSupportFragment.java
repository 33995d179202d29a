/*
 * Shows the image supports (levels) attached to one master document and one sfId, and lets the
 * user place document relations on them as markers. The supports are listed in a spinner; picking
 * one renders its image as a zoomable tiled view, with one marker per stored DocumentRelation at
 * coordinates normalized to 0..1. Placement works in steps: addMarker, relocate or a long click
 * installs a hotspot over the whole image. Each tap reports normalized coordinates through
 * OnRelationListener, the host then calls validatePosition, and that opens a creation or selection
 * activity whose result returns through onActivityResult. New supports come from a dialog, then a
 * camera or gallery activity, then background tile generation announced by broadcast.
 */
package elvotia.com.core.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.joanzapata.iconify.widget.IconButton;
import com.qozix.tileview.TileView;
import com.qozix.tileview.graphics.BitmapProvider;
import com.qozix.tileview.hotspots.HotSpot;
import com.qozix.tileview.tiles.Tile;
import com.squareup.picasso.Picasso;

import elvotia.com.core.PictBaseApplication;
import elvotia.com.core.R;
import elvotia.com.core.dao.DocumentDAO;
import elvotia.com.core.dao.DocumentRelationDAO;
import elvotia.com.core.dao.StructureDAO;
import elvotia.com.core.dao.StructureFieldRelationsDAO;
import elvotia.com.core.dao.StructureRelationDAO;
import elvotia.com.core.dao.SupportDAO;
import elvotia.com.core.model.Document;
import elvotia.com.core.model.DocumentRelation;
import elvotia.com.core.model.Structure;
import elvotia.com.core.model.StructureFieldRelations;
import elvotia.com.core.model.StructureRelation;
import elvotia.com.core.model.Support;
import elvotia.com.core.ui.BaseActivity;
import elvotia.com.core.ui.BrowsePictureActivity;
import elvotia.com.core.ui.CameraActivity;
import elvotia.com.core.ui.DocumentActivity;
import elvotia.com.core.ui.ManageSupportActivity;
import elvotia.com.core.ui.SelectSubStructureActivity;
import elvotia.com.core.ui.SubmissionSelectionActivity;
import elvotia.com.core.ui.view.SupportMarker;
import elvotia.com.core.ui.wrapper.DocumentItemViewHolder;
import elvotia.com.core.util.BroadcastHelper;
import elvotia.com.core.util.IOUtils;
import elvotia.com.core.util.ImageUtils;
import elvotia.com.core.util.VibrateHelper;
import elvotia.com.core.ws.ElvotiaLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;

public class DetailSupportFragment extends Fragment {
    /**
     * Intent extra keys passed to ManageSupportActivity by editSupports; READ_ONLY is also the
     * fragment argument key read in onCreate.
     */
    public static final String MASTER_ID = "master_id";
    public static final String READ_ONLY = "read_only";
    public static final String RELATION_ID = "relation_id";
    private Spinner levelSpinner;
    private LinearLayout mapContainer;
    private IconButton editLevelButton;
    private CardView detailCard;
    private ProgressBar progressBar;
    private OnRelationListener listener;
    private TileView tileView;
    /**
     * Supports for the current master and sfId, reloaded by every setupSupports call and used as
     * the spinner's backing list.
     */
    private List<Support> supports;
    private long sfId;
    /**
     * Holds the "doc_id" argument; every DAO query and launched activity uses it as the master
     * document id.
     */
    private Long masterId;
    /**
     * True from the start of a tile generation until notifyTilesGenerated; saved across recreation
     * so the progress bar and disabled spinner come back.
     */
    private boolean isGenerating = false;
    /**
     * Structure relations linked to sfId, built once in onCreate; element 0's isMulti flag decides
     * whether more than one relation may be placed.
     */
    private ArrayList<StructureRelation> relations;
    /**
     * One detail structure per entry of relations, in the same order; its size picks direct
     * document creation (exactly one) or sub-structure selection.
     */
    private ArrayList<Structure> detailStructures;
    /**
     * Pixel size of the selected support's source image; used as the TileView size, as the hotspot
     * bounds and as the divisor when taps are converted to 0..1 coordinates.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * Marker views currently on the tile view, each tagged with its DocumentRelation (new unsaved
     * markers have no tag), so they can be removed or looked up by id.
     */
    private List<View> markerViews;
    /**
     * Set by addMarker and read by validatePosition to choose between create and search.
     */
    private boolean createMode;
    /**
     * The single active positioning hotspot; each new positioning step removes the previous one
     * before adding its own.
     */
    private HotSpot hotSpot;
    /**
     * Ids of detail documents created through this fragment, exposed to the host by
     * getCreatedItems.
     */
    private ArrayList<Long> createdItemIds;
    private boolean readOnly;
    /**
     * Set when setupSupports runs without a listener, so onAttach repeats the setup once the host
     * is known.
     */
    private boolean pendingSetup;

    /**
     * The docId is stored under "doc_id" and later becomes masterId; readOnly hides the edit,
     * relocate and delete controls.
     */
    public static DetailSupportFragment newInstance(long docId, long sfId, boolean readOnly) {
        DetailSupportFragment fragment = new DetailSupportFragment();
        Bundle args = new Bundle();
        args.putLong("sf_id", sfId);
        args.putLong("doc_id", docId);
        args.putBoolean(READ_ONLY, readOnly);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Everything below depends on the arguments; without them the lists stay null and sfId and
        // masterId keep their defaults.
        if (getArguments() != null) {
            sfId = getArguments().getLong("sf_id");
            masterId = getArguments().getLong("doc_id");
            readOnly = getArguments().getBoolean(READ_ONLY);
            createdItemIds = new ArrayList<>();
            relations = new ArrayList<>();
            detailStructures = new ArrayList<>();
            markerViews = new ArrayList<>();
            List<StructureFieldRelations> allRel;
            // Finds the join rows whose structure_field_id equals sfId, then resolves each to its
            // StructureRelation, so relations follows the order the DAO returns.
            allRel = StructureFieldRelationsDAO.getInstance().findAllByField("structure_field_id", String.valueOf(sfId), null);
            for (StructureFieldRelations rel : allRel) {
                StructureRelation structureRelationForRemove = StructureRelationDAO.getInstance().findByPrimaryKey(rel.getRelationId());
                relations.add(structureRelationForRemove);
            }
            if (relations != null) {
                // Builds detailStructures in step with relations so that index i of both refers to
                // the same relation.
                for (StructureRelation relation : relations) {
                    detailStructures.add(StructureDAO.getInstance().findStructure(relation.getDetailStructureId()));
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_detail_support, container, false);

        mapContainer = (LinearLayout) view.findViewById(R.id.map_container);
        levelSpinner = (Spinner) view.findViewById(R.id.level_selector);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        editLevelButton = (IconButton) view.findViewById(R.id.edit_level);
        detailCard = (CardView) view.findViewById(R.id.doc_detail);

        editLevelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editSupports();
            }
        });

        // Runs before the saved position is restored so the spinner already has its adapter when
        // setSelection is applied.
        setupSupports();

        if (savedInstanceState != null) {
            int position = savedInstanceState.getInt("position");
            levelSpinner.setSelection(position);
            isGenerating = savedInstanceState.getBoolean("isGenerating");
        }
        // Rebuilds the busy state after recreation: the flag comes from the saved bundle, while
        // the AsyncTask that set it is not restarted here.
        if (isGenerating) {
            progressBar.setVisibility(View.VISIBLE);
            if (listener != null) {
                listener.onDisplayControls(false);
            }
            levelSpinner.setEnabled(false);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // After resuming, a tile view left from an earlier support is torn down and hidden when
        // the support list is now empty, for example after all supports were deleted in
        // ManageSupportActivity.
        if (tileView != null) {
            tileView.resume();
            if (supports.size() == 0) {
                tileView.destroy();
                tileView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reloads the tiled view for the spinner's current support; it needs a non-empty image path,
     * otherwise nothing changes.
     */
    public void refresh() {
        if (levelSpinner != null) {
            Support support = (Support) levelSpinner.getSelectedItem();
            if (support != null && !TextUtils.isEmpty(support.getImgSource())) {
                // The whole source image is decoded only to read its dimensions; if decoding
                // returns null, the width and height of the previously shown support stay in
                // place.
                Bitmap img = BitmapFactory.decodeFile(support.getImgSource());
                if (img != null) {
                    imageWidth = img.getWidth();
                    imageHeight = img.getHeight();
                }

                // Any open relation detail card is hidden because its markers belong to the
                // support being replaced.
                detailCard.setVisibility(View.GONE);
                loadTileView(support);
            }
        }
    }

    private void setupSupports() {
        // Re-queried on every call, so calling it again after tile generation or support
        // management picks up added, renamed or deleted supports.
        supports = SupportDAO.getInstance().getBySfAndMaster(masterId, sfId);
        levelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A new selection resets the host: controls are shown again and onLandscapeSelect
                // receives -1 values, which mean that no relation is selected.
                listener.onDisplayControls(true);
                detailCard.setVisibility(View.GONE);
                listener.onLandscapeSelect(-1l, -1, -1);
                refresh();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The adapter and visibility are only set up when a listener exists, because the host must
        // be told whether markers can be placed; otherwise the work waits for onAttach.
        if (listener != null) {
            if (supports.size() > 0) {
                SupportSpinnerAdapter spinnerAdapter = new SupportSpinnerAdapter(PictBaseApplication.getInstance(), R.layout.support_spinner_item, supports);
                levelSpinner.setAdapter(spinnerAdapter);
                levelSpinner.setVisibility(View.VISIBLE);
                editLevelButton.setVisibility(View.VISIBLE);
                listener.onIsMarkerAvailable(true);
            } else {
                levelSpinner.setVisibility(View.GONE);
                editLevelButton.setVisibility(View.GONE);
                listener.onIsMarkerAvailable(false);
            }
            pendingSetup = false;
        } else {
            pendingSetup = true;
        }
        // Read-only mode always hides the edit button, even after the branch above made it
        // visible.
        if (readOnly) {
            editLevelButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (tileView != null) {
            tileView.pause();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The position is saved only when an item is selected; onCreateView then reads it back
        // with getInt, which gives 0 when the key is missing.
        Support support = (Support) levelSpinner.getSelectedItem();
        if (support != null) {
            outState.putInt("position", levelSpinner.getSelectedItemPosition());
        }
        outState.putBoolean("isGenerating", isGenerating);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement OnRelationListener; any other host makes attachment
            // fail with a ClassCastException.
            listener = (OnRelationListener) context;
            if (pendingSetup) {
                setupSupports();
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement OnArticleSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that callbacks arriving after detach do not reach the old activity through
        // this field.
        listener = null;
    }

    /**
     * Builds tiles from the temporary source image written by the camera or gallery activity, then
     * stores a new Support with the given level and name.
     */
    public void generateTiles(final int level, final String name) {
        new AsyncTask() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Runs on the UI thread before the background work, so the spinner is locked and
                // the progress shown before any file is touched; isGenerating stays true until
                // notifyTilesGenerated.
                isGenerating = true;
                progressBar.setVisibility(View.VISIBLE);
                BroadcastHelper.notifyTilesStartGenerating(PictBaseApplication.getInstance());
                levelSpinner.setEnabled(false);
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return generateTile((Void[]) params);
            }

            protected String generateTile(Void... params) {
                // The random UUID names both the tile folder and the Support, and loadTileView
                // later builds its tile paths from it.
                String uuid = UUID.randomUUID().toString();
                File imgSource = null;
                try {
                    imgSource = ImageUtils.generateTiles(uuid, IOUtils.getTmpSourceTile());
                } catch (OutOfMemoryError exception) {
                    exception.printStackTrace();
                    Log.d("tag", "error catched");
                    return null;
                }


                Support spt = new Support();
                spt.setUuid(uuid);
                // The tile folder is the tiles directory joined with the uuid, the same root
                // loadTileView reads the 1000, 500, 250 and 125 subfolders from.
                spt.setTilesSource(IOUtils.getTilesFilesDir() + File.separator + uuid);
                spt.setImgSource(imgSource.getPath());
                spt.setSfId(sfId);
                spt.setMasterId(masterId);
                spt.setLevel(level);
                spt.setName(name);
                SupportDAO.getInstance().create(spt);
                return uuid;
            }

            @Override
            protected void onPostExecute(Object integer) {
                notifyResult((String) integer);
            }

            // Runs on the UI thread and only broadcasts; the fragment's busy state is reset when
            // the host calls notifyTilesGenerated.
            protected void notifyResult(String uuid) {
                if (uuid == null) {
                    Log.d("tag", "error broadcasted");
                    BroadcastHelper.notifyTilesGeneratedOutOfMemory(PictBaseApplication.getInstance());
                } else {
                    BroadcastHelper.notifyTilesGenerated(PictBaseApplication.getInstance());
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * Builds a new TileView for each support instead of reusing one; the old view is destroyed and
     * removed first so its tile bitmaps and markers are released.
     */
    private void loadTileView(Support support) {
        ElvotiaLogger.log(Level.INFO, support.getUuid());
        if (tileView != null) {
            tileView.destroy();
            mapContainer.removeAllViews();
        }
        tileView = new TileView(getActivity());
        tileView.setShouldRecycleBitmaps(true);
        tileView.setId(R.id.tileview_id);
        tileView.setSaveEnabled(true);
        // The view size is taken from imageWidth and imageHeight, so refresh must have read them
        // before this call.
        tileView.setSize(imageWidth, imageHeight);
        // Four detail levels at scale 1, .5, .25 and .125 match the 1000, 500, 250 and 125
        // folders; each path is a format pattern whose two %d take the tile column and row.
        tileView.addDetailLevel(1, IOUtils.getTilesFilesDir() + File.separator + support.getUuid() + "/1000/tile_%d_%d.jpg");
        tileView.addDetailLevel(.5f, IOUtils.getTilesFilesDir() + File.separator + support.getUuid() + "/500/tile_%d_%d.jpg");
        tileView.addDetailLevel(.25f, IOUtils.getTilesFilesDir() + File.separator + support.getUuid() + "/250/tile_%d_%d.jpg");
        tileView.addDetailLevel(.125f, IOUtils.getTilesFilesDir() + File.separator + support.getUuid() + "/125/tile_%d_%d.jpg");

        tileView.setBitmapProvider(new BitmapProvider() {
            @Override
            public Bitmap getBitmap(Tile tile, Context context) {
                // The pattern registered for the tile's detail level comes back as the tile data
                // and is formatted with column then row, so column 2, row 3 at scale .5 reads
                // 500/tile_2_3.jpg.
                return BitmapFactory.decodeFile(new File(String.format((String) tile.getData(), tile.getColumn(), tile.getRow())).getPath());
            }
        });

        // Sets the coordinate space to 0..1 on both axes, so marker positions are the stored
        // fractions of the image width and height and not pixels.
        tileView.defineBounds(0, 0, 1, 1);
        // Starts fully zoomed out at the smallest detail level.
        tileView.setScale(.125f);
        tileView.setShouldRecycleBitmaps(true);
        // Anchors -.5 and -1 center each marker horizontally and put its bottom edge on the point,
        // the same anchors every addMarker call below passes.
        tileView.setMarkerAnchorPoints(-.5f, -1f);
        tileView.setShouldRenderWhilePanning(true);
        mapContainer.addView(tileView);
        mapContainer.requestLayout();
        displayMarkers(support);
    }

    /**
     * Clears the busy state, reloads the supports and selects the adapter's last entry, which
     * starts the selection listener and loads that support's tiles.
     */
    public void notifyTilesGenerated() {
        isGenerating = false;
        levelSpinner.setEnabled(true);
        setupSupports();
        progressBar.setVisibility(View.GONE);
        if (levelSpinner != null && levelSpinner.getAdapter() != null) {
            levelSpinner.setSelection(levelSpinner.getAdapter().getCount() - 1);
        }
    }

    /**
     * Replaces all markers with the relations stored for the given support, so it can be called
     * again after any change without leaving duplicates.
     */
    public void displayMarkers(Support support) {
        List<DocumentRelation> docRelations = DocumentRelationDAO.getInstance().getBySupport(support.getId());

        for (View marker : markerViews) {
            tileView.removeMarker(marker);
        }
        markerViews.clear();

        for (final DocumentRelation docRelation : docRelations) {
            // The marker is labelled with the relation's supportIndex, the number create draws
            // from DocumentRelationDAO.getNextIndex.
            final SupportMarker marker = new SupportMarker(getActivity(), null, docRelation.getSupportIndex());
            // The color comes from the relation's StructureRelation; a failed lookup or an
            // unparseable color is only logged, and the marker keeps its default look.
            try {
                StructureRelation rel = StructureRelationDAO.getInstance().findByPrimaryKey(docRelation.getStructureRelationId());
                if (!TextUtils.isEmpty(rel.getColor())) {
                    marker.changeMarkerColor(Color.parseColor(rel.getColor()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The tag carries the relation so the click handlers and selectMarker can find it from
            // the view alone.
            marker.setTag(docRelation);

            marker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DocumentRelation docRel = (DocumentRelation) v.getTag();
                    if (docRel != null) {
                        tileView.slideToAndCenter(docRel.getX(), docRel.getY());
                        // On a dual-pane layout selection goes to the host with the detail
                        // document, index and support ids; otherwise the fragment opens its own
                        // detail card.
                        if (getResources().getBoolean(R.bool.dual_pane)) {

                            listener.onLandscapeSelect(docRel.getDetailDocumentId(), docRel.getSupportIndex(), docRel.getSupportId());
                        } else {
                            showRelationDetail(docRel, v);
                        }
                    }
                }
            });

            // Relocating with a long click is offered only on dual-pane layouts; single-pane
            // layouts relocate through the detail card button.
            if (getResources().getBoolean(R.bool.dual_pane)) {
                marker.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(final View v) {
                        VibrateHelper.vibrate(getActivity(), 200);
                        levelSpinner.setEnabled(false);
                        listener.onDisplayControls(true);
                        detailCard.setVisibility(View.GONE);
                        // A pass-through touch listener replaces any dismiss handler
                        // showRelationDetail left behind, so taps reach the hotspot and are not
                        // eaten.
                        tileView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                return false;
                            }
                        });
                        if (hotSpot != null) {
                            tileView.removeHotSpot(hotSpot);
                        }
                        hotSpot = new HotSpot();
                        hotSpot.setTag(this);
                        // The hotspot covers the whole image, so any tap on it moves the marker.
                        hotSpot.set(0, 0,imageWidth, imageHeight);
                        hotSpot.setHotSpotTapListener(new HotSpot.HotSpotTapListener() {
                            @Override
                            public void onHotSpotTap(HotSpot hotSpot, int x, int y) {

                                tileView.removeMarker(marker);
                                // A tap is turned into 0..1 coordinates by dividing by image size
                                // and current scale: x = 150 with imageWidth 2400 at scale .125
                                // gives 150 / 2400 / .125 = 0.5.
                                tileView.addMarker(marker, (double) x / imageWidth / tileView.getScale(),
                                        (double) y / imageHeight / tileView.getScale(), -.5f, -1f);

                                listener.onPositionning((double) x / imageWidth / tileView.getScale(),
                                        (double) y / imageHeight / tileView.getScale(),(Support) levelSpinner.getSelectedItem());
                            }
                        });
                        tileView.addHotSpot(hotSpot);
                        listener.onStartPositionning(docRelation);
                        // Returning false leaves the long click unconsumed.
                        return false;
                    }
                });
            }

            // Stored so the next displayMarkers call can remove this view before adding fresh
            // ones.
            markerViews.add(marker);
            tileView.addMarker(marker, docRelation.getX(),
                    docRelation.getY(), -.5f, -1f);
        }
    }

    /**
     * Finds the marker whose tagged relation has the same id and opens its detail card; it does
     * nothing if the relation is not on the current support.
     */
    public void selectMarker(DocumentRelation rel) {
        levelSpinner.setEnabled(true);
        for (View view : markerViews) {
            DocumentRelation tagRel = (DocumentRelation) view.getTag();
            if (tagRel != null && tagRel.getId().equals(rel.getId())) {
                showRelationDetail(tagRel, view);
                break;
            }

        }
    }

    private void showRelationDetail(final DocumentRelation relation, final View view) {
        try {
            // A one-shot dismiss handler: the first touch on the map hides the card, shows the
            // controls again, swaps itself for a pass-through listener and returns true so that
            // touch does not pan the map.
            tileView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    listener.onDisplayControls(true);
                    detailCard.setVisibility(View.GONE);
                    tileView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return false;
                        }
                    });
                    return true;
                }
            });
            final Document document = DocumentDAO.getInstance().findByPrimaryKey(relation.getDetailDocumentId());
            DocumentItemViewHolder holder = new DocumentItemViewHolder(getActivity(), detailCard);
            // Fills the shared detail card with the document's fields; the buttons below are
            // looked up again and rebound on each call so they act on this relation.
            holder.populate(document, 0, false);
            Button editButton = (Button) detailCard.findViewById(R.id.edit);

            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onDisplaySubmission(document.getId());
                }
            });
            Button relocateButton = (Button) detailCard.findViewById(R.id.relocate);
            if (readOnly) {
                relocateButton.setVisibility(View.GONE);
            }
            relocateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    levelSpinner.setEnabled(false);
                    listener.onDisplayControls(true);
                    detailCard.setVisibility(View.GONE);
                    tileView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return false;
                        }
                    });
                    // Relocation uses the same whole-image hotspot as the long-click path, but
                    // moves the clicked marker view passed into this method.
                    if (hotSpot != null) {
                        tileView.removeHotSpot(hotSpot);
                    }
                    hotSpot = new HotSpot();
                    hotSpot.setTag(this);
                    hotSpot.set(0, 0, imageWidth, imageHeight);
                    hotSpot.setHotSpotTapListener(new HotSpot.HotSpotTapListener() {
                        @Override
                        public void onHotSpotTap(HotSpot hotSpot, int x, int y) {

                            tileView.removeMarker(view);
                            tileView.addMarker(view, (double) x / imageWidth / tileView.getScale(),
                                    (double) y / imageHeight / tileView.getScale(), -.5f, -1f);

                            listener.onPositionning((double) x / imageWidth / tileView.getScale(),
                                    (double) y / imageHeight / tileView.getScale(),(Support) levelSpinner.getSelectedItem());
                        }
                    });
                    tileView.addHotSpot(hotSpot);
                    // Tells the host which relation is being moved, so its later validation
                    // applies to that relation.
                    listener.onStartPositionning(relation);
                }
            });
            Button deleteButton = (Button) detailCard.findViewById(R.id.delete);
            if (readOnly) {
                deleteButton.setVisibility(View.GONE);
            }
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onDeleteDetachItem(document);
                }
            });
            detailCard.setVisibility(View.VISIBLE);
            listener.onDisplayControls(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts placing a new marker once the relation limit allows it: placement is open when
     * relations[0] is multi or no relation exists yet for this master and sfId.
     */
    public void addMarker(final boolean isCreate) {
        List<DocumentRelation> relations = DocumentRelationDAO.getInstance().findDocumentMasterRelationsAndSf(masterId, sfId);
        int count = relations.size();

        // Without a loaded tile view there is nowhere to place a marker, so nothing happens and no
        // alert is shown.
        if (tileView != null) {
            if (this.relations.get(0).isMulti() || count == 0) {

                // An index of -1 labels the marker before a real supportIndex is assigned on
                // creation.
                final SupportMarker marker = new SupportMarker(getActivity(), null, -1);
                // Remembered for validatePosition: true makes a new detail document, false opens
                // selection of an existing submission.
                createMode = isCreate;
                if (hotSpot != null) {
                    tileView.removeHotSpot(hotSpot);
                }
                hotSpot = new HotSpot();
                hotSpot.setTag(this);
                hotSpot.set(0, 0, imageWidth, imageHeight);
                hotSpot.setHotSpotTapListener(new HotSpot.HotSpotTapListener() {
                    @Override
                    public void onHotSpotTap(HotSpot hotSpot, int x, int y) {

                        tileView.removeMarker(marker);
                        tileView.addMarker(marker, (double) x / imageWidth / tileView.getScale(),
                                (double) y / imageHeight / tileView.getScale(), -.5f, -1f);
                        listener.onPositionning((double) x / imageWidth / tileView.getScale(),
                                (double) y / imageHeight / tileView.getScale(),(Support) levelSpinner.getSelectedItem());
                        // Each tap adds the marker to markerViews, so displayMarkers later removes
                        // it together with the stored markers.
                        markerViews.add(marker);
                    }
                });
                tileView.addHotSpot(hotSpot);
                // A null relation tells the host that a new marker is being placed and not an
                // existing one moved.
                listener.onStartPositionning(null);
            } else {
                ((BaseActivity) getActivity()).alert(getString(R.string.relation_nb_limited));
            }
        }

    }

    /**
     * Called by the host with the coordinates it got through onPositionning; the hotspot is
     * removed first so further taps cannot move the marker while the next activity opens.
     */
    public void validatePosition(final double x, final double y, final Support support) {
        tileView.removeHotSpot(hotSpot);
        if (createMode) {
            create(x, y,support);
        } else {
            search(x, y, support);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (tileView != null) {
            tileView.destroy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes come from this fragment's own startActivityForResult calls: 1231 camera,
        // 1542 gallery, 4729 relation creation or selection, 3256 support management.
        switch (requestCode) {
            case 1231:
                try {
                    // Both image sources return the name and level; a non-numeric level makes
                    // parseInt throw, which is caught and logged, so no tiles are generated.
                    if (data != null && data.hasExtra("request_level")
                            && data.hasExtra("request_nom")) {
                        generateTiles(Integer.parseInt(data.getStringExtra("request_level")),
                                data.getStringExtra("request_nom"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1542:
                try {
                    if (data != null && data.hasExtra("request_level")
                            && data.hasExtra("request_nom")) {
                        generateTiles(Integer.parseInt(data.getStringExtra("request_level")),
                                data.getStringExtra("request_nom"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 4729:
                // Runs after any of the three activities started with 4729, whatever the result
                // code, then redraws markers for the current support to show a new or changed
                // relation.
                listener.onNewSubmission();
                try {
                    displayMarkers((Support) levelSpinner.getSelectedItem());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 3256:
                // Rebuilds supports after management and, when the spinner has visible children,
                // goes back to the first entry.
                setupSupports();
                if (levelSpinner.getChildCount() > 0) {
                    levelSpinner.setSelection(0);
                }
                listener.onNewSubmission();
                break;
        }
    }

    /**
     * The dialog collects a name and a level for a new support, with the level prefilled from
     * SupportDAO.getNextLevel, and then opens the camera or the gallery.
     */
    public void displayDialogAddSupport() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.add_support));
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_support_input, null);
        final EditText nameInput = (EditText) dialogView.findViewById(R.id.dialog_input1);
        final EditText levelInput = (EditText) dialogView.findViewById(R.id.dialog_input2);
        int level = SupportDAO.getInstance().getNextLevel(masterId, sfId);
        levelInput.setText(String.valueOf(level));
        builder.setView(dialogView);

        // Buttons get null listeners here and real ones in onShow, so a click with empty fields
        // shows an alert without closing the dialog.
        builder.setPositiveButton(getString(R.string.take_new_picture), null);
        builder.setNegativeButton(getString(R.string.browseGallery), null);
        builder.setNeutralButton(getString(R.string.cancel_button), null);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!TextUtils.isEmpty(nameInput.getText()) && !TextUtils.isEmpty(levelInput.getText())) {
                            // Any earlier temporary source image is deleted so that generateTiles
                            // later reads the file the camera writes; the tiles directory is
                            // created if needed, and a failure there is only logged.
                            File img = new File(IOUtils.getTmpSourceTile());
                            if (img.exists()) {
                                img.delete();
                            }
                            try {
                                FileUtils.forceMkdir(new File(IOUtils.getTilesFilesDir()));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            alertDialog.dismiss();
                            Intent cameraIntent = new Intent(getContext(), CameraActivity.class);
                            cameraIntent.putExtra("file_name", IOUtils.getTmpSourceTile());
                            cameraIntent.putExtra("request_nom", nameInput.getText().toString());
                            cameraIntent.putExtra("request_level", levelInput.getText().toString());
                            // The name and level go out as extras, and onActivityResult reads them
                            // back under the same keys under request code 1231.
                            startActivityForResult(cameraIntent, 1231);
                        } else {
                            ((BaseActivity) getActivity()).alert(getString(R.string.fill_all_fields),
                                    (ViewGroup) dialogView);
                        }
                    }
                });
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!TextUtils.isEmpty(nameInput.getText()) && !TextUtils.isEmpty(levelInput.getText())) {
                            File img = new File(IOUtils.getTmpSourceTile());
                            if (img.exists()) {
                                img.delete();
                            }
                            try {
                                FileUtils.forceMkdir(new File(IOUtils.getTilesFilesDir()));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            alertDialog.dismiss();
                            Intent browseIntent = new Intent(getActivity(), BrowsePictureActivity.class);
                            browseIntent.putExtra("file_name", IOUtils.getTmpSourceTile());
                            browseIntent.putExtra("request_nom", nameInput.getText().toString());
                            browseIntent.putExtra("request_level", levelInput.getText().toString());
                            // Same flow as the camera button, but through the gallery picker and
                            // request code 1542.
                            startActivityForResult(browseIntent, 1542);
                        } else {
                            ((BaseActivity) getActivity()).alert(getString(R.string.fill_all_fields),
                                    (ViewGroup) dialogView);
                        }
                    }
                });
                alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
            }
        });
        alertDialog.show();
    }

    /**
     * Shows each support as name, formatted level and thumbnail in both the closed spinner and its
     * drop-down list.
     */
    public class SupportSpinnerAdapter extends ArrayAdapter<Support> implements SpinnerAdapter {
        public SupportSpinnerAdapter(Context ctx, int txtViewResourceId, List<Support> objects) {
            super(ctx, txtViewResourceId, objects);
        }

        @Override
        public View getView(int position, View cnvtView, ViewGroup prnt) {
            return bindView(position, cnvtView);
        }

        @Override
        public View getDropDownView(int pos, View cnvtView, ViewGroup prnt) {
            return bindView(pos, cnvtView);
        }

        private View bindView(int position, View view) {
            // Convert views are reused when given; the item layout is inflated only when there is
            // none.
            if (view == null) {
                // No view to be re-used create a new one.
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.support_spinner_item, null);
            }
            TextView text = (TextView) view.findViewById(R.id.name);
            text.setText(getItem(position).getName());

            TextView level = (TextView) view.findViewById(R.id.level);
            level.setText(String.format(getString(R.string.level), getItem(position).getLevel()));

            ImageView imageView = (ImageView) view.findViewById(R.id.img);
            String path = getItem(position).getImgSource();
            // The thumbnail is loaded from the support's source image file and scaled to fit the
            // ImageView; an empty path leaves the image view as it is.
            if (!TextUtils.isEmpty(path)) {
                Picasso.with(getContext()).load(new File(path)).fit().centerInside().into(imageView);
            }

            return view;
        }
    }

    /**
     * Opens support management with sfId under RELATION_ID and masterId under MASTER_ID; the
     * result code 3256 makes onActivityResult reload the list.
     */
    public void editSupports() {
        Intent intent = new Intent(getActivity(), ManageSupportActivity.class);
        intent.putExtra(RELATION_ID, sfId);
        intent.putExtra(MASTER_ID, masterId);
        startActivityForResult(intent, 3256);
    }

    /**
     * Applies the same relation limit as addMarker again at validation time, then either creates
     * the detail document here or lets the user choose a sub-structure.
     */
    public void create(double x, double y, Support support) {

        List<DocumentRelation> relations = DocumentRelationDAO.getInstance().findDocumentMasterRelationsAndSf(masterId, sfId);
        int count = relations.size();
        if (this.relations.get(0).isMulti() || count == 0) {
            if (detailStructures.size() == 1) {
                try {
                    // The new detail document uses the highest version of the single detail
                    // structure, and the relation is linked through relations[0].
                    int maxVersion = StructureDAO.getInstance().getMaxVersion(this.relations.get(0).getDetailStructureId());
                    Document detail = DocumentDAO.getInstance().createDocument(this.relations.get(0).getDetailStructureId(), maxVersion, null);
                    DocumentRelation relation = new DocumentRelation(masterId, detail.getId(), this.relations.get(0).getId());
                    relation.setX(x);
                    relation.setY(y);
                    relation.setSupportId(support.getId());
                    // The next supportIndex for this support numbers the new marker; the detail id
                    // is recorded before DocumentActivity opens in creation mode.
                    int nextIndex = DocumentRelationDAO.getInstance().getNextIndex(support.getId());
                    relation.setSupportIndex(nextIndex);
                    DocumentRelationDAO.getInstance().create(relation);
                    createdItemIds.add(detail.getId());
                    Intent intent = new Intent(getContext(), DocumentActivity.class);
                    intent.putExtra("doc_id", detail.getId());
                    intent.putExtra("IS_CREATE", true);
                    intent.putExtra("REL_ID", relation.getId());
                    startActivityForResult(intent, 4729);

                } catch (Exception e) {
                    ((BaseActivity) getActivity()).alert(e.toString());
                }
            } else {
                // With zero or several detail structures the choice is passed on, along with the
                // coordinates and support id so the chosen activity can create the relation.
                Intent intent = new Intent(getActivity(), SelectSubStructureActivity.class);
                intent.putExtra("structure_field_id", this.sfId);
                intent.putExtra("master_id", this.masterId);
                intent.putExtra("x", x);
                intent.putExtra("y", y);
                intent.putExtra("support_id", support.getId());
                startActivityForResult(intent, 4729);
            }
        } else {
            ((BaseActivity) getActivity()).alert(getString(R.string.relation_nb_limited));
        }
    }

    /**
     * Links an existing submission at the given point instead of creating one; is_multiple false
     * passes a single-selection request.
     */
    public void search(double x, double y, Support support) {
        Intent intent = new Intent(getActivity(), SubmissionSelectionActivity.class);
        intent.putExtra("sf_id", this.sfId);
        intent.putExtra("master_id", this.masterId);
        intent.putExtra("is_multiple", false);
        intent.putExtra("x", x);
        intent.putExtra("y", y);
        intent.putExtra("support_id", support.getId());
        startActivityForResult(intent, 4729);
    }

    /**
     * Returns the live list and not a copy, so later creations also show up in a list the caller
     * already holds.
     */
    public ArrayList<Long> getCreatedItems() {
        return createdItemIds;
    }

    /**
     * Cancels positioning started by addMarker, relocate or long click by removing the active
     * hotspot and unlocking the spinner.
     */
    public void stopPositionning() {
        if (tileView != null && hotSpot != null) {
            tileView.removeHotSpot(hotSpot);
        }
        levelSpinner.setEnabled(true);
    }

    /**
     * Callbacks the host activity must implement; onAttach enforces this with a cast.
     */
    public interface OnRelationListener {

        /**
         * The argument is the relation being moved, or null when a new marker is being placed.
         */
        void onStartPositionning(DocumentRelation relation);

        /**
         * false while the detail card or tile generation is showing, true when the host controls
         * may come back.
         */
        void onDisplayControls(boolean display);

        void onDisplaySubmission(long docId);

        void onDeleteDetachItem(Document document);

        /**
         * Receives the detail document id, support index and support id of a clicked marker on
         * dual-pane layouts; -1 for all three clears the selection.
         */
        void onLandscapeSelect(Long aLong, int index, long supportId);

        void onNewSubmission();

        /**
         * Reports whether at least one support exists, so markers can be placed.
         */
        void onIsMarkerAvailable(boolean isMarkerAvailable);

        /**
         * Receives the 0..1 coordinates of the last tap and the support selected in the spinner;
         * the host passes them back through validatePosition.
         */
        void onPositionning(double x, double y, Support level);
    }

}
