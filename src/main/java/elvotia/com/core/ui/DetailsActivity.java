/*
 * Shows the detail documents linked to one master document through one structure field, in a
 * two-page pager. The first page is a list, and the second is either a support-positioning page or
 * a map, picked by the first structure relation's support-positioning flag. onCreate reads the
 * field and document ids, loads the relations and sets the title; setupFragments then builds or
 * restores the pages, wires the buttons through setupPager and computes per-structure lock flags.
 * The fragments call back through the listener methods to position markers, open, detach or delete
 * details, and ask for refreshes. Child-screen results and tile-generation broadcasts feed into
 * refreshFragments and onDisplayControls.
 */
package elvotia.com.core.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import elvotia.com.core.DAConstants;
import elvotia.com.core.R;
import elvotia.com.core.action.CommonActions;
import elvotia.com.core.dao.DAOException;
import elvotia.com.core.dao.DocumentDAO;
import elvotia.com.core.dao.DocumentRelationDAO;
import elvotia.com.core.dao.PermissionDAO;
import elvotia.com.core.dao.StructureDAO;
import elvotia.com.core.dao.StructureFieldDAO;
import elvotia.com.core.dao.StructureFieldRelationsDAO;
import elvotia.com.core.dao.StructureRelationDAO;
import elvotia.com.core.model.Document;
import elvotia.com.core.model.DocumentRelation;
import elvotia.com.core.model.NFCModel;
import elvotia.com.core.model.Structure;
import elvotia.com.core.model.StructureField;
import elvotia.com.core.model.StructureFieldRelations;
import elvotia.com.core.model.StructureRelation;
import elvotia.com.core.model.Support;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.ui.filter.ItemFilter;
import elvotia.com.core.ui.fragment.DetailListFragment;
import elvotia.com.core.ui.fragment.DetailSupportFragment;
import elvotia.com.core.ui.fragment.DocMapFragment;
import elvotia.com.core.ui.nfc.NFCAwareActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the callback target of the list, support and map fragments. The ActionBar tab callbacks
 * are empty because the TabLayout bound to the pager drives tab selection.
 */
public class DetailsActivity extends NFCAwareActivity implements ActionBar.TabListener, DetailListFragment.OnRelationListener, DetailSupportFragment.OnRelationListener, DocMapFragment.OnActivityListener {

    /**
     * IDs
     */
    public static final String RELATION_ID = "relation_id";
    /**
     * Extra key under which documentId is handed to SubmissionSelectionActivity as the master
     * document.
     */
    public static final String MASTER_ID = "master_id";
    /**
     * When this boolean extra is true, onCreate opens the selection screen at once, before the
     * pages are built.
     */
    public static final String SHOW_SELECT = "SHOW_SELECT";
    public static final String GRID_MODE = "GridMode";
    /**
     * Used both as the intent extra key and as the saved-state key, so a recreated activity keeps
     * the same read-only mode.
     */
    public static final String READ_ONLY ="read_only";

    /**
     * Ids of detail documents created from this screen. It is filled from the "created_items"
     * result of child screens and rebuilt from the fragments before a delete or detach, and it
     * decides whether the delete option is offered.
     */
    private ArrayList<Long> createdItemIds;
    private boolean showSelection;
    private boolean readOnly;

    /**
     * Both ids default to -1 when the intent lacks "sf_id" or "doc_id". Saved state overrides
     * them.
     */
    private long structureFieldId, documentId;
    /**
     * Structures related to the field; their ids are the keys of structureLocked.
     */
    private List<Structure> structures = new ArrayList<>();
    /**
     * Relations attached to the field. Many places read only the first entry, for its create,
     * edit, multi and support-positioning flags, so at least one relation is expected.
     */
    private List<StructureRelation> structureRelations = new ArrayList<>();

    private MenuItem viewModeMenuItem;

    private FloatingActionsMenu actionsMenu;
    private android.support.design.widget.FloatingActionButton addFab;
    private android.support.design.widget.FloatingActionButton searchFab;
    private FloatingActionButton menuButtonOne, menuButtonTwo, addLevelButton, addMarkerButton, addMarkerSubButton, validateButton;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private SectionsPagerAdapter pagerAdapter;
    private ArrayList<Fragment> fragments;
    private AppBarLayout appBar;
    /**
     * Relation that the open delete/detach dialog acts on. Both the delete and detach buttons set
     * it back to null.
     */
    private DocumentRelation pendingDeleteRelation;
    /**
     * True means a structure cannot be written, either because the screen is read-only or because
     * its permission lacks write. onDisplaySubmission treats a structure missing from the map as
     * locked.
     */
    private HashMap<Long, Boolean> structureLocked = new HashMap<>();

    /**
     * Chooses the second page's type, its tab title and which fragment is saved. It is set in
     * setupFragments from the first relation.
     */
    private boolean supportPositioning = false;
    /**
     * Last coordinates reported by onPositionning, applied when the validate button calls
     * onPositionned.
     */
    private double positionX, positionY;

    private Support selectedSupport;

    /**
     * Non-null while an existing relation is being moved, as set by onStartPositionning. When it
     * is null, onPositionned hands the position to the support fragment instead of updating a
     * relation itself.
     */
    private DocumentRelation positioningRelation;


    /**
     * Holds a fixed array of pages. instantiateItem stores whatever instance FragmentPagerAdapter
     * returns, which can be a fragment the FragmentManager restored rather than the one first
     * passed in, so getItem always yields the live page.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        private Fragment[] pages;


        /**
         * The array length, here 2, fixes getCount, and the list order fixes the page order: list
         * first, second page next.
         */
        public SectionsPagerAdapter(FragmentManager fm, List<Fragment> listFragment) {
            super(fm);
            pages = new Fragment[listFragment.size()];
            for (int i = 0 ; i < listFragment.size() ; i++)
                pages[i] = listFragment.get(i);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Writing the returned instance back into pages keeps getListFragment and
            // getSupportFragment pointing at attached fragments after recreation.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            pages[position] = fragment;
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            return pages[position];
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String res = null;
            switch (position) {
                case 0:
                    res = getString(R.string.list);
                    break;
                case 1:
                    res = supportPositioning ? getString(R.string.positionning_title) : getString(R.string.map);
                    break;
            }
            return res;
        }

        @Override
        public float getPageWidth(int position) {
            float retVal;
            if (getResources().getBoolean(R.bool.dual_pane)) {
                retVal = position == 0 ? 0.4f : 0.6f;
            } else {
                retVal = 1.0f;
            }
            return retVal;
        }
    }


    @Override
    protected void handleLocalIntentAction(Intent i) {
        String action;
        if (i != null && i.getAction() != null) {
            action = i.getAction();
            if ("com.elvotia.pictbase.intent.TILES_GENERATED".equals(action)) {
                getSupportFragment().notifyTilesGenerated();
                onDisplayControls(true);
            }

            else if ("com.elvotia.pictbase.intent.TILES_GENERATING".equals(action)) {
                onDisplayControls(false);

            } else if ("com.elvotia.pictbase.intent.TILE_GENERATED_OOM".equals(action)) {
                Log.d("tag", "error broadcasted get");
                ensureDatabaseOpen();
            }


        }
    }

    /**
     * Shows the out-of-memory warning. Pressing OK notifies the support page that tiles are done
     * and restores the controls, so the screen is not left with its controls hidden.
     */
    private void ensureDatabaseOpen() {

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.warning);
        b.setMessage(getString(R.string.omm_error));
        b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                getSupportFragment().notifyTilesGenerated();
                onDisplayControls(true);
            }
        });
        b.show();

    }


    @Override
    protected void addLocalIntentFilters(List<IntentFilter> intentFilters) {
        // A null list is ignored, so no filters are added.
        if (intentFilters != null) {
            intentFilters.add(new IntentFilter("com.elvotia.pictbase.intent.TILES_GENERATED"));
            intentFilters.add(new IntentFilter("com.elvotia.pictbase.intent.TILES_GENERATING"));
            intentFilters.add(new IntentFilter("com.elvotia.pictbase.intent.TILE_GENERATED_OOM"));
        }
    }

    /**
     * Order matters: ids first, then relations, then the layout, views and title, then the
     * optional selection screen, and finally the pages. setupFragments reads the loaded relations
     * and the views found here. Any exception is printed and stops the remaining steps.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {


            structureFieldId = getIntent().getLongExtra("sf_id", -1);
            documentId = getIntent().getLongExtra("doc_id", -1);
            readOnly = getIntent().getBooleanExtra(READ_ONLY, false);

            createdItemIds = new ArrayList<>();

            // Saved values replace the intent values so a recreated activity reloads the same
            // field and document.
            if ( savedInstanceState != null ){
                structureFieldId = savedInstanceState.getLong("sf_id");
                documentId = savedInstanceState.getLong("doc_id");
                readOnly = savedInstanceState.getBoolean(READ_ONLY);
            }


            // Each join row names a relation id, which is resolved to its StructureRelation by
            // primary key, keeping the join order.
            List<StructureFieldRelations> sfr = StructureFieldRelationsDAO.getInstance().findAllByField("structure_field_id", String.valueOf(structureFieldId), null);
            for (StructureFieldRelations srf : sfr)
                structureRelations.add(StructureRelationDAO.getInstance().findByPrimaryKey(srf.getRelationId()));


            // The layout must be set before any findViewById call here and in setupPager.
            setContentView(R.layout.details);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar2);
            if (toolbar != null) {
                setSupportActionBar(toolbar);

                getSupportActionBar().setDisplayShowTitleEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            }

            appBar = (AppBarLayout) this.findViewById(R.id.appBar);

            viewPager = (ViewPager) findViewById(R.id.container);
            tabLayout = (TabLayout) findViewById(R.id.tab_layout);


            // The toolbar title is the structure field's display label.
            StructureField sf = StructureFieldDAO.getInstance().findByPrimaryKey(structureFieldId);

            //here set page title from the StructureField name...
            getSupportActionBar().setTitle(sf.getDisplayLabel());

            showSelection = getIntent().getBooleanExtra(SHOW_SELECT, false);
            // Opens the selection screen for the master document. Its result comes back through
            // request code 4729 in onActivityResult, and "is_multiple" comes from the first
            // relation.
            if (showSelection) {
                Intent in = new Intent(this,SubmissionSelectionActivity.class);

                in.putExtra("sf_id", structureFieldId);
                in.putExtra(MASTER_ID, documentId);
                in.putExtra("is_multiple", structureRelations.get(0).isMulti());

                startActivityForResult(in, 4729);
            }

            setupFragments(savedInstanceState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On a fresh start it creates the pages. On recreation it fetches them from the saved bundle
     * under the class-name keys written by saveFragment. setupPager must run before the visibility
     * block because that is where addFab and actionsMenu are assigned.
     */
    private void setupFragments(Bundle savedInstanceState) throws DAOException {
        structures = StructureDAO.getInstance().findRelatedStructures("", structureFieldId);
        // Decides here, before any page is built, whether page 1 is a DetailSupportFragment or a
        // DocMapFragment.
        supportPositioning = structureRelations.get(0).isSupportPos();

        fragments = new ArrayList<Fragment>(2);
        if (savedInstanceState != null) {
            fragments.add(getSupportFragmentManager().getFragment(savedInstanceState, DetailListFragment.class.getName()));
            if (supportPositioning)
                fragments.add(getSupportFragmentManager().getFragment(savedInstanceState, DetailSupportFragment.class.getName()));
            else
                fragments.add(getSupportFragmentManager().getFragment(savedInstanceState, DocMapFragment.class.getName()));
        } else {
            fragments.add(DetailListFragment.newInstance(documentId, structureFieldId, readOnly, supportPositioning, showSelection));
            if (supportPositioning)
                fragments.add(DetailSupportFragment.newInstance(documentId, structureFieldId, readOnly));
            else
                fragments.add(DocMapFragment.newInstance(documentId, structureFieldId, readOnly));
        }

        setupPager(fragments);

        // Example: with two structures, one writable and one not, the map holds {A:false, B:true}.
        // containsValue(false) is then true and the add button stays visible.
        for(Structure s : structures){
            if(readOnly) structureLocked.put(s.getId(), true);
            else {
                // A structure is locked when its "structure" permission has no write right.
                structureLocked.put(s.getId(), !PermissionDAO.getInstance().findByIdAndType(s.getId(), "structure").isWrite());
            }
        }

        if (readOnly) {
            addFab.setVisibility(View.GONE);
            if (searchFab!= null)
                searchFab.setVisibility(View.GONE);
            actionsMenu.setVisibility(View.GONE);
        } else {
            addFab.setVisibility(View.VISIBLE);
            if (searchFab!= null)
                searchFab.setVisibility(View.VISIBLE);
            // Hides the add button when no structure is writable. This includes the case of no
            // structures at all, since an empty map has no false value.
            if(!structureLocked.containsValue(false)){
                addFab.setVisibility(View.GONE);
            }
            // Creating is also blocked when the first relation does not allow creation, whatever
            // the locks say.
            if(!structureRelations.get(0).isCreate()){
                addFab.setVisibility(View.GONE);
            }
        }
        // updateViewMode stores the current setting again and refreshes all pages. The display
        // call after it is repeated once the menu exists, in onCreateOptionsMenu.
        updateViewMode(Settings.getInstance().getDetailItemsViewType());
        updateViewModeMenuItemDisplay(Settings.getInstance().getDetailItemsViewType());
    }

    /**
     * The keys match those read in onCreate. Each page is saved under its class name, which
     * setupFragments uses to restore it.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putLong("sf_id", structureFieldId);
        savedInstanceState.putLong("doc_id", documentId);
        savedInstanceState.putBoolean(READ_ONLY, readOnly);


        saveFragment(savedInstanceState, getListFragment());
        if (supportPositioning)
            saveFragment(savedInstanceState, getSupportFragment());
        else
            saveFragment(savedInstanceState, getMapFragment());
    }

    /**
     * Only fragments attached to the manager can be put into the bundle, so detached or null pages
     * are skipped.
     */
    private void saveFragment(Bundle savedInstanceState, Fragment fragment) {
        if (fragment != null && fragment.isAdded())
            getSupportFragmentManager().putFragment(savedInstanceState, fragment.getClass().getName(), fragment);
    }

    /**
     * Binds the adapter and tabs and wires every button. searchFab may be absent from the layout,
     * hence the null checks. The positioning buttons act on page 1 as a support fragment.
     */
    private void setupPager(List<Fragment> fl) {

        // Create the adapter that will return a fragment for each of the
        // sections of the activity.
        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), fl);

        addFab = (android.support.design.widget.FloatingActionButton) findViewById(R.id.fab);
        searchFab = (android.support.design.widget.FloatingActionButton) findViewById(R.id.fab2);
        addFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getListFragment().create();

            }
        });

        if(searchFab!=null){
            searchFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getListFragment().search();
                }
            });
        }

        // Set up the ViewPager with the sections adapter.
        viewPager.setAdapter(pagerAdapter);
        // Keeps both pages alive while either is shown, so page 1 can receive refresh and
        // positioning calls while the list is on screen.
        viewPager.setOffscreenPageLimit(2);
        // Scale and show the buttons of the current page while swiping.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int j) {

                if(!getResources().getBoolean(R.bool.dual_pane)) {
                    if (i == 0) {
                        if (readOnly) {
                            addFab.setVisibility(View.GONE);
                            if (searchFab != null)
                                searchFab.setVisibility(View.GONE);
                            if (supportPositioning)
                                actionsMenu.setVisibility(View.GONE);
                        } else {
                            addFab.setScaleX(1.0f - v);
                            addFab.setScaleY(1.0f - v);
                            if (searchFab != null) {
                                searchFab.setScaleX(1.0f - v);
                                searchFab.setScaleY(1.0f - v);
                            }
                            if (supportPositioning) {
                                actionsMenu.setScaleX(v);
                                actionsMenu.setScaleY(v);
                            }
                        }
                    } else {
                        if (supportPositioning) {
                            actionsMenu.setScaleX(1.0f - v);
                            actionsMenu.setScaleY(1.0f - v);
                        }
                        addFab.setScaleX(v);
                        addFab.setScaleY(v);
                        if (searchFab != null) {
                            searchFab.setScaleX(v);
                            searchFab.setScaleY(v);
                        }
                    }
                }
                // In read-only mode, every scroll event, in any pane mode, re-hides all buttons,
                // overriding the scaling above.
                if (readOnly) {
                    addFab.setVisibility(View.GONE);
                    if (searchFab != null)
                        searchFab.setVisibility(View.GONE);
                    actionsMenu.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageSelected(int i) {
                if(!getResources().getBoolean(R.bool.dual_pane)) {
                    if (i == 1) {
                        if (supportPositioning)
                            actionsMenu.setVisibility(View.VISIBLE);
                        appBar.setExpanded(false, true);
                        addFab.setVisibility(View.GONE);
                        if (searchFab != null) {
                            searchFab.setVisibility(View.GONE);
                            searchFab.setClickable(false);
                        }
                        addFab.setClickable(false);
                    } else {
                        appBar.setExpanded(true, true);
                        actionsMenu.setVisibility(View.GONE);
                        if (structureRelations.get(0).isCreate()) {
                            addFab.setVisibility(View.VISIBLE);
                            addFab.setClickable(true);
                        }
                        if (!structureLocked.containsValue(false)) {
                            addFab.setVisibility(View.GONE);
                        }
                        if (searchFab != null) {
                            searchFab.setVisibility(View.VISIBLE);
                            searchFab.setClickable(true);
                        }
                    }
                }
                // As with scrolling, read-only mode hides every button after the selection logic.
                if (readOnly) {
                    addFab.setVisibility(View.GONE);
                    if (searchFab != null)
                        searchFab.setVisibility(View.GONE);
                    actionsMenu.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // When swiping between different app sections, select the
        // corresponding tab.
        tabLayout.setupWithViewPager(viewPager);

        // The tabs are hidden in dual pane mode.
        if(getResources().getBoolean(R.bool.dual_pane)) {
            // Dual pane shows both pages side by side, so the tabs have nothing to switch.
            tabLayout.setVisibility(View.GONE);
        } else {
            tabLayout.setVisibility(View.VISIBLE);
        }

        // The add-marker button starts enabled only if the first relation allows creation.
        // onIsMarkerAvailable refines this later.
        actionsMenu = (FloatingActionsMenu) findViewById(R.id.fab3);
        addLevelButton = (FloatingActionButton) findViewById(R.id.add_level);
        addMarkerButton = (FloatingActionButton) findViewById(R.id.add_marker);
        addMarkerButton.setEnabled(structureRelations.get(0).isCreate());
        addMarkerSubButton = (FloatingActionButton) findViewById(R.id.add_marker_sub);
        validateButton =  (FloatingActionButton) findViewById(R.id.fab_validate);
        // Validate stays hidden until onStartPositionning shows it.
        validateButton.setVisibility(View.GONE);
        validateButton.setClickable(true);
        validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPositionned();
            }
        });
        addLevelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionsMenu.collapse();
                getSupportFragment().displayDialogAddSupport();
            }
        });

        addMarkerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionsMenu.collapse();
                getSupportFragment().addMarker(true);
            }
        });

        addMarkerSubButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionsMenu.collapse();
                getSupportFragment().addMarker(false);
            }
        });

        // In map mode the actions menu is never needed, and the map is given its data immediately.
        if (!supportPositioning) {
            actionsMenu.setVisibility(View.GONE);
            refreshMap();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    /**
     * Replaces the actions menu with a validate button that stays disabled until onPositionning
     * reports a point. The relation is kept so that onPositionned updates it.
     */
    @Override
    public void onStartPositionning(DocumentRelation rel) {
        actionsMenu.collapse();
        actionsMenu.setVisibility(View.GONE);
        validateButton.setVisibility(View.VISIBLE);
        validateButton.setEnabled(false);
        positioningRelation = rel;
    }

    @Override
    public void onPositionning(double x, double y, Support support) {
        positionX = x;
        positionY = y;
        selectedSupport = support;
        validateButton.setEnabled(true);
    }

    @Override
    public void onNewSubmission() {
        getListFragment().refreshList();
    }

    @Override
    public void onIsMarkerAvailable(boolean available) {
        addMarkerButton.setEnabled(structureRelations.get(0).isCreate() && available);
        addMarkerSubButton.setEnabled(available);
    }

    @Override
    public void onDisplayControls(boolean display) {
        Log.d("tag", "onDisplayControl : "+display);
        if (display && !readOnly) {
            actionsMenu.collapse();
            actionsMenu.setVisibility(View.VISIBLE);
            validateButton.setVisibility(View.GONE);
            validateButton.setEnabled(false);
        } else {
            actionsMenu.collapse();
            actionsMenu.setVisibility(View.GONE);
            actionsMenu.setClickable(false);
            validateButton.setVisibility(View.GONE);
            validateButton.setEnabled(false);
        }
    }


    @Override
    public void onDisplaySubmission(long doc_id) {

        Document doc = DocumentDAO.getInstance().findByPrimaryKey(doc_id);
        if (doc != null) {

            StructureRelation sr = null;
            for (StructureRelation str : structureRelations)
                if (str.getDetailStructureId().equals(doc.getStructureId()))
                    sr = str;

            DocumentRelation docRel = DocumentRelationDAO.getInstance().findByDetailIdRelId(documentId, doc.getId(), sr.getId());
            //check if the structure is write or read
            if(structureLocked.get(doc.getStructureId()) == null || structureLocked.get(doc.getStructureId())) {
                Intent docActivIntent = new Intent(this, DocumentActivity.class);
                docActivIntent.putExtra("doc_id", doc.getId());
                docActivIntent.putExtra("REL_ID", docRel.getId());
                docActivIntent.putExtra("IS_CREATE", false);
                docActivIntent.putExtra("IS_READ_ONLY", true);
                docActivIntent.putExtra("doc_id", doc.getId());
                startActivityForResult(docActivIntent, DAConstants.DOCUMENT_ACTIVITY_DETAILS_REQUEST_CODE);
            } else if(!readOnly && (structureRelations.get(0).isCreate() || structureRelations.get(0).isEdit())){
                Intent i = new Intent(this,DocumentActivity.class);
                i.putExtra("doc_id", doc.getId());
                i.putExtra("REL_ID", docRel.getId());
                i.putExtra("IS_CREATE", false);
                i.putExtra("IS_READ_ONLY", false);
                i.putExtra("doc_id", doc.getId());
                startActivityForResult(i, 4729);
                } else {
                Intent docActivIntent = new Intent(this, DocumentActivity.class);
                docActivIntent.putExtra("doc_id", doc.getId());
                docActivIntent.putExtra("REL_ID", docRel.getId());
                docActivIntent.putExtra("IS_CREATE", false);
                docActivIntent.putExtra("IS_READ_ONLY", readOnly);
                docActivIntent.putExtra("doc_id", doc.getId());
                startActivityForResult(docActivIntent, DAConstants.DOCUMENT_ACTIVITY_DETAILS_REQUEST_CODE);
            }
        }

    }

    /**
     * Restores the actions menu. A new point goes to the fragment's validatePosition. An existing
     * relation gets the point and support stored in the database, positioning stops, and in single
     * pane its marker is selected.
     */
    public void onPositionned() {
        actionsMenu.setVisibility(View.VISIBLE);
        validateButton.setVisibility(View.GONE);
        validateButton.setEnabled(false);
        DetailSupportFragment f = getSupportFragment();
        if(positioningRelation == null)
        {
            if (f != null)
                f.validatePosition(positionX, positionY, selectedSupport);
        }
        else
        {
            positioningRelation.setX(positionX);
            positioningRelation.setY(positionY);
            positioningRelation.setSupportId(selectedSupport.getId());
            DocumentRelationDAO.getInstance().update(positioningRelation);
            if (f != null) {
                f.stopPositionning();
                 if(!getResources().getBoolean(R.bool.dual_pane))
                    f.selectMarker(positioningRelation);
            }
            // Clearing it makes the next validation without onStartPositionning take the new-point
            // branch.
            positioningRelation = null;
        }
    }

    /**
     * Both request codes end with refreshFragments. Code 4729 refreshes only on RESULT_OK, after
     * adding the returned created ids; the document screen's code refreshes whatever the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case 4729:
                if(resultCode == RESULT_OK){
                    //get the list of returned arguments
                    ArrayList<String> childs = data.getStringArrayListExtra("created_items");
                    if (childs != null) {
                        for (String child : childs)
                            createdItemIds.add(Long.parseLong(child));
                    }

                    refreshFragments();
                }
                break;

            case DAConstants.DOCUMENT_ACTIVITY_DETAILS_REQUEST_CODE:
                refreshFragments();
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return super.onCreateDialog(id);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // In dual pane both pages are on screen. With support positioning the actions menu is
        // shown (unless read-only) and the list buttons hidden.
        if(getResources().getBoolean(R.bool.dual_pane)) {
            appBar.setExpanded(true,true);
            if (supportPositioning) {
                actionsMenu.setVisibility(readOnly ? View.GONE : View.VISIBLE);
                addFab.setVisibility(View.GONE);
                if(searchFab!=null)
                    searchFab.setVisibility(View.GONE);
            } else {
                refreshMap();
            }
        } else if(menuButtonOne != null && menuButtonTwo != null) {
            actionsMenu.removeButton(menuButtonOne);
            actionsMenu.removeButton(menuButtonTwo);
        }
    }

    @Override
    public void handleNFCData(NFCModel nfcData) {

    }

    @Override
    public void onDeleteDetachItem(Document item) {
        //check in detailRelation if there is a select and get the StructureRelation for this
        Long relationId = -1L;
        for(StructureRelation structureRelation : structureRelations){
            relationId = structureRelation.getDetailStructureId().equals(item.getStructureId())? structureRelation.getId() : relationId;
        }

        DocumentRelationDAO docRelDAO = DocumentRelationDAO.getInstance();
        pendingDeleteRelation = docRelDAO.findByDetailIdRelId(documentId, item.getId(), relationId);

        DetailListFragment f = getListFragment();
        // Clearing first makes the set reflect exactly what the fragments report now, with no
        // earlier activity results mixed in.
        createdItemIds.clear();
        List<Long> fragCreatedIds = f.getCreatedItems();
        createdItemIds.addAll(fragCreatedIds);
        if(supportPositioning){
            DetailSupportFragment ds = getSupportFragment();
            List<Long> fragSupportCreatedIds = ds.getCreatedItems();
            createdItemIds.addAll(fragSupportCreatedIds);
        }

        if (pendingDeleteRelation != null) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this,R.style.AppThemeAlertDialog);
            adb.setTitle(R.string.warning);
            boolean isLinked = DocumentRelationDAO.getInstance().findDocumentParentRelations(pendingDeleteRelation.getDetailDocumentId()).size()>1;
            Log.d("tag", "is linked to other? " + (isLinked ? "Oui" : "Non"));
            if(createdItemIds.contains(pendingDeleteRelation.getDetailDocumentId()) && !isLinked) {
                // Delete removes the document itself through DELETE_ITEMS and then the relation
                // row, whereas detach keeps both.
                adb.setNeutralButton(R.string.delete_button, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Calendar c = Calendar.getInstance();
                        pendingDeleteRelation.setDeletedAt(c.getTimeInMillis());
                        List<Long> list = new ArrayList<Long>();
                        list.add(pendingDeleteRelation.getDetailDocumentId());
                        CommonActions.DELETE_ITEMS.perform(DetailsActivity.this, list);
                        DocumentRelationDAO.getInstance().delete(pendingDeleteRelation.getId());
                        DetailListFragment f = getListFragment();
                        if (f != null)
                            f.onRemoveItem(DocumentDAO.getInstance().findByPrimaryKey(pendingDeleteRelation.getDetailDocumentId()));

                        refreshFragments();
                        pendingDeleteRelation = null;
                    }
                });
                adb.setMessage(R.string.delete_detach_relation_query_msg);
            } else {
                adb.setMessage(R.string.delete_relation_query_msg);
            }

            adb.setPositiveButton(getString(R.string.detach), new AlertDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Detach marks the relation with a deletion time and updates it, leaving the
                    // document in place.
                    Calendar c = Calendar.getInstance();
                    pendingDeleteRelation.setDeletedAt(c.getTimeInMillis());
                    DocumentRelationDAO.getInstance().update(pendingDeleteRelation);

                    DetailListFragment f = getListFragment();
                    if (f != null)
                        f.onRemoveItem(DocumentDAO.getInstance().findByPrimaryKey(pendingDeleteRelation.getDetailDocumentId()));
                    refreshFragments();
                    pendingDeleteRelation = null;
                }
            });
            // Cancel reloads the pages from the database and leaves pendingDeleteRelation as it
            // was.
            adb.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    refreshFragments();
                }
            });
            adb.create().show();


        }
    }

    @Override
    public void onNewRelation() {
        refreshFragments();
    }

    @Override
    public void onLandscapeSelect(Long docId, int index, long supportId) {
        getListFragment().selectSubmission(docId, index, supportId);
    }

    /**
     * Page 0 is always the list. Pages taken from the adapter may be null after a restore that
     * found nothing saved.
     */
    private DetailListFragment getListFragment() {
        return (DetailListFragment) pagerAdapter.getItem(0);
    }

    /**
     * Valid only in support mode; in map mode page 1 is a DocMapFragment.
     */
    private DetailSupportFragment getSupportFragment() {
        return (DetailSupportFragment) pagerAdapter.getItem(1);
    }

    /**
     * Valid only in map mode, the counterpart of getSupportFragment.
     */
    private DocMapFragment getMapFragment() {
        return (DocMapFragment) pagerAdapter.getItem(1);
    }

    /**
     * Reloads the list, then page 1 according to its type. Null pages are skipped.
     */
    private void refreshFragments() {
        DetailListFragment f = getListFragment();
        if (f != null)
            f.refreshList();
        if (supportPositioning) {
            DetailSupportFragment supportFragment = getSupportFragment();
            if (supportFragment != null)
                supportFragment.refresh();
        } else {
            refreshMap();
        }

    }

    /**
     * Gives the map a fresh query of the master document's details for this field.
     */
    private void refreshMap() {
        DocMapFragment f = getMapFragment();
        if (f != null)
            f.setCursor(DocumentDAO.getInstance().findDetails(documentId, structureFieldId));
    }

    @Override
    public void onActivityLoadedMap() {
        refreshMap();
    }

    @Override
    public void onLandscapeSelect(Long docId) {
        getListFragment().selectSubmission(docId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.detail_option_menu, menu);

        viewModeMenuItem = menu.findItem(R.id.view_mode);
        if (viewModeMenuItem != null)
            updateViewModeMenuItemDisplay(Settings.getInstance().getDetailItemsViewType());

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        setItemVisible(menu.findItem(R.id.actionMode), true);

        return super.onPrepareOptionsMenu(menu);
    }

    private void setItemVisible(MenuItem item, boolean isVisible) {
        if (item != null)
            item.setVisible(isVisible);
    }

    /**
     * Updates the icon, saves the choice and reloads the pages so the new mode takes effect at
     * once.
     */
    public void updateViewMode(ItemFilter.VIEW_TYPE viewType) {
        updateViewModeMenuItemDisplay(viewType);
        Settings.getInstance().setDetailItemsViewType(viewType);

        refreshFragments();
    }

    /**
     * Shows the current mode's title and icon. Other enum values leave the item unchanged.
     */
    public void updateViewModeMenuItemDisplay(ItemFilter.VIEW_TYPE viewType) {
        if (viewModeMenuItem != null)
            switch (viewType) {
                case SIMPLE_VIEW:
                    viewModeMenuItem.setTitle(R.string.view_mode_list);
                    viewModeMenuItem.setIcon(R.drawable.ic_action_list);
                    break;
                case MIXED_VIEW:
                    viewModeMenuItem.setTitle(R.string.view_mode_picture);
                    viewModeMenuItem.setIcon(R.drawable.ic_action_list_2);
                    break;
            }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean processed;

        if (id == R.id.view_mode) {
            ItemFilter.VIEW_TYPE viewType = Settings.getInstance().getDetailItemsViewType();

            switch (viewType) {
                case SIMPLE_VIEW:
                    updateViewMode(ItemFilter.VIEW_TYPE.MIXED_VIEW);
                    break;
                case MIXED_VIEW:
                    updateViewMode(ItemFilter.VIEW_TYPE.SIMPLE_VIEW);
                    break;
            }

            processed = true;
        } else {
            processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }


}
