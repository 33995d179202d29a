/*
 * Lets the user search documents belonging to a given set of structures and pick the ones to link
 * from a relation field. The document id, field id and structure ids arrive as intent extras. The
 * field's multiple flag, loaded from StructureFieldDAO, decides the selection mode. In single
 * mode, tapping a document ends the activity at once with that id. In multiple mode, the done
 * action returns the adapter's selected documents. Each search text change re-queries DocumentDAO
 * and replaces the adapter's list. Both modes return the ids under the same result extra.
 */
package elvotia.com.core.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.segunfamisa.icicle.Icicle;

import elvotia.com.core.R;
import elvotia.com.core.dao.DocumentDAO;
import elvotia.com.core.dao.StructureDAO;
import elvotia.com.core.dao.StructureFieldDAO;
import elvotia.com.core.model.Document;
import elvotia.com.core.model.Structure;
import elvotia.com.core.ui.adapters.DocumentRelationCountableAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Activity used to search and select the documents to link to another one
 */
public final class RelationCountableSearchActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
    private SearchView searchView;
    private DocumentRelationCountableAdapter adapter;

    private boolean isMultiple;

    // Attributes to be saved
    Long structureFieldId;
    /**
     * Ids of the structures whose submitted documents are offered; the array must be present in
     * the intent because setupRecyclerView iterates it.
     */
    long[] structureIds;
    Long documentId;
    private List<Document> documents;
    private List<Structure> structures;


    /**
     * Used only in single mode: the tapped document's id is wrapped in a one-element HashSet so
     * the caller reads the same extra key as in multiple mode.
     */
    private final DocumentRelationCountableAdapter.OnDocumentRelationCountableAdapterSearchListener searchListener = new DocumentRelationCountableAdapter.OnDocumentRelationCountableAdapterSearchListener() {
        @Override
        public void onItemClick(final Document document) {
            final Intent intent = new Intent();

            final HashSet<Long> set = new HashSet<>(1);
            set.add(document.getId());
            intent.putExtra("KEY_RELATION_COUNTABLE_SEARCH_ACTIVITY_DOCUMENTS_ID_RESULT", set);

            setResult(RESULT_OK, intent);
            finish();
        }
    };
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Icicle restores saved fields first, and the three intent reads below then overwrite any
        // restored values for those fields.
        Icicle.thaw(this, savedInstanceState);

        this.documentId = getIntent().getLongExtra("KEY_RELATION_COUNTABLE_SEARCH_ACTIVITY_DOCUMENT_ID", -1L);
        this.structureFieldId = getIntent().getLongExtra("KEY_RELATION_COUNTABLE_SEARCH_ACTIVITY_STRUCTURE_FIELD_ID", -1L);
        this.structureIds = getIntent().getLongArrayExtra("KEY_RELATION_COUNTABLE_SEARCH_ACTIVITY_STRUCTURES_ID");

        // Order matters: setupToolbar sets the content view that setupRecyclerView searches, and
        // loadMultipleFlag must run before the adapter is built because the adapter's mode and
        // click listener depend on isMultiple.
        setupToolbar();
        loadMultipleFlag();
        setupRecyclerView();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The search field is focused and expanded, so the soft keyboard is hidden explicitly when
        // the activity leaves the foreground.
        if (this.searchView != null) {
            final InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.searchView.getWindowToken(), 0);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Annotated fields are written into the bundle before the framework saves its own view
        // state.
        Icicle.freeze(this, outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.activity_relation_countable_search, menu);

         //Load search menu item
        final MenuItem itemSearch = menu.findItem(R.id.activity_relation_countable_search_action_search);

        //Expand the view for showing search field to user
        itemSearch.expandActionView();

        this.searchView = (SearchView) MenuItemCompat.getActionView(itemSearch);

        this.searchView.setOnQueryTextListener(this);
        this.searchView.setIconifiedByDefault(true);
        this.searchView.setFocusable(true);
        this.searchView.setIconified(false);

        final Drawable searchIcon = new IconDrawable(this, MaterialIcons.md_search)
                .colorRes(android.R.color.darker_gray)
                .actionBarSize();
        itemSearch.setIcon(searchIcon);

        MenuItem doneAction = menu.findItem(R.id.activity_relation_countable_search_action_done);

        // The done action is needed only for multiple selection; single mode finishes on the first
        // tap.
        if (!isMultiple) {
            doneAction.setVisible(false);

        } else {
            final Drawable doneIcon = new IconDrawable(this, MaterialIcons.md_check)
                    .colorRes(android.R.color.darker_gray)
                    .actionBarSize();
            doneAction.setIcon(doneIcon);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final boolean result;

        if (item.getItemId() == R.id.activity_relation_countable_search_action_done) {
            final Intent intent = new Intent();
            // Returns whatever the adapter has collected as selected, under the same key the
            // single-mode listener uses.
            intent.putExtra("KEY_RELATION_COUNTABLE_SEARCH_ACTIVITY_DOCUMENTS_ID_RESULT", this.adapter.getSelectedDocuments());

            setResult(RESULT_OK, intent);
            finish();

            result = true;

        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @SuppressWarnings("deprecation")
    private void setupToolbar() {
        // The layout is set here, so no view lookup may run before this method.
        setContentView(R.layout.activity_relation_countable_search);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.activity_relation_countable_search_toolbar);

        if (null != toolbar) {
            setSupportActionBar(toolbar);
        }

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.title_activity_search);
        }
    }

    private void loadMultipleFlag() {
        // The field id comes from the intent with a default of -1, and its isMultiple value fixes
        // the selection mode for the activity's lifetime.
        this.isMultiple = StructureFieldDAO.getInstance().findByPrimaryKey(this.structureFieldId).isMultiple();
    }

    private void setupRecyclerView() {
        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.activity_relation_countable_relations_recycler_view);

        if (recyclerView != null) {
            // Each structure id is resolved in order, and the resolved list is kept for every
            // later filter query.
            this.structures = new ArrayList<>(this.structureIds.length);

            for (long structureId : this.structureIds) {
                Structure structure = StructureDAO.getInstance().findByPrimaryKey(structureId);
                this.structures.add(structure);
            }

            // The first load uses an empty filter text through the same DAO call that filter()
            // repeats with typed text.
            this.documents = DocumentDAO.getInstance().findSubmissionByStructuresFiltered(this.structures, "");

            this.adapter = new DocumentRelationCountableAdapter(this)
                    .setEditable(false)
                    .setSelectionable(true)
                    .setMultiple(this.isMultiple)
                    .setDocuments(this.documents, null);

            if (!this.isMultiple) {
                this.adapter.setSearchListener(this.searchListener);
            }

            recyclerView.setAdapter(this.adapter);

            recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

            recyclerView.setItemAnimator(new DefaultItemAnimator());
        }
    }

    /**
     * Search into the current list with a string
     *
     * @param text
     *            Text to search for
     */
    public void filter(final String text) {
        // The DAO is queried again on each call rather than filtering the list in memory, and the
        // adapter's list is replaced wholesale.
        this.documents = DocumentDAO.getInstance().findSubmissionByStructuresFiltered(this.structures, text);
        this.adapter.setDocuments(this.documents, null);
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Filtering on every change updates the list as each character is typed; submit runs the
        // same query.
        filter(query);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        filter(query);
        return true;
    }
}
