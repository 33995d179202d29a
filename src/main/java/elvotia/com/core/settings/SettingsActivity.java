/*
 * Builds the settings screen at runtime from the per-app custom settings and stores each value
 * under a per-user/app key. Each known setting key maps to a category title, and only visible
 * settings become preferences. Number settings open an input dialog, and action rows open managed
 * confirmation dialogs. Clearing data and deleting documents are handed to background tasks, whose
 * results come back as intents carrying TASK_ID and TASK_STATUS extras, in onCreate or
 * onNewIntent, and are shown through dialogs that read pendingMessage. A debug category for
 * dumping and importing the database is always appended, and onPostCreate inserts a toolbar into
 * the framework's preference layout.
 */
package elvotia.com.core.settings;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;

import elvotia.com.core.BaseApplication.TaskStatus;
import elvotia.com.core.BgTasksService;
import elvotia.com.core.BgTasksService.TaskEnum;
import elvotia.com.core.PictBaseApplication;
import elvotia.com.core.R;
import elvotia.com.core.action.CommonActions;
import elvotia.com.core.dao.DocumentDAO;
import elvotia.com.core.dao.appcustomization.CustomSettingsDAO;
import elvotia.com.core.receiver.PictBaseWakeFullReceiver;
import elvotia.com.core.util.IOUtils;
import elvotia.com.core.util.StringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

public class SettingsActivity extends PreferenceActivity implements View.OnClickListener
{
	/**
	 * Ids for the managed dialogs built in onCreateDialog; they are negative and distinct, and any
	 * other id falls through to the superclass.
	 */
	private static final int CONFIRM_DIALOG_CLEAR_ALL = -1002;
	private static final int CONFIRM_DELETE_ITEMS_MODE_CHOICE = -1008;
	private static final int ERROR_DIALOG = -1009;
	private static final int INFORMATION_DIALOG = -1010;

	/**
	 * Static, so it is shared by every instance of the activity. onCreate refills it with constant
	 * keys, so repeated creation overwrites entries with the same titles. Its keys decide which
	 * settings are looked up at all.
	 */
	private static final HashMap<String, String> categoryTitles = new HashMap<>();

	/**
	 * Set just before the information or error dialog is shown, and read by onCreateDialog when
	 * that dialog is built.
	 */
	private String pendingMessage;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Create the settings screen
		setPreferenceScreen(getPreferenceManager().createPreferenceScreen(this));

		Intent intent = getIntent();
		// A launch carrying a background task result shows its outcome dialog. A plain launch of
		// the screen has neither extra and skips this.
		if (isBgServiceIntent(intent))
		{
			handleTaskResult(intent);
		}

		final String titleSubmissionCategory = getString(R.string.settings_category_submissions);
		categoryTitles.put("LOCALIZE_SUBMISSIONS", titleSubmissionCategory);
		categoryTitles.put("ENABLE_SEARCH", titleSubmissionCategory);
		categoryTitles.put("UPLOAD_ON_SAVE", titleSubmissionCategory);
		categoryTitles.put("DELETE_ITEMS_ON_UPLOAD", titleSubmissionCategory);
		categoryTitles.put("FORCE_UPLOAD_ENABLED", titleSubmissionCategory);
		categoryTitles.put("TAKE_PICTURES_FROM_GALLERY", titleSubmissionCategory);
		categoryTitles.put("SUBMISSION_CONSERVATION_PERIOD_IN_DAYS", titleSubmissionCategory);

		final String titleDataCategory = getString(R.string.settings_category_data);
		categoryTitles.put("IS_SYNCHRO_FULL", titleDataCategory);
		categoryTitles.put("DELETE_ITEMS", titleDataCategory);
		categoryTitles.put("SYNCHRO_CONTEXT", titleDataCategory);
		categoryTitles.put("CLEAR_ALL", titleDataCategory);

		final String titleSettingsCategory = getString(R.string.settings_category_task);
		categoryTitles.put("FUTURE_TASKS_SYNC_PERIOD_IN_DAYS", titleSettingsCategory);
		categoryTitles.put("UNFINISHED_PAST_TASKS_SYNC_PERIOD_IN_DAYS", titleSettingsCategory);
		categoryTitles.put("FINISHED_TASKS_CONSERVATION_PERIOD_IN_DAYS", titleSettingsCategory);

		final String titleDisplayCategory = getString(R.string.settings_display_category);
		categoryTitles.put("DOCUMENT_DISPLAY_MODE", titleDisplayCategory);
		categoryTitles.put("DOCUMENT_PAGE_NAVIGATION", titleDisplayCategory);

		// HashMap iteration order is unspecified, so categories and rows appear in the map's
		// order, not in the order of the put calls above.
		for (String key : categoryTitles.keySet())
		{
			addPreferenceForKey(key);
		}

		// Added after the custom settings, whatever the custom settings contain, so it follows
		// them on the screen.
		addDebugCategory();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		Answers.getInstance().logContentView(
				new ContentViewEvent().putContentName(getClass().getName()));
	}

	/**
	 * Ajoute la préférence correspondant à la clé dans sa catégorie, si le paramètre est visible
	 */
	private void addPreferenceForKey(String key)
	{
		// A setting missing for this app id, or marked invisible, is skipped entirely, so its
		// category is only created if some other key under the same title is visible.
		CustomSettings setting = CustomSettingsDAO.getInstance().findSetting(
				Settings.getInstance().getAppId(), key);

		if (setting != null && setting.isVisible())
		// Vérifie que le paramètre doit être affiché
		{
			// Catégorie utilisée pour grouper le bloc de paramètres
			final String category = categoryTitles.get(key);
			// Categories are looked up by their title, used as their key. The first visible key of
			// a title creates the category, and later keys with the same title reuse it.
			PreferenceCategory preferenceCategory = (PreferenceCategory) getPreferenceScreen().findPreference(category);
			if (preferenceCategory == null)
			{
				preferenceCategory = new PreferenceCategory(this);
				preferenceCategory.setTitle(category);
				preferenceCategory.setKey(category);
				getPreferenceScreen().addPreference(preferenceCategory);
			}
			final Preference prefElement = createPreference(setting);
			// createPreference returns null for keys it does not know, and such keys add nothing.
			if (prefElement != null)
			{
				// This replaces any click listener set in createPreference. A non-editable
				// clear-all, delete-items or number row therefore only shows the toast and never
				// opens its dialog.
				if (!setting.isEditable())
				{
                    prefElement.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
                    {
                        @Override
                        public boolean onPreferenceClick(Preference preference)
                        {
                            Toast.makeText(SettingsActivity.this, R.string.settings_non_editable_setting, Toast.LENGTH_SHORT).show();
                            return false;
                        }
                    });
			  	}

				// The key is set before the preference joins the hierarchy. Checkbox and list rows
				// then load and persist their values in shared preferences under the per-user/app
				// key rather than under the raw setting key.
				prefElement.setKey(getSettings().buildUserAppKey(key));
				preferenceCategory.addPreference(prefElement);
			}
		}
	}

	/**
	 * Maps a setting key to a row. The display mode becomes a list, flag settings become
	 * checkboxes, clear-all and delete-items become plain rows that open a dialog, and period
	 * settings become number rows. Any other key yields null.
	 */
	private Preference createPreference(CustomSettings setting)
	{
		final Preference pref;

		if (setting.getKey().equals("DOCUMENT_DISPLAY_MODE"))
		{
			// The chosen entry value is stored as the string from documentDisplayModeValues shown
			// next to its label in documentDisplayModeText.
			pref = new ListPreference(this);
			((ListPreference) pref).setEntries(R.array.documentDisplayModeText);
			((ListPreference) pref).setEntryValues(R.array.documentDisplayModeValues);
			pref.setTitle(R.string.settings_title_document_display_mode);
			pref.setSummary(R.string.settings_summary_document_display_mode);
		} else if (setting.getKey().equals("DOCUMENT_PAGE_NAVIGATION"))
		{
			pref = new CheckBoxPreference(this);
			pref.setTitle(R.string.settings_document_page_navigation_title);
			pref.setSummary(R.string.settings_document_page_navigation_summary);
		}  else if (setting.getKey().equals("ENABLE_SEARCH"))
		{
			pref = new CheckBoxPreference(this);
			pref.setTitle(R.string.settings_enable_search);
			pref.setSummary(R.string.settings_enable_search_summary);
		} else if (setting.getKey().equals("FORCE_UPLOAD_ENABLED"))
		{
			pref = new CheckBoxPreference(this);
			pref.setTitle(R.string.settings_force_upload_title);
			pref.setSummary(R.string.settings_force_upload_summary);
		} else if (setting.getKey().equals("IS_SYNCHRO_FULL"))
		{
			pref = new CheckBoxPreference(this);
			pref.setTitle(R.string.settings_is_synchro_full);
			pref.setSummary(R.string.settings_is_synchro_full_summary);
		} else if (setting.getKey().equals("LOCALIZE_SUBMISSIONS"))
		{
			pref = new CheckBoxPreference(this);
			pref.setTitle(R.string.settings_localize_submissions);
			pref.setSummary(R.string.settings_localize_submissions_summary);
		} else if (setting.getKey().equals("SYNCHRO_CONTEXT"))
		{
			pref = new CheckBoxPreference(this);
			pref.setTitle(R.string.settings_synchro_context);
			pref.setSummary(R.string.settings_synchro_context_summary);
		} else if (setting.getKey().equals("TAKE_PICTURES_FROM_GALLERY"))
		{
			pref = new CheckBoxPreference(this);
			pref.setTitle(R.string.settings_take_pictures_from_gallery);
			pref.setSummary(R.string.settings_take_pictures_from_gallery_summary);
		} else if (setting.getKey().equals("UPLOAD_ON_SAVE"))
		{
			pref = new CheckBoxPreference(this);
			pref.setTitle(R.string.settings_upload_on_save);
			pref.setSummary(R.string.settings_upload_on_save_summary);
		} else if (setting.getKey().equals("DELETE_ITEMS_ON_UPLOAD"))
		{
			pref = new CheckBoxPreference(this);
			pref.setTitle(R.string.settings_delete_items_on_upload);
			pref.setSummary(R.string.settings_delete_items_on_upload_summary);
		} else if (setting.getKey().equals("CLEAR_ALL"))
		{
			// A plain Preference stores nothing itself. Its only effect is opening the
			// confirmation dialog, and returning true marks the click as handled.
			pref = new Preference(this);
			pref.setTitle(R.string.clear_all_label);
			pref.setSummary(R.string.clear_all_summary);
			pref.setOnPreferenceClickListener(new OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					showDialog(CONFIRM_DIALOG_CLEAR_ALL);
					return true;
				}
			});
        } else if (setting.getKey().equals("SUBMISSION_CONSERVATION_PERIOD_IN_DAYS"))
        {
            final int summaryStringId = R.string.settings_submission_conservation_period_in_days_summary;
            pref = createNumberPreference(setting, R.string.settings_submission_conservation_period_in_days_title, summaryStringId);
		} else if (setting.getKey().equals("DELETE_ITEMS"))
		{
			pref = new Preference(this);
			pref.setTitle(R.string.settings_delete_items);
			pref.setSummary(R.string.settings_delete_items_summary);
			pref.setOnPreferenceClickListener(new OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					showDialog(CONFIRM_DELETE_ITEMS_MODE_CHOICE);
					return true;
				}
			});
		} else if (setting.getKey().equals("FUTURE_TASKS_SYNC_PERIOD_IN_DAYS"))
        {
            final int summaryStringId = R.string.settings_days_task_sync_summary;
			pref = createNumberPreference(setting, R.string.settings_days_task_sync_title, summaryStringId);
		} else if (setting.getKey().equals("UNFINISHED_PAST_TASKS_SYNC_PERIOD_IN_DAYS"))
        {
            final int summaryStringId = R.string.settings_days_unfinished_task_sync_summary;
            pref = createNumberPreference(setting, R.string.settings_days_unfinished_task_sync_title, summaryStringId);
		} else if (setting.getKey().equals("FINISHED_TASKS_CONSERVATION_PERIOD_IN_DAYS"))
        {
            final int summaryStringId = R.string.settings_finished_tasks_conservation_period_in_days_summary;
            pref = createNumberPreference(setting, R.string.settings_finished_tasks_conservation_period_in_days_title, summaryStringId);
		} else
        {
			// Unknown keys are only logged, and the caller drops the null.
			Timber.i("Unknown preference key: " + setting.getKey());
			pref = null;
		}
		return pref;
    }

    /**
     * Builds a row whose title shows the current integer stored in default shared preferences
     * under the per-user/app key. Clicking opens a numeric input dialog that saves the parsed int
     * and retitles the row.
     */
    private Preference createNumberPreference(CustomSettings setting, final int titleStringId, final int summaryStringId)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String key = Settings.getInstance().buildUserAppKey(setting.getKey());
        // An unset value reads as 1. If 30 is stored, titleStringId is formatted with "30".
        final String defaultValue = String.valueOf(prefs.getInt(key, 1));

        Preference preference = new Preference(this);
        preference.setTitle(getString(titleStringId, defaultValue));
        preference.setSummary(summaryStringId);

        preference.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {

            @Override
            public boolean onPreferenceClick(final Preference clickedPreference)
            {

                final AlertDialog.Builder alertDialogTaskSyncRange = new AlertDialog.Builder(SettingsActivity.this);
                // The value is read again at click time, because an earlier OK may have changed it
                // since the row was created.
                String defaultValue = String.valueOf(prefs.getInt(key, 1));
                alertDialogTaskSyncRange.setTitle(getString(titleStringId, defaultValue));

                alertDialogTaskSyncRange.setMessage(summaryStringId);

                // Set an EditText view to get user input
                final EditText newValue = new EditText(SettingsActivity.this);
                newValue.setInputType(InputType.TYPE_CLASS_NUMBER);
                newValue.setText(defaultValue);
                newValue.setSingleLine();

                FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                // The 20dp side margins are converted to pixels for the screen density; at density
                // 2.0 that gives 40px on each side.
                param.rightMargin = param.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        20, getResources().getDisplayMetrics());

                FrameLayout container = new FrameLayout(SettingsActivity.this);
                newValue.setLayoutParams(param);
                container.addView(newValue);

                alertDialogTaskSyncRange.setView(container);

                alertDialogTaskSyncRange.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        try
                        {
                            // Entering "14" stores 14 and retitles the row with "14".
                            // TYPE_CLASS_NUMBER without flags offers digits only, so signs and
                            // decimals are not typed.
                            final int integerValue = Integer.parseInt(newValue.getText().toString());
                            final String string = String.valueOf(integerValue);
                            clickedPreference.setTitle(getString(titleStringId, string));
                            clickedPreference.setDefaultValue(string);
                            // apply() writes in the background, so the title is updated first so
                            // the screen shows the new value at once.
                            prefs.edit().putInt(key, integerValue).apply();
                        } catch (NumberFormatException e)
                        {
                            // An empty field, or digits beyond the int range, lands here. The
                            // stored value and the title stay unchanged and the dialog still
                            // closes.
                            Log.d(SettingsActivity.class.getSimpleName(), "Could not parse " + e);
                        }
                    }
                });

                alertDialogTaskSyncRange.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dialog.dismiss();
                    }
                });

                alertDialogTaskSyncRange.show();

                return true;
            }
        });
        return preference;
    }

    /**
	 * Méthode permettant d'ajouter les éléments de debug standards
	 */
	private void addDebugCategory()
	{
		// The debug title string is also the category key, so it cannot collide with the setting
		// category titles unless a translation repeats one.
		final PreferenceCategory debugCategoryPref = new PreferenceCategory(this);
		debugCategoryPref.setTitle(getString(R.string.debug));
		debugCategoryPref.setKey(getString(R.string.debug));
		getPreferenceScreen().addPreference(debugCategoryPref);

		// Dump de la base de données
		final Preference dumpDatabasePref = new Preference(this);
		dumpDatabasePref.setTitle(R.string.settingsDumpDatabaseTitle);
		dumpDatabasePref.setSummary(R.string.settingsDumpDatabaseSummary);
		dumpDatabasePref.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				DumpDatabaseTask task = new DumpDatabaseTask(SettingsActivity.this);
				// Runs on the thread pool executor rather than the default serial one, a method
				// that needs API 11, hence the TargetApi annotation. Returning false leaves the
				// click unconsumed.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
				return false;
			}
		});
		debugCategoryPref.addPreference(dumpDatabasePref);

		// Import du dump
		final Preference importDump = new Preference(this);
		importDump.setTitle(R.string.settingsImportDumpTitle);
		importDump.setSummary(R.string.settingsImportDumpSummary);
		importDump.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				File file = new File(IOUtils.getDumpFile());
				// The import only proceeds if the dump file exists. Otherwise a toast is shown and
				// no confirmation dialog appears.
				if (file.exists())
				{
					AlertDialog.Builder alertDialogImportDump = new AlertDialog.Builder(SettingsActivity.this);
					alertDialogImportDump.setTitle(getString(R.string.settingsImportDumpTitle));
					alertDialogImportDump.setMessage(R.string.settingsImportDumpAlert);
					alertDialogImportDump.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// The import starts only after the user confirms, on the same thread
							// pool executor as the dump.
							ImportDumpAsyncTask task = new ImportDumpAsyncTask(SettingsActivity.this);
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
						}
					});
					alertDialogImportDump.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							dialog.dismiss();
						}
					});

					alertDialogImportDump.show();
				} else
				{
					Toast.makeText(SettingsActivity.this, R.string.settingsImportNoDumpFile,
							Toast.LENGTH_LONG).show();
				}
				return false;
			}
		});
		debugCategoryPref.addPreference(importDump);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		Toolbar toolbar;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			// Climbs three parents from the framework list to a LinearLayout and inserts the
			// toolbar at index 0 above it. The cast depends on that framework layout shape.
			LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
			toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar_shadowless, root, false);
			root.addView(toolbar, 0);
		}
		else
		{
			// Older layouts have the list as the first child of the content frame. It is removed
			// and re-added, with the toolbar added after it so the toolbar is drawn on top.
			final ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content);
			final ListView content = (ListView) rootView.getChildAt(0);
			rootView.removeAllViews();
			toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar_shadowless, rootView, false);

			int height;
			TypedValue tv = new TypedValue();
			if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true))
				height = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
			else
				height = toolbar.getHeight();
			// The top padding equals the action bar height, so the first row starts below the
			// overlaid toolbar.
			content.setPadding(0, height, 0, 0);
			rootView.addView(content);
			rootView.addView(toolbar);
		}

		toolbar.setTitle(getTitle());
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});

		// A toolbar keeps a single navigation listener, so this one replaces the one set just
		// above and the back arrow finishes the activity.
		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// When the running activity receives a new intent, its result extras are handled the same
		// way as in onCreate.
		if (isBgServiceIntent(intent))
		{
			handleTaskResult(intent);
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		AlertDialog dialog = null;
		// Every dialog built here uses the AppThemeAlertDialog style. Each case only configures
		// the builder, and the platform caches the created dialog under its id.
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppThemeAlertDialog);
		switch (id)
		{
		case (CONFIRM_DELETE_ITEMS_MODE_CHOICE):
			// Item 0 is preselected and the choice needs no listener, because OK reads the checked
			// position from the dialog's list view.
			builder.setTitle(R.string.settings_deleted_items_choice)
					.setSingleChoiceItems(R.array.item_delete_mode, 0, null)
					.setPositiveButton(R.string.ok, new Dialog.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// User clicked OK, so delete the chosen items
							SettingsActivity activity = SettingsActivity.this;
							List<Long> idsList;
							ListView list = ((AlertDialog) dialog).getListView();
							// Position 0 deletes every document id. Any other position limits
							// deletion to already uploaded documents.
							if (list.getCheckedItemPosition() == 0)
								idsList = DocumentDAO.getInstance().findAllIds();
							else
								idsList = DocumentDAO.getInstance().findUploadedIds();

							// With nothing to delete, no background task is started, and only an
							// information message is shown.
							if (idsList.isEmpty())
							{
								showMessageDialog(getString(R.string.delete_no_items_msg));
							} else
							{
								// The ids are unboxed into a long array so they can travel as an
								// intent extra.
								long[] prms = new long[idsList.size()];
								for (int i = 0; i < prms.length; i++)
								{
									prms[i] = idsList.get(i);
								}

								Intent intent = new Intent(activity, PictBaseWakeFullReceiver.class);
								intent.setAction("delete_documents");
								intent.putExtra("TASK_ID", BgTasksService.TaskEnum.DELETE_DOCUMENTS_TASK);
								intent.putExtra("ACTIVITY_CLASS", activity.getClass());
								intent.putExtra("TASK_PRMS", prms);
								// The wakeful receiver gets the delete action, the task id, this
								// activity's class and the ids. The string passed alongside is the
								// deleting-items message.
								getPictApplication().startBackgroundTask(intent, getString(R.string.delete_items_msg));
							}
						}
					}).setNegativeButton(R.string.cancel, null);
			dialog = builder.create();
			break;

		case (CONFIRM_DIALOG_CLEAR_ALL):
			builder.setTitle(R.string.warning)
					.setMessage(R.string.clear_all_question)
					.setPositiveButton(R.string.yes, new Dialog.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Clearing everything is delegated to the shared action after
							// confirmation, and the negative button only dismisses.
							CommonActions.CLEAR_ALL_DATA.perform(SettingsActivity.this);
						}
					})
					.setNegativeButton(R.string.no, new Dialog.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
			dialog = builder.create();
			break;

		// pendingMessage is read only when the dialog is created, which is why showMessageDialog
		// and showErrorDialog remove the cached one first.
		case (INFORMATION_DIALOG):
			builder.setTitle(R.string.app_name)
					.setMessage(pendingMessage)
					.setNeutralButton(R.string.ok, null);
			dialog = builder.create();
			break;

		case (ERROR_DIALOG):
			builder.setIcon(R.drawable.alerts_and_states_warning)
					.setMessage(R.string.error)
					.setTitle(R.string.app_name)
					.setMessage(pendingMessage)
					.setNeutralButton(R.string.ok, null);
			dialog = builder.create();
			break;

		default:
			// Unknown ids are left to the platform's default handling.
			return super.onCreateDialog(id);
		}
		return dialog;
	}

	public static boolean isBgServiceIntent(Intent i)
	{
		// Both extras must be present. An intent with either one missing, or with no extras, is
		// not treated as a task result.
		final TaskEnum task = (TaskEnum) i.getSerializableExtra("TASK_ID");
		final TaskStatus status = (TaskStatus) i.getSerializableExtra("TASK_STATUS");

		return task != null && status != null;
	}

	private void handleTaskResult(Intent intent)
	{
		final TaskEnum task = (TaskEnum) intent.getSerializableExtra("TASK_ID");
		final TaskStatus status = (TaskStatus) intent.getSerializableExtra("TASK_STATUS");
		// StringUtils.safe wraps the error extra before it is formatted into the error message.
		final String error = StringUtils.safe(intent.getStringExtra("TASK_ERROR_MSG"));

		if (task == TaskEnum.CLEAR_ALL_TASK)
		{
			// Only the COMPLETED and ERROR statuses show a dialog; any other status shows nothing
			// for the task.
			if (status == TaskStatus.COMPLETED)
				showMessageDialog(getString(R.string.clear_all_success_msg));
			else if (status == TaskStatus.ERROR)
				showErrorDialog(String.format(getString(R.string.clear_data_error_msg), error));
		} else if (task == TaskEnum.DELETE_DOCUMENTS_TASK)
		{
			if (status == TaskStatus.COMPLETED)
				showMessageDialog(getString(R.string.delete_items_success_msg));
			else if (status == TaskStatus.ERROR)
				showErrorDialog(String.format(getString(R.string.delete_item_error_msg), error));
		}
		// Runs for every result intent, including tasks not matched above, once the outcome has
		// been shown.
		getPictApplication().invalidateTask(task);
	}

	private Settings getSettings()
	{
		return getPictApplication().getSettings();
	}

	private void showMessageDialog(String msg)
	{
		pendingMessage = msg;
		// Removing the cached dialog first forces onCreateDialog to rebuild it with the new
		// message. Otherwise the first message would be shown again.
		removeDialog(INFORMATION_DIALOG);
		showDialog(INFORMATION_DIALOG);
	}

	private void showErrorDialog(String msg)
	{
		pendingMessage = msg;
		removeDialog(ERROR_DIALOG);
		showDialog(ERROR_DIALOG);
	}

	private PictBaseApplication getPictApplication()
	{
		return (PictBaseApplication) getApplication();
	}

	/**
	 * Closes the screen for any view that has this activity registered as its click listener.
	 */
	@Override
	public void onClick(View v)
	{
		finish();
	}
}
