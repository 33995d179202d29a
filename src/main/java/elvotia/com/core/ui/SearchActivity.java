/*
 * Builds a search form for the newest version of one structure and hands the filled form to
 * SearchResultActivity. onCreate reads the structure id from the intent, loads that structure and
 * its searchable fields, and wraps each field in an editable, optional view. Changes to dependent
 * list fields flow through propagateRootListId. ensureDatabaseOpen then seeds root list ids for
 * dependent fields whose parent field is not on the page. fieldWrappers, which onCreate creates
 * only when the page_holder view is found, is shared by searching, state saving and restoring, and
 * result handling.
 */
package elvotia.com.core.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SearchEvent;

import elvotia.com.core.DAConstants;
import elvotia.com.core.R;
import elvotia.com.core.dao.StructureDAO;
import elvotia.com.core.dao.StructureFieldDAO;
import elvotia.com.core.model.Search;
import elvotia.com.core.model.Structure;
import elvotia.com.core.model.StructureField;
import elvotia.com.core.ui.fieldview.SFWrapperOnChangeListener;
import elvotia.com.core.ui.fieldview.StructureFieldSearchWrapperFactory;
import elvotia.com.core.ui.fieldview.StructureFieldWrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class SearchActivity extends BaseActivity implements ActivityResultHandler {

    public static final String STRUCTURE_ID = "structure_id";
    public static final String SERIALIZED_SEARCH = "serialized_search";
    private List<StructureField> searchableFields;
    private Structure structure;
    private ArrayList<StructureFieldWrapper> fieldWrappers;
    private ActivityResultRequester resultRequester;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar2);
        setSupportActionBar(myToolbar);

        //Display Title and BackButton
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Get the structure id from the intent
        long structureId = getIntent().getLongExtra(STRUCTURE_ID, DAConstants.UNKNOWN_ID);
        // Without a structure id nothing can be loaded, so the activity closes, and the return
        // keeps the lookups below from running.
        if (structureId == DAConstants.UNKNOWN_ID.longValue()) {
            finish();
            return;
        }

        // The highest version number is fetched first so that the fields and the structure are
        // loaded for the same version.
        int structureVersion = StructureDAO.getInstance().getMaxVersion(structureId);
        searchableFields = StructureFieldDAO.getInstance().findSearchableByStructureId(structureId, structureVersion);
        structure = StructureDAO.getInstance().findByIdAndVersion(structureId, structureVersion);
        getSupportActionBar().setTitle(structure.getName());

        // Set up the search button
        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        if (fab != null)
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    performSearch();
                }
            });

        LinearLayout holder = (LinearLayout) findViewById(R.id.page_holder);
        if (holder != null) {

            // Add the fields to the activity
            fieldWrappers = new ArrayList<StructureFieldWrapper>(searchableFields.size());

            for (StructureField structureField : searchableFields) {
                //no mandatory fields in search
                structureField.setRequired(false);
                structureField.setRequiredForSubmit(false);
                structureField.setReadOnly(false);
                StructureFieldWrapper wrap = StructureFieldSearchWrapperFactory.createStructureFieldWrapper(this, structureField, null, false, false, null);
                wrap.enableDisableView(wrap.getView(), true);
                // Every field starts empty; restoreState may fill values in later.
                wrap.setValue(null);
                wrap.setOnChangeListener(new SFWrapperOnChangeListener() {
                    @Override
                    public void onValueChanged(StructureFieldWrapper sfView, Object oldValue, Object newValue) {
                        // Only dependent list fields push their selection to child fields. The
                        // value is parsed from its string form, so "42" becomes 42L, while null
                        // clears the children.
                        if (sfView.getStructureField().isListType() && sfView.getStructureField().isDependent()) {
                            propagateRootListId(sfView.getStructureField(), newValue == null ? null : Long.parseLong(String.valueOf(newValue)));
                        }
                    }
                });
                fieldWrappers.add(wrap);
                holder.addView(wrap.getView());
            }
        }
        ensureDatabaseOpen();
    }

    private void ensureDatabaseOpen() {

        // Sets the rootListIds for the dependent list fields that do not depend on any other field on the page
        for (StructureFieldWrapper wrap : fieldWrappers) {
            // dependsOnField stays true only when the field names a parent and no wrapper on this
            // page holds that parent's id. Those fields never receive a root list id through a
            // change listener, so one is set here.
            if (wrap.getStructureField().isDependent()) {
                boolean dependsOnField = true;
                for (StructureFieldWrapper wrapWithDependents : fieldWrappers) {
                    if (wrap.getStructureField().getDependentFieldId() == null ||
                            wrap.getStructureField().getDependentFieldId().equals(wrapWithDependents.getStructureField().getId()))
                        dependsOnField = false;
                }

                if (dependsOnField) {
                    if (isFullOrphan(wrap.getStructureField())) {
                        wrap.setRootListId(findRootListId(wrap.getStructureField()));
                        Log.d("dep", wrap.getStructureField().getName() + " is fullOrphan");
                    } else Log.d("dep", wrap.getStructureField().getName() + " not fullOrphan");
                }
            }
        }
    }

    private boolean isFullOrphan(StructureField wrap) {
        StructureField field = StructureFieldDAO.getInstance().findByPrimaryKey(wrap.getDependentFieldId());
        // Walks up the parent chain. If the parent is dependent and searchable, the result is
        // false. If the parent is dependent but not searchable, the walk continues upward. At a
        // parent with no parent of its own, the result is true only if that parent is not
        // searchable. For C→B→A with neither A nor B searchable, the result is true; if A is
        // searchable, it is false.
        return field.getDependentFieldId() != null && field.isSearchable() ? false : field.getDependentFieldId() != null && !field.isSearchable() ? isFullOrphan(field) : !field.isSearchable();
    }


    private Long findRootListId(StructureField wrap) {

        Long result = null;
        if (wrap.getDependentFieldId() != null) {
            StructureField field = StructureFieldDAO.getInstance().findByPrimaryKey(wrap.getDependentFieldId());
            // Recurses until it reaches a field with no parent and returns that field's list id.
            // For C→B→A this gives A's list id. It returns null when the starting field has no
            // parent.
            result = field.getDependentFieldId() != null ? findRootListId(field) : field.getListId();
        }
        return result;
    }

    private void propagateRootListId(StructureField structureField, Long newValue) {

        // Direct children are the fields whose dependent_field_id column equals this field's id.
        List<StructureField> dependents = StructureFieldDAO.getInstance().findAllByField("dependent_field_id", String.valueOf(structureField.getId()), null);
        for (StructureField dependent : dependents) {
            if (dependent != null && dependent.isSearchable()) {
                for (StructureFieldWrapper wrap : fieldWrappers) {
                    if (dependent.getId().equals(wrap.getStructureField().getId())) {
                        // A cleared selection empties the child and resets its root to UNKNOWN_ID,
                        // then recurses so grandchildren are emptied too. A non-null selection
                        // updates only the direct child's root list id.
                        if (newValue == null) {
                            wrap.setValue(null);
                            wrap.setRootListId(DAConstants.UNKNOWN_ID);
                            propagateRootListId(dependent, null);
                        } else
                            wrap.setRootListId(newValue);
                    }
                }
            } else {
                if (dependent != null) {
                    // Non-searchable children have no wrapper, so the same value is passed through
                    // them to their own dependents. This lets a selection reach a searchable field
                    // that has hidden fields in between.
                    propagateRootListId(dependent, newValue);
                }
            }
        }
    }


    private void performSearch() {
        Search search = new Search(fieldWrappers);
        Intent searchResultIntent = new Intent(this, SearchResultActivity.class);
        try {
            // The search is serialized against searchableFields. If JSONException is thrown, the
            // stack trace is printed and the result activity still starts, without the search
            // extras.
            String serializedSearch = search.serialize(searchableFields).toString();
            searchResultIntent.putExtra(SERIALIZED_SEARCH, serializedSearch);
            searchResultIntent.putExtra(STRUCTURE_ID, structure.getId());

            Answers.getInstance().logSearch(new SearchEvent().putQuery(serializedSearch));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Request code 12 is not matched by the first two branches of onActivityResult.
        startActivityForResult(searchResultIntent, 12);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restoreState(savedInstanceState);
    }


    /**
     * Save the state of the field wrappers
     */
    public void saveState(Bundle outstate) {
        for (StructureFieldWrapper wrap : fieldWrappers) {
            // Each value is keyed by the field id as a string, which is the same key restoreState
            // reads.
            outstate.putString(String.valueOf(wrap.getStructureField().getId()), wrap.getValue());
        }
    }

    /**
     * Recreate the screen from the state saved in outstate
     */
    public void restoreState(Bundle outstate) {
        for (StructureFieldWrapper wrap : fieldWrappers) {
            String wrapValue = outstate.getString(String.valueOf(wrap.getStructureField().getId()));
            // Fields with no saved value keep the null value set in onCreate.
            if (wrapValue != null) {
                wrap.setValue(wrapValue);
            }
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void requestActivityResult(ActivityResultRequester resultRequester, int requestCode, Intent intent) {
        // Only one requester is held at a time. onActivityResult forwards a single result to it
        // and then clears it.
        this.resultRequester = resultRequester;
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 0 carries markdown text back for a field. Code 1001 passes RESULT_OK up to this
        // activity's caller and closes the search. Any other result goes to the pending requester
        // if there is one, otherwise to the default handling.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            handleBackgroundTaskIntent(data);
        } else if (requestCode == 1001 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        } else if (resultRequester != null) {
            resultRequester.processActivityResult(requestCode, resultCode, data);
            resultRequester = null;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Applies the returned markdown text to the matching structure field
     */
    private void handleBackgroundTaskIntent(Intent data) {
        if (data != null) {
            // A missing id extra yields UNKNOWN_ID, so the check below returns early.
            Long structureFieldId = data.getLongExtra("KEY_MARKDOWN_ACTIVITY_STRUCTURE_FIELD_ID", DAConstants.UNKNOWN_ID);
            // No point going further
            if (structureFieldId.equals(DAConstants.UNKNOWN_ID)) return;
            if (data.hasExtra("KEY_MARKDOWN_ACTIVITY_TEXT")) {
                String markdownText = data.getStringExtra("KEY_MARKDOWN_ACTIVITY_TEXT");
                // Find the structure field wrapper Id
                for (StructureFieldWrapper wrapper : fieldWrappers) {
                    // The text is applied to each wrapper whose field id matches.
                    if (structureFieldId.equals(wrapper.getStructureField().getId()))
                        wrapper.setValue(markdownText);
                }
            }
        }
    }

}
