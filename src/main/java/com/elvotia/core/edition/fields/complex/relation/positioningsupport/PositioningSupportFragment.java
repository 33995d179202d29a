/*
 * Shows the images (supports) attached to one master document and structure field as a zoomable
 * tiled map, with one marker per related detail document, and lets the user add, relocate, open
 * and delete those relations. onCreate loads the field's structure relations and detail
 * structures, onCreateView fills the support spinner, and each spinner selection runs refresh,
 * which rebuilds the TileView and calls displayMarkers. Placing or moving a marker installs one
 * full-map hotspot whose taps are reported as 0–1 coordinates through OnRelationListener; the
 * public methods validatePosition, stopPositioning and selectMarker then finish or cancel that
 * step. New supports come from a camera or gallery image whose tiles generateTiles builds off the
 * UI thread, and results of started activities return through onActivityResult, routed by request
 * code.
 */
package com.elvotia.core.edition.fields.complex.relation.positioningsupport;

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
import android.text.TextUtils;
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

import com.elvotia.core.R;
import com.elvotia.core.common.BaseActivity;
import com.elvotia.core.common.ElvotiaLogger;
import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.common.helpers.BroadcastHelper;
import com.elvotia.core.common.helpers.IOUtils;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.DocumentRelationDAO;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.dao.StructureFieldRelationsDAO;
import com.elvotia.core.data.dao.StructureRelationDAO;
import com.elvotia.core.data.dao.SupportDAO;
import com.elvotia.core.data.model.AbstractModel;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.DocumentRelation;
import com.elvotia.core.data.model.Structure;
import com.elvotia.core.data.model.StructureFieldRelations;
import com.elvotia.core.data.model.StructureRelation;
import com.elvotia.core.data.model.Support;
import com.elvotia.core.edition.BrowsePictureActivity;
import com.elvotia.core.edition.ImageUtils;
import com.elvotia.core.edition.SubmissionSelectionActivity;
import com.elvotia.core.edition.document.DocumentActivity;
import com.elvotia.core.edition.fields.image.CameraActivity;
import com.elvotia.core.edition.structure.SelectSubStructureActivity;
import com.elvotia.core.submissions.SubmissionItemViewHolder;
import com.joanzapata.iconify.widget.IconButton;
import com.qozix.tileview.TileView;
import com.qozix.tileview.hotspots.HotSpot;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;

import timber.log.Timber;

/**
 * The host context must implement OnRelationListener, because onAttach casts it and rethrows a
 * ClassCastException otherwise.
 */
public class PositioningSupportFragment extends Fragment {

    /**
     * Extra keys sent to ManageSupportActivity by editSupports; RELATION_ID carries the structure
     * field id, not a relation id.
     */
    public static final String RELATION_ID = "relation_id";
    public static final String MASTER_ID = "master_id";
    /**
     * Argument key for the read-only flag, which hides the edit-level, relocate and delete
     * controls.
     */
    public static final String READ_ONLY = "read_only";
    /**
     * Filled in onCreate from the "doc_id" argument, and used with structureFieldId as the key for
     * every support and relation query.
     */
    private Long masterId;
    private long structureFieldId;
    /**
     * Filled in onCreate in the same order as relations, one detail structure per relation; a
     * single entry lets create skip the sub-structure picker.
     */
    private ArrayList<Structure> structures;
    private ArrayList<StructureRelation> relations;
    /**
     * Set in onAttach and cleared in onDetach, so it is null while the fragment is detached.
     */
    OnRelationListener listener;
    private LinearLayout detailsContainer;

    private ProgressBar progressBar;
    /**
     * Marker views now on the map. displayMarkers removes and rebuilds them, a tap during
     * addMarker appends the pending marker, and selectMarker searches them by their
     * DocumentRelation tag.
     */
    private List<View> markers;
    Spinner levelSelector;
    /**
     * Loaded by setupLevelSelector; onResume reads it to hide the map when the list is empty.
     */
    private List<Support> supports;
    /**
     * Ids of detail documents created here through create, exposed by getCreatedItems.
     */
    private ArrayList<Long> createdItems;

    private IconButton editLevelButton;
    private LinearLayout mapContainer;
    TileView tileView;
    /**
     * Pixel size of the current support image, read in refresh. It sizes the TileView and the
     * hotspot rectangle and divides tap positions into 0–1 coordinates.
     */
    int mapHeight;
    int mapWidth;
    /**
     * The one positioning hotspot. Every new one first removes the previous one, so at most one
     * listens for taps.
     */
    private HotSpot hotSpot;
    /**
     * True from onPreExecute of generateTiles until notifyTilesGenerated; saved in
     * onSaveInstanceState so a rebuilt view shows the progress bar again.
     */
    private boolean isGenerating = false;
    /**
     * Set by addMarker and read by validatePosition to pick between creating a new detail document
     * and searching for an existing one.
     */
    private boolean isCreateMode;
    /**
     * Records that setupLevelSelector ran without a listener, so onAttach runs it again once the
     * listener is available.
     */
    private boolean pendingSetup;
    private boolean readOnly;

    /**
     * The "sf_id" and "doc_id" keys written here must match the keys onCreate reads back.
     */
    public static PositioningSupportFragment newInstance(long masterId, long structureFieldId, boolean readOnly) {
        PositioningSupportFragment fragment = new PositioningSupportFragment();
        Bundle args = new Bundle();
        args.putLong("sf_id", structureFieldId);
        args.putLong("doc_id", masterId);
        args.putBoolean(READ_ONLY, readOnly);
        fragment.setArguments(args);
        return fragment;

    }

    /**
     * Callbacks to the hosting activity. Coordinates passed to onPositioning are fractions of the
     * image width and height, and onStartPositioning receives null for a new placement or the
     * relation being moved.
     */
    public interface OnRelationListener {
        void onPositioning(double percX, double percY, Support support);

        void onNewSubmission();

        void onDisplaySubmission(long detailId);

        void onDeleteDetachItem(Document detailDocument);

        void onStartPositioning(DocumentRelation documentRelation);

        void onDisplayControls();

        void onLandscapeSelect(Long detailId, int refId, long supportId);
    }

    /**
     * Reloads the supports of this master and field and binds them to the spinner. Every selection
     * hides the details panel, clears the landscape selection with -1 values and rebuilds the map
     * through refresh.
     */
    private void setupLevelSelector() {
        supports = SupportDAO.getInstance().getByMasterAndSf(masterId, structureFieldId);

        levelSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                listener.onDisplayControls();
                detailsContainer.setVisibility(View.GONE);
                listener.onLandscapeSelect(-1L, -1, -1L);
                refresh();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The adapter is bound only when a listener exists, since selection callbacks call it;
        // otherwise the setup is deferred until onAttach.
        if (listener != null) {
            if (!supports.isEmpty()) {
                SupportSpinnerAdapter adapter = new SupportSpinnerAdapter(BaseApplication.getInstance(), R.layout.support_spinner_item, supports);
                levelSelector.setAdapter(adapter);
                levelSelector.setVisibility(View.VISIBLE);
                editLevelButton.setVisibility(View.VISIBLE);
            } else {
                levelSelector.setVisibility(View.GONE);
                editLevelButton.setVisibility(View.GONE);
            }
            pendingSetup = false;
        } else {
            pendingSetup = true;
        }
        // Checked last so that read-only mode hides the edit button even when supports exist.
        if (readOnly) {
            editLevelButton.setVisibility(View.GONE);
        }
    }

    /**
     * Starts placing a new marker. A single-relation field that already has a related document is
     * refused with an alert. Otherwise a full-map hotspot is installed that moves one pending
     * marker to each tap.
     */
    public void addMarker(final boolean isCreate) {
        final int NOMBRE_OF_RELATION_DOCUMENT = DocumentRelationDAO.getInstance().findByMasterAndStructureField(masterId, structureFieldId).size();
        if (tileView == null) {
            return;
        }
        // Only the first structure relation's isMulti flag decides the limit, so a non-multi field
        // allows just one related document in total.
        if (!relations.get(0).isMulti() && NOMBRE_OF_RELATION_DOCUMENT != 0) {
            ((BaseActivity) getActivity()).alert(getString(R.string.relation_nb_limited));
        } else {
            final SupportMarker marker = new SupportMarker(getActivity(), null, -1);
            this.isCreateMode = isCreate;

            if (hotSpot != null) {
                tileView.removeHotSpot(hotSpot);
            }
            this.hotSpot = new HotSpot();
            hotSpot.setTag(this);
            // The hotspot covers the whole image in pixels. The tap is divided by the image size
            // and the current scale: with mapWidth 4000 and scale 0.125, a tap at x = 250 gives
            // 250 / 4000 / 0.125 = 0.5, the horizontal middle.
            hotSpot.set(0, 0, mapWidth, mapHeight);
            hotSpot.setHotSpotTapListener((hotSpot1, x, y) -> {
                tileView.removeMarker(marker);
                tileView.addMarker(marker, (double) x / mapWidth / tileView.getScale(), (double) y / mapHeight / tileView.getScale(), -0.5f, -1f);
                listener.onPositioning((double) x / mapWidth / tileView.getScale(), (double) y / mapHeight / tileView.getScale(), (Support) levelSelector.getSelectedItem());
                markers.add(marker);
            });
            tileView.addHotSpot(this.hotSpot);

            // Null tells the listener this is a new placement rather than the relocation of an
            // existing relation.
            listener.onStartPositioning(null);
        }
    }

    /**
     * Creates the relation for a validated position. It repeats the limit check from addMarker,
     * and reads the first relation, so at least one structure relation must exist.
     */
    public void create(double xA, double yA, Support support) {
        final int NOMBRE_OF_RELATION_DOCUMENT = DocumentRelationDAO.getInstance().findByMasterAndStructureField(masterId, structureFieldId).size();

        if (relations.get(0).isMulti() || NOMBRE_OF_RELATION_DOCUMENT == 0) {
            if (structures.size() == 1) {
                try {
                    // The detail document is created at the newest version of its structure.
                    int version = StructureDAO.getInstance().getMaxVersion(relations.get(0).getDetailStructureId());
                    AbstractModel detailModel = DocumentDAO.getInstance().createDocument(relations.get(0).getDetailStructureId(), version);
                    DocumentRelation rel = new DocumentRelation(masterId, detailModel.getId(), relations.get(0).getId());

                    rel.setX(xA);
                    rel.setY(yA);
                    rel.setSupportId(support.getId());
                    // The support index is the per-support number drawn on the marker by
                    // displayMarkers; it comes from the support's existing relations.
                    rel.setSupportIndex(DocumentRelationDAO.getInstance().getNextIndex(support.getId()));
                    DocumentRelationDAO.getInstance().create(rel);
                    createdItems.add(detailModel.getId());

                    Intent intent = new Intent(getContext(), DocumentActivity.class);
                    intent.putExtra("doc_id", detailModel.getId());
                    intent.putExtra("IS_CREATE", true);
                    intent.putExtra("DOCUMENT_RELATION_ID", rel.getId());
                    // The relation is saved before the editor opens. Returning with this request
                    // code makes onActivityResult redraw the markers whatever the editor did.
                    this.startActivityForResult(intent, 4729);
                } catch (Exception e) {
                    ((BaseActivity) getActivity()).alert(e.toString());
                }
            } else {
                // With several detail structures the user first picks one. The position and
                // support travel as extras, so the picker receives everything needed to create the
                // relation.
                Intent intent = new Intent(getActivity(), SelectSubStructureActivity.class);
                intent.putExtra("structure_field_id", structureFieldId);
                intent.putExtra("master_id", masterId);
                intent.putExtra("x", xA);
                intent.putExtra("y", yA);
                intent.putExtra("support_id", support.getId());
                this.startActivityForResult(intent, 4729);
            }
        } else {
            ((BaseActivity) getActivity()).alert(getString(R.string.relation_nb_limited));
        }
    }

    /**
     * Asks for a name and level for a new support, then opens the camera or gallery to capture the
     * image that generateTiles turns into tiles.
     */
    public void displayDialogAddLevel() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext(), R.style.AppThemeAlertDialog);
        builder.setTitle(getString(R.string.add_support));

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        final View dialogView = inflater.inflate(R.layout.dialog_support_input, null);

        final EditText nameInput = (EditText) dialogView.findViewById(R.id.dialog_input1);
        final EditText levelInput = (EditText) dialogView.findViewById(R.id.dialog_input2);

        // The level field starts filled with the next level proposed for this master and field,
        // and the user can still change it.
        int nextLevelForSpinner = SupportDAO.getInstance().getNextLevel(masterId, structureFieldId);
        levelInput.setText(String.valueOf(nextLevelForSpinner));

        builder.setView(dialogView);

        // Add action buttons
        builder.setPositiveButton(getString(R.string.take_new_picture), null);
        builder.setNegativeButton(getString(R.string.browseGallery), null);
        builder.setNeutralButton(getString(R.string.cancel_button), null);

        final AlertDialog dialog = builder.create();
        // The buttons get null listeners at build time and real ones here, once the dialog is
        // shown. A button handler set this way does not dismiss the dialog by itself, so an empty
        // field raises an alert while the dialog stays open.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (TextUtils.isEmpty(nameInput.getText()) || TextUtils.isEmpty(levelInput.getText())) {
                            ((BaseActivity) getActivity()).alert(getString(R.string.fill_all_fields), (ViewGroup) dialogView);
                        } else {
                            // A leftover temporary image is deleted first, so tiles are never
                            // generated from an earlier capture.
                            File file = new File(IOUtils.getTmpTileFileName());
                            if (file.exists()) {
                                file.delete();
                            }
                            try {
                                // forceMkdir creates the tiles directory and any missing parents;
                                // failure is only logged, and the capture still starts.
                                FileUtils.forceMkdir(new File(IOUtils.getTilesFilesDir()));
                            } catch (IOException e) {
                                Timber.e(e, "IOException while displayDialogAddLevel");
                            }
                            dialog.dismiss();
                            Intent intent = new Intent(getContext(), CameraActivity.class);
                            intent.putExtra("file_name", IOUtils.getTmpTileFileName());
                            intent.putExtra("request_nom", nameInput.getText().toString());
                            intent.putExtra("request_level", levelInput.getText().toString());
                            startActivityForResult(intent, 1231);
                        }
                    }
                });

                dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (TextUtils.isEmpty(nameInput.getText()) || TextUtils.isEmpty(levelInput.getText())) {
                            ((BaseActivity) getActivity()).alert(getString(R.string.fill_all_fields), (ViewGroup) dialogView);
                        } else {
                            File file = new File(IOUtils.getTmpTileFileName());
                            if (file.exists()) {
                                file.delete();
                            }
                            try {
                                FileUtils.forceMkdir(new File(IOUtils.getTilesFilesDir()));
                            } catch (IOException e) {
                                Timber.i(e);
                            }
                            dialog.dismiss();
                            Intent intent = new Intent(getActivity(), BrowsePictureActivity.class);
                            intent.putExtra("file_name", IOUtils.getTmpTileFileName());
                            intent.putExtra("request_nom", nameInput.getText().toString());
                            intent.putExtra("request_level", levelInput.getText().toString());
                            startActivityForResult(intent, 1542);
                        }
                    }
                });

                dialog.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Replaces every marker on the map with one per relation on the given support, numbered by
     * support index and coloured by its structure relation.
     */
    public void displayMarkers(Support support) {
        List<DocumentRelation> relations = DocumentRelationDAO.getInstance().findBySupport(support.getId());
        for (View m : markers) {
            tileView.removeMarker(m);
        }
        markers.clear();

        for (final DocumentRelation rel : relations) {
            final SupportMarker marker = new SupportMarker(getActivity(), null, rel.getSupportIndex());
            try {
                StructureRelation structureRelation = StructureRelationDAO.getInstance().findByPrimaryKey(rel.getStructureRelationId());
                // A missing structure relation or an invalid colour string is logged, and the
                // marker keeps its default colour.
                if (!TextUtils.isEmpty(structureRelation.getColor())) {
                    marker.changeMarkerColor(Color.parseColor(structureRelation.getColor()));
                }
            } catch (Exception e) {
                Timber.e(e, "Exception while displayMarkers");
            }
            marker.setTag(rel);
            marker.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    DocumentRelation relation = (DocumentRelation) v.getTag();
                    if (relation != null) {

                        tileView.slideToAndCenter(relation.getX(), relation.getY());

                        // On dual-pane layouts the activity shows the selected document; otherwise
                        // the details panel opens in this fragment.
                        if (getResources().getBoolean(R.bool.dual_pane)) {
                            PositioningSupportFragment.this.listener.onLandscapeSelect(relation.getDetailDocumentId(), relation.getSupportIndex(), relation.getSupportId());
                        } else {
                            showRelationDetails(relation, v);
                        }
                    }
                }
            });
            if (getResources().getBoolean(R.bool.dual_pane)) {
                // Long-press relocation is offered only on dual-pane layouts; single-pane layouts
                // relocate through the details panel's relocate button.
                marker.setOnLongClickListener(new MarkerHost() {
                    @Override
                    public boolean onLongClick(View v) {
                        levelSelector.setEnabled(false);
                        listener.onDisplayControls();
                        detailsContainer.setVisibility(View.GONE);
                        tileView.setOnTouchListener((touchedView, motionEvent) -> false);
                        if (hotSpot != null) {
                            tileView.removeHotSpot(hotSpot);
                        }
                        hotSpot = new HotSpot();
                        hotSpot.setTag(this);
                        hotSpot.set(0, 0, mapWidth, mapHeight);
                        // Moves the marker to the tapped point
                        hotSpot.setHotSpotTapListener(new MarkerTapListener(this, marker));
                        tileView.addHotSpot(hotSpot);
                        listener.onStartPositioning(rel);
                        // Returning false leaves the long press unconsumed.
                        return false;
                    }
                });
            }

            markers.add(marker);

            // The anchor offsets of -0.5 and -1 are fractions of the marker's width and height,
            // placing its bottom centre on the stored point.
            tileView.addMarker(marker, rel.getX(), rel.getY(), -0.5f, -1f);
        }
    }

    /**
     * Long-press handler of one shown marker; its hotspot moves that marker through
     * {@link MarkerTapListener}.
     */
    abstract class MarkerHost implements View.OnLongClickListener {
        /**
         * Gives holders of this host a reference to the owning fragment.
         */
        final PositioningSupportFragment fragment = PositioningSupportFragment.this;
    }

    /**
     * Relocate handler of the details panel; its hotspot moves the marker view through
     * {@link ViewTapListener}.
     */
    abstract class ViewHost implements View.OnClickListener {
        /**
         * Gives holders of this host a reference to the owning fragment.
         */
        final PositioningSupportFragment fragment = PositioningSupportFragment.this;
    }

    /**
     * Installed as the map's touch listener while the details panel is open. The first touch
     * closes the panel and swaps in a listener that returns false, so later touches reach the map,
     * while this one is consumed.
     */
    public boolean onTouch(View v, MotionEvent event) {
        listener.onDisplayControls();
        detailsContainer.setVisibility(View.GONE);
        tileView.setOnTouchListener((touchedView, motionEvent) -> false);
        return true;
    }

    /**
     * Opens support management; the result is handled under its request code in onActivityResult,
     * which reloads the spinner.
     */
    public void editSupports() {
        Intent intent = new Intent(getActivity(), ManageSupportActivity.class);
        intent.putExtra(RELATION_ID, structureFieldId);
        intent.putExtra(MASTER_ID, masterId);
        startActivityForResult(intent, 3256);
    }


    /**
     * Builds tiles for the temporary image on a background thread and saves a Support that points
     * at them. Both outcomes are reported by broadcast, and notifyTilesGenerated later clears the
     * generating state set in onPreExecute.
     */
    public void generateTiles(final int level, final String name) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                File tilesDir;
                // The random UUID names both the tiles directory and the Support, and refresh uses
                // it to find the tile files.
                String uuid = UUID.randomUUID().toString();
                try {
                    String sourcePath = IOUtils.getTmpTileFileName();
                    tilesDir = ImageUtils.generateTiles(uuid, sourcePath);
                } catch (OutOfMemoryError e) {
                    Timber.e(e, "OutOfMemoryError while generateTiles");
                    return null;
                }

                Support support = new Support();
                support.setUuid(uuid);
                support.setTilesSource(IOUtils.getTilesFilesDir() + File.separator + uuid);
                support.setImgSource(tilesDir.getPath());
                support.setSfId(structureFieldId);
                support.setMasterId(masterId);
                support.setLevel(level);
                support.setName(name);
                SupportDAO.getInstance().create(support);
                return uuid;
            }

            @Override
            protected void onPostExecute(String supportUuid) {
                if (supportUuid == null) {
                    BroadcastHelper.notifyTilesGeneratedOutOfMemory(BaseApplication.getInstance());
                } else {
                    BroadcastHelper.notifyTilesGenerated(BaseApplication.getInstance());
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the UI thread before the background work; the spinner stays disabled
                // until notifyTilesGenerated.
                isGenerating = true;
                progressBar.setVisibility(View.VISIBLE);
                BroadcastHelper.notifyTilesStartGenerating(BaseApplication.getInstance());
                levelSelector.setEnabled(false);
            }
        }.execute();
    }

    public List<Long> getCreatedItems() {
        return createdItems;
    }

    /**
     * Ends the generating state, reloads the supports and selects the last entry; with 3 supports
     * the selection moves to position 2.
     */
    public void notifyTilesGenerated() {
        isGenerating = false;
        levelSelector.setEnabled(true);
        // We setup selector
        setupLevelSelector();
        progressBar.setVisibility(View.GONE);
        // We select last item
        if (levelSelector != null && levelSelector.getAdapter() != null) {
            levelSelector.setSelection(levelSelector.getAdapter().getCount() - 1);
        }
    }

    /**
     * Fills the details panel for one relation and wires its edit, relocate and delete buttons.
     * The map's touch listener is switched so the next touch on the map closes the panel.
     */
    private void showRelationDetails(final DocumentRelation rel, final View anchorView) {
        tileView.setOnTouchListener(this::onTouch);
        final Document detailDoc = DocumentDAO.getInstance().findByPrimaryKey(rel.getDetailDocumentId());
        // The shared panel view is rebound for each call, so only one relation's details are shown
        // at a time.
        SubmissionItemViewHolder viewHolder = new SubmissionItemViewHolder(this.getActivity(), detailsContainer);
        viewHolder.bind(detailDoc, 0);

        ((Button) detailsContainer.findViewById(R.id.edit)).setOnClickListener(view -> listener.onDisplaySubmission(detailDoc.getId()));
        final Button relocate = (Button) detailsContainer.findViewById(R.id.relocate);

        if (readOnly) {
            relocate.setVisibility(View.GONE);
        }

        // Relocation hides the panel, disables the spinner and installs a full-map hotspot that
        // moves the marker view passed in as anchorView.
        relocate.setOnClickListener(new ViewHost() {
            @Override
            public void onClick(View v) {
                levelSelector.setEnabled(false);
                listener.onDisplayControls();
                detailsContainer.setVisibility(View.GONE);
                tileView.setOnTouchListener((touchedView, motionEvent) -> false);
                if (hotSpot != null) {
                    tileView.removeHotSpot(hotSpot);
                }
                hotSpot = new HotSpot();
                hotSpot.setTag(this);
                hotSpot.set(0, 0, mapWidth, mapHeight);
                // Moves the marker to the tapped point
                hotSpot.setHotSpotTapListener(new ViewTapListener(this, anchorView));
                tileView.addHotSpot(hotSpot);
                listener.onStartPositioning(rel);
            }
        });
        final Button delete = (Button) detailsContainer.findViewById(R.id.delete);
        if (readOnly) {
            delete.setVisibility(View.GONE);
        }
        delete.setOnClickListener(v -> listener.onDeleteDetachItem(detailDoc));
        detailsContainer.setVisibility(View.VISIBLE);
        listener.onDisplayControls();
    }

    /**
     * Uses the same row layout for the closed spinner and its drop-down, showing name, formatted
     * level and a thumbnail of the image source.
     */
    public class SupportSpinnerAdapter extends ArrayAdapter<Support> implements SpinnerAdapter {
        SupportSpinnerAdapter(final Context context, final int resId, final List<Support> supports) {
            super(context, resId, supports);

        }

        /**
         * A recycled row is reused when given; the thumbnail is loaded only when an image path
         * exists, scaled to fit inside the image view.
         */
        private View bindItemView(final int position, final View convertView) {
            View view = convertView;
            if (view == null) {
                final LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = mInflater.inflate(R.layout.support_spinner_item, null);
            }

            ((TextView) view.findViewById(R.id.name)).setText(getItem(position).getName());
            ((TextView) view.findViewById(R.id.level)).setText(String.format(getString(R.string.level), getItem(position).getLevel()));
            ImageView imgView = (ImageView) view.findViewById(R.id.img);
            String imgPath = getItem(position).getImgSource();
            if (!TextUtils.isEmpty(imgPath)) {
                Picasso.with(getContext()).load(new File(imgPath)).fit().centerInside().into(imgView);
            }

            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return bindItemView(position, convertView);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return bindItemView(position, convertView);
        }
    }

    /**
     * Routes results by request code. 1231 and 1542 generate tiles, 4729 redraws markers after a
     * relation was created or chosen, and 3256 reloads the supports after management.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1231:
            case 1542:
                try {
                    // The result code is not checked: any result data carrying both extras starts
                    // tile generation. A non-numeric level makes parseInt throw, which is caught
                    // and logged.
                    if (data != null && data.hasExtra("request_level") && data.hasExtra("request_nom")) {
                        String request_level = data.getStringExtra("request_level");
                        String request_nom = data.getStringExtra("request_nom");
                        generateTiles(Integer.parseInt(request_level), request_nom);
                    }
                } catch (Exception e) {
                    Timber.e(e, "Exception while generateTiles");
                }
                break;
            case 4729:
                listener.onNewSubmission();
                try {
                    Support currentSupport = (Support) levelSelector.getSelectedItem();
                    // Without a selected support, displayMarkers throws on the null support; the
                    // catch logs it.
                    displayMarkers(currentSupport);
                } catch (Exception e) {
                    Timber.e(e, "Exception while displayMarkers");
                }
                break;
            case 3256:
                setupLevelSelector();
                // The first entry is selected only when the spinner has child views.
                if (levelSelector.getChildCount() > 0) {
                    levelSelector.setSelection(0);
                }
                listener.onNewSubmission();
                break;
            default:
                break;
        }
    }

    /**
     * Runs a deferred setupLevelSelector here, because its adapter binding waits for a listener.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            listener = (OnRelationListener) activity;
            if (pendingSetup) {
                setupLevelSelector();
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement OnArticleSelectedListener");
        }
    }

    /**
     * Reads the arguments and loads, for this structure field, each linked structure relation and
     * the detail structure of each.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.masterId = getArguments().getLong("doc_id");
        this.structureFieldId = getArguments().getLong("sf_id");
        this.readOnly = getArguments().getBoolean(READ_ONLY);
        this.createdItems = new ArrayList<Long>();
        this.relations = new ArrayList<StructureRelation>();
        this.structures = new ArrayList<Structure>();
        this.markers = new ArrayList<View>();

        // The link rows are looked up by the "structure_field_id" column, matched against the
        // field id as a string.
        List<StructureFieldRelations> relationsSf = StructureFieldRelationsDAO.getInstance().findAllByField("structure_field_id", String.valueOf(structureFieldId), null);

        for (StructureFieldRelations rel : relationsSf) {
            this.relations.add(StructureRelationDAO.getInstance().findByPrimaryKey(rel.getRelationId()));
        }

        for (StructureRelation rel : relations) {
            this.structures.add(StructureDAO.getInstance().findStructure(rel.getDetailStructureId()));
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_detail_support, container, false);
        mapContainer = (LinearLayout) rootView.findViewById(R.id.map_container);
        levelSelector = (Spinner) rootView.findViewById(R.id.level_selector);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
        editLevelButton = (IconButton) rootView.findViewById(R.id.edit_level);
        detailsContainer = (LinearLayout) rootView.findViewById(R.id.fragment_support_detail_document_details);

        editLevelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editSupports();
            }
        });
        // The spinner is set up here, before any saved position is restored, so the restored
        // selection applies to the filled adapter.
        setupLevelSelector();

        if (savedInstanceState != null) {
            int selectedPosition = savedInstanceState.getInt("position");
            levelSelector.setSelection(selectedPosition);
            isGenerating = savedInstanceState.getBoolean("isGenerating");
        }
        // isGenerating is true here only when it was restored from saved state. The progress bar
        // and disabled spinner are then shown again until notifyTilesGenerated runs.
        if (isGenerating) {
            progressBar.setVisibility(View.VISIBLE);
            if (listener != null) {
                listener.onDisplayControls();
            }
            levelSelector.setEnabled(false);
        }
        return rootView;
    }


    /**
     * Perform alternative steps when the fragment is destroyed. This is  called before onDetach in the lifecycle.
     */
    @Override public void onDestroy() {
        super.onDestroy();
        if (tileView != null) {
            tileView.destroy();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (tileView != null) {
            tileView.pause();
        }
    }

    /**
     * Resumes tile rendering. When the field has no supports the map is destroyed and hidden
     * instead.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (tileView != null) {
            tileView.resume();
            // Without any support the map is hidden
            if (supports.isEmpty()) {
                tileView.destroy();
                tileView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Saves the spinner position only when something is selected; onCreateView reads it back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (levelSelector.getSelectedItem() != null) {
            outState.putInt("position", levelSelector.getSelectedItemPosition());
        }
        outState.putBoolean("isGenerating", isGenerating);
        super.onSaveInstanceState(outState);
    }

    /**
     * Rebuilds the map for the selected support: it reads the image size, replaces any earlier
     * TileView, registers the four detail levels, then draws the markers. Without a selection or
     * an image source nothing changes.
     */
    public void refresh() {
        if (levelSelector == null) {
            return;
        }
        Support currentSupport = (Support) levelSelector.getSelectedItem();
        if (currentSupport != null && !TextUtils.isEmpty(currentSupport.getImgSource())) {
            // When the image cannot be decoded, the size from the previous support is kept.
            Bitmap bitmap = BitmapFactory.decodeFile(currentSupport.getImgSource());
            if (bitmap != null) {
                mapWidth = bitmap.getWidth();
                mapHeight = bitmap.getHeight();
            }
            detailsContainer.setVisibility(View.GONE);
            ElvotiaLogger.log(Level.INFO, currentSupport.getUuid());
            if (tileView != null) {
                // The old TileView is destroyed and removed, so the container never holds two
                // maps.
                tileView.destroy();
                mapContainer.removeAllViews();
            }
            tileView = new TileView(getActivity());
            tileView.setShouldRecycleBitmaps(true);
            tileView.setId(R.id.tileview_id);
            tileView.setSaveEnabled(true);
            tileView.setSize(mapWidth, mapHeight);
            // Each detail level reads tiles from a subdirectory of the support's tile folder:
            // scale 1 from 1000, 0.5 from 500, 0.25 from 250 and 0.125 from 125.
            tileView.addDetailLevel(1f, IOUtils.getTilesFilesDir() + File.separator + currentSupport.getUuid() + "/1000/tile_%d_%d.jpg");
            tileView.addDetailLevel(0.5f, IOUtils.getTilesFilesDir() + File.separator + currentSupport.getUuid() + "/500/tile_%d_%d.jpg");
            tileView.addDetailLevel(0.25f, IOUtils.getTilesFilesDir() + File.separator + currentSupport.getUuid() + "/250/tile_%d_%d.jpg");
            tileView.addDetailLevel(0.125f, IOUtils.getTilesFilesDir() + File.separator + currentSupport.getUuid() + "/125/tile_%d_%d.jpg");
            // Tiles are read from the file pattern given to each detail level
            tileView.setBitmapProvider((tile, context) -> {
                Object pattern = tile.getData();
                if (pattern instanceof String) {
                    // The detail level's pattern gets the tile's column and row, so column 3, row
                    // 2 at scale 1 reads .../1000/tile_3_2.jpg; Locale.US keeps the digits ASCII.
                    return BitmapFactory.decodeFile(String.format(Locale.US, (String) pattern, tile.getColumn(), tile.getRow()));
                }
                return null;
            });
            // The bounds 0–1 on both axes make marker positions fractions of the image, matching
            // the coordinates stored on relations.
            tileView.defineBounds(0, 0, 1, 1);
            // The map opens fully zoomed out, at the smallest detail level.
            tileView.setScale(0.125f);
            tileView.setShouldRecycleBitmaps(true);
            tileView.setMarkerAnchorPoints(-0.5f, -1f);
            tileView.setShouldRenderWhilePanning(true);
            mapContainer.addView(tileView);
            mapContainer.requestLayout();
            displayMarkers(currentSupport);
        }
    }

    /**
     * Opens the picker for linking an existing submission at the validated position; its result
     * shares the create request code, so markers are redrawn on return.
     */
    public void search(double xA, double yA, Support support) {
        Intent intent = new Intent(getActivity(), SubmissionSelectionActivity.class);
        intent.putExtra("sf_id", structureFieldId);
        intent.putExtra("doc_id", masterId);
        intent.putExtra("x", xA);
        intent.putExtra("y", yA);
        intent.putExtra("support_id", support.getId());
        this.startActivityForResult(intent, 4729);

    }

    /**
     * Opens the details of the shown marker whose relation has the same id as the one given;
     * markers without a relation tag are skipped.
     */
    public void selectMarker(DocumentRelation selected) {
        levelSelector.setEnabled(true);
        for (View m : markers) {
            DocumentRelation rel = (DocumentRelation) m.getTag();
            if (rel != null && rel.getId().equals(selected.getId())) {
                showRelationDetails(rel, m);
                break;
            }
        }
    }

    /**
     * Cancels positioning by removing the active hotspot and re-enabling the spinner.
     */
    public void stopPositioning() {
        if (tileView != null && hotSpot != null) {
            tileView.removeHotSpot(hotSpot);
        }
        levelSelector.setEnabled(true);
    }

    /**
     * Ends positioning at the given 0–1 coordinates. isCreateMode, set by the last addMarker call,
     * selects create or search.
     */
    public void validatePosition(double xA, double yA, Support support) {

        tileView.removeHotSpot(hotSpot);
        // If this creation, we create
        if (this.isCreateMode) {
            create(xA, yA, support);
        } else {
            search(xA, yA, support);
        }
    }
}
