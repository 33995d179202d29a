/*
 * Shows a folder listing the user can walk through and returns the path of a tapped file to the
 * caller. onCreate takes the start folder from the last browsed folder in Settings, falling back
 * to the app's external files directory. getFolders rebuilds the shared files list from
 * currentFolder, sorts it directories first and puts a ".." entry on top unless the folder counts
 * as a root. Item clicks and the back key move currentFolder and call getFolders again. Tapping a
 * file goes to handleSelectedFile, which remembers the folder, sets the result and finishes;
 * subclasses can override it and the other protected hooks.
 */
package elvotia.com.core.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import elvotia.com.core.R;
import elvotia.com.core.model.NFCModel;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.ui.adapters.FileBrowserAdapter;
import elvotia.com.core.ui.nfc.NFCAwareActivity;
import elvotia.com.core.util.FileHelper;
import elvotia.com.core.util.StringUtils;
import elvotia.com.core.util.VibrateHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileBrowserActivity extends NFCAwareActivity implements View.OnClickListener {
	public static final String TAG = "FileBrowserActivity";
	
	/**
	 * The folder whose contents are listed; every navigation step replaces it and then calls
	 * getFolders.
	 */
	protected File currentFolder = null;
	
	/**
	 * Result extra key: handleSelectedFile stores a file path string under it, while onOk stores
	 * the File object.
	 */
	public static final String FILE = "file";
	
	protected String defaultFolder;
    private FileBrowserAdapter adapter;

    /**
     * Immutable entry in the listing; the ".." entry has a null path and is marked as a directory.
     */
    public static class FileData {
        private final String name;
        private final String path;
        private final boolean directory;

        FileData(final String name, final String path, final boolean directory) {
            this.name = name;
            this.path = path;
            this.directory = directory;
        }

        public String getName() {
            return name;
        }

        public boolean isDirectory() {
            return directory;
        }

        public String getPath() {
            return path;
        }
    }

    /**
     * Backs the adapter and is rebuilt in place by getFolders; index 0 holds ".." whenever the
     * folder is not a root.
     */
    private final List<FileData> files = new ArrayList<FileData>();
	private ListView listView = null;
	private Button cancelButton = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        String startFolder = Settings.getInstance().getLastBrowsedFolder();

        try {
            // Falls back to the app's external files directory when no folder was saved or the
            // saved one no longer exists.
            if (TextUtils.isEmpty(startFolder) || !new File(startFolder).exists()) {
                final File filesDir = getExternalFilesDir(null);
                if (filesDir != null) {
                    startFolder = filesDir.getAbsolutePath();
                } else {
                    // With no external files directory the user is told and the activity finishes,
                    // but the layout and controls are still set up first.
                    Toast.makeText(this, getString(R.string.sdCardError) + ": " + StringUtils.safe(startFolder), Toast.LENGTH_LONG).show();
                    setContentView(R.layout.file_browser);
                    initControls();
                    finish();
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            Toast.makeText(this, getString(R.string.sdCardError) + ": " + StringUtils.safe(startFolder), Toast.LENGTH_LONG).show();
            setContentView(R.layout.file_browser);
            initControls();
            finish();
        }

        // An empty start folder means no listing can be built, so the activity ends here.
        if (TextUtils.isEmpty(startFolder)) {
            Toast.makeText(this, getString(R.string.rootFolderRetrievalFailure), Toast.LENGTH_LONG).show();
            finish();
        } else {
            currentFolder = new File(startFolder);
            setDefaultFolder(startFolder);

            setContentView(R.layout.file_browser);
            initControls();

            cancelButton.setOnClickListener(this);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                    // The row id is used as the index into files, and the ".." check relies on
                    // that entry sitting at index 0.
                    final FileData fd = files.get((int) id);
                    if (((int) id == 0) && fd.getName().equals("..")) {
                        // File.getParent gives null at the top of a path; the folder then stays
                        // unchanged and the failure is logged.
                        final String parentPath = currentFolder.getParent();
                        if (!TextUtils.isEmpty(parentPath)) {
                            currentFolder = new File(parentPath);
                        } else {
                            Toast.makeText(FileBrowserActivity.this, "Failed to access parent folder", Toast.LENGTH_LONG).show();
                            Crashlytics.logException(new Exception("Failed to open parent folder: " + (currentFolder == null ? "null" : StringUtils.safe(currentFolder.getPath()))));
                        }
                    } else {
                        if (fd.isDirectory()) {
                            final String path = fd.getPath();
                            if (!TextUtils.isEmpty(path)) {
                                currentFolder = new File(path);
                            } else {
                                Toast.makeText(FileBrowserActivity.this, "Failed to access folder", Toast.LENGTH_LONG).show();
                                Crashlytics.logException(new Exception("Failed to open folder: " + currentFolder.getPath()
                                                + "/" + (fd.getName() == null ? "" : fd.getName())));
                            }
                        } else {
                            // handleSelectedFile normally finishes the activity, yet the refresh
                            // below still runs on the unchanged folder.
                            handleSelectedFile(fd);
                        }
                    }
                    String newPath = currentFolder.getPath();
                    setTitle(newPath);
                    getFolders(currentFolder);
                }
            });
            getFolders(currentFolder);
        }
	}

    protected void setDefaultFolder(final String folder) {
        this.defaultFolder = folder;
    }

    /**
     * Orders directories before files and compares names case-insensitively within each group,
     * e.g. folders "b" and "A" and file "a.txt" sort to A, b, a.txt.
     */
    public class FileDataComparable implements Comparator<FileData>
	{
	    @Override
	    public int compare(final FileData file1, final FileData file2)
	    {
	        if (file1.directory == file2.directory) {
                return file1.getName().compareToIgnoreCase(file2.getName());
            }

            return file1.isDirectory() ? -1 : 1;
	    }
	}

    /**
     * Rebuilds files from scratch and sets a new adapter on each call. A null folder, or one whose
     * listFiles returns null, gives an empty list, topped by ".." only if the folder is not a
     * root.
     */
    protected void getFolders(final File currentFolder) {
        files.clear();

        boolean isNotRoot = false;

        if (currentFolder != null) {
            isNotRoot = !isRootFolder(currentFolder.getPath());
            final File[] contents = currentFolder.listFiles();
            if (contents != null) {
                final List<File> fileList = Arrays.asList(contents);
                for (final File file : fileList) {
                    if (isValidFile(file)) {
                        files.add(new FileData(file.getName(), file.getPath(), file.isDirectory()));
                    }
                }
            }
        }
        // Sorting happens before ".." is inserted, so the comparator never moves that entry off
        // the top.
        Collections.sort(files, new FileDataComparable());

        if (isNotRoot) files.add(0, new FileData("..", null, true));

        adapter = new FileBrowserAdapter(this,
                R.layout.file_browser_list_row, files);
        adapter.setNotifyOnChange(true);

        listView.setAdapter(adapter);
    }

	public String getSelectedFolder() {
		return currentFolder.getPath();
	}

	protected void initControls() {
        if (currentFolder != null) {
            setTitle(currentFolder.getPath());
        }

        listView = (ListView) findViewById(R.id.list);
        listView.setItemsCanFocus(false);
        cancelButton = (Button) findViewById(R.id.cancelButton);
    }

    /**
     * True only when the current folder has a parent and the listing starts with "..", meaning the
     * back key can step up one level.
     */
    private boolean ensureDatabaseOpen() {
        boolean isOpen = false;
        if (currentFolder != null && currentFolder.getParent() != null) {
            // check that we are on a browse-able folder
            if (!files.isEmpty() && "..".equals(files.get(0).getName())) {
                isOpen = true;
            }
        }
        return isOpen;
    }

    @Override
	public void onBackPressed() {
		if (ensureDatabaseOpen()) {
            currentFolder = new File(currentFolder.getParent());
            setTitle(currentFolder.getPath());
            getFolders(currentFolder);
        } else {
            // At a root, or with no ".." entry, back does not leave the browser; it vibrates for
            // 100 ms instead.
            VibrateHelper.vibrate(this, 100L);
        }
    }

    @Override
	public void onClick(final View v) {
		if (v.getId() == R.id.cancelButton) {
            // onCancel is an empty hook for subclasses, run before leaving through the normal back
            // behaviour.
            onCancel();
			exitActivity();
		}
	}

    protected void onCancel() {
    }

    protected void exitActivity() {
        // Calls the superclass back handling directly, bypassing this class's folder-climbing
        // onBackPressed.
        super.onBackPressed();
    }

    protected boolean isValidFile(final File file) {
        // Entries that FileHelper.isHiddenFile judges hidden by name are left out of the listing.
        return file != null && !FileHelper.isHiddenFile(file.getName());
    }

    protected boolean isRootFolder(final String path) {
        // True for "/" and for any path that is a substring of "/mnt", such as "/mnt" itself;
        // "/mnt/sdcard" is not a root, so it gets a ".." entry.
        return path != null && ("/mnt".contains(path) || "/".equals(path));
    }

	protected void onOk() {
		Intent i = getIntent();
		// Stores the File object itself, which is Serializable, unlike handleSelectedFile, which
		// stores a path string.
		i.putExtra(FILE, currentFolder);
		setResult(RESULT_OK, i);
		finish();
	}

    /**
     * Callback for subclasses to override
     */
    protected void handleSelectedFile(final FileData fileData) {
        // remember the folder to show next time
        Settings.getInstance().setLastBrowsedFolder(currentFolder.getPath());

        // Reuses the launching intent as the result, with the selected file's path under FILE;
        // ImportActivity reads it back as a string.
        Intent i = getIntent();
        i.putExtra(FILE, fileData.getPath());
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    public void handleNFCData(NFCModel record) {
    }
    
    @Override
    public void onDestroy() {
        // The null check covers an activity that finished before getFolders ever created an
        // adapter.
        if (adapter != null) {
            adapter.clear();
            adapter = null;
        }
        super.onDestroy();
    }
}
