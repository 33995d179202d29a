/*
 * Lets the user browse folders and pick one file, returning its path in the result intent under
 * "file". Browsing starts in the last browsed folder from Settings and falls back to the app's
 * external files directory. Each row tap or back press replaces currentFolder and rebuilds
 * fileItems through getFolders, which drives the list. Folders sort before files, names compare
 * ignoring case, hidden files are left out, and a ".." row comes first unless the folder counts as
 * root. Picking a file saves its folder as the last browsed folder before finishing.
 */
package com.elvotia.core.submissions.jsonio;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.elvotia.core.R;
import com.elvotia.core.common.BaseActivity;
import com.elvotia.core.common.helpers.FileHelper;
import com.elvotia.core.common.helpers.StringUtils;
import com.elvotia.core.settings.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileBrowserActivity extends BaseActivity implements View.OnClickListener {
    /**
     * This is the extra key for the returned path; the methods below pass the same literal "file".
     */
    public static final String FILE = "file";
    /**
     * This list backs the adapter. getFolders clears and refills it in place, and index 0 holds
     * the ".." row when there is one.
     */
    private final List<FileData> fileItems = new ArrayList<>();
    protected File currentFolder = null;
    private FileBrowserAdapter adapter;
    private ListView listView = null;
    private Button cancelButton = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File rootFolder;
        String rootFolderPath = Settings.getInstance().getLastBrowsedFolder();
        try {
            // A missing or stale saved folder falls back to getExternalFilesDir(null), which
            // returns null when shared storage is unavailable.
            if (TextUtils.isEmpty(rootFolderPath) || !new File(rootFolderPath).exists()) {
                rootFolder = getExternalFilesDir(null);
                if (rootFolder != null) {
                    rootFolderPath = rootFolder.getAbsolutePath();
                } else {
                    // With no usable folder, the error is shown, and the layout is still inflated
                    // so that initControls finds its views. finish() does not leave onCreate, so
                    // control still reaches the empty-path check below.
                    Toast.makeText(this, getString(R.string.sdCardError) + ": " + StringUtils.safe(rootFolderPath), Toast.LENGTH_LONG).show();
                    setContentView(R.layout.file_browser);
                    this.initControls();
                    this.finish();
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            Toast.makeText(this, getString(R.string.sdCardError) + ": " + StringUtils.safe(rootFolderPath), Toast.LENGTH_LONG).show();
            setContentView(R.layout.file_browser);
            this.initControls();
            this.finish();
        }

        // An empty path here means no folder could be resolved, so the activity closes without
        // listing anything.
        if (TextUtils.isEmpty(rootFolderPath)) {
            Toast.makeText(this, getString(R.string.rootFolderRetrievalFailure), Toast.LENGTH_LONG).show();
            this.finish();
        } else {
            this.currentFolder = new File(rootFolderPath);
            this.setContentView(R.layout.file_browser);
            this.initControls();
            this.cancelButton.setOnClickListener(this);
            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The row id is used instead of the position; ArrayAdapter's ids equal
                    // positions, so either one indexes fileItems.
                    int _position = (int) id;
                    FileBrowserActivity.FileData fileData = fileItems.get(_position);
                    // The ".." row has a null path, so it is recognised by its index and name and
                    // moves to the parent folder instead.
                    if (_position == 0 && fileData.getName().equals("..")) {
                        String parentDir = currentFolder.getParent();
                        if (!TextUtils.isEmpty(parentDir)) {
                            currentFolder = new File(parentDir);
                        } else {
                            Toast.makeText(FileBrowserActivity.this, "Failed to access parent folder", Toast.LENGTH_LONG).show();
                            Crashlytics.logException(new Exception("Failed to open parent folder: " + (currentFolder == null ? "null" : StringUtils.safe(currentFolder.getPath()))));
                        }
                    } else if (fileData.isDirectory()) {
                        String path = fileData.getPath();
                        if (!TextUtils.isEmpty(path)) {
                            currentFolder = new File(path);
                        } else {
                            Toast.makeText(FileBrowserActivity.this, "Failed to access folder", Toast.LENGTH_LONG).show();
                            Crashlytics.logException(new Exception("Failed to open folder: " + currentFolder.getPath() + "/" + (fileData.getName() == null ? "" : fileData.getName())));
                        }
                    } else {
                        FileBrowserActivity.this.handleSelectedFile(fileData);
                    }

                    // This runs after every branch, failures included, so the title and list
                    // always show whatever currentFolder now is.
                    String currentFolderPath = currentFolder.getPath();
                    FileBrowserActivity.this.setTitle(currentFolderPath);
                    FileBrowserActivity.this.getFolders(currentFolder);
                }
            });
            this.getFolders(this.currentFolder);
        }
    }

    @Override
    public void onBackPressed() {
        // Back moves up one level only when there is a parent and the list shows a ".." row;
        // otherwise it does nothing, and the activity closes only through the cancel button.
        boolean canNavigateUp = this.currentFolder != null && this.currentFolder.getParent() != null && !this.fileItems.isEmpty() && "..".equals(this.fileItems.get(0).getName());
        if (canNavigateUp) {
            this.currentFolder = new File(this.currentFolder.getParent());
            this.setTitle(this.currentFolder.getPath());
            this.getFolders(this.currentFolder);
        }

    }

    /**
     * This hook runs before the cancel button closes the activity; it is empty here.
     */
    protected void onCancel() {
    }

    /**
     * Returns the current folder rather than a file, as a File (Serializable) extra, not the path
     * string that handleSelectedFile puts.
     */
    protected void onOk() {
        Intent intent = this.getIntent();
        intent.putExtra("file", this.currentFolder);
        this.setResult(RESULT_OK, intent);
        this.finish();
    }

    protected void exitActivity() {
        // Calls the framework's back handling directly, bypassing the folder navigation in
        // onBackPressed above.
        super.onBackPressed();
    }

    /**
     * This must run after setContentView, so that findViewById finds the list and the cancel
     * button.
     */
    protected void initControls() {
        if (this.currentFolder != null) {
            this.setTitle(this.currentFolder.getPath());
        }

        this.listView = (ListView) this.findViewById(R.id.list);
        this.listView.setItemsCanFocus(false);
        this.cancelButton = (Button) this.findViewById(R.id.cancelButton);
    }

    protected void handleSelectedFile(FileBrowserActivity.FileData data) {
        // The containing folder is remembered, so the next browse reopens there.
        Settings.getInstance().setLastBrowsedFolder(this.currentFolder.getPath());
        Intent intent = this.getIntent();
        intent.putExtra("file", data.getPath());
        this.setResult(RESULT_OK, intent);
        this.finish();
    }

    protected void getFolders(File path) {
        boolean canNavigateUp = false;
        // The list is cleared first, so a null path gives an empty list with no ".." row.
        this.fileItems.clear();
        if (path != null) {
            canNavigateUp = !this.isRootFolder(path.getPath());
            // listFiles returns null when the path is not a readable directory, and that case adds
            // no entries.
            File[] files = path.listFiles();
            if (files != null) {
                for (File file : Arrays.asList(files)) {
                    if (this.isValidFile(file)) {
                        this.fileItems.add(new FileBrowserActivity.FileData(file.getName(), file.getPath(), file.isDirectory()));
                    }
                }
            }
        }

        // The list is sorted before ".." is inserted, so that row stays first whatever the other
        // names are.
        Collections.sort(this.fileItems, new FileBrowserActivity.FileDataComparable());
        if (canNavigateUp) {
            this.fileItems.add(0, new FileBrowserActivity.FileData("..", null, true));
        }

        // Each call sets a new adapter over the same list.
        this.adapter = new FileBrowserAdapter(this, R.layout.file_browser_list_row, this.fileItems);
        this.adapter.setNotifyOnChange(true);
        this.listView.setAdapter(this.adapter);
    }

    protected boolean isValidFile(File file) {
        return file != null && !FileHelper.isHiddenFile(file.getName());
    }

    protected boolean isRootFolder(String path) {
        // contains is called on "/mnt", so any substring of it counts as root, such as "/mnt",
        // "/mn" or "/m", as well as "/". For example, "/mnt/sdcard" is not root and gets a ".."
        // row.
        return path != null && ("/mnt".contains(path) || "/".equals(path));
    }

    public String getSelectedFolder() {
        return this.currentFolder.getPath();
    }

    @Override
    public void onClick(View view) {
        // The cancel button is the only view wired to this listener.
        if (view.getId() == R.id.cancelButton) {
            this.onCancel();
            this.exitActivity();
        }

    }

    @Override
    public void onDestroy() {
        if (this.adapter != null) {
            this.adapter.clear();
            this.adapter = null;
        }

        super.onDestroy();
    }

    /**
     * One list row: the name, the full path, and whether it is a directory; the synthetic ".." row
     * has a null path.
     */
    public static class FileData {
        private final String name;
        private final String path;
        private final boolean directory;

        FileData(String name, String path, boolean directory) {
            this.name = name;
            this.path = path;
            this.directory = directory;
        }

        public String getName() {
            return this.name;
        }

        public String getPath() {
            return this.path;
        }

        public boolean isDirectory() {
            return this.directory;
        }
    }

    public class FileDataComparable implements Comparator<FileBrowserActivity.FileData> {
        @Override
        public int compare(FileBrowserActivity.FileData lhs, FileBrowserActivity.FileData rhs) {
            // Directories come first (-1 when only lhs is a directory), then names compare
            // ignoring case. For example, a folder "b" sorts before a file "A", and "a.json" sorts
            // before "B.json".
            return lhs.directory != rhs.directory ? (lhs.isDirectory() ? -1 : 1) : lhs.getName().compareToIgnoreCase(rhs.getName());
        }
    }
}
