/*
 * Lets the user pick documents of the structures linked to one structure field, and stores the
 * picks as DocumentRelation rows of the master document `documentId`. onCreate reads the intent,
 * loads the field's relations and structures and attaches SubmissionSelectionFragment. After that,
 * reloadSubmissions fills the list in the background on resume, on each search change and on
 * return from advanced search. The fragment reports clicks through onDocumentSelected, which works
 * in one of three modes. In support mode a click saves at once, in multiple mode clicks toggle
 * `checkedIds`/`uncheckedIds` until the button saves them, and in single mode a click replaces the
 * stored link and closes the screen.
 */
package com.elvotia.core.edition;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.elvotia.core.R;
import com.elvotia.core.common.BaseActivity;
import com.elvotia.core.common.helpers.NetworkHelper;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.DocumentRelationDAO;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.dao.StructureFieldRelationsDAO;
import com.elvotia.core.data.dao.StructureRelationDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.DocumentRelation;
import com.elvotia.core.data.model.Structure;
import com.elvotia.core.data.model.StructureFieldRelations;
import com.elvotia.core.data.model.StructureRelation;
import com.elvotia.core.edition.structure.SelectStructureSearchActivity;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SubmissionSelectionActivity extends BaseActivity implements SubmissionSelectionFragment.OnActivityListener, SearchView.OnQueryTextListener {

    /**
     * Intent extra key; when true, several documents can be toggled and saved together with the
     * floating button.
     */
    public static final String MULTIPLE = "is_multiple";

    /**
     * KEY_X, KEY_Y and SUPPORT_ID turn on support mode only when all three extras are present.
     */
    public static final String KEY_X = "x";
    public static final String KEY_Y = "y";
    public static final String SUPPORT_ID = "support_id";


    // Arguments
    private long structureFieldId;

    /**
     * Structure relations attached to the field; saving only touches relations whose detail
     * structure equals the clicked document's structure.
     */
    private List<StructureRelation> relations;
    /**
     * Structures related to the field, passed to every document query.
     */
    private List<Structure> structures;

    private FloatingActionButton fab;
    private Button advancedSearchButton;

    private boolean multiple;
    private long documentId;
    private Long supportId;
    private Double supportX;
    private Double supportY;
    /**
     * Set only when all three support extras were found; it then overrides the multiple and single
     * paths in selection and saving.
     */
    private boolean hasSupport = false;

    /**
     * The multiple-mode toggle moves an id from one list to the other. Checked ids get relations
     * created and unchecked ids get existing relations soft-deleted in saveSelections.
     */
    private List<Long> checkedIds = new ArrayList<>();
    private List<Long> uncheckedIds = new ArrayList<>();

    private String query;
    /**
     * Size of the last loaded list, shown as the total in the title.
     */
    private int totalCount = 0;

    private SubmissionSelectionFragment fragment;

    /**
     * Runs on the background thread of reloadSubmissions. It uses the filtered query only for a
     * non-empty search text and records the result size in `totalCount` for updateTitle.
     */
    static List<Document> findDocuments(SubmissionSelectionActivity ssa) {
        List<Document> docs = !TextUtils.isEmpty(ssa.query) ?
                DocumentDAO.getInstance().findSubmissionByStructuresFiltered(ssa.structures, ssa.query) :
                DocumentDAO.getInstance().findSubmissionByStructures(ssa.structures);

        ssa.totalCount = docs.size();
        return docs;
    }

    /**
     * Any result, whatever its request or result code, reloads the list, so documents added
     * through advanced search (request 123) appear.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        reloadSubmissions();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submission_selection);

        Toolbar toolbar = findViewById(R.id.activity_submission_selection_toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.select_submission);
        }

        Intent intent = getIntent();

        // Missing extras fall back to -1 for the ids and false for MULTIPLE.
        structureFieldId = intent.getLongExtra("sf_id", -1);
        documentId = intent.getLongExtra("doc_id", -1);
        multiple = intent.getBooleanExtra(MULTIPLE, false);

        // Without all three extras the support fields stay null and `hasSupport` stays false.
        if (intent.hasExtra(KEY_X) && intent.hasExtra(KEY_Y) && intent.hasExtra(SUPPORT_ID)) {
            supportId = intent.getLongExtra(SUPPORT_ID, -1);
            supportX = intent.getDoubleExtra(KEY_X, -1);
            supportY = intent.getDoubleExtra(KEY_Y, -1);
            hasSupport = true;
        }

        relations = new ArrayList<>();
        // Each StructureFieldRelations row of this field is resolved to its StructureRelation by
        // primary key.
        for (StructureFieldRelations relat : StructureFieldRelationsDAO.getInstance().findAllByField("structure_field_id", String.valueOf(structureFieldId), null))
            relations.add(StructureRelationDAO.getInstance().findByPrimaryKey(relat.getRelationId()));

        structures = StructureDAO.getInstance().findRelatedStructuresFull(structureFieldId);

        fab = findViewById(R.id.activity_submission_selection_fab);
        // The save button is shown only in multiple mode without support, because the other two
        // modes save on the click itself.
        if (hasSupport || !multiple) {
            fab.setVisibility(View.GONE);
        } else {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveSelections();
                }
            });
        }

        // On recreation the fragment comes back from the bundle entry written in
        // onSaveInstanceState under its class name.
        if (savedInstanceState == null)
            fragment = SubmissionSelectionFragment.newInstance();
        else
            fragment = (SubmissionSelectionFragment) getSupportFragmentManager().getFragment(savedInstanceState, SubmissionSelectionFragment.class.getName());

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (savedInstanceState == null) {
            fragmentTransaction.add(R.id.activity_submission_selection_list_frame_layout, fragment);
        } else {
            // Replace instead of add, so the restored fragment does not stack on top of a second
            // copy in the frame.
            fragmentTransaction.replace(R.id.activity_submission_selection_list_frame_layout, fragment);
        }
        fragmentTransaction.show(fragment).commitAllowingStateLoss();

        advancedSearchButton = findViewById(R.id.advanced_search);
        // Needs a connection; the button hides while the search screen is open and shows again
        // when the search view expands.
        advancedSearchButton.setOnClickListener(view -> {
            if (NetworkHelper.isConnected()) {
                advancedSearchButton.setVisibility(View.GONE);

                Intent advancedIntent = new Intent(this, SelectStructureSearchActivity.class);
                advancedIntent.putExtra("sf_id", structureFieldId);
                startActivityForResult(advancedIntent, 123);
            } else {
                alert(getString(R.string.no_network));
            }
        });

        // Restores the user's checks from before recreation. Non-empty lists also stop the stored
        // relations from pre-checking documents again.
        if (savedInstanceState != null && savedInstanceState.containsKey("checked_docs")) {
            checkedIds = toList(savedInstanceState.getLongArray("checked_docs"));
        }

        if (savedInstanceState != null && savedInstanceState.containsKey("unchecked_docs")) {
            uncheckedIds = toList(savedInstanceState.getLongArray("unchecked_docs"));
        }
    }

    /**
     * Queries documents off the UI thread, then pre-checks stored picks and pushes the list and
     * checked ids to the fragment.
     */
    private void reloadSubmissions() {
        new AsyncTask<Void, Void, List<Document>>() {
            // Filled in doInBackground and read in onPostExecute. A document linked by several
            // stored relations is added once per relation.
            private final List<Document> storedDocs = new ArrayList<>();

            @Override
            protected List<Document> doInBackground(Void... voids) {
                List<Document> docs = findDocuments(SubmissionSelectionActivity.this);

                // Documents with a stored relation are collected here and applied on the UI thread.
                for (DocumentRelation documentRelation : DocumentRelationDAO.getInstance().findByMasterAndStructureField(documentId, structureFieldId)) {
                    for (Document doc : docs) {
                        if (documentRelation.getDetailDocumentId().equals(doc.getId())) {
                            storedDocs.add(doc);
                        }
                    }
                }
                return docs;
            }

            @Override
            protected void onPostExecute(List<Document> documents) {
                super.onPostExecute(documents);
                // Stored relations are used to pre-check documents only while nothing is checked
                // or unchecked yet. This keeps the user's picks across query changes and resumes.
                if (checkedIds.isEmpty() && uncheckedIds.isEmpty()) {
                    for (Document doc : storedDocs) {
                        checkedIds.add(doc.getId());
                        doc.setSelected(true);
                    }
                }
                // The fragment rebuilds its selected positions from `checkedIds`, so checks
                // survive a filtered list.
                fragment.refreshList(documents, checkedIds);
                updateTitle();
            }
        }.execute();
    }

    /**
     * Turns a bundle array back into a list; a null array gives an empty list.
     */
    private ArrayList<Long> toList(long[] checkedDocs) {
        if (checkedDocs == null) {
            return new ArrayList<>(0);
        }

        ArrayList<Long> list = new ArrayList<>(checkedDocs.length);
        for (long checkedId : checkedDocs) {
            list.add(checkedId);
        }
        return list;
    }

    /**
     * Unboxes the list for Bundle.putLongArray; a null list gives an empty array.
     */
    private long[] toPrimitiveArray(List<Long> list) {
        if (list == null) {
            return new long[0];
        }

        Long[] classArray = list.toArray(new Long[list.size()]);
        long[] primitiveArray = new long[classArray.length];
        for (int i = 0; i < classArray.length; i++) {
            primitiveArray[i] = classArray[i];
        }
        return primitiveArray;
    }

    private void updateTitle() {
        if (getSupportActionBar() != null) {
            // The checked count picks the plural form and is also the first format argument. For
            // example, 2 checked of 10 loaded formats as 2 and 10.
            String newTitle = getResources().getQuantityString(R.plurals.my_submissions_n_selected_submissions, checkedIds.size(), checkedIds.size(), totalCount);
            getSupportActionBar().setTitle(newTitle);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.documents_selection_options_menu, menu);

        menu.findItem(R.id.documents_selection_options_menu_search)
                .setIcon(new IconDrawable(this, MaterialIcons.md_search).colorRes(R.color.app_icon_color).actionBarSize());

        MenuItem searchMenuItem = menu.findItem(R.id.documents_selection_options_menu_search);
        android.support.v7.widget.SearchView searchView = (android.support.v7.widget.SearchView) MenuItemCompat.getActionView(searchMenuItem);
        if (searchView != null) {
            searchView.setSubmitButtonEnabled(false);
            searchView.setOnQueryTextListener(this);
            // Expanding the search shows the advanced search button and hides the save button.
            // Collapsing restores the save button only in the mode where onCreate showed it.
            MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    advancedSearchButton.setVisibility(View.VISIBLE);
                    fab.setVisibility(View.GONE);
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    advancedSearchButton.setVisibility(View.GONE);
                    if (!hasSupport && multiple) {
                        fab.setVisibility(View.VISIBLE);
                    }
                    return true;
                }
            });
        }

        return true;
    }

    @Override
    public void onDocumentSelected(Document document) {
        document.setSelected(true);
        // Support mode keeps just this document and saves straight away, which also finishes the
        // screen.
        if (hasSupport) {
            checkedIds.clear();
            uncheckedIds.clear();
            checkedIds.add(document.getId());
            saveSelections();
        } else if (multiple) {
            // Toggle: if id 5 is checked, it moves to `uncheckedIds`, and a second click moves it
            // back. The title count follows.
            if (checkedIds.contains(document.getId())) {
                checkedIds.remove(document.getId());
                uncheckedIds.add(document.getId());

            } else {
                checkedIds.add(document.getId());
                uncheckedIds.remove(document.getId());
            }

            updateTitle();
        } else {

            // Simple relation can have only one document by relation

            for (StructureRelation relation : relations) {

                // We delete all document relation for this structure relation
                for (DocumentRelation documentRelation : DocumentRelationDAO.getInstance().findByMasterAndStructureRelation(documentId, relation.getId())) {
                    DocumentRelationDAO.getInstance().delete(documentRelation.getId());
                }

                // Only the relation whose detail structure matches the clicked document gets a
                // link, and a new row is created only when the lookup finds none.
                if (document.getStructureId().equals(relation.getDetailStructureId())) {
                    DocumentRelation documentRelation = DocumentRelationDAO.getInstance().findByMasterDetailAndStructureRelation(this.documentId, document.getId(), relation.getId());
                    if (documentRelation == null) {
                        documentRelation = new DocumentRelation(this.documentId, document.getId(), relation.getId());
                        DocumentRelationDAO.getInstance().create(documentRelation);
                    }
                }
            }

            // Hands the launching intent back as an OK result.
            setResult(Activity.RESULT_OK, getIntent());
            finish();
        }
    }

    /**
     * Every keystroke reloads the list; returning false leaves the search view's default handling
     * in place.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        this.query = newText;
        reloadSubmissions();
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        this.query = query;
        reloadSubmissions();
        return false;
    }

    /**
     * Also performs the first load after onCreate, and picks up changes made while the screen was
     * in the background.
     */
    @Override
    protected void onResume() {
        super.onResume();
        reloadSubmissions();
    }

    private void saveSelections() {
        // Outside multiple mode, more than one checked id shows an alert and saves nothing.
        if (!multiple && checkedIds.size() > 1) {
            alert(getString(R.string.relation_nb_limited));
            return;
        }

        // Save selection
        for (Long adapterId : checkedIds) {
            Document doc = DocumentDAO.getInstance().findByPrimaryKey(adapterId);
            if (doc != null) {
                for (StructureRelation relat : relations) {
                    if (doc.getStructureId().equals(relat.getDetailStructureId())) {
                        // Support mode always creates a new relation without looking for an
                        // existing one. It carries the support id, KEY_X/KEY_Y values and the next
                        // index from getNextIndex(supportId).
                        if (hasSupport) {
                            DocumentRelation rel = new DocumentRelation(documentId, doc.getId(), relat.getId());
                            if (supportX != null && supportY != null && supportId != null) {
                                rel.setX(supportX);
                                rel.setY(supportY);
                                rel.setSupportId(supportId);
                                int index = DocumentRelationDAO.getInstance().getNextIndex(supportId);
                                rel.setSupportIndex(index);
                            }
                            DocumentRelationDAO.getInstance().create(rel);
                        } else {
                            // Other modes reuse an existing row for the same master, detail and
                            // relation, so saving twice creates no duplicate.
                            DocumentRelation rel = DocumentRelationDAO.getInstance().findByMasterDetailAndStructureRelation(documentId, doc.getId(), relat.getId());
                            if (rel == null) {
                                rel = new DocumentRelation(documentId, doc.getId(), relat.getId());
                                DocumentRelationDAO.getInstance().create(rel);
                            }
                        }
                    }
                }
            }
        }

        // Unchecked documents keep their rows: matching relations are stamped with the current
        // time in `deletedAt` and updated.
        for (Long adapterId : uncheckedIds) {
            Document doc = DocumentDAO.getInstance().findByPrimaryKey(adapterId);
            if (doc != null) {
                for (StructureRelation relat : relations) {
                    if (doc.getStructureId().equals(relat.getDetailStructureId())) {
                        DocumentRelation documentRelation = DocumentRelationDAO.getInstance().findByMasterDetailAndStructureRelation(documentId, doc.getId(), relat.getId());
                        if (documentRelation != null) {
                            documentRelation.setDeletedAt(Calendar.getInstance().getTimeInMillis());
                            DocumentRelationDAO.getInstance().update(documentRelation);
                        }
                    }
                }
            }
        }

        // Reached only after both loops, so the caller gets OK once every change is written.
        setResult(Activity.RESULT_OK, getIntent());
        finish();
    }

    /**
     * Saves both id lists and the fragment reference so onCreate can restore them after
     * recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLongArray("checked_docs", toPrimitiveArray(checkedIds));
        outState.putLongArray("unchecked_docs", toPrimitiveArray(uncheckedIds));
        getSupportFragmentManager().putFragment(outState, SubmissionSelectionFragment.class.getName(), fragment);
    }
}
