/*
 * Lets the user edit and save the prefill values of autofill fields, one structure at a time. On
 * creation it loads the structures that have at least one autofill field into a spinner, or shows
 * the empty view and hides the filter area if there are none. Picking a structure rebuilds the
 * field views from wrappers whose listeners write each edit into the field's prefill value, and
 * the save button or menu action persists those fields through the field DAO. Structures are
 * reloaded whenever a background task stops, and results of activities started for a field
 * requester are routed back to that requester.
 */
package elvotia.com.core.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import elvotia.com.core.BaseApplication;
import elvotia.com.core.BgTasksService;
import elvotia.com.core.DAConstants;
import elvotia.com.core.R;
import elvotia.com.core.action.CommonActions;
import elvotia.com.core.dao.StructureDAO;
import elvotia.com.core.dao.StructureFieldDAO;
import elvotia.com.core.model.Structure;
import elvotia.com.core.model.StructureField;
import elvotia.com.core.ui.adapters.StructureSpinnerAdapter;
import elvotia.com.core.ui.fieldview.StructureFieldWrapper;
import elvotia.com.core.ui.fieldview.StructureFieldWrapperFactory;
import elvotia.com.core.ui.fieldview.StructureFieldWrapperListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Autofill/prefill edition
 *
 */
public class AutofillActivity extends BaseActivity implements ActivityResultHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(elvotia.com.core.R.layout.autofill);
		Toolbar toolbar = (Toolbar) findViewById(elvotia.com.core.R.id.toolbar2);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			if (getSupportActionBar()!=null) {
				getSupportActionBar().setDisplayShowTitleEnabled(true);
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle(getString(R.string.autofill_screen_title));
			}
		}

        filterArea = findViewById(R.id.filter_area);
        fieldContainer = (ViewGroup) findViewById(R.id.container);
        structureSpinner = (Spinner) findViewById(R.id.structure_spinner);
        noStructuresView = findViewById(R.id.no_structures);

        Button updateStructures = (Button) findViewById(R.id.update_structures);
        if (updateStructures != null) {
            updateStructures.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonActions.UPDATE_STRUCTURES.perform(AutofillActivity.this);
                }
            });
        }

        FloatingActionButton saveButton = (FloatingActionButton) findViewById(R.id.fab_save);
        if (saveButton != null) {
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ensureDatabaseOpen();
                }
            });
        }

        // Runs after the spinner, container and empty-state views are bound, because it fills and
        // toggles all of them.
        loadStructures();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_autofill_menu, menu);

        MenuItem save = menu.findItem(R.id.activity_autofill_action_save);
        save.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_save)
                .colorRes(R.color.darkgray)
                .actionBarSize());

        // The save item must be in the menu resource; findItem returns null otherwise and setIcon
        // would throw.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == R.id.activity_autofill_action_save) {
            // Same save path as the floating button, so both controls behave identically.
            ensureDatabaseOpen();
            handled = true;
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the id of the selected structure, not its position, so the selection survives a
        // reordered or updated list.
        outState.putLong(FILTER_KEY, structureSpinner.getSelectedItemId());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // A missing key reads as 0, which is treated as no saved selection; the adapter is
            // null when no structure had autofill fields, so nothing is restored then.
            long key = savedInstanceState.getLong(FILTER_KEY);
            if (key != 0 && structureAdapter != null) {
                structureSpinner.setSelection(structureAdapter.getStructurePosition(key));
            }
        }
    }

    /**
     * Activity result callback
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Request code 0 with an OK result carries edited markdown text: the field id extra
        // selects the wrapper, and the text becomes its value, which also reaches the prefill
        // value through the wrapper listener.
        if (data != null && requestCode == 0 && resultCode == RESULT_OK) {
            final Long structureFieldId = data.getLongExtra("KEY_MARKDOWN_ACTIVITY_STRUCTURE_FIELD_ID", DAConstants.UNKNOWN_ID);
            if (!structureFieldId.equals(DAConstants.UNKNOWN_ID) && data.hasExtra("KEY_MARKDOWN_ACTIVITY_TEXT")) {
                String markdownText = data.getStringExtra("KEY_MARKDOWN_ACTIVITY_TEXT");
                for (StructureFieldWrapper wrapper : this.fieldWrappers) {
                    if (structureFieldId.equals(wrapper.getStructureField().getId())) {
                        wrapper.setValue(markdownText);
                    }
                }
            }
        }

        // A requester registered through requestActivityResult gets every result once and is then
        // cleared, so a later result falls back to the base handler.
        if (this.pendingResultRequester != null) {
            this.pendingResultRequester.processActivityResult(requestCode, resultCode, data);
            this.pendingResultRequester = null;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * @see BaseActivity#onBackgroundTaskStopped(BgTasksService.TaskEnum, BaseApplication.TaskStatus, Serializable, String, String)
     */
    @Override
    protected void onBackgroundTaskStopped(BgTasksService.TaskEnum taskId, BaseApplication.TaskStatus taskStatus,
                                           Serializable taskResult, String taskErrorCode, String taskErrorMessage) {
        super.onBackgroundTaskStopped(taskId, taskStatus, taskResult, taskErrorCode, taskErrorMessage);
        if (taskId == BgTasksService.TaskEnum.IMPORT_STRUCTURES_TASK) {
            if (taskStatus == BaseApplication.TaskStatus.ERROR) {
                displayTaskError(taskErrorCode, taskErrorMessage);
            } else if (taskStatus == BaseApplication.TaskStatus.COMPLETED ) {
                success(getString(R.string.structures_updated));
            }
        }
        // The task is invalidated and the list reloaded for every stopped task, not only the
        // structure import, so the spinner reflects the current database after any background
        // work.
        getApp().invalidateTask(taskId);
        loadStructures();
    }

    /**
     * @see ActivityResultHandler#getContext()
     */
    @Override
    public Context getContext() {
        return this;
    }

    /**
     * @see ActivityResultHandler#requestActivityResult(ActivityResultRequester, int, Intent)
     */
    @Override
    public void requestActivityResult(ActivityResultRequester requester, int requestCode, Intent data) {
        // Only one requester is remembered; a second request before the first result replaces it.
        this.pendingResultRequester = requester;
        startActivityForResult(data, requestCode);
    }

    /**
     * Save database changes
     */
    private void ensureDatabaseOpen() {
        // Writes only the wrappers of the structure currently shown; nothing happens and no
        // message appears when no structure has been selected yet or it produced no editable
        // wrapper.
        if (this.fieldWrappers != null && !this.fieldWrappers.isEmpty()) {
            for (StructureFieldWrapper wrapper : this.fieldWrappers) {
                // Each wrapper's field already holds the edited prefill value set by its listener,
                // so updating the field persists the user's changes.
                StructureFieldDAO.getInstance().update(wrapper.getStructureField());
            }
            success(getString(R.string.prefill_saved_success));
        }
    }

    /**
     * Populate the spinner
     */
    private void loadStructures() {
        List<Structure> structures = findStructuresWithAutofill();
        if (structures.isEmpty()) {
            this.noStructuresView.setVisibility(View.VISIBLE);
            this.filterArea.setVisibility(View.GONE);
        } else {
            // The adapter is rebuilt on each load; setting it on the spinner triggers a selection
            // callback that builds the field views for the first structure.
            this.structureAdapter = new StructureSpinnerAdapter(this, structures, false, false);
            this.structureSpinner.setOnItemSelectedListener(this.structureSelectedListener);
            this.structureSpinner.setAdapter(this.structureAdapter);
            this.noStructuresView.setVisibility(View.GONE);
            this.filterArea.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Find all structures that have fields with autofill
     * @return  list of structures
     */
    private List<Structure> findStructuresWithAutofill() {
        // Issues one autofill query per structure, keeping a structure only if the query for its
        // own id and version returns at least one field.
        List<Structure> all = StructureDAO.getInstance().findAllStructures();
        List<Structure> withAutofill = new ArrayList<>();
        for (Structure structure : all) {
            List<StructureField> fields = StructureFieldDAO.getInstance().findAutofillByStructureId(structure.getId(), structure.getVersion());
            if (!fields.isEmpty()) {
                withAutofill.add(structure);
            }
        }
        return withAutofill;
    }

    /**
     * Autofill fields created for the selected structure when the spinner selection changes
     */
    private final AdapterView.OnItemSelectedListener structureSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Views from the previous structure are removed before new ones are added, so fields
            // never accumulate across selections.
            fieldContainer.removeAllViews();
            long structureId = structureAdapter.getItemId(position);
            Structure structure = (Structure) structureAdapter.getItem(position);
            // A null item falls back to version 0 for the field query.
            int version = (structure==null) ? 0 : structure.getVersion();
            autofillFields = StructureFieldDAO.getInstance().findAutofillByStructureId(structureId, version);
            // When the selected structure has no autofill fields the old wrapper list is left in
            // place, so a later save still writes those earlier fields.
            if (!autofillFields.isEmpty()) {
                createFieldWrappers();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

        private void createFieldWrappers() {
            // A fresh list replaces the previous one, so saving covers only the structure just
            // selected.
            fieldWrappers = new ArrayList<>();
            for (StructureField structureField : autofillFields) {
                StructureFieldWrapper structureFieldWrapper = StructureFieldWrapperFactory.createStructureFieldWrapper(AutofillActivity.this, structureField, null, false, false, null, null);
                // Wrappers that fail to build or are read-only get no view and are never saved.
                if (structureFieldWrapper != null && !structureFieldWrapper.isReadonly()) {
                    // The wrapper shows the stored prefill value before the listener is attached,
                    // so this initial value does not go through the listener.
                    structureFieldWrapper.setValue(structureField.getPrefillValue());
                    StructureFieldWrapperListener listener = new StructureFieldWrapperListener() {
                        @Override
                        public void onValueChanged(StructureFieldWrapper sfView, Object newValue) {
                            // The new value is cast to String, so every editable wrapper type must
                            // report its value as a String.
                            sfView.getStructureField().setPrefillValue((String) newValue);
                        }
                    };
                    structureFieldWrapper.setViewListener(listener);
                    fieldWrappers.add(structureFieldWrapper);
                    fieldContainer.addView(structureFieldWrapper.getView());
                }
            }
        }
    };

    /**
     * Bundle key under which the selected structure id is kept across recreation.
     */
    private static final String FILTER_KEY = "filter_key";

    /**
     * Activity that requested result via {@link #requestActivityResult(ActivityResultRequester, int, Intent)}
     */
    private ActivityResultRequester pendingResultRequester;

    /**
     * Selected structure
     */
    private Spinner structureSpinner;

    /**
     * The adapter for the structures
     */
    private StructureSpinnerAdapter structureAdapter;

    /**
     * Group of all field views
     */
    private ViewGroup fieldContainer;

    /**
     * The area that contains the filter, hidden if no structures with autofill are found
     *
     * @see #noStructuresView
     */
    private View filterArea;

    /**
     * The view displayed if no structure with autofill are found
     */
    private View noStructuresView;

    /**
     * The fields displayed in the activity
     */
    private List<StructureField> autofillFields;

    /**
     * List of created wrappers
     */
    private List<StructureFieldWrapper> fieldWrappers;

}
