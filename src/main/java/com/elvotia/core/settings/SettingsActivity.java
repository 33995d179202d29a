/*
 * Builds the settings screen at runtime. For each key in a key-to-category table, it looks up the
 * app's custom setting and skips missing or hidden ones. Each remaining setting becomes a typed
 * preference inside a lazily created category, keyed per user and app. A fixed debug category and
 * two display checkboxes are added after that. Background-task results arriving as intents, in
 * onCreate or onNewIntent, become managed dialogs whose text is passed through dialogMessage, and
 * the delete-items choice dialog feeds deleteSelectedItems. onPostCreate inserts a toolbar whose
 * navigation button closes the activity.
 */
package com.elvotia.core.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.elvotia.core.R;
import com.elvotia.core.api.servicetask.DeleteDocumentAsyncTask;
import com.elvotia.core.common.BgTasksService;
import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.common.helpers.StringUtils;
import com.elvotia.core.data.dao.DocumentDAO;

import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

public class SettingsActivity extends PreferenceActivity implements View.OnClickListener
{
    /**
     * Static, so it is shared by every instance and refilled on each onCreate. HashMap iteration
     * order is unrelated to the order of the put calls, so categories and entries appear in hash
     * order.
     */
    private static final HashMap<String, String> categoryByKey = new HashMap<>();
    public static final int defaultCode = 0;

    /**
     * Text for the -1010 and -1009 dialogs; it must be set before showDialog so onCreateDialog can
     * read it.
     */
    private String dialogMessage;



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // An empty screen is installed first, so the category lookups below start from nothing and
        // only add what is visible.
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        setPreferenceScreen(screen);

        // A task-result intent that starts the activity is handled here; later ones arrive through
        // onNewIntent.
        if (isBgServiceIntent(getIntent()))
        {
            handleTaskIntent(getIntent());
        }

        // These localized titles serve as both category titles and category keys, which is how
        // findPreference locates them again.
        String submissionCategory = getString(R.string.settings_category_submissions);
        String dataCategory = getString(R.string.settings_category_data);
        String taskCategory = getString(R.string.settings_category_task);
        String displayCategory = getString(R.string.settings_display_category);

        // Re-putting the same 17 keys on every create overwrites the entries, so the table never
        // grows.
        categoryByKey.put("LOCALIZE_SUBMISSIONS", submissionCategory);
        categoryByKey.put("ENABLE_SEARCH", submissionCategory);
        categoryByKey.put("UPLOAD_ON_SAVE", submissionCategory);
        categoryByKey.put("DELETE_ITEMS_ON_UPLOAD", submissionCategory);
        categoryByKey.put("FORCE_UPLOAD_ENABLED", submissionCategory);
        categoryByKey.put("TAKE_PICTURES_FROM_GALLERY", submissionCategory);
        categoryByKey.put("SUBMISSION_CONSERVATION_PERIOD_IN_DAYS", submissionCategory);

        categoryByKey.put("IS_SYNCHRO_FULL", dataCategory);
        categoryByKey.put("DELETE_ITEMS", dataCategory);
        categoryByKey.put("SYNCHRO_CONTEXT", dataCategory);
        categoryByKey.put("CLEAR_ALL", dataCategory);

        categoryByKey.put("FUTURE_TASKS_SYNC_PERIOD_IN_DAYS", taskCategory);
        categoryByKey.put("UNFINISHED_PAST_TASKS_SYNC_PERIOD_IN_DAYS", taskCategory);
        categoryByKey.put("FINISHED_TASKS_CONSERVATION_PERIOD_IN_DAYS", taskCategory);

        categoryByKey.put("DOCUMENT_DISPLAY_MODE", displayCategory);
        categoryByKey.put("DOCUMENT_PAGE_NAVIGATION", displayCategory);
        categoryByKey.put("pref_keyboard_next_button_enabled", displayCategory);

        for (String key : categoryByKey.keySet())
        {
            CustomSettingsDAO settingsDAO = CustomSettingsDAO.getInstance();
            CustomSettings setting = settingsDAO.findSetting(Settings.getInstance().getAppId(), key);
            // Keys with no stored setting for the current app, or with a hidden one, contribute no
            // preference and no category.
            if (setting == null || !setting.isVisible())
            {
                continue;
            }

            String category = categoryByKey.get(key);
            //prefs de cas normaux
            PreferenceCategory prefCategory = (PreferenceCategory) getPreferenceScreen().findPreference(category);
            // Categories are created on first use, so a category with no visible setting is never
            // added.
            if (prefCategory == null)
            {
                prefCategory = new PreferenceCategory(this);
                prefCategory.setTitle(category);
                prefCategory.setKey(category);
                getPreferenceScreen().addPreference(prefCategory);
            }
            Preference preference = null;

            if (setting.getKey().equals("DOCUMENT_DISPLAY_MODE"))
            {
                preference = new ListPreference(this);
                ((ListPreference) preference).setEntries(R.array.documentDisplayModeText);
                ((ListPreference) preference).setEntryValues(R.array.documentDisplayModeValues);
                preference.setTitle(R.string.settings_title_document_display_mode);
                preference.setSummary(R.string.settings_summary_document_display_mode);
            }
            else if (setting.getKey().equals("DOCUMENT_PAGE_NAVIGATION"))
            {
                preference = new CheckBoxPreference(this);
                preference.setTitle(R.string.settings_document_page_navigation_title);
                preference.setSummary(R.string.settings_document_page_navigation_summary);
            }
            else if (setting.getKey().equals("ENABLE_SEARCH"))
            {
                preference = new CheckBoxPreference(this);
                preference.setTitle(R.string.settings_enable_search);
                preference.setSummary(R.string.settings_enable_search_summary);
            }
            else if (setting.getKey().equals("FORCE_UPLOAD_ENABLED"))
            {
                preference = new CheckBoxPreference(this);
                preference.setTitle(R.string.settings_force_upload_title);
                preference.setSummary(R.string.settings_force_upload_summary);
            }
            else if (setting.getKey().equals("IS_SYNCHRO_FULL"))
            {
                preference = new CheckBoxPreference(this);
                preference.setTitle(R.string.settings_is_synchro_full);
                preference.setSummary(R.string.settings_is_synchro_full_summary);
            }
            else if (setting.getKey().equals("LOCALIZE_SUBMISSIONS"))
            {
                preference = new CheckBoxPreference(this);
                preference.setTitle(R.string.settings_localize_submissions);
                preference.setSummary(R.string.settings_localize_submissions_summary);
            }
            else if (setting.getKey().equals("SYNCHRO_CONTEXT"))
            {
                preference = new CheckBoxPreference(this);
                preference.setTitle(R.string.settings_synchro_context);
                preference.setSummary(R.string.settings_synchro_context_summary);
            }
            else if (setting.getKey().equals("TAKE_PICTURES_FROM_GALLERY"))
            {
                preference = new CheckBoxPreference(this);
                preference.setTitle(R.string.settings_take_pictures_from_gallery);
                preference.setSummary(R.string.settings_take_pictures_from_gallery_summary);
            }
            else if (setting.getKey().equals("UPLOAD_ON_SAVE"))
            {
                preference = new CheckBoxPreference(this);
                preference.setTitle(R.string.settings_upload_on_save);
                preference.setSummary(R.string.settings_upload_on_save_summary);
            }
            else if (setting.getKey().equals("DELETE_ITEMS_ON_UPLOAD"))
            {
                preference = new CheckBoxPreference(this);
                preference.setTitle(R.string.settings_delete_items_on_upload);
                preference.setSummary(R.string.settings_delete_items_on_upload_summary);
            }
            else if (setting.getKey().equals("CLEAR_ALL"))
            {
                preference = new Preference(this);
                preference.setTitle(R.string.clear_all_label);
                preference.setSummary(R.string.clear_all_summary);
                // Action entries like this one carry their own click listener; they are plain
                // Preferences rather than toggles.
                preference.setOnPreferenceClickListener(new ShowDialogClickListener(this));
            }
            else if ("DELETE_ITEMS".equals(setting.getKey()))
            {
                preference = new Preference(this);
                preference.setTitle(R.string.settings_delete_items);
                preference.setSummary(R.string.settings_delete_items_summary);
                preference.setOnPreferenceClickListener(new ShowDeleteItemsDialogClickListener(this));
            }
            else if (setting.getKey().equals("SUBMISSION_CONSERVATION_PERIOD_IN_DAYS"))
            {
                // Each of the four day-count settings becomes a plain Preference whose title shows
                // the stored number.
                preference = createNumberPreference(
                        setting,
                        R.string.settings_submission_conservation_period_in_days_title,
                        R.string.settings_submission_conservation_period_in_days_summary
                );
            }
            else if (setting.getKey().equals("FUTURE_TASKS_SYNC_PERIOD_IN_DAYS"))
            {
                preference = createNumberPreference(
                        setting,
                        R.string.settings_future_tasks_sync_period_in_days_title,
                        R.string.settings_future_tasks_sync_period_in_days_summary
                );
            }
            else if (setting.getKey().equals("UNFINISHED_PAST_TASKS_SYNC_PERIOD_IN_DAYS"))
            {
                preference = createNumberPreference(
                        setting,
                        R.string.settings_unfinished_past_tasks_sync_period_in_days_title,
                        R.string.settings_unfinished_past_tasks_sync_period_in_days_summary
                );
            }
            else if (setting.getKey().equals("FINISHED_TASKS_CONSERVATION_PERIOD_IN_DAYS"))
            {
                preference = createNumberPreference(
                        setting,
                        R.string.settings_finished_tasks_conservation_period_in_days_title,
                        R.string.settings_finished_tasks_conservation_period_in_days_summary
                );
            }

            if (preference != null)
            {
                // setOnPreferenceClickListener replaces any listener set above, so a non-editable
                // CLEAR_ALL or DELETE_ITEMS entry shows the toast instead of its own handler.
                if (!setting.isEditable())
                {
                    preference.setOnPreferenceClickListener(new NonEditableClickListener(this));
                }
                // The key is built with buildUserAppKey, as createNumberPreference does, so the
                // stored value and the preference share one key.
                preference.setKey(Settings.getInstance().buildUserAppKey(key));
                prefCategory.addPreference(preference);
            }
            else
            {
                // A visible setting whose key has no branch above is logged and left off the
                // screen.
                Timber.i("Unknown preference key: %s", setting.getKey());
            }
        }


        //dev prefs
        PreferenceCategory prefCategory = new PreferenceCategory(this);
        // The debug category is always added, whatever the custom settings say.
        prefCategory.setTitle(getString(R.string.debug));
        prefCategory.setKey(getString(R.string.debug));
        getPreferenceScreen().addPreference(prefCategory);

        Preference pref = new Preference(this);
        pref.setTitle(R.string.settingsDumpDatabaseTitle);
        pref.setSummary(R.string.settingsDumpDatabaseSummary);
        pref.setOnPreferenceClickListener(new StartBackupClickListener(this));
        prefCategory.addPreference(pref);

        pref = new Preference(this);
        pref.setTitle(R.string.settingsImportDumpTitle);
        pref.setSummary(R.string.settingsImportDumpSummary);
        pref.setOnPreferenceClickListener(new ImportDumpClickListener(this));
        prefCategory.addPreference(pref);


        // This is null when no display-category setting was visible; the two checkboxes below are
        // then built but never added.
        PreferenceCategory categoryDisplay =
                (PreferenceCategory) getPreferenceScreen().findPreference(getString(R.string.settings_display_category));

        CheckBoxPreference checkBoxPreference = new CheckBoxPreference(this);
        checkBoxPreference.setTitle(getString(R.string.settingsGridButtonsTitle));
        checkBoxPreference.setSummary(getString(R.string.settingsGridButtonsSummary));
        // The state read now is passed to the listener, which gets the value the checkbox started
        // from.
        boolean enabled = Settings.getInstance().areGridModeAddRemoveButtonsEnabled();
        checkBoxPreference.setChecked(enabled);
        checkBoxPreference.setOnPreferenceClickListener(new InvertSettingClickListener(this, enabled));
        if (categoryDisplay != null)
        {
            categoryDisplay.addPreference(checkBoxPreference);
        }

        checkBoxPreference = new CheckBoxPreference(this);
        checkBoxPreference.setTitle(getString(R.string.settingsEnterIsNewLine));
        checkBoxPreference.setSummary(getString(R.string.settingsEnterIsNewLineSummary));
        enabled = Settings.getInstance().isEnterNewLine();
        checkBoxPreference.setChecked(enabled);
        checkBoxPreference.setOnPreferenceClickListener(new InvertEnterNewLineClickListener(this, enabled));
        if (categoryDisplay != null)
        {
            categoryDisplay.addPreference(checkBoxPreference);
        }
    }

    /**
     * Builds a numeric preference whose title is the formatted current value. A click opens
     * IntegerPreferenceEditor with the same prefs, key, default and resources.
     */
    private Preference createNumberPreference(CustomSettings setting, int titleId, int summaryId)
    {
        int defaultValue;
        try
        {
            defaultValue = Integer.valueOf(setting.getDefaultValue());
        }
        catch (NumberFormatException e)
        {
            Timber.i(e);
            // A null or non-numeric default, such as "abc", falls back to 1.
            defaultValue = 1;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        String prefsKey = Settings.getInstance().buildUserAppKey(setting.getKey());
        // A stored value wins over the default; for example, a stored 30 under the user-app key
        // gives a title formatted with "30" even if the default is 7.
        int currentValue = preferences.getInt(prefsKey, defaultValue);
        String valueStr = String.valueOf(currentValue);

        Preference target = new Preference(this);
        target.setTitle(getString(titleId, valueStr));
        target.setSummary(summaryId);
        target.setOnPreferenceClickListener(new IntegerPreferenceEditor(
                this, preferences, prefsKey, defaultValue, titleId, summaryId));
        return target;
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // A result delivered to the running activity goes through the same check as in onCreate.
        super.onNewIntent(intent);
        if (isBgServiceIntent(intent))
        {
            handleTaskIntent(intent);
        }
    }

    /**
     * Only an intent carrying both a TASK_ID and a TASK_STATUS extra counts as a background-task
     * result; either one missing returns false.
     */
    public static boolean isBgServiceIntent(Intent intent)
    {
        BgTasksService.TaskEnum taskenum = (BgTasksService.TaskEnum) intent.getSerializableExtra("TASK_ID");
        BaseApplication.TaskStatus taskstatus = (BaseApplication.TaskStatus) intent.getSerializableExtra("TASK_STATUS");
        return (taskenum != null && taskstatus != null);
    }

    /**
     * Only CLEAR_ALL_TASK results show a dialog, and only for COMPLETED or ERROR. Every task
     * result is invalidated in the application afterwards, whatever its status.
     */
    private void handleTaskIntent(Intent intent)
    {
        BgTasksService.TaskEnum task = (BgTasksService.TaskEnum) intent.getSerializableExtra("TASK_ID");
        BaseApplication.TaskStatus status = (BaseApplication.TaskStatus) intent.getSerializableExtra("TASK_STATUS");
        // StringUtils.safe is applied to the optional error message before it is formatted into
        // the error text.
        String errorMsg = StringUtils.safe(intent.getStringExtra("TASK_ERROR_MSG"));

        if (task == BgTasksService.TaskEnum.CLEAR_ALL_TASK)
        {
            if (status == BaseApplication.TaskStatus.COMPLETED)
            {
                dialogMessage = getString(R.string.clear_all_success_msg);
                // A managed dialog keeps its first message, so it is removed first to make
                // onCreateDialog rebuild it with the new text.
                removeDialog(-1010);
                showDialog(-1010);
            }

            else if (status == BaseApplication.TaskStatus.ERROR)
            {
                // clear_data_error_msg must hold one string placeholder for the error text.
                dialogMessage = String.format(getString(R.string.clear_data_error_msg), errorMsg);
                removeDialog(-1009);
                showDialog(-1009);
            }

        }
        ((BaseApplication) getApplication()).invalidateTask(task);
    }

    /**
     * Negative ids select this screen's dialogs: -1010 is an info message, -1009 a warning with an
     * icon, -1002 the clear-all confirmation and -1008 the delete-mode choice. Any other id goes
     * to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case -1010:
                return new AlertDialog.Builder(this, R.style.AppThemeAlertDialog)
                        .setTitle(R.string.app_name)
                        .setMessage(dialogMessage)
                        .setNeutralButton(R.string.ok, null)
                        .create();

            case -1009:
                return new AlertDialog.Builder(this, R.style.AppThemeAlertDialog)
                        .setTitle(R.string.app_name)
                        .setMessage(dialogMessage)
                        .setNeutralButton(R.string.ok, null)
                        .setIcon(R.drawable.alerts_and_states_warning)
                        .create();

            case -1002:
                return new AlertDialog.Builder(this, R.style.AppThemeAlertDialog)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.clear_all_question)
                        .setPositiveButton(R.string.yes, new ClearAllConfirmListener(this))
                        .setNegativeButton(R.string.no, DismissDialogFallbackListener.INSTANCE)
                        .create();

            case -1008:
                // Item 0 is preselected, and the null item listener leaves the choice in the
                // ListView's checked position, which deleteSelectedItems reads.
                return new AlertDialog.Builder(this, R.style.AppThemeAlertDialog)
                        .setTitle(R.string.settings_deleted_items_choice)
                        .setSingleChoiceItems(R.array.item_delete_mode, 0, null)
                        .setPositiveButton(R.string.ok, this::deleteSelectedItems)
                        .setNegativeButton(R.string.cancel, null)
                        .create();

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Reads the chosen mode from the dialog's list and collects the matching document ids. If none
     * are found it shows an info dialog; otherwise it starts a DeleteDocumentAsyncTask on them.
     */
    public void deleteSelectedItems(DialogInterface dialog, int item)
    {
        List<Long> idList;
        // The cast holds because this method is wired only as the -1008 dialog's positive button.
        AlertDialog docsAlertDialog = (AlertDialog) dialog;

        //0 = delete all items; 1 = delete only uploaded items
        if (docsAlertDialog.getListView().getCheckedItemPosition() == 0)
        {
            idList = DocumentDAO.getInstance().findAllIds();
        }
        else
        {
            idList = DocumentDAO.getInstance().findUploadedIds();
        }

        // With nothing to delete, the task is never started.
        if (idList.isEmpty())
        {
            dialogMessage = getString(R.string.delete_no_items_msg);
            // A managed dialog keeps the message it was built with: built anew for this message.
            removeDialog(-1010);
            showDialog(-1010);
            return;
        }

        // The Long list is unboxed into a long array, the form the task takes.
        int docs = idList.size();
        long[] docsArray = new long[docs];
        for (int i = 0; i < docs; i++)
        {
            docsArray[i] = idList.get(i);
        }

        // Any exception from creating or starting the task is logged, and the screen stays as it
        // was.
        try
        {
            new DeleteDocumentAsyncTask(this, docsArray).execute();
        }
        catch (Exception e)
        {
            Timber.w(e, "%s while DELETE_ITEMS", e.getClass().getName());
        }
    }

    @Override
    public void onClick(View view)
    {
        // Any view click registered with this activity closes the screen.
        finish();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // The LinearLayout three levels above the preference list is assumed to be the container
        // for the toolbar; any other layout type makes this cast throw.
        LinearLayout toolbarParentView = (LinearLayout)findViewById(android.R.id.list).getParent().getParent().getParent();

        Toolbar toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar_shadowless, toolbarParentView, false);
        // Index 0 puts the toolbar above the list inside that container.
        toolbarParentView.addView(toolbar, 0);

        toolbar.setTitle(getTitle());
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);

        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });

        // This second listener replaces the one set just above, so the navigation button calls
        // finish() and not onBackPressed().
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
    protected void onResume()
    {
        super.onResume();

        // Each time the screen resumes, a content-view event named after this class is logged to
        // Answers.
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName(getClass().getName()));
    }
}
