/*
 * Runs the picker for the documents linked to one structure field of one document. It shows a list
 * of those documents and, depending on the relation type, the orientation and the user's choice, a
 * map of them or a support view for placing them. onCreate reads the field id, document id and
 * read-only flag and loads the field's structure relations. setupFragments then creates or
 * restores the fragments and chooses which of the three frames are visible. The fragments call
 * back through the listener methods: positioning stores coordinates that the validate button
 * commits, removing an item asks whether to detach or delete it, and opening an item starts
 * DocumentActivity, whose result triggers refreshAll.
 */
package com.elvotia.core.edition.fields.complex.relation.positioningsupport;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.elvotia.core.R;
import com.elvotia.core.common.BaseActivity;
import com.elvotia.core.common.DAConstants;
import com.elvotia.core.data.DataBackgroundActions;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.DocumentRelationDAO;
import com.elvotia.core.data.dao.PermissionDAO;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.dao.StructureFieldDAO;
import com.elvotia.core.data.dao.StructureFieldRelationsDAO;
import com.elvotia.core.data.dao.StructureRelationDAO;
import com.elvotia.core.data.dao.SupportDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.DocumentRelation;
import com.elvotia.core.data.model.Structure;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.data.model.StructureFieldRelations;
import com.elvotia.core.data.model.StructureRelation;
import com.elvotia.core.data.model.Support;
import com.elvotia.core.edition.document.DocumentActivity;
import com.elvotia.core.settings.Settings;
import com.elvotia.core.submissions.UserDocumentsMapFragment;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Activité contenant les éléments pour le sélecteur de relations
 */
public class PositioningSupportActivity extends BaseActivity implements PositioningSupportFragment.OnRelationListener,
        PositioningSupportListFragment.OnRelationListener, UserDocumentsMapFragment.OnActivityListener {

    /**
     * Key used both as the intent extra and as the saved-state key for the read-only flag; the
     * flag is also passed to each fragment's newInstance.
     */
    public static final String READ_ONLY = "read_only";

    /**
     * Each fragment stays null until it is created or restored; mapFragment is only built once the
     * map view is chosen, or in setupFragments when the layout is landscape and mapVisible is set.
     */
    private PositioningSupportFragment supportFragment;
    private UserDocumentsMapFragment mapFragment;
    private PositioningSupportListFragment listFragment;

    /**
     * Frames that host the list, map and support fragments; only their visibility changes when the
     * user switches view or the orientation changes.
     */
    private FrameLayout listFrame;
    private FrameLayout mapFrame;
    private FrameLayout supportFrame;

    /**
     * Last support reported by onPositioning, read by onPositioned together with positionX and
     * positionY.
     */
    private Support support;

    /**
     * Both default to -1 when the intent lacks "doc_id" or "sf_id".
     */
    private long documentId;
    private long fieldId;

    private double positionX;
    private double positionY;

    /**
     * Structure relations attached to the field, loaded once in onCreate; the first element
     * decides supportPos and whether create or edit is allowed.
     */
    private List<StructureRelation> relations = new ArrayList<>();
    /**
     * Ids of documents created while this picker is open; removing one of these offers a delete
     * button besides detach.
     */
    private ArrayList<Long> createdItemIds = new ArrayList<>();

    /**
     * True when the first relation uses support positioning; this enables the support fragment,
     * view and menu.
     */
    private boolean supportPos = false;

    private AppBarLayout appBar;
    private FloatingActionButton validateButton;

    /**
     * Relation being positioned, set by onStartPositioning and cleared after onPositioned commits
     * it; null means positioning on the support only.
     */
    private DocumentRelation positioningRelation;

    /**
     * Keyed by structure id; the value is true when the picker is read-only or the structure's
     * permission lacks write, and false otherwise.
     */
    private HashMap<Long, Boolean> writableByStructure = new HashMap<>();
    /**
     * Relation picked in onDeleteDetachItem, kept in a field so that the dialog's button listeners
     * can reach it later.
     */
    private DocumentRelation relationToDelete;
    /**
     * Set the first time the map view is selected; gates map cursor refreshes and the saving of
     * mapFragment.
     */
    private boolean mapInitialized = false;
    private boolean readOnly;
    private boolean mapVisible = false;

    /**
     * Stores the fragment under its class name, the same key setupFragments uses to read it back;
     * fragments that are not added are skipped, because FragmentManager.putFragment rejects a
     * fragment it does not hold.
     */
    private void saveFragment(Bundle outState, Fragment fragment) {
        if (fragment != null && fragment.isAdded()) {
            getSupportFragmentManager().putFragment(outState, fragment.getClass().getName(), fragment);
        }
    }

    private void refreshAll() {
        if (listFragment != null) {
            listFragment.refresh();
        }

        // The support fragment is refreshed only in support mode, since it is never created
        // otherwise.
        if (supportPos && supportFragment != null) {
            supportFragment.refresh();
        }
        refreshMapCursor();
    }

    /**
     * Passes the document's detail rows for this field to the map as a fresh cursor, but only once
     * the map view has been opened.
     */
    private void refreshMapCursor() {
        if (mapInitialized) {
            mapFragment.setCursor(DocumentDAO.getInstance().findDetails(documentId, fieldId));
        }
    }

    /**
     * Chooses the frame by comparing the fragment to the fields; anything that is neither the list
     * nor the map goes to the support frame. An already added fragment is left alone, so repeated
     * calls do not add it twice.
     */
    private void showFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if (!fragment.isAdded()) {
            if (fragment.equals(listFragment)) {
                fragmentTransaction.add(R.id.activity_relation_picker_list_frame_layout, fragment);
            } else if (fragment.equals(mapFragment)) {
                fragmentTransaction.add(R.id.activity_relation_picker_map_frame_layout, fragment);
            } else {
                fragmentTransaction.add(R.id.activity_relation_picker_support_frame_layout, fragment);
            }
            fragmentTransaction.show(fragment);
            fragmentTransaction.commit();
        }
    }

    private void setMenuIcon(Menu menu, int id, Icon icon) {
        // The item must exist in the inflated menu, because findItem's result is used without a
        // null check.
        MenuItem item = menu.findItem(id);
        item.setIcon(new IconDrawable(this, icon).colorRes(R.color.app_icon_color).actionBarSize());
    }

    /**
     * Called with the saved state from onCreate and with null from onConfigurationChanged; with
     * null, the fragments already held in fields are kept rather than rebuilt.
     */
    private void setupFragments(Bundle savedInstanceState) {
        // Ajout du fragment de la liste
        if (savedInstanceState == null) {
            if (listFragment == null) {
                listFragment = PositioningSupportListFragment.newInstance(documentId, fieldId, readOnly);
            }
        } else {
            listFragment = (PositioningSupportListFragment) getSupportFragmentManager().getFragment(savedInstanceState, PositioningSupportListFragment.class.getName());
            mapFragment = (UserDocumentsMapFragment) getSupportFragmentManager().getFragment(savedInstanceState, UserDocumentsMapFragment.class.getName());
        }

        // Landscape with the map chosen shows list and map side by side; every other case goes
        // through the else branch.
        if (getResources().getBoolean(R.bool.bool_device_is_landscape) && mapVisible) {
            //la vue la liste-map a été définie ou un changement d'orientation vertical ==> horizontal s'est produit
            if (savedInstanceState == null && mapFragment == null) {
                mapFragment = UserDocumentsMapFragment.newInstance(documentId, fieldId, readOnly);
            }

            listFrame.setVisibility(View.VISIBLE);
            mapFrame.setVisibility(View.VISIBLE);
        } else {
            if (savedInstanceState != null) {
                supportFragment = (PositioningSupportFragment) getSupportFragmentManager().getFragment(savedInstanceState, PositioningSupportFragment.class.getName());
            }

            showFragment(listFragment);
            // For example, portrait with mapVisible true hides the list and shows only the map,
            // while landscape with mapVisible false shows the list and hides the map.
            listFrame.setVisibility(getResources().getBoolean(R.bool.bool_device_is_landscape) || !mapVisible ? View.VISIBLE : View.GONE);
            mapFrame.setVisibility(!getResources().getBoolean(R.bool.bool_device_is_landscape) && mapVisible ? View.VISIBLE : View.GONE);
        }

        // Rebuilds the per-structure flags used by onDisplaySubmission for every structure related
        // to the field.
        for (Structure processingStructure : StructureDAO.getInstance().findRelatedStructures("", fieldId)) {
            if (readOnly) {
                writableByStructure.put(processingStructure.getId(), true);
            } else {
                writableByStructure.put(processingStructure.getId(), !PermissionDAO.getInstance().findByResourceId(processingStructure.getId()).isWrite());
            }
        }

        // showSupportView also clears mapVisible, so support mode overrides any earlier map
        // choice.
        if (supportPos) {
            showSupportView();
        }
    }

    /**
     * Creates and adds the support fragment only once. In landscape the list stays beside it, in
     * portrait it fills the screen; the map is always hidden.
     */
    private void showSupportView(){
        mapVisible = false;
        if (supportFragment == null) {
            // Affichage de la vue présente à droite
            supportFragment = PositioningSupportFragment.newInstance(documentId, fieldId, readOnly);
            showFragment(supportFragment);
        }
        listFrame.setVisibility(getResources().getBoolean(R.bool.bool_device_is_landscape) ? View.VISIBLE : View.GONE);
        supportFrame.setVisibility(View.VISIBLE);
        mapFrame.setVisibility(View.GONE);

        // The menu is rebuilt because the add-supports group depends on supportFragment being
        // non-null.
        invalidateOptionsMenu();
    }

    @Override
    protected void addLocalIntentFilters(List<IntentFilter> intentFilterList) {
        // Registers the three tile-generation actions that handleLocalIntentAction dispatches on.
        if (intentFilterList != null) {
            intentFilterList.add(new IntentFilter("com.elvotia.pictbase.intent.TILES_GENERATED"));
            intentFilterList.add(new IntentFilter("com.elvotia.pictbase.intent.TILES_GENERATING"));
            intentFilterList.add(new IntentFilter("com.elvotia.pictbase.intent.TILE_GENERATED_OOM"));
        }
    }

    @Override
    protected void handleLocalIntentAction(Intent intent) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            // Finished tiles are passed to the support fragment, while "generating" only resets
            // the controls; on out of memory the same notification waits until the user
            // acknowledges the warning.
            if ("com.elvotia.pictbase.intent.TILES_GENERATED".equals(action)) {
                supportFragment.notifyTilesGenerated();
                onDisplayControls();
            } else if ("com.elvotia.pictbase.intent.TILES_GENERATING".equals(action)) {
                onDisplayControls();
            } else if ("com.elvotia.pictbase.intent.TILE_GENERATED_OOM".equals(action) ) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppThemeAlertDialog);
                builder.setTitle(R.string.warning);
                builder.setMessage(getString(R.string.omm_error));
                builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                    supportFragment.notifyTilesGenerated();
                    onDisplayControls();
                });
                builder.show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Retour d'une édition de document
            case 4729:
                // Only a successful edit contributes created ids; each id arrives as a string and
                // is parsed with Long.parseLong.
                if (resultCode == Activity.RESULT_OK) {
                    ArrayList<String> itemsIds = data.getStringArrayListExtra("created_items");
                    if (itemsIds != null) {
                        for (String item_id : itemsIds) {
                            createdItemIds.add(Long.parseLong(item_id));
                        }
                    }
                    refreshAll();
                }
                break;
            // Retour d'une consultation de document
            case DAConstants.DOCUMENT_ACTIVITY_DETAILS_REQUEST_CODE: {
                refreshAll();
                break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Passing null reuses the fragments in the fields and re-reads the orientation flags to
        // set the frames again.
        setupFragments(null);

        invalidateOptionsMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Récupération des informations d'appel
        fieldId = getIntent().getLongExtra("sf_id", -1);
        documentId = getIntent().getLongExtra("doc_id", -1);
        readOnly = getIntent().getBooleanExtra(READ_ONLY, false);

        // Saved values override the intent extras so that a recreated activity keeps the same
        // document, field and mode.
        if (savedInstanceState != null) {
            fieldId = savedInstanceState.getLong("sf_id");
            documentId = savedInstanceState.getLong("doc_id");
            readOnly = savedInstanceState.getBoolean(READ_ONLY);
        }

        // Each link row for this field points to one StructureRelation, loaded by primary key;
        // supportPos below reads the first, so the list must not be empty.
        for (StructureFieldRelations structureFieldRelations : StructureFieldRelationsDAO.getInstance().findAllByField("structure_field_id", String.valueOf(fieldId), null)) {
            relations.add(StructureRelationDAO.getInstance().findByPrimaryKey(structureFieldRelations.getRelationId()));
        }

        //recheche le type en support position en se basant sur la première relation de la liste. Tous les items de la relation  doivent avoir le même type de positionement
        supportPos = relations.get(0).isSupportPos();

        setContentView(R.layout.activity_relation_picker);

        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_relation_picker_toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // The toolbar title is the field's display label.
            StructureField structureField = StructureFieldDAO.getInstance().findByPrimaryKey(fieldId);
            getSupportActionBar().setTitle(structureField.getDisplayLabel());
        }

        listFrame = (FrameLayout) findViewById(R.id.activity_relation_picker_list_frame_layout);
        mapFrame = (FrameLayout) findViewById(R.id.activity_relation_picker_map_frame_layout);
        supportFrame = (FrameLayout) findViewById(R.id.activity_relation_picker_support_frame_layout);
        appBar = (AppBarLayout)findViewById(R.id.activity_relation_picker_toolbar_appbar);

        validateButton = (FloatingActionButton)findViewById(R.id.activity_relation_picker_fab_validate);
        // The validate button stays hidden until onStartPositioning shows it, and disabled until
        // onPositioning enables it.
        validateButton.setVisibility(View.GONE);
        validateButton.setClickable(true);
        validateButton.setOnClickListener(new PositionedClickListener(this));

        // This must run after the frames are found, because setupFragments sets their visibility.
        setupFragments(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only icons are set here; which items appear is decided in onPrepareOptionsMenu.
        getMenuInflater().inflate(R.menu.activity_relation_picker_options_menu, menu);
        setMenuIcon(menu, R.id.activity_relation_picker_menu_search, MaterialIcons.md_search);
        setMenuIcon(menu, R.id.activity_relation_picker_menu_add, MaterialIcons.md_add);

        setMenuIcon(menu, R.id.activity_relation_picker_menu_add_supports, MaterialIcons.md_place);
        setMenuIcon(menu, R.id.activity_relation_picker_menu_add_supports_create_submission, MaterialIcons.md_add);
        setMenuIcon(menu, R.id.activity_relation_picker_menu_add_supports_add_submission, MaterialIcons.md_insert_drive_file);
        setMenuIcon(menu, R.id.activity_relation_picker_menu_add_supports_add_level, MaterialIcons.md_layers);

        setMenuIcon(menu, R.id.activity_relation_picker_menu_views, MaterialIcons.md_view_quilt);
        setMenuIcon(menu, R.id.activity_relation_picker_menu_view_list, MaterialIcons.md_view_headline);
        setMenuIcon(menu, R.id.activity_relation_picker_menu_view_map, MaterialIcons.md_map);
        setMenuIcon(menu, R.id.activity_relation_picker_menu_view_support, MaterialIcons.md_layers);

        return true;
    }

    /**
     * Looks up the relation between this document and the item through the structure relation
     * whose detail structure matches the item; if several match, the last one wins, and -1 is used
     * if none does.
     */
    @Override
    public void onDeleteDetachItem(Document document) {
        Long idRelation = -1L;
        for (StructureRelation structureRelation : relations) {
            if (structureRelation.getDetailStructureId() == document.getStructureId()) {
                idRelation = structureRelation.getId();
            }
        }

        relationToDelete = DocumentRelationDAO.getInstance().findByMasterDetailAndStructureRelation(documentId, document.getId(), idRelation);

        // Rebuilds the created-id list from what the list and support fragments report, replacing
        // ids gathered earlier.
        createdItemIds.clear();
        createdItemIds.addAll(listFragment.getCreatedItems());

        if (supportPos && supportFragment != null) {
            createdItemIds.addAll(supportFragment.getCreatedItems());
        }

        if (relationToDelete != null) {
            boolean isUsedInMultipleRelation = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppThemeAlertDialog).setTitle(R.string.warning);
            builder.setMessage(R.string.delete_relation_query_msg);

            // The item counts as used in one relation only when at most one relation row names it
            // as detail.
            if (DocumentRelationDAO.getInstance().findByDetail(relationToDelete.getDetailDocumentId()).size() <= 1) {
                isUsedInMultipleRelation = false;
            }

            // Delete is offered only for an item created in this session and linked nowhere else,
            // and the message then changes. Example: a new item with one relation row gets size 1,
            // isUsedInMultipleRelation false, so the neutral button appears.
            if (createdItemIds.contains(relationToDelete.getDetailDocumentId()) && !isUsedInMultipleRelation) {
                builder.setNeutralButton(R.string.delete_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Queues background deletion of the detail document, removes the relation
                        // row, drops the item from the list, and clears relationToDelete.
                        Calendar calendar = Calendar.getInstance();
                        relationToDelete.setDeletedAt(calendar.getTimeInMillis());
                        ArrayList<Long> ids = new ArrayList<>();
                        ids.add(relationToDelete.getDetailDocumentId());
                        DataBackgroundActions.DELETE_ITEMS.perform(PositioningSupportActivity.this, ids);

                        DocumentRelationDAO.getInstance().delete(relationToDelete.getId());
                        listFragment.onRemoveItem(DocumentDAO.getInstance().findByPrimaryKey(relationToDelete.getDetailDocumentId()));
                        refreshAll();
                        relationToDelete = null;
                    }
                });
                builder.setMessage(R.string.delete_detach_relation_query_msg);
            }

            builder.setPositiveButton(getString(R.string.detach), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Detach keeps the document and the row: it stamps deletedAt and updates the
                    // relation.
                    Calendar calendar = Calendar.getInstance();
                    relationToDelete.setDeletedAt(calendar.getTimeInMillis());
                    DocumentRelationDAO.getInstance().update(relationToDelete);
                    listFragment.onRemoveItem(DocumentDAO.getInstance().findByPrimaryKey(relationToDelete.getDetailDocumentId()));
                    refreshAll();
                    relationToDelete = null;
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel only refreshes the views.
                    refreshAll();
                }
            });

            builder.create().show();
        }
    }

    @Override
    public void onDisplayControls() {
        // Hides and disables validation and rebuilds the menu; called after tile events.
        validateButton.setVisibility(View.GONE);
        validateButton.setEnabled(false);
        invalidateOptionsMenu();
    }

    @Override
    public void onDisplaySubmission(long itemId) {
        Document item = DocumentDAO.getInstance().findByPrimaryKey(itemId);
        if (item != null) {
            Intent intent = new Intent(PositioningSupportActivity.this, DocumentActivity.class);
            // The item opens in DocumentActivity as an existing document, not a new one.
            intent.putExtra("doc_id", item.getId());
            intent.putExtra("IS_CREATE", false);
            // Only structures with a write permission get an entry, false unless readOnly: any other
            // item opens read-only.
            intent.putExtra("IS_READ_ONLY", !Boolean.FALSE.equals(writableByStructure.get(item.getStructureId())));

            // Only the first relation whose detail structure matches the item is used; the loop
            // stops there even when no relation row exists.
            for (StructureRelation r : relations) {
                if (r.getDetailStructureId() == item.getStructureId()) {
                    DocumentRelation documentRelation = DocumentRelationDAO.getInstance().findByMasterDetailAndStructureRelation(documentId, item.getId(), r.getId());

                    if (documentRelation != null) {
                        intent.putExtra("DOCUMENT_RELATION_ID", documentRelation.getId());
                    }

                    break;
                }
            }

            // 4729 : édition possible, 2001 : consultation seule
            int requestCode = (writableByStructure.get(item.getStructureId()) == null || !writableByStructure.get(item.getStructureId()))
                              && !readOnly && (relations.get(0).isCreate() || relations.get(0).isEdit()) ? 4729 : DAConstants.DOCUMENT_ACTIVITY_DETAILS_REQUEST_CODE;

            // Example: readOnly false, the structure's entry false and the first relation editable
            // give 4729, so onActivityResult collects created items; a true entry gives the
            // details code.
            startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void onFragmentMapReady() {
        // The map signals readiness, so the cursor can only be set from now on.
        refreshMapCursor();
    }

    @Override
    public void onLandscapeSelect(Long documentId, int animationDuration, long delay) {
        // Forwards the map selection and its animation timing to the list.
        listFragment.selectSubmission(documentId, animationDuration, delay);
    }

    @Override
    public void onLandscapeSelect(Long documentId) {
        listFragment.selectSubmission();
    }

    @Override
    public void onNewRelation() {
        // A new relation may change the list, the support markers and the map, so all are
        // refreshed.
        refreshAll();
    }

    @Override
    public void onNewSubmission() {
        // Réactualisation de la liste en considérant qu'un nouvel item a été créé
        listFragment.refresh();

        // A new submission ends any pending validation.
        validateButton.setVisibility(View.GONE);
        validateButton.setEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.activity_relation_picker_menu_add) {
            // The support actions below need supportFragment; their menu group is only visible
            // when it exists and the picker is writable.
            listFragment.create();
        } else if (item.getItemId() == R.id.activity_relation_picker_menu_add_supports_create_submission) {
            supportFragment.addMarker(true);
        } else if (item.getItemId() == R.id.activity_relation_picker_menu_add_supports_add_submission) {
            supportFragment.addMarker(false);
        } else if (item.getItemId() == R.id.activity_relation_picker_menu_add_supports_add_level) {
            supportFragment.displayDialogAddLevel();
        } else if (item.getItemId() == R.id.activity_relation_picker_menu_search) {
            listFragment.search();
        } else if (item.getItemId() == R.id.activity_relation_picker_menu_view_list) {
            // In the list view, the support frame stays visible only in landscape support mode,
            // and the map only in landscape after it was opened once.
            mapVisible = false;

            listFrame.setVisibility(View.VISIBLE);

            supportFrame.setVisibility(getResources().getBoolean(R.bool.bool_device_is_landscape) && supportPos ? View.VISIBLE : View.GONE);
            mapFrame.setVisibility(!getResources().getBoolean(R.bool.bool_device_is_landscape) || !mapInitialized ? View.GONE : View.VISIBLE);

            invalidateOptionsMenu();
        } else if (item.getItemId() == R.id.activity_relation_picker_menu_view_map) {
            // Marks the map as used so that cursor refreshes and state saving include it.
            mapInitialized = true;
            mapVisible = true;

            if (mapFragment == null) {
                mapFragment = UserDocumentsMapFragment.newInstance(documentId, fieldId, readOnly);
                showFragment(mapFragment);
            }

            // In landscape the list stays beside the map; in portrait the map is shown alone.
            listFrame.setVisibility(getResources().getBoolean(R.bool.bool_device_is_landscape) ? View.VISIBLE : View.GONE);
            supportFrame.setVisibility(View.GONE);
            mapFrame.setVisibility(View.VISIBLE);

            invalidateOptionsMenu();
        } else if (item.getItemId() == R.id.activity_relation_picker_menu_view_support) {
            showSupportView();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Commits the coordinates last given by onPositioning.
     */
    public void onPositioned() {
        if(positioningRelation == null){
            //cas du support uniquement
            if (supportFragment != null) {
                // With no relation being positioned, the support fragment validates the position
                // itself.
                supportFragment.validatePosition(positionX, positionY, support);
            }
        }else{
            positioningRelation.setX(positionX);
            positioningRelation.setY(positionY);
            // support is set by onPositioning, which also enables validation, so it is present
            // once validate can be pressed.
            positioningRelation.setSupportId(support.getId());

            DocumentRelationDAO.getInstance().update(positioningRelation);

            //Désactivation du mode map position, validation du positionnement puis réinitialisation du marker si ce n'est pas le double panneau
            if (supportFragment != null) {
                supportFragment.stopPositioning();

                // In single pane the marker is selected again after positioning stops.
                if (!getResources().getBoolean(R.bool.dual_pane)) {
                    supportFragment.selectMarker(positioningRelation);
                }
            }

            positioningRelation = null;
        }
    }

    @Override
    public void onPositioning(double x, double y, Support support) {
        // Stores the pending position; it is only written when onPositioned runs.
        this.positionX = x;
        this.positionY = y;
        this.support = support;

        validateButton.setEnabled(true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The map option needs support positioning off, Google Play services reporting SUCCESS,
        // and the setting that allows maps.
        boolean allowsMap = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;

        boolean enableMapVisibility = !supportPos && allowsMap && Settings.getInstance().getVerticalMetier().getAllowsMap();
        menu.findItem(R.id.activity_relation_picker_menu_view_map).setVisible(enableMapVisibility);
        menu.findItem(R.id.activity_relation_picker_menu_view_support).setVisible(supportPos);

        menu.findItem(R.id.activity_relation_picker_menu_add_supports).setVisible(!readOnly && supportPos && supportFragment != null);

        // Supports are read each time the menu is prepared; both add-marker items are hidden while
        // there are none.
        List<Support> supports = SupportDAO.getInstance().getByMasterAndSf(documentId, fieldId);

        int useCaseInputID = R.id.activity_relation_picker_menu_add_supports_create_submission;
        if (menu.findItem(useCaseInputID) != null) {
            // Creating from a marker also needs the first relation to allow creation.
            boolean entrantIsCreate = relations != null && !relations.isEmpty() && relations.get(0).isCreate();
            menu.findItem(useCaseInputID).setVisible(entrantIsCreate && !supports.isEmpty());
        }

        if (menu.findItem(R.id.activity_relation_picker_menu_add_supports_add_submission) != null) {
            menu.findItem(R.id.activity_relation_picker_menu_add_supports_add_submission).setVisible(!supports.isEmpty());
        }

        MenuItem itemSelectionMode = menu.findItem(R.id.actionMode);
        if (itemSelectionMode != null) {
            itemSelectionMode.setVisible(true);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // In dual pane the app bar is expanded with animation, and the map rows are reloaded if
        // the map was opened.
        if (getResources().getBoolean(R.bool.dual_pane)) {
            appBar.setExpanded(true, true);

            if (mapInitialized) {
                refreshMapCursor();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match those read in onCreate; fragments are saved only in the modes in which they
        // can exist.
        outState.putLong("sf_id", fieldId);
        outState.putLong("doc_id", documentId);
        outState.putBoolean(READ_ONLY, readOnly);

        saveFragment(outState, listFragment);
        if (supportPos) {
            saveFragment(outState, supportFragment);
        }
        if (mapInitialized) {
            saveFragment(outState, mapFragment);
        }
    }

    @Override
    public void onStartPositioning(DocumentRelation selectedRelation) {
        // Shows validation but keeps it disabled until onPositioning reports a position, and
        // remembers the relation to update.
        validateButton.setVisibility(View.VISIBLE);
        validateButton.setEnabled(false);

        positioningRelation = selectedRelation;
        invalidateOptionsMenu();
    }
}
