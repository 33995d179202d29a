/*
 * Builds a search form for one structure and hands the filled-in form to SearchResultActivity.
 * onCreate loads the searchable fields of the structure's highest version, wraps each one in an
 * editable and optional search wrapper, and adds the wrappers to the page. When a dependent list
 * field changes, the new value spreads to the root list id of its searchable descendants. The
 * floating button turns the wrappers' values into a Search and starts the results screen with that
 * search and the structure id. The fieldWrappers list built in onCreate is shared by the change
 * listeners, the result handling and state save and restore, so all of these rely on onCreate
 * having got past its early finish.
 */
package com.elvotia.core.submissions.search;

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
import com.elvotia.air.api.models.DAAStructureFieldAccessRights;
import com.elvotia.air.api.models.DAAStructureFieldAccessRightsTypeConstant;
import com.elvotia.core.R;
import com.elvotia.core.common.BaseActivity;
import com.elvotia.core.common.DAConstants;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.dao.StructureFieldDAO;
import com.elvotia.core.data.model.Search;
import com.elvotia.core.data.model.Structure;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.edition.ActivityResultHandler;
import com.elvotia.core.edition.ActivityResultRequester;
import com.elvotia.core.edition.fields.SFWrapperOnChangeListener;
import com.elvotia.core.edition.fields.StructureFieldSearchWrapperFactory;
import com.elvotia.core.edition.fields.StructureFieldWrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import timber.log.Timber;

public class SearchActivity extends BaseActivity implements ActivityResultHandler {
  /**
   * SearchResultActivity reads both intent extras under these same keys.
   */
  public static final String STRUCTURE_ID = "structure_id";
  public static final String SERIALIZED_SEARCH = "serialized_search";
  private Structure structure;
  private List<StructureField> structureFields;
  /**
   * One wrapper per searchable field, in the order of structureFields.
   */
  private ArrayList<StructureFieldWrapper> fieldWrappers;
  /**
   * Holds the requester of the one pending result; it is cleared once that result is delivered.
   */
  private ActivityResultRequester activityResultRequester;

  /**
   * Either caught exception is only logged, and the results screen opens anyway. Extras put before
   * the throw stay on the intent, so a failure in serialize starts it with neither extra, while a
   * failure in the analytics call keeps both.
   */
  static void startSearchResults(SearchActivity searchActivity) {
    Search search = new Search(searchActivity.fieldWrappers);
    Intent intent = new Intent(searchActivity, SearchResultActivity.class);
    try {
      String s = search.serialize(searchActivity.structureFields).toString();
      intent.putExtra(SERIALIZED_SEARCH, s);
      intent.putExtra(STRUCTURE_ID, searchActivity.structure.getId());
      Answers.getInstance().logSearch(new SearchEvent().putQuery(s));
    } catch (JSONException e) {
      Timber.i(e);
    } catch (IllegalArgumentException e) {
      Timber.e(e, "Too long query to be answered...");
    }
    searchActivity.startActivity(intent);
  }

  /**
   * Climbs the dependent_field_id chain and returns false at the first searchable ancestor. It
   * returns true only when the chain ends at a top field (one with no parent) that is not
   * searchable. Example: C depends on B (not searchable), and B depends on A (top field): the
   * result is true if A is not searchable and false if it is. It expects a non-null parent id
   * whose record exists.
   */
  private boolean isFullOrphan(StructureField structureField) {
    StructureField parent = StructureFieldDAO.getInstance().findByPrimaryKey(structureField.getDependentFieldId());
    if (parent.getDependentFieldId() != null && parent.isSearchable()) {
      return false;
    } else if (parent.getDependentFieldId() != null && !parent.isSearchable()) {
      return isFullOrphan(parent);
    } else if(!parent.isSearchable()) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns the list id of the top ancestor, the first one with no dependent_field_id. Example:
   * for C depends on B depends on A, it returns A's list id. It returns null when the field itself
   * has no parent.
   */
  private Long findRootListId(StructureField structureField) {

    if(structureField.getDependentFieldId() != null) {
      StructureField parent = StructureFieldDAO.getInstance().findByPrimaryKey(structureField.getDependentFieldId());
      if(parent.getDependentFieldId() != null) {
          return findRootListId(parent);
      } else {
          return parent.getListId();
      }
    }
    return null;
  }

  /**
   * Finds the fields whose dependent_field_id is this field's id. A searchable child with a
   * wrapper gets rootListId; if rootListId is null, its value is also cleared, its root becomes
   * UNKNOWN_ID and the clearing goes on down from it. A non-null root is set on that child only,
   * with no further recursion. A non-searchable child has no wrapper, so the recursion passes
   * through it with the same rootListId to reach searchable descendants.
   */
  private void updateDependentFields(StructureField structureField, Long rootListId) {
    List<StructureField> dependentFields = StructureFieldDAO.getInstance().findAllByField("dependent_field_id", String.valueOf(structureField.getId()), null);
    for (StructureField dependentField : dependentFields) {
      if(dependentField != null && dependentField.isSearchable()) {
        for (StructureFieldWrapper fieldWrapper : fieldWrappers) {
          if (dependentField.getId().equals(fieldWrapper.getStructureField().getId())) {
            if(rootListId == null) {
              fieldWrapper.setValue(null);
              fieldWrapper.setRootListId(DAConstants.UNKNOWN_ID);
              updateDependentFields(dependentField, null);
            } else {
              fieldWrapper.setRootListId(rootListId);
            }
          }
        }
      } else if(dependentField != null){
        updateDependentFields(dependentField, rootListId);
      }
    }
  }

  /**
   * A request 2000 or 101 whose result is not RESULT_OK falls to the last branch, like any other
   * request code.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 2000 && resultCode == RESULT_OK) {
      if(data != null) {
        Long structureFieldId = data.getLongExtra("KEY_MARKDOWN_ACTIVITY_STRUCTURE_FIELD_ID", DAConstants.UNKNOWN_ID);
        // An UNKNOWN_ID field id means the extra was absent; the text extra must also be present
        // before any wrapper is touched.
        if(!DAConstants.UNKNOWN_ID.equals(structureFieldId) && data.hasExtra("KEY_MARKDOWN_ACTIVITY_TEXT")) {
          String markdownValue = data.getStringExtra("KEY_MARKDOWN_ACTIVITY_TEXT");

          for (StructureFieldWrapper fieldWrapper : fieldWrappers) {
            if(structureFieldId.equals(fieldWrapper.getStructureField().getId())) {
              fieldWrapper.setValue(markdownValue);
            }
          }

        }
      }
    } else if(requestCode == 101 && resultCode == RESULT_OK) {
      // A successful result for request 101 closes this form too and passes RESULT_OK back.
      setResult(RESULT_OK);
      finish();
    } else {
      if (activityResultRequester != null) {
        activityResultRequester.processActivityResult(requestCode, resultCode, data);
        // Cleared so a requester handles exactly one result.
        activityResultRequester = null;
      } else {
        super.onActivityResult(requestCode, resultCode, data);
      }
    }
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_search);
    setSupportActionBar((Toolbar) findViewById(R.id.toolbar2));
    getSupportActionBar().setDisplayShowTitleEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    Intent i = getIntent();

    long id = i.getLongExtra(STRUCTURE_ID, DAConstants.UNKNOWN_ID);

    // The fields and the structure are both read at this highest version.
    int maxVersion = StructureDAO.getInstance().getMaxVersion(id);
    structureFields = StructureFieldDAO.getInstance().findSearchableByStructureId(id, maxVersion);
    structure = StructureDAO.getInstance().findByIdAndVersion(id, maxVersion);

    // The lookups run before the id check. Finishing and returning skips the whole setup when the
    // id is missing, there are no searchable fields, or the structure row is missing.
    if (id == DAConstants.UNKNOWN_ID || structureFields.isEmpty() || structure == null) {
      finish();
      return;
    }

    getSupportActionBar().setTitle(structure.getName());

    FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
    if (fab != null) {
      fab.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          startSearchResults(SearchActivity.this);
        }
      });
    }

    LinearLayout insertPoint = (LinearLayout) findViewById(R.id.page_holder);
    if (insertPoint != null) {
      fieldWrappers = new ArrayList<>(structureFields.size());
      for (StructureField field : structureFields) {

        // The loaded field object gets new access rights built from the constants true, true and
        // false before its wrapper is created.
        field.setAccessRights(new DAAStructureFieldAccessRights(new DAAStructureFieldAccessRightsTypeConstant(true),
            new DAAStructureFieldAccessRightsTypeConstant(true),
            new DAAStructureFieldAccessRightsTypeConstant(false)));

        StructureFieldWrapper handler = StructureFieldSearchWrapperFactory.createStructureFieldWrapper(this, field,
            null, false, false, null);

        // Search inputs are never required, stay editable and start empty.
        handler.setRequiredForSubmit(Boolean.FALSE);
        handler.setForceReadOnly(false);
        handler.enableDisableView(handler.getView(), true);
        handler.setValue(null);
        handler.setOnChangeListener(
            new SFWrapperOnChangeListener() {

              @Override public void onValueChanged(StructureFieldWrapper wrapper, Object pOldValue, Object pNewValue) {
                // Only dependent list fields spread their value. The new value is parsed through
                // its string form into a long, for example "42" becomes 42L, and null clears the
                // descendants instead.
                if(wrapper.getStructureField().isListType() && wrapper.getStructureField().isDependent()) {
                  updateDependentFields(wrapper.getStructureField(), pNewValue == null ? null : Long.valueOf(Long.parseLong(String.valueOf(pNewValue))));
                }
              }
            }
        );
        fieldWrappers.add(handler);

        insertPoint.addView(handler.getView());
      }
    }

    // noMatchFound stays true only when the field has a parent id that no wrapper has, meaning the
    // parent is not on the form. If no ancestor at all is searchable, no form field sets this
    // wrapper's root, so it is set once here from the top ancestor.
    for (StructureFieldWrapper fieldWrapper : fieldWrappers) {
      if(fieldWrapper.getStructureField().isDependent()) {
        boolean noMatchFound = true;
        for (StructureFieldWrapper insideFieldWrapper : fieldWrappers) {
          if (fieldWrapper.getStructureField().getDependentFieldId() == null ||  fieldWrapper.getStructureField().getDependentFieldId().equals(insideFieldWrapper.getStructureField().getId())){
            noMatchFound = false;
          }
        }
        if(noMatchFound){
          if(isFullOrphan(fieldWrapper.getStructureField())) {
            Long rootListId = findRootListId(fieldWrapper.getStructureField());
            fieldWrapper.setRootListId(rootListId);
            Log.d("dep", fieldWrapper.getStructureField().getName() + " is fullOrphan");
          } else {
            Log.d("dep", fieldWrapper.getStructureField().getName() + " not fullOrphan");
          }
        }
      }
    }
  }

  @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    restoreState(savedInstanceState);
  }

  /**
   * Each wrapper's current string value is saved under its field id as a string key.
   */
  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    saveState(outState);
  }

  /**
   * Only one requester is held, so a second request before the first result replaces it.
   */
  @Override public void requestActivityResult(ActivityResultRequester requester, int requestCode, Intent intent) {
    activityResultRequester = requester;
    startActivityForResult(intent, requestCode);
  }

  /**
   * Only non-null saved strings are applied, so a field with no saved entry keeps the null set in
   * onCreate.
   */
  public void restoreState(Bundle savedInstanceState) {
    for (StructureFieldWrapper fieldHandler : fieldWrappers) {
      String stringValue = savedInstanceState.getString(String.valueOf(fieldHandler.getStructureField().getId()));
      if(stringValue != null) {
          fieldHandler.setValue(stringValue);
      }
    }
  }

  public void saveState(Bundle outState) {
    for (StructureFieldWrapper fieldHandler : fieldWrappers) {

        outState.putString(String.valueOf(fieldHandler.getStructureField().getId()), fieldHandler.getValue());
    }
  }

  /**
   * The activity itself serves as the context for ActivityResultHandler callers.
   */
  @Override public Context getContext() {
    return SearchActivity.this;
  }
}
