/*
 * Lets the user set prefill values on structure fields marked for autofill, one structure at a
 * time. populateStructureSpinner keeps only the structures that have at least one such field and
 * wires up the spinner. Each selection rebuilds the form from fresh field rows and keeps an
 * editable wrapper per field in fieldWrappers. The save menu item writes back the structure field
 * of every wrapper through StructureFieldDAO. Results of activities started from a field come back
 * through requestActivityResult and onActivityResult, and the selected structure id survives
 * recreation through the saved state bundle.
 */
package com.elvotia.core.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.elvotia.core.R;
import com.elvotia.core.common.BaseActivity;
import com.elvotia.core.common.BgTasksService;
import com.elvotia.core.common.DAConstants;
import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.dao.StructureFieldDAO;
import com.elvotia.core.data.model.Structure;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.edition.ActivityResultHandler;
import com.elvotia.core.edition.ActivityResultRequester;
import com.elvotia.core.edition.fields.StructureFieldWrapper;
import com.elvotia.core.edition.fields.StructureFieldWrapperFactory;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AutofillActivity extends BaseActivity  implements ActivityResultHandler {

  /**
   * Holds the field that last asked for an activity result. It receives the next result and is
   * then cleared, so only one request can be pending at a time.
   */
  private ActivityResultRequester activityResultRequester;
  private View filterArea;
  private ViewGroup container;
  private Spinner structureSpinner;
  private StructureSpinnerAdapter spinnerAdapter;
  /**
   * Rows of the currently selected structure, replaced on every selection whose query finds some.
   */
  List<StructureField> structureFields;
  /**
   * Wrappers shown in the container, in the order of structureFields, and only the editable ones.
   * The save action and the result handler both walk this list.
   */
  List<StructureFieldWrapper> fieldWrappers;

  private final AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      // Clears the form first so views from the previous structure never stay on screen. A null
      // structure at the position falls back to version 0 in the query. Each wrapper starts from
      // the field's stored prefill value and gets a DependentFieldListener. Wrappers the factory
      // can't build, or that aren't editable, are dropped, so they are neither shown nor saved.
      container.removeAllViews();
      long structureId = spinnerAdapter.getItemId(position);
      Structure structure = spinnerAdapter.getItem(position);
      int structureVersion = structure == null ? 0 : structure.getVersion();
      structureFields = StructureFieldDAO.getInstance().findAutofillByStructureIdAndVersion(structureId, structureVersion);
      if (!structureFields.isEmpty()) {
        fieldWrappers = new ArrayList<>();
        for (StructureField structureField : structureFields) {
          StructureFieldWrapper fieldWrapper = StructureFieldWrapperFactory.createStructureFieldWrapper(AutofillActivity.this, structureField, null, false, false, null, null);
          if (fieldWrapper != null && fieldWrapper.isEditable()) {
            fieldWrapper.setValue(structureField.getPrefillValue());
            fieldWrapper.setViewListener(new DependentFieldListener(AutofillActivity.this, structureField));
            fieldWrappers.add(fieldWrapper);
            container.addView(fieldWrapper.getView());
          }
        }
      }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
      // No implementation
    }
  };

  /**
   * Runs one autofill query per structure, then keeps only the structures with at least one
   * autofill field. When none qualify, the spinner gets no adapter, the filter area keeps its
   * layout visibility and the form stays empty.
   */
  private void populateStructureSpinner() {
    // We want the structures having at least one field that manage prefilling.
    List<Structure> allStructures = StructureDAO.getInstance().findAllStructures();
    List<Structure> autofillStructures = new ArrayList<>();
    for (Structure structure : allStructures) {
      if (!StructureFieldDAO.getInstance().findAutofillByStructureIdAndVersion(structure.getId(), structure.getVersion()).isEmpty()) {
        autofillStructures.add(structure);
      }
    }
    // possible to have no structure with autofillable fields
    if (!autofillStructures.isEmpty()) {
      spinnerAdapter = new StructureSpinnerAdapter(this, autofillStructures, false, false);
      // The listener is attached before the adapter, so the first selection the spinner reports
      // after getting its items reaches it and fills the form.
      structureSpinner.setOnItemSelectedListener(itemSelectedListener);
      structureSpinner.setAdapter(spinnerAdapter);
      filterArea.setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // A result for request code 2000 that carries a known field id and a text extra copies that
    // text into every wrapper whose field has that id. Any other result leaves the form as it is.
    if (intent != null && requestCode == 2000) {
      if (resultCode == Activity.RESULT_OK) {
        Long structureFieldId = intent.getLongExtra("KEY_MARKDOWN_ACTIVITY_STRUCTURE_FIELD_ID", DAConstants.UNKNOWN_ID);
        if (!DAConstants.UNKNOWN_ID.equals(structureFieldId)) {
          if (intent.hasExtra("KEY_MARKDOWN_ACTIVITY_TEXT")) {
            String markdownText = intent.getStringExtra("KEY_MARKDOWN_ACTIVITY_TEXT");
            for (StructureFieldWrapper fieldWrapper : fieldWrappers) {
              if (structureFieldId.equals(fieldWrapper.getStructureField().getId())) {
                fieldWrapper.setValue(markdownText);
              }
            }
          }
        }
      }
    }
    // Runs after the text handling above, so one result can update a wrapper and also reach the
    // pending requester. Clearing the requester makes it a one-shot receiver; the base class sees
    // the result only when no requester is pending.
    if (activityResultRequester != null) {
      activityResultRequester.processActivityResult(requestCode, resultCode, intent);
      activityResultRequester = null;
    } else {
      super.onActivityResult(requestCode, resultCode, intent);
    }
  }

  @Override
  protected void onBackgroundTaskStopped(BgTasksService.TaskEnum taskEnum, BaseApplication.TaskStatus taskStatus, Serializable returnValue, String errorMessage, String targetId) {
    super.onBackgroundTaskStopped(taskEnum, taskStatus, returnValue, errorMessage, targetId);
    // A finished background task may have changed structures, so the task is invalidated and the
    // spinner is rebuilt with a new adapter from a fresh query.
    getApp().invalidateTask(taskEnum);
    populateStructureSpinner();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_autofill);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar2);
    if (toolbar != null) {
      setSupportActionBar(toolbar);
      if (getSupportActionBar() != null) {
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.autofill_screen_title));
      }
    }
    filterArea = findViewById(R.id.filter_area);
    container = (ViewGroup) findViewById(R.id.container);
    structureSpinner = (Spinner) findViewById(R.id.structure_spinner);
    // The three views must be looked up before populating, because populateStructureSpinner and
    // the selection listener use filterArea, container and structureSpinner.
    populateStructureSpinner();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.activity_autofill_menu, menu);
    MenuItem saveItem = menu.findItem(R.id.activity_autofill_action_save);
    saveItem.setIcon(new IconDrawable(this, MaterialIcons.md_save).colorRes(R.color.app_icon_color).actionBarSize());
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.activity_autofill_action_save) {
      // Saving with no wrappers writes nothing and shows no message, yet the item is still
      // reported as handled. Each wrapper's field is written with its own update call.
      if (fieldWrappers != null && !fieldWrappers.isEmpty()) {
        for (StructureFieldWrapper fieldWrapper : fieldWrappers) {
          StructureFieldDAO.getInstance().update(fieldWrapper.getStructureField());
        }
        success(getString(R.string.prefill_saved_success));
      }
      return true;
    }
    else {
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    if (savedInstanceState != null) {
      // getLong returns 0 when the key is absent, so 0 means there is nothing to restore. The
      // selection is restored only if onCreate already built an adapter; for example, a saved id
      // of 42 selects the position that getStructurePosition(42) returns.
      long key = savedInstanceState.getLong("filter_key");
      if (key != 0) {
        if (spinnerAdapter != null) {
          structureSpinner.setSelection(spinnerAdapter.getStructurePosition(key));
        }
      }
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Stores the selected item id, which the selection listener also treats as the structure id
    // through getItemId.
    outState.putLong("filter_key", structureSpinner.getSelectedItemId());
  }

  @Override
  public void requestActivityResult(ActivityResultRequester resultRequester, int requestCode, Intent intent) {
    this.activityResultRequester = resultRequester;
    startActivityForResult(intent, requestCode);
  }

  @Override
  public Context getContext() {
    // The activity itself serves as the context for ActivityResultHandler callers.
    return this;
  }
}
