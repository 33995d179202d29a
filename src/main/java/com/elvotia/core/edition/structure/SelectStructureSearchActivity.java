/*
 * Lists structures the user can search, or, when the intent carries a positive "sf_id", the
 * structures related to that field, and opens the search screen for the one tapped. onResume and
 * every filter edit call refreshList, which requeries through ensureDatabaseOpen, hands the cursor
 * to the inner ListItemAdapter and sets which views are visible. The adapter turns each row into a
 * Structure that the click listener reads back from the row's view holder. Taps start the search
 * with request code SELECT_DOC, and an OK result closes this screen.
 */
package com.elvotia.core.edition.structure;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvotia.core.R;
import com.elvotia.core.common.BaseActivity;
import com.elvotia.core.common.helpers.KeyboardHelper;
import com.elvotia.core.customisation.CustomActions;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.dao.StructureFieldDAO;
import com.elvotia.core.data.model.Structure;
import com.elvotia.core.submissions.search.SearchActivity;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.squareup.picasso.Picasso;

/**
 * This is the structure selection screen, you can click on a structure and start a search on that structure
 */
public class SelectStructureSearchActivity extends BaseActivity
{

	public static final String ALLOWED_STRUCTURES = "allowed_structures_id";

	private ListView listView;
	private EditText filterInput;
	private View     emptyView;
	private Button   updateButton;

	private Long structureId;

	private CursorAdapter adapter = null;
	/**
	 * Read from the "sf_id" extra, -1 when absent; a positive value switches both the query and
	 * the row enabling to related-structure mode.
	 */
	private long parentFieldId;

	private String           message;

	/**
	 * Request code for searches started from a tap; only an OK result for this code finishes the
	 * screen.
	 */
	public static final int SELECT_DOC = 1001;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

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

		// Example: sf_id 42 lists structures related to field 42; no extra gives -1 and the
		// searchable list.
		parentFieldId = getIntent().getLongExtra("sf_id", -1);


		emptyView = findViewById(android.R.id.empty);
		listView = (ListView) findViewById(R.id.mylist);

		filterInput = (EditText) findViewById(R.id.filter);
		filterInput.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{}

			@Override
			public void afterTextChanged(Editable s)
			{refreshList();}
		});

		updateButton = (Button) findViewById(R.id.update_structures);
		updateButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CustomActions.SYNCHRONIZATION.perform(SelectStructureSearchActivity.this);
			}
		});

		adapter = new ListItemAdapter(this, null);
		listView.setAdapter(adapter);
		// No query yet; onResume runs next and performs the first refresh.
		listView.setOnItemClickListener(new SearchItemClickListener());
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Requeried on every return to the screen, so data changed while it was hidden shows up.
		refreshList();
		KeyboardHelper.hideKeyboard(this);
	}

	@Override
	protected void onDestroy()
	{
		if (adapter != null)
		{
			adapter.changeCursor(null);
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.structures_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		// Other request codes and cancelled searches go to the base class and leave the list open.
		if (requestCode == SELECT_DOC && resultCode == Activity.RESULT_OK)
		{
			finish();
		} else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id)
	{

		Dialog dialog;

		switch (id)
		{
		case 1002:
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
							SelectStructureSearchActivity.this.dismissDialog(id);
							// Restarts this screen with its original intent, so the list is built
							// again from scratch.
							SelectStructureSearchActivity.this.startActivity(SelectStructureSearchActivity.this.getIntent());
							SelectStructureSearchActivity.this.finish();
						}
					})
					.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}


	/**
	 * Runs a new query on each call: related structures of parentFieldId when positive, otherwise
	 * searchable structures, both filtered by the current text; the caller owns the returned
	 * cursor.
	 */
	private Cursor ensureDatabaseOpen()
	{
		String filter = "";
		if (filterInput != null && filterInput.getText() != null)
		{
			filter = filterInput.getText().toString();
		}

		Cursor cursor;

		if (parentFieldId > 0)
		{
			cursor = StructureDAO.getInstance().findRelatedStructuresCursor(filter, parentFieldId);
		} else
		{
			cursor = StructureDAO.getInstance().findSearchableAsCursor(filter, true);
		}
		return cursor;

	}

	private void refreshList()
	{

		Cursor cursor = ensureDatabaseOpen();
		adapter.changeCursor(cursor);
		adapter.notifyDataSetChanged();

		// With an empty filter, no rows show only the empty view; a typed filter always keeps list
		// and filter box visible.
		if (filterInput.getText().length() == 0)
		{
			if (cursor.getCount() == 0)
			{
				emptyView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				filterInput.setVisibility(View.GONE);
			} else
			{
				// The shortcut needs parentFieldId to be exactly 0; any other value, the -1
				// default included, shows the list even for a single row.
				if (cursor.getCount() == 1 && parentFieldId == 0)
				{
					emptyView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					filterInput.setVisibility(View.GONE);

					Structure model = (Structure) adapter.getItem(0);
					//we got only one item, we redirect to the search activity
					structureId = model.getId();
					Intent intent = new Intent(this, SearchActivity.class);
					intent.putExtra("structure_id", structureId);
					// Started without a result request and followed by finish, so going back from
					// the search skips this screen.
					startActivity(intent);
					finish();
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
		if (structureId != null)
		{
			outState.putLong("structure_id", structureId);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		structureId = savedInstanceState.getLong("structure_id");
	}

	public class ListItemAdapter extends CursorAdapter
	{
		/**
		 * Caches the row's views and the Structure last bound to it, which the click listener
		 * reads.
		 */
		private class SearchItemViewHolder
		{
			ImageView icon;
			Structure structure;
			TextView  title;
			TextView  description;

			public SearchItemViewHolder(View row)
			{
				icon = (ImageView) row.findViewById(R.id.galaryRowImg);
				title = (TextView) row.findViewById(R.id.appTitle);
				description = (TextView) row.findViewById(R.id.appDesc);
			}
		}

		private final Context        context;
		private final LayoutInflater inflater;

		ListItemAdapter(Context context, Cursor cursor)
		{
			super(context, cursor);
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.context = context;
		}


		@Override
		public int getItemViewType(int position)
		{
			return 0;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			// Inflated without a parent; the holder is made once per new view and kept as its tag
			// for bindView to reuse.
			View convertView = inflater.inflate(R.layout.structure_row, null); //  we don't need a parent, just inflate the layout with no parent
			SearchItemViewHolder holder = new SearchItemViewHolder(convertView);
			convertView.setTag(holder);
			return convertView;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			SearchItemViewHolder holder = (SearchItemViewHolder) view.getTag();

			// CursorAdapter has already moved the cursor to the bound position, so this converts
			// that row.
			Structure model = StructureDAO.getInstance().fromCursor(cursor);
			holder.structure = model;

			Picasso.with(this.context).load(model.getIconUrl()).placeholder(R.drawable.ic_action_paste).into(holder.icon);
			holder.title.setText(model.getName());

			// Runs a field query per bound row for this id and version; with 5 fields the text
			// reads "5 " followed by the label_fields string.
			int flds = StructureFieldDAO.getInstance().findAllByStructureIdAndVersion(model.getId(), model.getVersion()).size();
			holder.description.setText(String.valueOf(flds) + " " + SelectStructureSearchActivity.this.getString(R.string.label_fields));

			// Rows are recycled, so each is re-enabled before the checks below; related mode
			// disables every row, the searchable list only top-level structures.
			view.setEnabled(true);
			if (parentFieldId > 0)
			{
				disableRow(view, holder);
			} else
			{
				if (model.isTopLevel())
				{
					disableRow(view, holder);
				}
			}
		}

		@Override
		public Object getItem(int position)
		{
			// super.getItem returns the cursor moved to position; converting it makes getItem
			// yield a Structure, which refreshList relies on when casting item 0.
			Cursor cursor = (Cursor) super.getItem(position);
			Structure model = StructureDAO.getInstance().fromCursor(cursor);
			return model;
		}


		private void disableRow(View row, SearchItemViewHolder holder)
		{
			row.setClickable(false);
			row.setEnabled(false);
			holder.title.setAlpha(1f);
			holder.icon.setAlpha(1f);
			holder.description.setAlpha(1f);
		}
	}

	private class SearchItemClickListener implements android.widget.AdapterView.OnItemClickListener
	{

		@Override
		public void onItemClick(AdapterView<?> listView, View vew, int position, long id)
		{
			// The structure was stored in the holder by bindView; a holder without one makes the
			// tap do nothing.
			ListItemAdapter.SearchItemViewHolder holder = (ListItemAdapter.SearchItemViewHolder) vew.getTag();
			Structure model = holder.structure;
			if (model != null)
			{
				structureId = model.getId();

				Intent intent = new Intent(SelectStructureSearchActivity.this, SearchActivity.class);
				intent.putExtra("structure_id", structureId);
				// Started for a result so onActivityResult can close this screen when the search
				// returns OK.
				startActivityForResult(intent, SELECT_DOC);
			}
		}
	}
}
