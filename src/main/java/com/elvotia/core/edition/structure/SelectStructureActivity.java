package elvotia.com.core.ui;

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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import elvotia.com.core.BaseApplication;
import elvotia.com.core.BgTasksService;
import elvotia.com.core.R;
import elvotia.com.core.action.ActivityActions;
import elvotia.com.core.dao.StructureDAO;
import elvotia.com.core.dao.StructureFieldDAO;
import elvotia.com.core.model.Structure;
import elvotia.com.core.util.ImageLoader;
import elvotia.com.core.util.KeyboardHelper;

import java.io.Serializable;

/**
 * Lists top-level structures so the user can pick one to create an item from. When the filter is
 * empty and exactly one structure exists, creation starts at once without waiting for a tap.
 */
public class SelectStructureActivity extends BaseActivity
{

	private ListView listView;
	private EditText  filterInput;
	private View      emptyView;
	private Button    updateButton;

	private Long structureId;

	private CursorAdapter adapter = null;

	private String message;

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
				refreshList();
			}
		});
		updateButton = (Button) findViewById(R.id.update_structures);
		updateButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ActivityActions.SYNCHRONIZATION.perform(SelectStructureActivity.this);
			}
		});

		adapter = new ListItemAdapter(this, null);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new ItemClickListener());

		// The first query runs here, so with a single structure the creation screen opens straight
		// from onCreate.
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
			// changeCursor closes the cursor it replaces, so passing null releases the last
			// query's cursor.
			adapter.changeCursor(null);
		}

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Any result from the launched screen, success or cancel, closes this picker; the request
		// code is not checked.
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
							// The OK button relaunches this screen with its own intent and
							// finishes the current instance, so the query reruns from scratch.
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
		// Only the structure import reports success or error here. Every other task is still
		// invalidated and the list requeried below.
		if (taskId == BgTasksService.TaskEnum.IMPORT_STRUCTURES_TASK)
		{
			if (taskStatus == BaseApplication.TaskStatus.ERROR)
			{
				displayTaskError(taskErrorCode, taskErrorMessage);
			} else
			{
				if (taskStatus == BaseApplication.TaskStatus.COMPLETED)
				{

					success(getString(R.string.structures_updated));

				}

			}
		}
		getApp().invalidateTask(taskId);
		refreshList();
	}

	protected void inform(String errorMessage, BgTasksService.TaskEnum taskId)
	{
		// Stored before showDialog because onCreateDialog reads this field to build the message;
		// null shows as an empty message.
		message = errorMessage;
		if (taskId == BgTasksService.TaskEnum.IMPORT_STRUCTURES_TASK)
		{
			showDialog(1002);
		}
	}


	/**
	 * Builds a fresh cursor of top-level structures matching the filter text. A missing input or
	 * missing text gives the empty filter. The caller must hand the cursor to the adapter, which
	 * then owns it and closes it.
	 */
	private Cursor ensureDatabaseOpen()
	{
		String filter = "";
		if (filterInput != null && filterInput.getText() != null)
		{
			filter = filterInput.getText().toString();
		}

		Cursor cursor = StructureDAO.getInstance().findTopLevelStructuresCursor(filter);
		return cursor;

	}

	private void refreshList()
	{

		Cursor cursor = ensureDatabaseOpen();
		// The previous cursor is closed here by changeCursor.
		adapter.changeCursor(cursor);
		adapter.notifyDataSetChanged();

		// These rules apply only to an empty filter: 0 rows shows the empty view and hides the
		// filter, 1 row opens creation directly, and 2 or more show the list and filter. Once text
		// is typed, the list and filter stay visible even with 0 matches, so the filter can be
		// cleared.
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

					// Reads row 0 into a Structure through the adapter rather than through a bound
					// view, since no row may have been bound yet.
					Structure model = (Structure) adapter.getItem(0);

					//we got only one item, we redirect to the create activity
					structureId = model.getId();
					// Request code 1001; its result reaches onActivityResult, which finishes this
					// screen.
					ActivityActions.CREATE_ITEM.perform(SelectStructureActivity.this, 1001, structureId, model.getVersion());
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
		// Saved only once a structure was chosen.
		if (structureId != null)
		{
			outState.putLong("structure_id", structureId);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Bundle.getLong returns 0 when the key was never saved, so structureId becomes 0 rather
		// than null.
		structureId = savedInstanceState.getLong("structure_id");
	}

	/**
	 * Cursor adapter with a single row type; each row is turned into a Structure through
	 * StructureDAO.fromCursor.
	 */
	public class ListItemAdapter extends CursorAdapter
	{
		private class ViewHolder
		{
			ImageView icon;
			Structure structure;
			TextView  title;
			TextView  description;

			public ViewHolder(View row)
			{
				icon = (ImageView) row.findViewById(R.id.galaryRowImg);
				title = (TextView) row.findViewById(R.id.appTitle);
				description = (TextView) row.findViewById(R.id.appDesc);
			}
		}

		private final Context        context;
		private final LayoutInflater inflater;
		private       ImageLoader    imageLoader;

		private ListItemAdapter(Context context, Cursor cursor)
		{
			super(context, cursor);
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.context = context;
			this.imageLoader = new ImageLoader();
		}


		@Override
		public int getItemViewType(int position)
		{
			return 0;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			View convertView = inflater.inflate(R.layout.structure_row, null); //  we don't need a parent, just inflate the layout with no parent
			ViewHolder holder = new ViewHolder(convertView);
			convertView.setTag(holder);
			return convertView;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			// The holder was attached in newView; recycled rows reuse it and only their contents
			// change.
			ViewHolder holder = (ViewHolder) view.getTag();

			Structure model = StructureDAO.getInstance().fromCursor(cursor);
			// Kept on the holder so the click listener can read the structure without going back
			// to the cursor.
			holder.structure = model;

			imageLoader.displayImage(this.context, holder.icon, model.getId(), model.getIconName(), model.getIconUrl(), R.drawable.ic_action_paste, true);
			holder.title.setText(model.getName());

			// One field lookup runs per bind and repeats whenever a row scrolls back in. The label
			// reads count then text, e.g. 3 fields gives "3 " followed by the label_fields string.
			int flds = StructureFieldDAO.getInstance().findAllByStructureId(model.getId(), model.getVersion()).size();

			holder.description.setText(String.valueOf(flds) + " " + SelectStructureActivity.this.getString(R.string.label_fields));
		}

		@Override
		public Object getItem(int position)
		{
			// The base class returns the cursor already moved to this position.
			Cursor cursor = (Cursor) super.getItem(position);
			Structure model = StructureDAO.getInstance().fromCursor(cursor);
			return model;
		}
	}

	private class ItemClickListener implements android.widget.AdapterView.OnItemClickListener
	{

		@Override
		public void onItemClick(AdapterView<?> listView, View vew, int position, long id)
		{
			// A tap uses the structure stored by bindView; nothing is launched when that is null.
			ListItemAdapter.ViewHolder holder = (ListItemAdapter.ViewHolder) vew.getTag();
			Structure model = holder.structure;
			if (model != null)
			{
				structureId = model.getId();
				ActivityActions.CREATE_ITEM.perform(SelectStructureActivity.this, 1001, structureId, model.getVersion());
			}

		}
	}
}
