/*
 * Lists top-level structures, narrowed by the text in the filter box, and starts item creation for
 * the one the user taps. Filter edits, finished background tasks and screen creation each call
 * refreshList, which requeries through ensureDatabaseOpen, swaps the new cursor into the adapter
 * and chooses which views to show. When the unfiltered list holds exactly one structure, creation
 * starts on its own, at most once, guarded by autoCreateLaunched. Creation uses request code 1001,
 * and onActivityResult closes this screen when it returns.
 */
package com.elvotia.core.edition.structure;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import com.elvotia.core.R;
import com.elvotia.core.common.BaseActivity;
import com.elvotia.core.common.BgTasksService;
import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.common.helpers.KeyboardHelper;
import com.elvotia.core.customisation.CustomActions;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.model.Structure;

import java.io.Serializable;

public class SelectStructureActivity extends BaseActivity
{

	private ListView listView;
	private EditText  filterInput;
	private View      emptyView;
	private Button    updateButton;

	/**
	 * Id of the structure last picked, by tap or by the single-result shortcut; kept in the saved
	 * instance state.
	 */
	private Long structureId;

	/**
	 * Set before the automatic creation starts and saved under "auto_create_launched", so later
	 * refreshes or a recreated screen do not start a second creation.
	 */
	private boolean autoCreateLaunched = false;

	private CursorAdapter adapter = null;

	/**
	 * Text for dialog 1002, set by inform just before the dialog is shown; null shows an empty
	 * message.
	 */
	private String message;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A recreated screen keeps knowing that the automatic creation was already started.
		autoCreateLaunched = savedInstanceState != null && savedInstanceState.getBoolean("auto_create_launched", false);

		setContentView(R.layout.choose_form);

		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar2);
		if (toolbar != null)
		{
			setSupportActionBar(toolbar);

			// Show menu icon
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		emptyView = findViewById(android.R.id.empty);
		listView = (ListView) findViewById(R.id.mylist);
		filterInput = (EditText) findViewById(R.id.filter);
		filterInput.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Requeries on every edit, so the list follows the filter as each character is
				// typed.
				refreshList();
			}
		});
		updateButton = (Button) findViewById(R.id.update_structures);
		updateButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CustomActions.SYNCHRONIZATION.perform(SelectStructureActivity.this);
			}
		});

		adapter = new ListItemAdapter(this, null);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new ItemClickListener());

		refreshList();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		KeyboardHelper.hideKeyboard(this);
	}

	@Override
	protected void onDestroy()
	{
		if (adapter != null)
		{
			// changeCursor closes the cursor it replaces, so passing null releases the last query
			// result.
			adapter.changeCursor(null);
		}

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Finishes for any request and result code, a cancelled creation included, so returning
		// from creation never lands back on this list.
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.structures_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected Dialog onCreateDialog(final int id)
	{

		Dialog dialog;

		switch (id)
		{
		case 1002:
		{
			dialog = new AlertDialog.Builder(this, R.style.AppThemeAlertDialog)
					.setTitle(R.string.app_name)
					.setMessage(message == null ? "" : message)
					.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_question_circle).colorRes(R.color.app_icon_color).actionBarSize())
					.setCancelable(true)
					.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Starting this screen's own intent and finishing restarts it with no
							// saved state, so autoCreateLaunched begins false again.
							SelectStructureActivity.this.dismissDialog(id);
							SelectStructureActivity.this.startActivity(SelectStructureActivity.this.getIntent());
							SelectStructureActivity.this.finish();
						}
					})
					.create();

			break;
		}

		default:
			dialog = super.onCreateDialog(id);
			break;
		}


		return dialog;
	}

	@Override
	protected void onBackgroundTaskStopped(BgTasksService.TaskEnum taskId, BaseApplication.TaskStatus taskStatus, Serializable taskResult, String taskErrorCode, String taskErrorMessage)
	{
		super.onBackgroundTaskStopped(taskId, taskStatus, taskResult, taskErrorCode, taskErrorMessage);
		// Structures are updated by the synchronisation now, not by a background task: every task
		// is invalidated and the list requeried below.
		getApp().invalidateTask(taskId);
		refreshList();
	}

	/**
	 * Stores the message where onCreateDialog reads it when building dialog 1002.
	 */
	protected void inform(String errorMessage, BgTasksService.TaskEnum taskId)
	{
		message = errorMessage;
		showDialog(1002);
	}


	/**
	 * Runs a new top-level-structure query on each call, filtered by the current text, or by an
	 * empty string when the box or its text is missing; the caller owns the returned cursor.
	 */
	private Cursor ensureDatabaseOpen()
	{
		String filter = "";
		if (filterInput != null && filterInput.getText() != null)
		{
			filter = filterInput.getText().toString();
		}

		Cursor cursor = StructureDAO.getInstance().findTopLevelStructuresCursor(new String[0], filter, true);
		return cursor;

	}

	/**
	 * With an empty filter, no rows show only the empty view, one row hides the filter and
	 * triggers creation, and more rows show list and filter. Any typed filter keeps both visible,
	 * so a filter matching nothing can still be edited.
	 */
	private void refreshList()
	{

		Cursor cursor = ensureDatabaseOpen();
		adapter.changeCursor(cursor);
		adapter.notifyDataSetChanged();

		if (filterInput.getText().length() == 0)
		{
			if (cursor.getCount() == 0)
			{
				emptyView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				filterInput.setVisibility(View.GONE);
			} else
			{
				if (cursor.getCount() == 1)
				{
					emptyView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					filterInput.setVisibility(View.GONE);

					// The adapter hands out a Structure per position, so item 0 is the single
					// listed structure.
					Structure model = (Structure) adapter.getItem(0);

					//we got only one item, we redirect to the create activity
					structureId = model.getId();
					// Request code 1001; its result reaches onActivityResult, which finishes this
					// screen. Started only once, however often the list is refreshed.
					if (!autoCreateLaunched)
					{
						autoCreateLaunched = true;
						CustomActions.CREATE_ITEM.perform(SelectStructureActivity.this, 1001, structureId, model.getVersion());
					}
				} else
				{
					emptyView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					filterInput.setVisibility(View.VISIBLE);
				}
			}
		} else
		{
			emptyView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			filterInput.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Written on every save so the once-only guard survives rotation and process death;
		// onCreate reads it back.
		outState.putBoolean("auto_create_launched", autoCreateLaunched);
		if (structureId != null)
		{
			outState.putLong("structure_id", structureId);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// getLong yields 0 when no id was saved, so structureId becomes 0 rather than null in that
		// case.
		structureId = savedInstanceState.getLong("structure_id");
	}

	private class ItemClickListener implements android.widget.AdapterView.OnItemClickListener
	{

		@Override
		public void onItemClick(AdapterView<?> listView, View vew, int position, long id)
		{
			// Each row's tag holds its view holder, from which the bound Structure is read; a
			// holder without a structure makes the tap do nothing.
			ListItemAdapter.ViewHolder holder = (ListItemAdapter.ViewHolder) vew.getTag();
			Structure model = holder.getStructure();
			if (model != null)
			{
				structureId = model.getId();
				CustomActions.CREATE_ITEM.perform(SelectStructureActivity.this, 1001, structureId, model.getVersion());
			}

		}
	}
}
