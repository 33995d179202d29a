/*
 * Shows the user's tasks as a list page and, when Google Play services reports success, a map
 * page, both in a ViewPager whose pages sit side by side in a dual-pane layout. Three filters are
 * combined: the time range from the TaskFilter view, status checkboxes from a dialog, and an
 * optional NFC tag filter. Every reload goes through refreshTasks, which queries TaskDAO on a
 * background thread with the current filters and hands the same list to both fragments. Task
 * broadcasts, returning from the edit screen, filter changes and onResume all call refreshTasks.
 * The NFC and status filters are kept across recreation in the saved-state bundle.
 */
package com.elvotia.core.submissions.tasks;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.joanzapata.iconify.widget.IconTextView;

import com.elvotia.core.R;
import com.elvotia.core.common.ElvotiaLogger;
import com.elvotia.core.common.NFCAwareActivity;
import com.elvotia.core.customisation.CustomActions;
import com.elvotia.core.data.dao.TaskDAO;
import com.elvotia.core.data.model.NFCModel;
import com.elvotia.core.data.model.Task;
import com.elvotia.core.settings.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.json.JSONException;

/**
 * The implemented listener interfaces are how the filter view, the detail dialog and the two
 * fragments call back into this activity.
 */
public class MyTasksActivity extends NFCAwareActivity implements TaskDetailDialog.ActivityCallback,
        TaskFilter.FilterChangeListener, UserTasksFragment.OnActivityListener, TaskMapFragment.OnActivityListener {

    /**
     * Request code passed when the edit screen is opened from handleNFCData; onActivityResult
     * reloads the tasks only for this code with RESULT_OK.
     */
    public static final int EDIT_ITEM_REQUEST = 111;
    /**
     * Filled lazily by getSettings; do not read the field directly.
     */
    private Settings settings;

    private TabLayout tabLayout;

    private Button clearFilterButton;
    private AppBarLayout appBarLayout;
    private RelativeLayout filterLayout;
    private ProgressBar progressBar;
    private TaskFilter taskFilter;
    private SectionsPagerAdapter sectionsPagerAdapter;
    private ViewPager viewPager;
    /**
     * When non-null, the scanned tag is an extra query condition and filter_layout shows its clear
     * button. It is saved as a JSON string under "NFC_FILTER".
     */
    private NFCModel nfcFilter;
    /**
     * The dialog opened by onNfcRequired and the task it waits for. While the dialog shows, a
     * scanned tag checks that task instead of becoming nfcFilter.
     */
    private AlertDialog nfcDialog;
    private Task nfcTask;
    /**
     * Maps the status tags "active", "in_progress" and "completed" to whether that status is
     * shown. It stays null until restored from the bundle in onCreate or loaded from settings in
     * onResume.
     */
    private HashMap<String, Boolean> statusFilter;
    /**
     * Cleared in onCreate when Play services is not available. The pager then has only the list
     * page, and no task data goes to a map.
     */
    private boolean mapAvailable = true;
    private boolean waitingForNfc = false;

    @Override
    protected void handleLocalIntentAction(Intent intent) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            if ("com.elvotia.pictbase.intent.TASK_UPDATE".equals(action)
                    || "com.elvotia.pictbase.intent.DOCUMENT_UPLOADED".equals(action)) {
                refreshTasks();
            } else if ("com.elvotia.pictbase.intent.TASK_IN_SYNC".equals(action)) {
                // The count check covers a pager built with no pages, which happens if onCreate
                // hit the IllegalStateException before adding any fragment.
                if (sectionsPagerAdapter.getCount() > 0) {
                    UserTasksFragment listTasks = (UserTasksFragment) sectionsPagerAdapter.getItem(0);
                    if (listTasks != null) {
                        listTasks.setRefreshing(true);
                    }
                }
            }
        }
    }

    @Override
    protected void addLocalIntentFilters(List<IntentFilter> intentFilters) {
        if (intentFilters != null) {
            intentFilters.add(new IntentFilter("com.elvotia.pictbase.intent.TASK_UPDATE"));
            intentFilters.add(new IntentFilter("com.elvotia.pictbase.intent.TASK_IN_SYNC"));
            intentFilters.add(new IntentFilter("com.elvotia.pictbase.intent.DOCUMENT_UPLOADED"));

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tasks);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar2);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        taskFilter = new TaskFilter(this, this);
        ViewGroup filterHolder = (ViewGroup) findViewById(R.id.filter_holder);
        filterHolder.addView(taskFilter.getView());


        appBarLayout = (AppBarLayout) findViewById(R.id.appBar);
        viewPager = (ViewPager) findViewById(R.id.container);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        filterLayout = (RelativeLayout) findViewById(R.id.filter_layout);
        clearFilterButton = (Button) findViewById(R.id.clear_filter);
        clearFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nfcFilter = null;
                refreshTasks();
            }
        });

        // Play services availability decides whether a map page is created at all.
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();

        List<Fragment> fragmentsList = new ArrayList<Fragment>(2);

        try {
            if (googleAPI.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) {
                mapAvailable = false;
            }
            // After recreation, fragments that onSaveInstanceState stored under their class names
            // are reused. A fresh instance is made only when none was stored.
            if (savedInstanceState == null) {
                fragmentsList.add(UserTasksFragment.newInstance());
                if (mapAvailable) fragmentsList.add(TaskMapFragment.newInstance());
            } else {
                Fragment fragment = getSupportFragmentManager().getFragment(savedInstanceState,
                        UserTasksFragment.class.getName());
                if (fragment == null) fragment = UserTasksFragment.newInstance();
                fragmentsList.add(fragment);
                if (mapAvailable) {
                    fragment = getSupportFragmentManager().getFragment(savedInstanceState,
                            TaskMapFragment.class.getName());
                    if (fragment == null) fragment = TaskMapFragment.newInstance();
                    fragmentsList.add(fragment);
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), fragmentsList);

        viewPager.setAdapter(sectionsPagerAdapter);
        // A limit of 2 keeps both pages (at most two) instantiated, so setData in refreshTasks
        // always has live fragments to reach.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                {
                    switch (position) {
                        case 0:
                            appBarLayout.setExpanded(true, true);
                            break;
                        case 1:
                            appBarLayout.setExpanded(false, true);
                            break;
                        default:
                            break;
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        tabLayout.setupWithViewPager(viewPager);
        // Tabs are hidden when there is only the list page, or in dual-pane mode where
        // getPageWidth already shows both pages at once.
        if (sectionsPagerAdapter.getCount() == 1 || getResources().getBoolean(R.bool.dual_pane)) {
            tabLayout.setVisibility(View.GONE);
        } else {
            tabLayout.setVisibility(View.VISIBLE);
        }

        // Restored after the pages are built. onResume loads statusFilter from settings only when
        // nothing was restored here, so the saved value wins.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("NFC_FILTER")) {
                nfcFilter = new NFCModel(savedInstanceState.getString("NFC_FILTER"));
            }
            if (savedInstanceState.containsKey("STATUS_FILTER"))
                statusFilter = statusFilterFromBundle(savedInstanceState.getBundle("STATUS_FILTER"));
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        UserTasksFragment listTasks = (UserTasksFragment) sectionsPagerAdapter.getItem(0);
        if (listTasks.isAdded()) {
            getSupportFragmentManager().putFragment(outState, UserTasksFragment.class.getName(), listTasks);
        }
        if (sectionsPagerAdapter.getCount() > 1) {
            Fragment fragment = sectionsPagerAdapter.getItem(1);
            if (getResources().getBoolean(R.bool.dual_pane) && fragment.isAdded()) {
                getSupportFragmentManager().putFragment(outState, TaskMapFragment.class.getName(), fragment);
            }
        }
        if (nfcFilter != null) {
            try {
                outState.putString("NFC_FILTER", nfcFilter.toJson().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (statusFilter != null)
            outState.putBundle("STATUS_FILTER", statusFilterToBundle(statusFilter));
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        taskFilter.restoreFilter(getSettings().getTasksFilterType(), getSettings().getTaskFilterTime());
        if (statusFilter == null) statusFilter = Settings.getInstance().getTaskStatusFilter();
        refreshTasks();

    }

    @Override
    public void handleNFCData(NFCModel data) {
        if (data != null && data.isFilterTask() && data.isValid()) {
            if (nfcDialog != null && nfcDialog.isShowing()) {
                if (TaskDAO.getInstance().isTaskInFilter(data, nfcTask)) {
                    CustomActions.EDIT_ITEM_FOR_TASK.perform(this, EDIT_ITEM_REQUEST, nfcTask, 1);
                    nfcDialog.dismiss();
                } else {
                    alert(getString(R.string.nfc_error_incorrect_tag_filter_value));
                    nfcDialog.dismiss();
                }
            } else {
                // No reload is started here. The new tag filter applies on the next refreshTasks
                // call.
                nfcFilter = data;
            }
        } else {
            alert(getString(R.string.nfc_error_incorrect_tag));
            if (nfcDialog != null) nfcDialog.dismiss();
        }
    }

    /**
     * Created lazily from the Settings singleton and cached.
     */
    private Settings getSettings() {
        if (settings == null) settings = Settings.getInstance();
        return settings;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == EDIT_ITEM_REQUEST && resultCode == RESULT_OK) {
            refreshTasks();
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onTasksRefreshed() {
        // The refreshed tasks are already saved locally, so the list is reloaded from there.
        refreshTasks();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.tasks_option_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        if (item.getItemId() == R.id.filter) {
            showFilterDialog();
            consumed = true;
        } else
            consumed = super.onOptionsItemSelected(item);

        return consumed;
    }

    /**
     * Reuses the filter_dialog layout and hides its structure section and select-all controls,
     * leaving one row per status. Expects statusFilter to already hold a value for each of the
     * three tags.
     */
    private void showFilterDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View layout = this.getLayoutInflater().inflate(R.layout.filter_dialog, null);
        LinearLayout linearLayout = (LinearLayout) layout.findViewById(R.id.container_status);

        ((LinearLayout) layout.findViewById(R.id.container_structures)).setVisibility(View.GONE);
        layout.findViewById(R.id.layout_selectall_structure).setVisibility(View.GONE);
        ((CheckBox) layout.findViewById(R.id.selectall_status)).setVisibility(View.GONE);

        // Each index maps to one status. For example, i = 1 gives the label task_in_progress, the
        // icon {fa-tasks} and the key "in_progress".
        for (int i = 0; i < 3; i++) {
            String icon = "";
            String label = "";
            String tag = "";
            int color = getResources().getColor(R.color.grey);
            switch (i) {
                case 0:
                    label = getString(R.string.task_new);
                    icon = "{fa-question-circle}";
                    tag = "active";
                    break;
                case 1:
                    label = getString(R.string.task_in_progress);
                    icon = "{fa-tasks}";
                    tag = "in_progress";
                    break;
                case 2:
                    label = getString(R.string.task_completed);
                    icon = "{fa-check-circle}";
                    tag = "completed";
                    break;
            }
            View view = getLayoutInflater().inflate(R.layout.filter_dialog_item, null);
            View image = view.findViewById(R.id.img);
            // The image slot is hidden and the icon font view is used instead, tinted grey for all
            // three rows.
            image.setVisibility(View.INVISIBLE);
            IconTextView iconTextView = (IconTextView) view.findViewById(R.id.icon);
            iconTextView.setVisibility(View.VISIBLE);
            iconTextView.setText(icon);
            iconTextView.setTextColor(color);
            TextView textView = (TextView) view.findViewById(R.id.label);
            textView.setText(label);
            // The row's tag is the statusFilter key, and the click handler reads it back from the
            // view.
            view.setTag(tag);
            ((CheckBox) view.findViewById(R.id.check)).setChecked(statusFilter.get(tag));
            // A tap toggles the checkbox and writes the new state straight into the live
            // statusFilter. Closing the dialog without OK therefore keeps the in-memory change,
            // but does not save it or reload.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((CheckBox) v.findViewById(R.id.check)).toggle();
                    String val = v.getTag().toString();
                    if (statusFilter.containsKey(val)) statusFilter.remove(val);
                    statusFilter.put(val, ((CheckBox) v.findViewById(R.id.check)).isChecked());

                }
            });

            linearLayout.addView(view);
        }


        builder.setView(layout);
        builder.setTitle(getString(R.string.filter_string));
        // OK saves the status filter to settings and re-queries with it.
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Settings.getInstance().setTaskFilter(statusFilter);
                refreshTasks();
            }
        });

        builder.show();


    }

    @Override
    public void onFilterParamsChanges(TaskFilter.FILTER_TYPE filterType, long filterTime) {
        // A type change is saved to settings and re-queries the database.
        if (filterType != null) {
            getSettings().setTasksFilterType(filterType);
            getSettings().setTaskFilterTime(filterTime);
            refreshTasks();
        }

    }

    /**
     * Each call starts a new AsyncTask. The progress bar shows before the query, the DAO query
     * runs off the UI thread, and the results are applied on the UI thread. The filters are read
     * when the background work runs, not when the call is made.
     */
    private void refreshTasks() {
        new AsyncTask<Void, Void, List<Task>>() {
            long startTime = 0;
            long endTime = 0;

            @Override
            protected void onPreExecute() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected List<Task> doInBackground(Void... params) {
                Long filterTimeEnd = null;
                Long filterTimeStart = taskFilter.getRangeStart();
                filterTimeEnd = taskFilter.getRangeEnd();
                // FILTER_ALL gives the range 1..1, which the query reads as no period filter.
                List<Task> tasks = null;
                try {
                    // Only the DAO call is timed, and the time is logged in milliseconds. For
                    // example, 12,500,000 ns is logged as 12.
                    startTime = System.nanoTime();
                    tasks = TaskDAO.getInstance().getAllTasks(filterTimeStart, filterTimeEnd, nfcFilter, statusFilter, null);
                    endTime = System.nanoTime();
                } catch (IllegalStateException e) {
                    ElvotiaLogger.log(Level.SEVERE, e.getMessage());
                    tasks = new ArrayList<>(0);
                }

                return tasks;
            }

            @Override
            protected void onPostExecute(List<Task> tasks) {
                applyTasks(tasks);
            }

            protected void applyTasks(List<Task> tasks) {
                // The list always gets the results. The map gets the same list only when it exists
                // as a second page.
                if (sectionsPagerAdapter != null && sectionsPagerAdapter.getItem(0) != null) {
                    ((UserTasksFragment) (sectionsPagerAdapter.getItem(0))).setData(tasks);
                    if (mapAvailable && sectionsPagerAdapter.getCount() > 1 && sectionsPagerAdapter.getItem(1) != null)
                        ((TaskMapFragment) (sectionsPagerAdapter.getItem(1))).setData(tasks);
                }
                progressBar.setVisibility(View.GONE);
                // The clear-filter bar is shown only while an NFC filter is active. Its button
                // resets nfcFilter and reloads.
                filterLayout.setVisibility(nfcFilter != null ? View.VISIBLE : View.GONE);
                Log.d("MyTasksActivity", "MyTasksActivity::refreshTasks: " + TimeUnit.NANOSECONDS.toMillis(endTime - startTime));
            }

        }.execute();
    }

    @Override
    public void onItemSelected(Task task) {
        showTaskDetail(task);
    }

    @Override
    public void onSelectItem(Task item) {
        showTaskDetail(item);
    }

    private void showTaskDetail(Task task) {
        FragmentManager fm = getSupportFragmentManager();
        // The value named taskId carries the NFC filter's scan time, or -1 when no NFC filter is
        // set.
        Long taskId = nfcFilter == null ? -1L : nfcFilter.getScanTime();
        // The dialog's map is enabled only with Play services available and both coordinates
        // present on the task's document.
        boolean displayMap = (mapAvailable && task.getDocument().getLatitude() != null &&
                task.getDocument().getLongitude() != null);
        TaskDetailDialog taskFragment = TaskDetailDialog.newInstance(task.getId(), taskId, displayMap);
        taskFragment.show(fm, "fragment_detail_task");
    }

    @Override
    public void onNfcRequired(Task item) {
        waitingForNfc = true;
        this.nfcTask = item;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.nfc_inform_waiting_tag));
        View v = getLayoutInflater().inflate(R.layout.image_dialog, null);
        builder.setView(v);
        this.nfcDialog = builder.create();
        if (!isFinishing()) nfcDialog.show();
    }

    /**
     * Holds the pages in a fixed array built from the list given by onCreate, so the page count is
     * fixed at construction.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        private Fragment[] fragments;

        public SectionsPagerAdapter(FragmentManager fm, List<Fragment> fragmentList) {
            super(fm);
            fragments = new Fragment[fragmentList.size()];
            for (int i = 0; i < fragmentList.size(); i++) {
                fragments[i] = fragmentList.get(i);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments[position] = fragment;
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments[position];
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            String title = null;
            // Only positions 0 and 1 have titles. Any other position gets null.
            switch (position) {
                case 0:
                    title = getString(R.string.list);
                    break;
                case 1:
                    title = getString(R.string.map);
                    break;
            }
            return title;
        }

        @Override
        public float getPageWidth(int position) {
            // In dual-pane mode the list takes 40% and the map 60% of the width. Otherwise each
            // page fills the screen.
            return getResources().getBoolean(R.bool.dual_pane) ? (position == 0 ? 0.4f : 0.6f) : 1;
        }
    }

    /**
     * Copies each status entry into a Bundle as a boolean under the same key, for
     * onSaveInstanceState.
     */
    private Bundle statusFilterToBundle(HashMap<String, Boolean> statusFilter) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Boolean> entry : statusFilter.entrySet()) {
            bundle.putBoolean(entry.getKey(), entry.getValue());
        }
        return bundle;
    }

    /**
     * Reverses statusFilterToBundle. Every key in the bundle becomes an entry, read with false as
     * the default.
     */
    private HashMap<String, Boolean> statusFilterFromBundle(Bundle bundle) {
        HashMap<String, Boolean> filter = new HashMap<String, Boolean>();
        for (String key : bundle.keySet()) {
            filter.put(key, bundle.getBoolean(key, false));
        }
        return filter;
    }

}
