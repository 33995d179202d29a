/*
 * Lets the user pick related documents among those of a set of structures, with a live text
 * filter. The intent supplies the document id, the structure field id and the structure ids, and
 * the field's multiple flag picks the mode. Single mode returns the first tapped document at once;
 * multiple mode collects checked ids in the adapter and returns them on the done action. Either
 * way the result is a HashSet of ids under one extra key with RESULT_OK. Each filter reloads
 * documents from the DAO and passes them to the adapter without a count map.
 */
package com.elvotia.core.edition.fields.complex.relation.countable;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import com.elvotia.core.R;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.dao.StructureFieldDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Structure;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.segunfamisa.icicle.Icicle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class RelationCountableSearchActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
    Long documentId;
    private List<Document> documents;
    private DocumentRelationCountableAdapter adapter;
    private boolean multiple;
    Long structureFieldId;
    private SearchView searchView;
    long[] structureIds;
    private List<Structure> structures;

    /**
     * Does nothing in multiple mode, since that selection lives in the adapter and is returned by
     * the done action.
     */
    public static void returnSingleDocument(final RelationCountableSearchActivity activity, final Document document) {
        if (!activity.multiple) {
            Intent intent = new Intent();
            HashSet<Long> documentIds = new HashSet(1);
            documentIds.add(document.getId());
            intent.putExtra("KEY_RELATION_COUNTABLE_SEARCH_ACTIVITY_DOCUMENTS_ID_RESULT", documentIds);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
    }

    /**
     * Runs a query on every call. The id set is kept, so checks made before filtering are still
     * returned. setDocuments already notifies, so the list is redrawn twice.
     */
    public void filter(final String query) {
        documents = DocumentDAO.getInstance().findSubmissionByStructuresFiltered(structures, query);
        adapter.setDocuments(documents, null);
        adapter.notifyDataSetChanged();
    }

    @Override protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent extras are read after this, so they replace any values restored here.
        Icicle.thaw(this, savedInstanceState);
        // Missing extras default to -1.
        documentId = getIntent().getLongExtra("KEY_RELATION_COUNTABLE_SEARCH_ACTIVITY_DOCUMENT_ID", -1L);
        structureFieldId = getIntent().getLongExtra("KEY_RELATION_COUNTABLE_SEARCH_ACTIVITY_STRUCTURE_FIELD_ID", -1L);
        structureIds = getIntent().getLongArrayExtra("KEY_RELATION_COUNTABLE_SEARCH_ACTIVITY_STRUCTURES_ID");

        setContentView(R.layout.activity_relation_countable_search);

        final Toolbar toolbar = findViewById(R.id.activity_relation_countable_search_toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.title_activity_search);
        }

        // Read once; it decides the adapter's mode and whether the done action shows.
        multiple = StructureFieldDAO.getInstance().findByPrimaryKey(structureFieldId).isMultiple();

        final RecyclerView recyclerView = findViewById(R.id.activity_relation_countable_relations_recycler_view);

        if (recyclerView != null) {
            // structures and adapter are set only when the recycler view is found, and filter
            // relies on both.
            structures = new ArrayList(structureIds.length);
            for (long structureId : structureIds) {
                Structure structure = StructureDAO.getInstance().findByPrimaryKey(structureId);
                structures.add(structure);
            }

            // The first list comes from the same query the filter uses, with empty text.
            documents = DocumentDAO.getInstance().findSubmissionByStructuresFiltered(structures, "");

            // Not editable, so the quantity controls are hidden. The checkbox then shows only in
            // multiple mode. Focus is enabled before setAdapter so that every holder receives it.
            adapter = new DocumentRelationCountableAdapter(this).setEditable(false).setSelectionable(true).setMultiple(multiple);

            adapter.enableDescendantFocus();
            adapter.setDocuments(documents, null);
            // Called on every card tap in both modes; returnSingleDocument ignores multiple mode.
            adapter.setSearchListener(document -> returnSingleDocument(RelationCountableSearchActivity.this, document));

            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
        }
    }

    @Override public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.activity_relation_countable_search, menu);

        final MenuItem searchMenuItem = menu.findItem(R.id.activity_relation_countable_search_action_search);
        // Expanded and un-iconified at once, so the search field is open when the screen appears.
        searchMenuItem.expandActionView();
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setOnQueryTextListener(this);
        searchView.setIconifiedByDefault(true);
        searchView.setFocusable(true);
        searchView.setIconified(false);
        searchMenuItem.setIcon(new IconDrawable(this, MaterialIcons.md_search).colorRes(android.R.color.darker_gray).actionBarSize());

        final MenuItem doneMenuItem = menu.findItem(R.id.activity_relation_countable_search_action_done);
        // The done action exists only in multiple mode.
        if (!multiple) {
            doneMenuItem.setVisible(false);
        } else {
            doneMenuItem.setIcon(new IconDrawable(this, MaterialIcons.md_check).colorRes(android.R.color.darker_gray).actionBarSize());
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(final MenuItem item) {
        final Intent intent;

        if (item.getItemId() == R.id.activity_relation_countable_search_action_done) {
            intent = new Intent();
            // The live set travels as a Serializable extra and may hold ids of documents hidden by
            // the current filter.
            intent.putExtra("KEY_RELATION_COUNTABLE_SEARCH_ACTIVITY_DOCUMENTS_ID_RESULT", adapter.getSelectedIds());

            setResult(Activity.RESULT_OK, intent);
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override protected void onPause() {
        super.onPause();

        if (searchView != null) {
            // Hides the keyboard when the screen loses the foreground, so it does not stay up over
            // the next screen.
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }
    }

    @Override public boolean onQueryTextChange(final String newText) {
        // Filters on every keystroke, not only on submit.
        filter(newText);

        return true;
    }

    @Override public boolean onQueryTextSubmit(final String query) {
        filter(query);

        return true;
    }

    @Override protected void onSaveInstanceState(final Bundle outState) {
        // Saved before super, so the fields are written into the same Bundle the framework saves.
        Icicle.freeze(this, outState);
        super.onSaveInstanceState(outState);
    }
}
