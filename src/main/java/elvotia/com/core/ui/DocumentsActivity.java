/*
 * Shows the user's local documents as a list page and, when Google Play services is available, a
 * map page in a ViewPager, and refreshes both from one filtered database cursor. Status and
 * structure filters live in two maps: restoreFilters fills them in onResume, the filter dialog
 * edits them, and saveFilters writes them back in onPause. getCursor turns those maps and the
 * current search text into a WHERE clause. Broadcast intents, background-task results, search
 * input and fragment callbacks all lead to refreshEveryFragments, which rebuilds the cursor,
 * updates the title count and hands the rows to each page. The menu switches the list view mode,
 * marks saved documents for upload, opens the filter dialog and starts an import. A warning dialog
 * reports migrated documents that still need checking.
 */
package elvotia.com.core.ui;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.joanzapata.iconify.widget.IconTextView;

import elvotia.com.core.BaseApplication;
import elvotia.com.core.BgTasksService;
import elvotia.com.core.PictBaseApplication;
import elvotia.com.core.R;
import elvotia.com.core.action.ActivityActions;
import elvotia.com.core.action.CommonActions;
import elvotia.com.core.dao.DAOException;
import elvotia.com.core.dao.DocumentDAO;
import elvotia.com.core.dao.StructureDAO;
import elvotia.com.core.model.Document;
import elvotia.com.core.model.Structure;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.ui.filter.ItemFilter;
import elvotia.com.core.ui.fragment.DocMapFragment;
import elvotia.com.core.ui.fragment.UserDocumentsFragment;
import elvotia.com.core.util.DocumentHelper;
import elvotia.com.core.util.ImageLoader;
import elvotia.com.core.util.NetworkHelper;
import elvotia.com.core.util.PictbaseDB;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Documents page
 */
public class DocumentsActivity extends BaseActivity
		implements ActionBar.TabListener, SearchView.OnQueryTextListener, DocMapFragment.OnActivityListener, UserDocumentsFragment.OnActivityListener {
	public static final int EDIT_DOCUMENT_REQUEST_CODE = 10;

	/**
	 * Cleared in setupViewPager when Play services is unavailable. The pager adapter reads it on
	 * every getCount and getPageWidth call, so it decides whether a map page exists at all.
	 */
	private boolean mapEnabled = true;
	private DocumentsPagerAdapter pagerAdapter;

	/**
	 * Ids waiting for confirmation in dialog 101. deleteItem sets it, and the dialog's yes button
	 * reads it at click time.
	 */
	private List<Long> pendingDeleteIds;
	/**
	 * Current search text from the SearchView. It stays null until the user types, and getCursor
	 * treats null or empty as no search.
	 */
	private String searchQuery;
	/**
	 * True while the page was opened with a structure id extra. While it is set, saveFilters does
	 * not persist the current tab, so a tab forced by the intent does not become the user's
	 * default.
	 */
	private boolean fromMyItemsIntent = false;
	private MenuItem viewModeItem = null;
	private Settings settings;
	private ViewPager viewPager = null;
	/**
	 * Keyed by status index (position in the document_status array and in statusByCode). True
	 * keeps that status and false excludes it; an empty map adds no status clause.
	 */
	private HashMap<Long, Boolean> statusFilter = new HashMap<>();
	/**
	 * Keyed by structure id, with the same true/false meaning as statusFilter. An empty map adds
	 * no structure clause.
	 */
	private HashMap<Long, Boolean> structureFilter = new HashMap<>();
	/**
	 * Kept so showConflictWarning can dismiss an earlier warning before showing a new one, which
	 * stops repeated calls from stacking dialogs.
	 */
	private AlertDialog conflictDialog;
	private Button searchButton;

	/**
	 * Handles the actions registered in addLocalIntentFilters. Update, sync-done and upload
	 * actions reload both pages, a syncing action only shows a message, and a conflict action
	 * re-runs the conflict check.
	 */
	@Override
	protected void handleLocalIntentAction(Intent intent) {
		if (intent != null && intent.getAction() != null) {
			final String action = intent.getAction();
			if ("com.elvotia.pictbase.intent.DOCUMENT_UPDATE".equals(action)) {
				refreshEveryFragments();
			} else if ("com.elvotia.pictbase.intent.CONTEXT_SYNCED".equals(action)) {
				refreshEveryFragments();
			} else if ("com.elvotia.pictbase.intent.CONTEXT_SYNCING".equals(action)) {
				inform(getString(R.string.context_syncing));
			} else if ("com.elvotia.pictbase.intent.DOCUMENT_UPLOADED".equals(action)) {
				refreshEveryFragments();
			} else if ("com.elvotia.pictbase.intent.DOCUMENTS_CONFLICT".equals(action)) {
				showConflictWarning();
			}
		}
	}

	/**
	 * Registers the five actions handled by handleLocalIntentAction. An action added there must
	 * also be listed here to be delivered.
	 */
	@Override
	protected void addLocalIntentFilters(List<IntentFilter> intentFilters) {
		if (intentFilters != null) {
			intentFilters.add(new IntentFilter("com.elvotia.pictbase.intent.DOCUMENT_UPDATE"));
			intentFilters.add(new IntentFilter("com.elvotia.pictbase.intent.DOCUMENT_UPLOADED"));   //document uploaded
			intentFilters.add(new IntentFilter("com.elvotia.pictbase.intent.CONTEXT_SYNCED"));
			intentFilters.add(new IntentFilter("com.elvotia.pictbase.intent.CONTEXT_SYNCING"));
			intentFilters.add(new IntentFilter("com.elvotia.pictbase.intent.DOCUMENTS_CONFLICT"));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupViews(savedInstanceState);
	}

	/**
	 * Builds the toolbar, the advanced-search button and the pager. onConfigurationChanged calls
	 * it again with a null bundle, which makes setupViewPager create fresh fragments.
	 */
	private void setupViews(final Bundle savedInstanceState) {
		setContentView(R.layout.documents);

		final Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar2);
		if (myToolbar != null) {
			setSupportActionBar(myToolbar);

			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		settings = getApp().getSettings();
		this.viewPager = (ViewPager) findViewById(R.id.viewPager);

		this.searchButton = (Button) findViewById(R.id.advanced_search);
		// The button is shown only while the search action view is expanded (see
		// onCreateOptionsMenu). It needs a network connection, hides itself and starts the SEARCH
		// action with a single null argument.
		this.searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (NetworkHelper.isConnected(DocumentsActivity.this)) {
					searchButton.setVisibility(View.GONE);

					ActivityActions.SEARCH.perform(DocumentsActivity.this, new Object[]{null});
				} else {
					alert(getString(R.string.no_network));
				}
			}
		});

		setupViewPager(savedInstanceState);
	}

	/**
	 * Chooses between one page (list only, tabs hidden) and two pages (list and map) depending on
	 * Play services. When a saved bundle is given, fragments stored by onSaveInstanceState are
	 * reused so they are not duplicated after recreation.
	 */
	private void setupViewPager(final Bundle savedInstanceState) {
		final TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);

		GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
		try {
			if (googleApiAvailability.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) {
				mapEnabled = false;
				List<Fragment> fragments = new ArrayList<>(1);
				// Without a saved state a new list fragment is created; otherwise the one stored
				// under the class name is taken back from the FragmentManager.
				if (savedInstanceState == null) {
					fragments.add(UserDocumentsFragment.newInstance(0));
				} else {
					fragments.add(getSupportFragmentManager()
						.getFragment(savedInstanceState, UserDocumentsFragment.class.getName()));
				}

				pagerAdapter = new DocumentsPagerAdapter(getSupportFragmentManager(), fragments);
				viewPager.setAdapter(pagerAdapter);

				if (tabLayout != null) {
					tabLayout.setVisibility(View.GONE);
				}
			} else {
				List<Fragment> fragments = new ArrayList<>(2);
				if (savedInstanceState == null) {
					fragments.add(UserDocumentsFragment.newInstance(0));
					fragments.add(DocMapFragment.newInstance(-1L, -1L, false));
				} else {
					Fragment existingFragment = getSupportFragmentManager()
						.getFragment(savedInstanceState, UserDocumentsFragment.class.getName());
					// On the two-page path a missing saved fragment falls back to a new instance,
					// so each slot gets a fragment.
					fragments.add(existingFragment == null ? UserDocumentsFragment.newInstance(0) : existingFragment);

					existingFragment = getSupportFragmentManager()
						.getFragment(savedInstanceState, DocMapFragment.class.getName());
					fragments.add(existingFragment == null ? DocMapFragment.newInstance(-1L, -1L, false) : existingFragment);
				}

				pagerAdapter = new DocumentsPagerAdapter(getSupportFragmentManager(), fragments);
				viewPager.setAdapter(pagerAdapter);
				if (tabLayout != null) {
					tabLayout.setupWithViewPager(viewPager);

					// In dual-pane layouts both pages are visible side by side (see getPageWidth),
					// so tabs would be redundant.
					if (getResources().getBoolean(R.bool.dual_pane)) {
						tabLayout.setVisibility(View.GONE);
					}
				}
			}

		} catch (IllegalStateException e) {
			// The exception is only printed, so the activity keeps running with whatever pager
			// state was set before it was thrown.
			e.printStackTrace();
		}
	}

	/**
	 * Stores the live list and map fragments under their class names, which are the keys
	 * setupViewPager reads back. A fragment is stored only if it is currently added.
	 */
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		UserDocumentsFragment documentsFragment = getListFragment();
		if (documentsFragment.isAdded()) {
			getSupportFragmentManager().putFragment(outState, UserDocumentsFragment.class.getName(), documentsFragment);
		}

		// When mapEnabled is true getCount is 2, so index 1 is the map page.
		if (mapEnabled && pagerAdapter.getCount() >= 1) {
			Fragment mapFragment = pagerAdapter.getItem(1);
			if (mapFragment.isAdded()) {
				getSupportFragmentManager().putFragment(outState, DocMapFragment.class.getName(), mapFragment);
			}
		}
	}

	/**
	 * Rebuilds the whole layout with a null bundle, then reloads data into the newly created
	 * fragments.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		setupViews(null);
		refreshEveryFragments();
	}

	/**
	 * The menu is invalidated so onPrepareOptionsMenu runs again. Filters must be restored before
	 * the refresh, because getCursor reads them.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		ActivityCompat.invalidateOptionsMenu(this);

		restoreFilters();
		refreshEveryFragments();

		showConflictWarning();
	}

	@Override
	protected void onPause() {
		// Saves the filters and tab before leaving, and closes the list's action mode so it is not
		// still open on return.
		super.onPause();

		saveFilters();

		final UserDocumentsFragment listFragment = getListFragment();
		if (listFragment != null) {
			listFragment.setActionMode(false);
		}
	}

	/**
	 * Id 101 is the delete confirmation that deleteItem requests. Managed dialogs are built once
	 * and reused, which is why the yes button reads pendingDeleteIds when clicked instead of
	 * capturing it.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog result = super.onCreateDialog(id);

		switch (id) {
			case 101:
				result = new AlertDialog.Builder(this, R.style.AppThemeAlertDialog).setTitle(R.string.warning)
					.setMessage(R.string.delete_item_query_msg).setNegativeButton(R.string.no, null)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							CommonActions.DELETE_ITEMS.perform(DocumentsActivity.this, pendingDeleteIds);
						}
					}).create();
				break;

			default:
				break;
		}

		return result;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Only the delete task is handled here. An error shows the task's message, and success reloads
	 * the pages so deleted rows disappear. Every finished task, whatever its id, is then
	 * invalidated in the application.
	 */
	@Override
	protected void onBackgroundTaskStopped(final BgTasksService.TaskEnum taskId, final BaseApplication.TaskStatus taskStatus, final Serializable taskResult,
	                                       final String taskErrorCode, final String taskErrorMessage) {
		super.onBackgroundTaskStopped(taskId, taskStatus, taskResult, taskErrorCode, taskErrorMessage);

		if (taskId == BgTasksService.TaskEnum.DELETE_DOCUMENTS_TASK) {
			if (taskStatus == BaseApplication.TaskStatus.ERROR) {
				alert(String.format(getString(R.string.delete_item_error_msg), taskErrorMessage));
			} else {
				refreshEveryFragments();
			}
		}

		getApp().invalidateTask(taskId);
	}

	/**
	 * Sets the mode menu item's title and icon for the given view type. It does nothing until
	 * onCreateOptionsMenu has stored viewModeItem.
	 */
	public void updateViewModeMenuItemDisplay(final ItemFilter.VIEW_TYPE itemsViewType) {
		if (viewModeItem != null) {
			switch (itemsViewType) {
				case MIXED_VIEW:
					viewModeItem.setTitle(R.string.view_mode_picture);
					viewModeItem.setIcon(R.drawable.ic_action_list_2);
					break;
				case GRID_VIEW:
					viewModeItem.setTitle(R.string.view_mode_grid);
					viewModeItem.setIcon(R.drawable.ic_action_tiles_small);
					break;

				case SIMPLE_VIEW:
					viewModeItem.setTitle(R.string.view_mode_list);
					viewModeItem.setIcon(R.drawable.ic_action_list);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Builds a WHERE clause starting from local documents, adds structure and status clauses from
	 * the filter maps, and queries top-level submissions newest-first by updated_at. The search
	 * variant is used only when the text is non-empty. The structureId argument is not read here.
	 */
	public Cursor getCursor(final long structureId, final String searchCriteria) {
		Cursor cursor;

		StringBuilder where = new StringBuilder();
		where.append("isLocal = 1");
		//Structures filter
		if (structureFilter.size() > 0) {
			// Each clause is added only if some entry has that value, so the id list always has at
			// least one element. This means the last comma in the builder is always the trailing
			// one just appended. Example: {3:true, 5:false, 7:true} gives "isLocal = 1 AND
			// structure_id NOT IN (5) AND structure_id IN (3,7)", with ids in HashMap iteration
			// order.
			if (structureFilter.containsValue(false)) {
				where.append(" AND ").append("structure_id").append(" NOT IN (");
				for (Long id : structureFilter.keySet()) {
					if (!structureFilter.get(id)) {
						where.append(id).append(",");
					}
				}
				int index = where.lastIndexOf(",");
				if (index > -1) {
					where.deleteCharAt(index);
				}
				where.append(")");
			}

			if (structureFilter.containsValue(true)) {
				where.append(" AND ").append("structure_id").append(" IN (");
				for (Long id : structureFilter.keySet()) {
					if (structureFilter.get(id)) {
						where.append(id).append(",");
					}
				}
				int index = where.lastIndexOf(",");
				if (index > -1) {
					where.deleteCharAt(index);
				}
				where.append(")");
			}
		}
		// Works like the structure clauses, but IN comes before NOT IN. Example: {0:true, 1:true,
		// 2:false} gives " AND status IN (0,1) AND status NOT IN (2)".
		if (statusFilter.size() > 0) {
			//Status Filter
			if (statusFilter.containsValue(true)) {
				where.append(" AND ").append("status").append(" IN (");
				for (Long id : statusFilter.keySet()) {
					if (statusFilter.get(id)) {
						where.append(id).append(",");
					}
				}
				int index = where.lastIndexOf(",");
				if (index > -1) {
					where.deleteCharAt(index);
				}
				where.append(")");
			}
			if (statusFilter.containsValue(false)) {
				where.append(" AND ").append("status").append(" NOT IN (");
				for (Long id : statusFilter.keySet()) {
					if (!statusFilter.get(id)) {
						where.append(id).append(",");
					}
				}
				int index = where.lastIndexOf(",");
				if (index > -1) {
					where.deleteCharAt(index);
				}
				where.append(")");
			}
		}

		if (TextUtils.isEmpty(searchCriteria)) {
			cursor = DocumentDAO.getInstance().findTopLevelSubmissionsCursor("updated_at desc", where.toString());
		} else {
			cursor = DocumentDAO.getInstance()
				.findTopLevelSubmissionsCursorWithSearch("updated_at desc", searchCriteria,
					where.toString());
		}

		return cursor;
	}

	/**
	 * Changes the menu display, persists the choice in settings and swaps the list adapter.
	 * Callers refresh the list afterwards.
	 */
	public void updateViewMode(final ItemFilter.VIEW_TYPE itemsViewType) {
		// update the menu item display
		updateViewModeMenuItemDisplay(itemsViewType);

		settings.setItemViewType(itemsViewType);
		getListFragment().changeViewAdapter(itemsViewType);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// The mode item is looked up before it is updated, so the icon matches the persisted view
		// type as soon as the menu exists.
		getMenuInflater().inflate(R.menu.documents_option_menu, menu);

		viewModeItem = menu.findItem(R.id.view_mode);
		updateViewModeMenuItemDisplay(settings.getItemsViewType());

		MenuItem searchItem = menu.findItem(R.id.search);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		if (searchView != null) {
			searchView.setSubmitButtonEnabled(false);
			searchView.setOnQueryTextListener(DocumentsActivity.this);

			// Expanding the search item reveals the advanced-search button and collapsing it hides
			// it again. Returning true lets the expand or collapse go ahead.
			MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					searchButton.setVisibility(View.GONE);
					return true;
				}

				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					searchButton.setVisibility(View.VISIBLE);
					return true;
				}
			});

		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// The action-mode entry applies only to the list page, index 0. onResume invalidates the
		// menu so this is re-evaluated.
		setItemVisible(menu.findItem(R.id.actionMode), viewPager.getCurrentItem() == 0);

		return super.onPrepareOptionsMenu(menu);
	}

	private void setItemVisible(final MenuItem item, final boolean flag) {
		if (item != null) {
			item.setVisible(flag);
		}
	}

	/**
	 * Example: with 12 rows the title becomes the screen title followed by " (12)".
	 */
	private void updateTitle(int total) {
		try {
			setTitle(getString(R.string.documents_screen_title) + " (" + total + ")");
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = true;

		final int id = item.getItemId();
		if (id == R.id.actionMode) {
			getListFragment().setActionMode(true);
		} else if (id == R.id.view_mode) {
			// Each press moves to the next mode: SIMPLE to GRID, GRID to MIXED, MIXED to SIMPLE.
			// Action mode is then closed and the list reloaded with the new adapter.
			final ItemFilter.VIEW_TYPE itemsViewType = settings.getItemsViewType();
			switch (itemsViewType) {
				case MIXED_VIEW:
					updateViewMode(ItemFilter.VIEW_TYPE.SIMPLE_VIEW);
					break;
				case GRID_VIEW:
					updateViewMode(ItemFilter.VIEW_TYPE.MIXED_VIEW);
					break;
				case SIMPLE_VIEW:
					updateViewMode(ItemFilter.VIEW_TYPE.GRID_VIEW);
					break;
				default:
					break;
			}
			getListFragment().setActionMode(false);
			// refresh
			refreshListFragment();
		} else if (id == R.id.btn_upload) {
			// Collects ids of saved documents and sets each one's status to the UPLOADING ordinal
			// inside one transaction, then asks the application to upload them. If ids is null, s
			// stays 0 and the "nothing to upload" message is shown.
			List<Long> ids = DocumentDAO.getInstance().findSavedDocumentIds();
			int s = 0;
			if (ids != null) {
				s = ids.size();
				PictbaseDB.getInstance().beginTransaction();

				try {
					// mark every saved document as uploading, committed only if all updates succeed
					boolean hasFailed = false;
					for (Long affId : ids) {
						try {
							DocumentDAO.getInstance()
								.updateWithId("status",
									String.valueOf(Document.DocumentStatusEnum.UPLOADING.ordinal()), affId, false);

						} catch (final DAOException ex) {
							// The loop continues after a failure, so every failing document shows
							// its own alert.
							Log.e("DocumentsActivity", "Failed to save the document", ex);

							alert(String.format(getString(R.string.document_save_error), ex.toString()));
							hasFailed = true;
						}
					}

					if (!hasFailed) {
						PictbaseDB.getInstance().transactionSuccessfull();
					} else {
						// The early return still runs the finally block, so the transaction is
						// ended without being marked successful and no upload is started.
						return result;
					}
				} finally {
					PictbaseDB.getInstance().endTransaction();
				}
			}

			if (s == 0) {
				inform(getString(R.string.no_documents_upload));
			} else {
				PictBaseApplication.getInstance().uploadDocuments();
				// s is passed twice: once to choose the plural form and once as the format
				// argument.
				String str = getResources().getQuantityString(R.plurals.uploading_documents, s, s);
				inform(str);
			}
		} else if (id == R.id.filter) {
			generateFilterDialog();
		} else if (id == R.id.import_json) {
			startActivity(new Intent(this, ImportActivity.class));
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Switching tabs closes any action mode left open on the list.
	 */
	@Override
	public void onTabSelected(final ActionBar.Tab tab, final FragmentTransaction ft) {
		disableActionMode();
	}

	@Override
	public void onTabUnselected(final ActionBar.Tab tab, final FragmentTransaction ft) {
		// nothing to do
	}

	@Override
	public void onTabReselected(final ActionBar.Tab tab, final FragmentTransaction ft) {
		// nothing to do
	}

	/**
	 * Called by the list fragment once it is ready, so its first data load happens only when it
	 * can take a cursor.
	 */
	@Override
	public void onActivityLoaded() {
		refreshListFragment();
	}

	/**
	 * Index 0 is always the list page. The adapter keeps this slot pointing at the live fragment
	 * instance.
	 */
	private UserDocumentsFragment getListFragment() {
		return (UserDocumentsFragment) pagerAdapter.getItem(0);
	}

	public void refreshEveryFragments() {
		refreshListFragment();
		refreshMapFragment();
	}

	/**
	 * Runs only when logged in and the map page exists. It builds the same filtered cursor as the
	 * list, also updates the title, and gives the map the rows converted by the DAO. Any exception
	 * is printed and ignored.
	 */
	public void refreshMapFragment() {
		try {
			if (Settings.getInstance().isLogged() && pagerAdapter.getCount() > 1) {
				Cursor cursor = getCursor(-1L, searchQuery);
				updateTitle(cursor.getCount());
				DocMapFragment fragment = (DocMapFragment) pagerAdapter.getItem(1);
				fragment.setCursor(DocumentDAO.getInstance().allFromCursor(cursor));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Runs only when logged in. It builds the filtered cursor for the current search text, sets
	 * the title count and passes the cursor to the list fragment. Any exception is printed and
	 * ignored.
	 */
	public void refreshListFragment() {
		try {
			if (Settings.getInstance().isLogged()) {
				Cursor cursor = getCursor(-1L, searchQuery);
				updateTitle(cursor.getCount());
				getListFragment().refreshList(cursor, this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	protected void disableActionMode() {
		getListFragment().setActionMode(false);
	}

	public String getSearchString() {
		return searchQuery;
	}

	// dialog section
	public void deleteItem(final List<Long> documentIds) {
		// A copy is stored, so later changes to the caller's list do not affect which ids the
		// confirmation deletes.
		pendingDeleteIds = new ArrayList<>(documentIds);
		showDialog(101);
	}

	/**
	 * Submitting and typing have the same effect: the query is stored and both pages reload.
	 * Returning false lets the SearchView run its default submit handling.
	 */
	@Override
	public boolean onQueryTextSubmit(final String query) {
		searchQuery = query;
		refreshEveryFragments();
		return false;
	}

	@Override
	public boolean onQueryTextChange(final String newText) {
		searchQuery = newText;
		refreshEveryFragments();
		return false;
	}

	/**
	 * The map fragment's ready callback, used for its first load.
	 */
	@Override
	public void onActivityLoadedMap() {
		refreshMapFragment();
	}

	/**
	 * Forwards a document picked on the map to the list, which selects it.
	 */
	@Override
	public void onLandscapeSelect(Long docId) {
		getListFragment().selectSubmission(docId);
	}

	/**
	 * Builds a dialog with one checkable row per status and one per top-level structure, each with
	 * a select-all row. Clicks update statusFilter and structureFilter immediately. OK only
	 * reloads the pages; the maps are persisted later, in onPause.
	 */
	public void generateFilterDialog() {
		//Build the dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		View view = this.getLayoutInflater().inflate(R.layout.filter_dialog, null);
		final LinearLayout statusContainer = (LinearLayout) view.findViewById(R.id.container_status);
		final LinearLayout structureContainer = (LinearLayout) view.findViewById(R.id.container_structures);

		//status
		final CheckBox selectAllStatus = (CheckBox) view.findViewById(R.id.selectall_status);
		//Si il y a au moins un element non cocher on enlève la croix
		selectAllStatus.setChecked(!statusFilter.containsValue(false));

		// Row position i in the document_status array is also the statusFilter key and the
		// statusByCode index, so the label, the icon and the filter value all refer to the same
		// status.
		TypedArray iconesStatut = getResources().obtainTypedArray(R.array.document_status);
		for (int i = 0; i < iconesStatut.length(); i++) {
			String texte = iconesStatut.getString(i);

			View item = getLayoutInflater().inflate(R.layout.filter_dialog_item, null);
			item.findViewById(R.id.img).setVisibility(View.INVISIBLE);
			IconTextView icon = (IconTextView) item.findViewById(R.id.icon);
			icon.setVisibility(View.VISIBLE);
			icon.setText(DocumentHelper.getStatutIcon(statusByCode.get(i)));
			icon.setTextColor(DocumentHelper.getStatutIconColor(this, statusByCode.get(i)));

			((TextView) item.findViewById(R.id.label)).setText(texte);
			// The tag holds the status index so the click handlers can find the map key again.
			item.setTag(Integer.valueOf(i));

			//get in the status filters list the status value
			boolean checked = statusFilter.get(Long.valueOf(i));
			((CheckBox) item.findViewById(R.id.check)).setChecked(checked);

			// Toggles the row's checkbox and stores its new state under the row's key. The
			// select-all box is then checked only if no status is left unchecked.
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((CheckBox) v.findViewById(R.id.check)).toggle();

					Long id = Long.parseLong(v.getTag().toString());
					if (statusFilter.containsKey(id)) {
						statusFilter.remove(id);
					}
					statusFilter.put(id, ((CheckBox) v.findViewById(R.id.check)).isChecked());
					//Si il y a au moins un element non cocher on enlève la croix
					boolean containsFalse = statusFilter.containsValue(false);
					selectAllStatus.setChecked(!containsFalse);
				}
			});

			statusContainer.addView(item);
		}
		iconesStatut.recycle();

		// The select-all row toggles its own box first and then copies that new state to every
		// status row and its map entry.
		view.findViewById(R.id.layout_selectall_status).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectAllStatus.toggle();
				for (int i = 0; i < statusContainer.getChildCount(); i++) {
					View row = statusContainer.getChildAt(i);
					((CheckBox) row.findViewById(R.id.check)).setChecked(selectAllStatus.isChecked());
					Long id = Long.parseLong(row.getTag().toString());
					if (statusFilter.containsKey(id)) {
						statusFilter.remove(id);
					}
					statusFilter.put(id, selectAllStatus.isChecked());
				}
			}
		});

		//structure
		List<Structure> structures = StructureDAO.getInstance().findTopLevelStructures();
		final CheckBox selectAllStructure = (CheckBox) view.findViewById(R.id.selectall_structure);
		// The select-all box starts checked only if no structure entry is false.
		selectAllStructure.setChecked(!structureFilter.containsValue(false));

		for (Structure item : structures) {

			View structureRow = getLayoutInflater().inflate(R.layout.filter_dialog_item, null);

			structureRow.findViewById(R.id.icon).setVisibility(View.GONE);

			TextView labelview = (TextView) structureRow.findViewById(R.id.label);
			labelview.setText(item.getName());

			ImageView img = (ImageView) structureRow.findViewById(R.id.img);
			new ImageLoader().displayImage(
				this,
				img,
				item.getId(),
				item.getIconName(),
				item.getIconUrl(),
				R.drawable.ic_action_paste,
				true);

			// The tag holds the structure id, parsed back as a Long in the click handlers. A
			// structure with no filter entry is shown unchecked.
			structureRow.setTag(item.getId());
			Boolean b = structureFilter.get(item.getId());
			b = b == null ? Boolean.valueOf(false) : b;
			((CheckBox) structureRow.findViewById(R.id.check)).setChecked(b);
			structureRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((CheckBox) v.findViewById(R.id.check)).toggle();
					Long id = Long.parseLong(v.getTag().toString());
					if (structureFilter.containsKey(id)) {
						structureFilter.remove(id);
					}
					structureFilter.put(id, ((CheckBox) v.findViewById(R.id.check)).isChecked());
					//Si il y a au moins un element non cocher on enlève la croix
					boolean containsFalse = structureFilter.containsValue(false);
					selectAllStructure.setChecked(!containsFalse);
				}
			});

			structureContainer.addView(structureRow);
		}

		// Works like the status select-all, applied to the structure rows and structureFilter.
		view.findViewById(R.id.layout_selectall_structure).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectAllStructure.toggle();
				for (int i = 0; i < structureContainer.getChildCount(); i++) {
					View row = structureContainer.getChildAt(i);
					((CheckBox) row.findViewById(R.id.check)).setChecked(selectAllStructure.isChecked());
					Long id = Long.parseLong(row.getTag().toString());
					if (structureFilter.containsKey(id)) {
						structureFilter.remove(id);
					}
					structureFilter.put(id, selectAllStructure.isChecked());
				}
			}
		});

		builder.setView(view);

		builder.setTitle(getString(R.string.filter_string));
		// Clearing fromMyItemsIntent lets saveFilters persist the current tab again, since the
		// user has now set filters themselves.
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				refreshEveryFragments();
				fromMyItemsIntent = false;
			}
		});

		builder.show();
	}

	/**
	 * Maps a status index (filter key and document_status position) to the status enum, used to
	 * pick each row's icon and icon colour in the filter dialog.
	 */
	static final SparseArray<Document.DocumentStatusEnum> statusByCode = new SparseArray<Document.DocumentStatusEnum>();

	static {
		statusByCode.put(0, Document.DocumentStatusEnum.DRAFT);
		statusByCode.put(1, Document.DocumentStatusEnum.SAVED);
		statusByCode.put(2, Document.DocumentStatusEnum.UPLOADING);
		statusByCode.put(3, Document.DocumentStatusEnum.SENT);
		statusByCode.put(4, Document.DocumentStatusEnum.DOWNLOADED);
		statusByCode.put(5, Document.DocumentStatusEnum.BROADCAST);
		statusByCode.put(6, Document.DocumentStatusEnum.MIGRATED);
	}

	/**
	 * Chooses the starting tab and fills both filter maps. An intent with a structure id overrides
	 * the saved structure filter, and may set the tab with "map" or "list". Otherwise each
	 * top-level structure takes its saved value, or true when it has none.
	 */
	private void restoreFilters() {
		//Affichage de la vue par défaut
		if (Settings.getInstance().getDocumentFragment().equals("fragment_map")) {
			viewPager.setCurrentItem(1, true);
		}

		//Filter by structure if the intent carries a structure id
		Intent intent = getIntent();
		fromMyItemsIntent = intent != null && intent.hasExtra("EXTRA_MY_ITEMS_ID_STRUCTURE");
		if (fromMyItemsIntent) {
			String modeVue = intent.getStringExtra("EXTRA_MY_ITEMS_VIEW");
			if ("map".equals(modeVue)) {
				viewPager.setCurrentItem(1, true);
			} else if ("list".equals(modeVue)) {
				viewPager.setCurrentItem(0, true);
			}

			Long id = intent.getLongExtra("EXTRA_MY_ITEMS_ID_STRUCTURE", 0L);
			// A non-zero id narrows the structure filter to that one structure, which getCursor
			// turns into "structure_id IN (id)".
			if (id != 0) {
				structureFilter.clear();
				structureFilter.put(id, true);
			}
		} else {
			//Vérification préférences utilisateur : si pas de prefs, on les créé et on check tout
			Map<Long, Boolean> chargeStructurePrefs = settings.getStructureFilterPref();

			List<Structure> structs = StructureDAO.getInstance().findTopLevelStructures();

			for (Structure struct : structs) {
				if (chargeStructurePrefs != null && chargeStructurePrefs.containsKey(struct.getId())) {
					structureFilter.put(struct.getId(), chargeStructurePrefs.get(struct.getId()));
				} else {
					structureFilter.put(struct.getId(), true);
				}
			}
		}

		// use the saved status filter if it covers every status, else check them all
		TypedArray iconesStatut = getResources().obtainTypedArray(R.array.document_status);
		Map<Long, Boolean> chargeStatusPrefs = settings.getStatusFilterPref();

		// The saved status map is used only when it has exactly one key per status in the array.
		// The cast then adopts that map object itself, which requires it to be a HashMap at
		// runtime. Otherwise every index is set to true.
		if (chargeStatusPrefs != null && chargeStatusPrefs.keySet().size() == iconesStatut.length()) {
			statusFilter = (HashMap<Long, Boolean>) chargeStatusPrefs;
		} else {
			for (int i = 0; i < iconesStatut.length(); i++) {
				statusFilter.put(Long.valueOf(i), true);
			}
		}

		iconesStatut.recycle();
	}

	/**
	 * The tab is written as "fragment_liste" or "fragment_map"; restoreFilters checks only for
	 * "fragment_map". Both filter maps are always saved, including a single-structure filter set
	 * from an intent.
	 */
	private void saveFilters() {
		if (!fromMyItemsIntent) {
			Settings.getInstance().setDocumentFragment(
				viewPager.getCurrentItem() == 0 ? "fragment_liste" : "fragment_map");
		}

		Settings.getInstance().setStatusFilter(statusFilter);
		Settings.getInstance().setStructureFilter(structureFilter);
	}

	/**
	 * Shows a warning listing, per structure name, how many documents are MIGRATED. It is shown
	 * only when some exist and none are UPLOADING. Any earlier warning is dismissed first, since
	 * onResume and the conflict broadcast can both call this.
	 */
	private void showConflictWarning() {
		List<Document> conflicting = DocumentDAO.getInstance()
			.findAllByField("status",
				String.valueOf(Document.DocumentStatusEnum.MIGRATED.ordinal()), "");

		List<Document> uploading = DocumentDAO.getInstance()
			.findAllByField("status",
				String.valueOf(Document.DocumentStatusEnum.UPLOADING.ordinal()), "");

		//Map<Structure,nombreDeFichiers>
		HashMap<String, Integer> conflictingStructures = new HashMap<>();

		if (conflictDialog != null && conflictDialog.isShowing()) {
			conflictDialog.dismiss();
		}
		if (!conflicting.isEmpty() && uploading.isEmpty()) {
			for (Document document : conflicting) {
				Structure struct = StructureDAO.getInstance().findByIdAndVersion(document.getStructureId(), document.getStructureVersion());

				// Documents whose structure id and version are not found are not counted. Example:
				// two migrated documents in "A" and one in "B" give {A:2, B:1}, one message line
				// each.
				if (struct != null) {
					int compteur = 0;
					if (conflictingStructures.containsKey(struct.getName())) {
						compteur = conflictingStructures.get(struct.getName());
						conflictingStructures.remove(struct.getName());
					}
					conflictingStructures.put(struct.getName(), ++compteur);
				}
			}

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(R.string.warning);

			StringBuilder builder = new StringBuilder();
			for (String structName : conflictingStructures.keySet()) {
				builder.append('\n');
				builder.append(String.format(getString(R.string.form_to_check), structName, conflictingStructures.get(structName)));
			}

			alertDialogBuilder.setMessage(builder.toString());
			// OK opens the page for checking documents; cancel only closes the warning.
			alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					//go to the to check page
					startActivity(new Intent(DocumentsActivity.this, DocsToCheckActivity.class));

					dialog.dismiss();
				}
			});
			alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});

			conflictDialog = alertDialogBuilder.create();
			conflictDialog.show();
		}
	}

	/**
	 * Holds the list page at index 0 and the map page at index 1. The two-page layout and
	 * dual-pane widths depend on the outer mapEnabled field.
	 */
	private class DocumentsPagerAdapter extends FragmentPagerAdapter {

		private final Fragment[] fragments;

		DocumentsPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
			super(fm);

			this.fragments = new Fragment[fragments.size()];
			for (int i = 0; i < fragments.size(); i++) {
				this.fragments[i] = fragments.get(i);
			}
		}

		@Override
		public Fragment getItem(int position) {
			return fragments[position];
		}

		/**
		 * FragmentPagerAdapter may reattach a fragment the FragmentManager already holds instead
		 * of calling getItem. Storing the returned instance keeps getItem pointing at the live
		 * fragment that the activity refreshes.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			fragments[position] = fragment;
			return fragment;
		}

		@Override
		public int getCount() {
			return mapEnabled ? 2 : 1;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title = null;
			if (position == 0) {
				title = getString(R.string.list);
			} else if (position == 1) {
				title = getString(R.string.map);
			}

			return title;
		}

		/**
		 * In dual pane with a map, the list takes 0.4 and the map 0.6 of the width, so both pages
		 * fit on screen together. Otherwise each page fills the full width.
		 */
		@Override
		public float getPageWidth(int position) {
			return getResources().getBoolean(R.bool.dual_pane) && mapEnabled ? ((position == 0) ? 0.4f : 0.6f) : 1f;
		}
	}
}
