/*
 * Lets the user pick which related structure to instantiate as a sub-document of a master
 * document. onCreate reads the field id, master id, grid flag and optional support position from
 * the intent, then refreshStructures loads the structures related to that field, narrowed by the
 * filter text, into the list adapter. Clicking a row looks up the structure relation that leads to
 * the clicked structure. In grid mode it hands off to GridModeHelper; otherwise it creates the
 * document and its relation to the master, records the new id and opens DocumentActivity for a
 * result. When any started activity returns, onActivityResult sends the collected ids back and
 * closes this screen.
 */
package com.elvotia.core.edition.structure;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.elvotia.core.R;
import com.elvotia.core.common.BaseActivity;
import com.elvotia.core.common.BgTasksService;
import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.data.dao.BaseDAO;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.DocumentRelationDAO;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.dao.StructureFieldRelationsDAO;
import com.elvotia.core.data.dao.StructureRelationDAO;
import com.elvotia.core.data.model.AbstractModel;
import com.elvotia.core.data.model.DocumentRelation;
import com.elvotia.core.data.model.Structure;
import com.elvotia.core.data.model.StructureFieldRelations;
import com.elvotia.core.data.model.StructureRelation;
import com.elvotia.core.edition.document.DocumentActivity;
import com.elvotia.core.edition.fields.complex.relation.gridview.GridModeHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SelectSubStructureActivity extends BaseActivity {

	/** Intent extra key holding the id of the structure field the sub-structures are related to. */
	public static final String STRUCTURE_FIELD_ID_KEY = "structure_field_id";
	
	/** Result extra key holding the ids of the created documents. */
	public static final String CREATED_ITEMS = "created_items";
	
	/** Intent extra key telling whether the request comes from the grid view or not. */
	public static final String GRID_MODE = "grid_mode";
	
	/**
	 * Id of the last clicked or auto-selected structure, null until one is chosen; it is saved and
	 * restored when the screen is recreated.
	 */
	private Long structureId;
	private ListView listView;
	private EditText filterField;
	private CursorAdapter adapter = null;
	private Long structureFieldId;
	/**
	 * Ids of the documents created here, as strings, returned under CREATED_ITEMS; the grid-mode
	 * path never adds to it.
	 */
	private ArrayList<String> createdItemIds;
	private long masterId;
	private long supportId;
	private boolean gridMode = false;
	/**
	 * True only when the intent carries all three of x, y and support_id; the new relation then
	 * gets this position and a support index.
	 */
	private boolean supportMode;
	private double posX;
	private double posY;
	/**
	 * Stops the single-result auto click from firing again when the list is re-queried after a
	 * filter edit, a background task or a recreation.
	 */
	private boolean autoCreateLaunched = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_sub_structure);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar2);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);        
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		createdItemIds = new ArrayList<String>();
		// A recreated screen keeps knowing that the automatic creation was already started.
		autoCreateLaunched = savedInstanceState != null && savedInstanceState.getBoolean("auto_create_launched", false);

		// -1 when the extra is missing; the value is boxed, and is used both in the structure
		// query and as the lookup key for field relations.
		structureFieldId = this.getIntent().getLongExtra(STRUCTURE_FIELD_ID_KEY, -1);
		masterId = this.getIntent().getLongExtra("master_id", -1);
		if(this.getIntent().getBooleanExtra(GRID_MODE, false)) {
			gridMode = true;
		}
		// If any of the three extras is missing, support mode stays off and posX, posY and
		// supportId keep their default of 0.
		if(this.getIntent().hasExtra("x") && this.getIntent().hasExtra("y") && this.getIntent().hasExtra("support_id")) {
			this.supportId = this.getIntent().getLongExtra("support_id", -1);
			this.posX = this.getIntent().getDoubleExtra("x", -1);
			this.posY = this.getIntent().getDoubleExtra("y", -1);
			this.supportMode = true;
		}
		
		listView = (ListView) findViewById(R.id.mylist);

		filterField = (EditText) findViewById(R.id.filter);
		// Every edit re-queries, including clearing the text, which brings back the empty-filter
		// visibility rules.
		filterField.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			@Override
			public void afterTextChanged(Editable s) {
				refreshStructures();
			}
		});

		// Submit to this the result of the query
		adapter = new ListItemAdapter(this, null);
		listView.setAdapter(adapter);

		// Create a sub-document of the clicked structure
		listView.setOnItemClickListener(new StructureClickListener());
		// The first query runs only after the adapter and click listener are set, because a single
		// result triggers performItemClick, which needs that listener.
		refreshStructures();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.structures_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		if (adapter != null) {
			// changeCursor closes the cursor it replaces, so passing null releases the last
			// query's cursor.
			adapter.changeCursor(null);
		}
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Bundle.getLong returns 0 when no id was saved, that is, when no structure had been
		// chosen yet.
		structureId = savedInstanceState.getLong("structure_id");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("auto_create_launched", autoCreateLaunched);
		if (structureId != null ) {
			outState.putLong("structure_id", structureId);
		}
	}

	/**
	 * Returns the ids of the created documents to the caller and closes this screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Intent resultIntent = new Intent();
		// The ArrayList is stored as a Serializable extra.
		resultIntent.putExtra(CREATED_ITEMS, this.createdItemIds);
		setResult(Activity.RESULT_OK, resultIntent);
		// Any returning result, whatever its request or result code, ends this screen with
		// RESULT_OK. The list is empty when no document was created here (e.g. in grid mode).
		finish();
	}

	@Override
	protected void onBackgroundTaskStopped(BgTasksService.TaskEnum task, BaseApplication.TaskStatus status, Serializable result, String title, String msg) {
		super.onBackgroundTaskStopped(task, status, result, title, msg);
		getApp().invalidateTask(task);
		// Re-queries after any background task ends. Automatic creation is only started once.
		refreshStructures();
	}
	
	private void refreshStructures() {
		// changeCursor closes the previous cursor, so each refresh leaves only the newest query
		// open.
		Cursor cursor = StructureDAO.getInstance().findRelatedStructuresCursor(filterField.getText().toString(), structureFieldId);
		adapter.changeCursor(cursor);
		adapter.notifyDataSetChanged();
		// Visibility depends on the row count only when the filter is empty; with filter text,
		// both views stay shown whatever the count.
		if (filterField.getText().length() == 0) {
			if (cursor.getCount() == 0) {
				// no elements to display
				listView.setVisibility(View.GONE);
				filterField.setVisibility(View.GONE);
			} else if (cursor.getCount() == 1) {
				// we have only one element to display
				listView.setVisibility(View.VISIBLE);
				filterField.setVisibility(View.GONE);
				Structure structure = (Structure) adapter.getItem(0);
				structureId = structure.getId();
				if (!autoCreateLaunched) {
					autoCreateLaunched = true;
					// The row's click links the new document to the master and records its id.
					listView.performItemClick(adapter.getView(0, null, listView), 0, adapter.getItemId(0));
				}
			} else {
				// more than one element to display
				listView.setVisibility(View.VISIBLE);
				filterField.setVisibility(View.VISIBLE);
			}
		} else {
			// due to the filter, we make the filter available and display the filtered element if any
			filterField.setVisibility(View.VISIBLE);
			listView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Turns a clicked structure row into a new sub-document linked to the master, or into a
	 * grid-mode hand-off.
	 */
	private class StructureClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The structure comes from the row view's holder tag, not from the position; the auto
			// click passes a view built by getView, so that tag is set.
			ListItemAdapter.ViewHolder holder = (ListItemAdapter.ViewHolder) view.getTag();
			Structure structure = holder.getStructure();

			if (structure != null) {
				structureId = structure.getId();
				ArrayList<StructureRelation> relations = new ArrayList<StructureRelation>();
				BaseDAO fieldRelationsDAO = StructureFieldRelationsDAO.getInstance();
				// Gets the relation links of this structure field, then loads each linked
				// StructureRelation by its primary key.
				List<StructureFieldRelations> listStructureFields = (List<StructureFieldRelations>) fieldRelationsDAO.findAllByField("structure_field_id", structureFieldId.toString(), null);
				for(StructureFieldRelations sfr : listStructureFields) {
					relations.add(StructureRelationDAO.getInstance().findByPrimaryKey(sfr.getRelationId()));
				}
				StructureRelation sr = null;
				// Keeps the relation whose detail structure is the clicked one; if several match,
				// the last one wins, and if none match, the click does nothing.
				for(StructureRelation relation : relations){
					if(relation.getDetailStructureId() == structureId){
						sr = relation;
					}
				}
				if(sr!=null) {
					if(gridMode) {
						// No document is created here and no id is recorded, so the result list
						// stays empty in grid mode.
						GridModeHelper.openNextSubDocument(SelectSubStructureActivity.this, masterId, structure.getId(), structure.getVersion(), sr);
					} else {
						AbstractModel createdItem = DocumentDAO.getInstance().createDocument(structure.getId(), structure.getVersion());
						DocumentRelation relation = new DocumentRelation(masterId, createdItem.getId(), sr.getId());
						if(supportMode) {
							relation.setX(posX);
							relation.setY(posY);
							relation.setSupportId(supportId);
							// Takes the next index for this support before the relation is stored.
							relation.setSupportIndex(DocumentRelationDAO.getInstance().getNextIndex(supportId));
						}
						// The relation is stored before its id is put into the DocumentActivity
						// intent below.
						DocumentRelationDAO.getInstance().create(relation);
						SelectSubStructureActivity.this.createdItemIds.add(createdItem.getId().toString());
						Intent intent = new Intent(SelectSubStructureActivity.this, DocumentActivity.class);
						intent.putExtra("DOCUMENT_RELATION_ID", relation.getId());
						intent.putExtra("IS_CREATE", true);
						intent.putExtra("doc_id", createdItem.getId());
						// Whatever this activity returns, onActivityResult sends back
						// createdItemIds and finishes this screen.
						SelectSubStructureActivity.this.startActivityForResult(intent, 4729);				
					}					
				}
			}
		}
	}
}
