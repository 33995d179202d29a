/*
 * Lets the user pick submission documents to link to a master document through one structure
 * field, showing the candidates both as a list page and as a map page in a ViewPager. onCreate
 * reads the field, master and optional position from the intent, loads the field's structure
 * relations and related structures, and builds or restores the two fragments. Once the fragments
 * report completion, each resume, search change or returning result reloads the matching documents
 * in the background and pushes them, with the checked ids, to both fragments. Selections made in
 * either fragment update the shared checked and unchecked id lists and are mirrored to the other
 * fragment. saveRelations then creates or soft-deletes DocumentRelation rows and finishes with
 * RESULT_OK.
 */
package elvotia.com.core.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import elvotia.com.core.R;
import elvotia.com.core.dao.DocumentDAO;
import elvotia.com.core.dao.DocumentRelationDAO;
import elvotia.com.core.dao.StructureDAO;
import elvotia.com.core.dao.StructureFieldRelationsDAO;
import elvotia.com.core.dao.StructureRelationDAO;
import elvotia.com.core.model.Document;
import elvotia.com.core.model.DocumentRelation;
import elvotia.com.core.model.NFCModel;
import elvotia.com.core.model.Structure;
import elvotia.com.core.model.StructureFieldRelations;
import elvotia.com.core.model.StructureRelation;
import elvotia.com.core.ui.fragment.DocMapSelectionFragment;
import elvotia.com.core.ui.fragment.SelectListFragment;
import elvotia.com.core.ui.nfc.NFCAwareActivity;
import elvotia.com.core.util.NetworkHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Select submission to link to the document
 */
public class SubmissionSelectionActivity extends NFCAwareActivity
        implements ActionBar.TabListener,
        SearchView.OnQueryTextListener,
        DocMapSelectionFragment.OnActivityListener,
        SelectListFragment.OnActivityListener {
    /**
     * argument sf_id, long
     */
    public static final String SF_ID = "sf_id";

    public static final String RELATION_ID = "relation_id";
    /**
     * Id of the document the chosen submissions are linked to; onCreate falls back to -1 when the
     * extra is absent.
     */
    public static final String MASTER_ID = "master_id";

    /**
     * Defaults to true when absent; when false, applySelection creates a single relation and
     * finishes instead of collecting a selection.
     */
    public static final String MULTIPLE = "is_multiple";

    /**
     * SUPPORT_ID, KEY_X and KEY_Y must all be present to enable position mode; passing only some
     * of them leaves hasPosition false and the extras unread.
     */
    public static final String SUPPORT_ID = "support_id";
    public static final String KEY_X = "x";
    public static final String KEY_Y = "y";

    /**
     * Null until the first background load or a state restore; the first load seeds checkedDocIds
     * with documents already related to the master. Both lists are written to the saved state as
     * long arrays.
     */
    private List<Long> checkedDocIds;
    private List<Long> uncheckedDocIds;
    /**
     * Latest text from the search view; null or empty means the unfiltered submission list.
     */
    private String searchQuery;

    private AppBarLayout appBar;
    private FloatingActionButton fab;
    private ViewPager viewPager;
    private Button advancedSearchButton;

    /**
     * Index 0 holds the SelectListFragment and index 1 the DocMapSelectionFragment; other methods
     * cast by these positions.
     */
    private ArrayList<Fragment> fragments;
    /**
     * Set only by onFragmentComplete; background loads are skipped while it is false.
     */
    private boolean fragmentsReady = false;

    private long structureFieldId;
    private long masterId;
    private boolean multipleSelection;

    /**
     * Filled only in position mode, where a single pick is saved at once with these coordinates
     * and support id.
     */
    private Double pointX;
    private Double pointY;
    private Long supportId;
    private boolean hasPosition;

    /**
     * Structure relations attached to the field; a document is linked through each relation whose
     * detail structure id equals the document's structure id.
     */
    private List<StructureRelation> relations;
    /**
     * Structures whose submissions are listed; fetched once in onCreate and reused by every
     * search.
     */
    private List<Structure> structures;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_submission_selection);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar2);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Called outside the toolbar null check, so the layout is expected to provide toolbar2.
        getSupportActionBar().setTitle(R.string.select_submission);

        // Both ids use -1 as the value for a missing extra.
        structureFieldId = getIntent().getLongExtra(SF_ID, -1L);
        masterId = getIntent().getLongExtra(MASTER_ID, -1L);

        multipleSelection = getIntent().getBooleanExtra(MULTIPLE, true);

        hasPosition = false;

        // All three extras are required together; the -1 defaults are never used because presence
        // is checked first.
        if (getIntent().hasExtra(KEY_X) &&
                getIntent().hasExtra(KEY_Y) &&
                getIntent().hasExtra(SUPPORT_ID)) {
            supportId = getIntent().getLongExtra(SUPPORT_ID, -1L);
            pointX = getIntent().getDoubleExtra(KEY_X, -1.0);
            pointY = getIntent().getDoubleExtra(KEY_Y, -1.0);
            hasPosition = true;
        }

        relations = new ArrayList<>();

        // Each StructureFieldRelations row of this field points to one StructureRelation, fetched
        // by primary key and kept in row order.
        List<StructureFieldRelations> structureFieldRelations = StructureFieldRelationsDAO.getInstance().findAllByField("structure_field_id", String.valueOf(structureFieldId), null);
        for (StructureFieldRelations item : structureFieldRelations) {
            StructureRelation sr = StructureRelationDAO.getInstance().findByPrimaryKey(item.getRelationId());
            relations.add(sr);
        }
        structures = StructureDAO.getInstance().findRelatedStructuresFull("", structureFieldId);

        appBar = (AppBarLayout) findViewById(R.id.appBar);
        viewPager = (ViewPager) findViewById(R.id.container);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        // In position mode the save button is hidden because applySelection saves as soon as one
        // document is picked.
        if(hasPosition){
            fab.setVisibility(View.GONE);
        }else{
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveRelations();
                }
            });
        }

        fragments = new ArrayList<>(2);

        // On recreation the fragments come back from the FragmentManager under the keys written in
        // onSaveInstanceState; both paths keep the list at index 0 and the map at index 1.
        if(savedInstanceState != null){
            fragments.add(getSupportFragmentManager().getFragment(savedInstanceState, SelectListFragment.class.getName()));
            fragments.add(getSupportFragmentManager().getFragment(savedInstanceState, DocMapSelectionFragment.class.getName()));
        }else{
            fragments.add(SelectListFragment.newInstance());
            fragments.add(DocMapSelectionFragment.newInstance(masterId, structureFieldId, true));
        }

        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(sectionsPagerAdapter);
        // A limit of 2 keeps both pages alive while offscreen, so refreshes reach the fragment
        // that is not currently shown.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // On the list page the save button returns only outside position mode and while
                // the advanced search button is hidden, that is, while search is collapsed; the
                // map page hides it and collapses the app bar.
                if(position == 0){
                    if(!hasPosition && advancedSearchButton.getVisibility() == View.GONE) {
                        fab.show();
                    }
                    appBar.setExpanded(true, true);
                } else {
                    fab.hide();
                    appBar.setExpanded(false, true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        tabLayout.setupWithViewPager(viewPager);

        // Tabs are shown only on single-pane layouts; in dual pane both pages sit side by side
        // through getPageWidth.
        if(!getResources().getBoolean(R.bool.dual_pane)) {
            tabLayout.setVisibility(View.VISIBLE);
        } else {
            tabLayout.setVisibility(View.GONE);
        }

        advancedSearchButton = (Button) findViewById(R.id.advanced_search);
        advancedSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Advanced search needs a network connection; otherwise only an alert is shown. On
                // success it undoes the search-expand layout changes, then opens
                // SelectStructureSearchActivity with the field id.
                if (NetworkHelper.isConnected(SubmissionSelectionActivity.this)) {
                    advancedSearchButton.setVisibility(View.GONE);
                    viewPager.setPadding(0, 0, 0, 0);
                    if(!hasPosition && viewPager.getCurrentItem() == 0){
                        fab.show();
                    }
                    Intent intent = new Intent(SubmissionSelectionActivity.this, SelectStructureSearchActivity.class);
                    intent.putExtra(SubmissionSelectionActivity.SF_ID, structureFieldId);
                    startActivityForResult(intent, 123);
                } else {
                    alert(getString(R.string.no_network));
                }
            }
        });

        // Reset so the first load seeds the checked ids, unless saved state restores them below.
        // Null lists are saved as empty arrays, so after recreation both lists are non-null and
        // the seeding step is skipped.
        checkedDocIds = null;
        uncheckedDocIds = null;

        if (savedInstanceState != null && savedInstanceState.containsKey("checked_docs")) {
            checkedDocIds = toLongList(savedInstanceState.getLongArray("checked_docs"));
        }

        if (savedInstanceState != null && savedInstanceState.containsKey("unchecked_docs")) {
            uncheckedDocIds = toLongList(savedInstanceState.getLongArray("unchecked_docs"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads documents on every resume once the fragments are ready.
        ensureDatabaseOpen();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLongArray("checked_docs", toLongArray(checkedDocIds));
        outState.putLongArray("unchecked_docs", toLongArray(uncheckedDocIds));

        // Stores the fragment references so onCreate can fetch them back by class name.
        getSupportFragmentManager().putFragment(outState, SelectListFragment.class.getName(), fragments.get(0));
        getSupportFragmentManager().putFragment(outState, DocMapSelectionFragment.class.getName(), fragments.get(1));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any returning activity, whatever its request or result code, triggers a reload.
        ensureDatabaseOpen();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.select_submission_option_menu, menu);

        final MenuItem searchMenuItem = menu.findItem(R.id.search);

        // The search view is the menu item's action view; everything below is skipped if the menu
        // supplies none.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        if (searchView != null) {
            searchView.setSubmitButtonEnabled(false);
            searchView.setOnQueryTextListener(this);
            // Expanding search shows the advanced search button and adds its height to the pager's
            // bottom padding so content is not covered, for example 0 plus 48 gives 48. Collapsing
            // hides it and sets all four paddings back to 0.
            MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    advancedSearchButton.setVisibility(View.GONE);
                    if(!hasPosition) {
                        fab.show();
                    }
                    viewPager.setPadding(0, 0, 0, 0);
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    advancedSearchButton.setVisibility(View.VISIBLE);
                    fab.hide();
                    viewPager.setPadding(viewPager.getPaddingLeft(), viewPager.getPaddingTop(), viewPager.getPaddingRight(),
                            viewPager.getPaddingBottom() + advancedSearchButton.getHeight());
                    return true;
                }
            });
        }
        return true;
    }

    /**
     * The tab callbacks do nothing; tab switching comes from the TabLayout bound to the ViewPager.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitted and typed text are handled alike: the query is stored and a reload starts.
        // Returning false leaves the SearchView's default handling in place.
        searchQuery = query;
        ensureDatabaseOpen();
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        searchQuery = newText;
        ensureDatabaseOpen();
        return false;
    }

    private void ensureDatabaseOpen() {
        if (fragmentsReady) {
            // Loads the filtered documents off the main thread. On the first load both id lists
            // are created, and a document is pre-checked when a relation from the master for this
            // field names it. Example: relations to documents 5 and 9 with a filtered result of 5
            // and 7 give checked ids [5]; a related document hidden by the search is not seeded.
            new AsyncTask<Void, Void, List<Document>>() {
                @Override
                protected List<Document> doInBackground(Void... params) {
                    List<Document> docs = getFilteredDocuments();
                    if (checkedDocIds == null) {
                        checkedDocIds = new ArrayList<>();
                        uncheckedDocIds = new ArrayList<>();

                        List<DocumentRelation> documentRelations = DocumentRelationDAO.getInstance().findDocumentMasterRelationsAndSf(masterId, structureFieldId);
                        if (documentRelations != null) {
                            for (DocumentRelation relation : documentRelations) {
                                for (Document doc : docs) {
                                    if (relation.getDetailDocumentId().equals(doc.getId())) {
                                        checkedDocIds.add(doc.getId());
                                    }
                                }
                            }
                        }
                    }
                    return docs;
                }

                @Override
                protected void onPostExecute(List<Document> documents) {
                    super.onPostExecute(documents);

                    // Rechecked on the main thread before both fragments are refreshed with the
                    // same documents and checked ids.
                    if (fragmentsReady) {
                        ((SelectListFragment) fragments.get(0)).refreshList(documents, checkedDocIds);
                        ((DocMapSelectionFragment) fragments.get(1)).setCursor(documents, checkedDocIds);
                    }
                }
            }.execute();
        }
    }

    /**
     * Submissions of the related structures, filtered by the current search query if any.
     */
    private List<Document> getFilteredDocuments() {
        List<Document> docs;
        // TextUtils.isEmpty treats null and "" alike, so the initial null query gives the
        // unfiltered list.
        if (!TextUtils.isEmpty(searchQuery)) {
            docs = DocumentDAO.getInstance().findSubmissionByStructuresFiltered(structures, searchQuery);
        } else {
            docs = DocumentDAO.getInstance().findSubmissionByStructures(structures);
        }
        return docs;
    }

    @Override
    public void onActivityLoadedMap() {

    }

    @Override
    public void onSelect(Long docId, boolean selected) {
        applySelection(docId, selected);
        ((SelectListFragment) fragments.get(0)).selectSubmission(docId);
    }

    @Override
    public void onItemSelected(Long docId, boolean selected) {
        applySelection(docId, selected);
        ((DocMapSelectionFragment) fragments.get(1)).selectSubmission(docId);
    }

    @Override
    public void onFragmentComplete() {
        // The readiness signal from a fragment enables loading and starts the first load right
        // away.
        fragmentsReady = true;
        ensureDatabaseOpen();
    }

    /**
     * Ids with no stored document are ignored. Position mode replaces the selection with this one
     * document and saves immediately. Single-selection mode links the document at once. Multiple
     * mode only moves the id between the checked and unchecked lists until the save button is
     * pressed.
     */
    private void applySelection(Long docId, boolean selected) {
        Document document = DocumentDAO.getInstance().findByPrimaryKey(docId);
        if (document != null) {
            if(hasPosition){
                checkedDocIds.clear();
                uncheckedDocIds.clear();
                checkedDocIds.add(document.getId());
                saveRelations();
                return;
            }
            if(!multipleSelection) {
                // With exactly one id already checked, the user is alerted and nothing changes.
                // Otherwise, for each matching relation a relation row is created if none exists
                // yet, and the activity finishes with RESULT_OK; the selected flag is not
                // consulted here.
                if(checkedDocIds.size() == 1) {
                    alert(getString(R.string.relation_nb_limited));
                }else {
                    for (StructureRelation relation : relations) {
                        if (document.getStructureId().equals(relation.getDetailStructureId())) {
                            if (DocumentRelationDAO.getInstance().findByDetailIdRelId(masterId, document.getId(), relation.getId()) == null) {
                                DocumentRelationDAO.getInstance().create(new DocumentRelation(masterId,
                                        document.getId(), relation.getId()));
                                setResult(RESULT_OK, getIntent());
                                finish();
                            }
                        }
                    }
                }
            }
            else if (selected) {
                // Added without a contains check; saveRelations checks for an existing relation
                // before creating one, so a repeated id does not add a second row outside position
                // mode.
                checkedDocIds.add(document.getId());
                if (uncheckedDocIds.contains(document.getId())) {
                    // Removes by value, and only the first occurrence.
                    uncheckedDocIds.remove(document.getId());
                }
            } else {
                uncheckedDocIds.add(document.getId());
                if (checkedDocIds.contains(document.getId())) {
                    checkedDocIds.remove(document.getId());
                }
            }
        }
    }

    /**
     * NFC data is ignored on this screen.
     */
    @Override
    public void handleNFCData(NFCModel nfc) {

    }

    /**
     * In single-selection mode more than one checked id shows an alert, saves nothing and keeps
     * the activity open. Otherwise each checked document gets a relation for every relation whose
     * detail structure matches, and each unchecked document loses its matching relations. The
     * activity then finishes with RESULT_OK and its own intent.
     */
    private void saveRelations() {
        if(!multipleSelection && checkedDocIds.size() > 1 ){
            alert(getString(R.string.relation_nb_limited));
        }else {
            for (Long docId : checkedDocIds) {
                Document document = DocumentDAO.getInstance().findByPrimaryKey(docId);
                if (document != null) {
                    for (StructureRelation relation : relations) {
                        if (document.getStructureId().equals(relation.getDetailStructureId())) {
                            // Position mode always creates a new row, even if the document is
                            // already linked. It records the point, the support id and the next
                            // index the DAO reports for that support.
                            if(hasPosition){
                                DocumentRelation dr = new DocumentRelation(masterId,
                                        document.getId(), relation.getId());
                                if(pointX != null && pointY != null && supportId != null) {
                                    dr.setX(pointX);
                                    dr.setY(pointY);
                                    dr.setSupportId(supportId);
                                    dr.setSupportIndex(DocumentRelationDAO.getInstance().getNextIndex(supportId));
                                }
                                DocumentRelationDAO.getInstance().create(dr);
                            }else {
                                // Outside position mode a relation is created only when none
                                // exists for this master, document and relation.
                                if (DocumentRelationDAO.getInstance().findByDetailIdRelId(masterId, document.getId(), relation.getId()) == null) {
                                    DocumentRelationDAO.getInstance().create(new DocumentRelation(masterId,
                                            document.getId(), relation.getId()));
                                }
                            }
                        }
                    }
                }
            }

            for (Long docId : uncheckedDocIds) {
                Document document = DocumentDAO.getInstance().findByPrimaryKey(docId);
                if (document != null) {
                    for (StructureRelation relation : relations) {
                        if (document.getStructureId().equals(relation.getDetailStructureId())) {
                            DocumentRelation relationToDelete = DocumentRelationDAO.getInstance().findByDetailIdRelId(masterId, document.getId(), relation.getId());
                            if (relationToDelete != null) {
                                // Unlinking is a soft delete: the row is kept and marked with the
                                // current time in milliseconds.
                                relationToDelete.setDeletedAt(Calendar.getInstance().getTimeInMillis());
                                DocumentRelationDAO.getInstance().update(relationToDelete);
                            }
                        }
                    }
                }
            }
            setResult(RESULT_OK, getIntent());
            finish();
        }
    }

    /**
     * Null gives an empty array. Each element is unboxed, so a null element would throw
     * NullPointerException.
     */
    private long[] toLongArray(List<Long> list) {
        if (list == null) {
            return new long[0];
        }
        Long[] array = list.toArray(new Long[list.size()]);
        long[] result = new long[array.length];
        for (int i = 0; i < array.length; ++i) {
            result[i] = array[i];
        }
        return result;
    }

    /**
     * Null gives an empty list. An ArrayList is returned because the selection code adds, removes
     * and clears entries.
     */
    private ArrayList<Long> toLongList(long[] array) {
        if (array == null) {
            return new ArrayList<>(0);
        }
        ArrayList<Long> list = new ArrayList<>(array.length);
        for (long l : array) {
            list.add(l);
        }
        return list;
    }

    /**
     * Pages come from the fragment list copied into an array. instantiateItem replaces a slot with
     * whatever FragmentPagerAdapter returns, which may be a fragment the FragmentManager restored
     * rather than the one passed in; only the adapter's array is updated, not the activity's list.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        private final Fragment[] fragments;

        SectionsPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);

            this.fragments = new Fragment[fragments.size()];

            for(int i = 0; i < fragments.size(); i++){
                this.fragments[i] = fragments.get(i);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments[position] = fragment;
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments[position];
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence title = null;
            // Titles exist only for the list and map pages; any other position gives null.
            switch (position) {
                case 0:
                    title = getString(R.string.list);
                    break;
                case 1:
                    title = getString(R.string.map);
                    break;
            }
            return title;
        }

        @Override
        public float getPageWidth(int position) {
            // In dual pane the list takes 0.4 and the map 0.6 of the pager width, which together
            // fill one screen, 0.4 plus 0.6 equalling 1.0.
            if (!getResources().getBoolean(R.bool.dual_pane)) {
                return 1f;
            }
            return (position == 0) ? 0.4f : 0.6f;
        }

    }

}
