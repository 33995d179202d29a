/*
 * Lets the user pick a JSON file through FileBrowserActivity and import it with JsonImportExport
 * on a background thread. The pick button launches the browser, and onActivityResult stores the
 * returned path, shows it and reveals the import button. That button stays hidden until a path is
 * known, and the path survives recreation through the saved instance state. startImport hides the
 * button, shows progress, runs importJson off the UI thread and reports success or failure from
 * its boolean result.
 */
package elvotia.com.core.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import elvotia.com.core.DCAnalyticsManager;
import elvotia.com.core.R;
import elvotia.com.core.util.JsonImportExport;

public class ImportActivity extends BaseActivity {
    private Button importButton;
    /**
     * Path string returned by FileBrowserActivity under its FILE key; saved as "filepath" across
     * recreation.
     */
    private String selectedFilePath;
    private TextView filePathView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowTitleEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        progressBar = (ProgressBar) findViewById(R.id.progress);

        Button pickFileButton = (Button) findViewById(R.id.pick_file);
        pickFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ensureDatabaseOpen();
            }
        });

        importButton = (Button) findViewById(R.id.import_json);
        // Hidden until a file has been picked, so startImport is only reachable once a path is
        // known.
        importButton.setVisibility(View.GONE);
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startImport();
            }
        });

        filePathView = (TextView) findViewById(R.id.json_filepath);
    }

    /**
     * Opens the file browser; request code 1 is the one onActivityResult checks.
     */
    private void ensureDatabaseOpen() {
        final Intent browser = new Intent(this, FileBrowserActivity.class);
        startActivityForResult(browser, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled browse leaves the previous selection and button state as they were.
        if (resultCode == RESULT_OK && requestCode == 1) {
            selectedFilePath = data.getStringExtra(FileBrowserActivity.FILE);
            filePathView.setText(selectedFilePath);
            importButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("filepath", selectedFilePath);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Re-shows the import button when a path was saved; the views already exist because
        // onCreate runs before this.
        selectedFilePath = savedInstanceState.getString("filepath");
        if (!TextUtils.isEmpty(selectedFilePath)) {
            importButton.setVisibility(View.VISIBLE);
        }
    }

    private void startImport() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                // Hiding the button while the task runs stops a second import from starting on top
                // of the first.
                importButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                DCAnalyticsManager.sendEvent("ANALYTICS_JSON_IMPORT");
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                return importInBackground();
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                onImportFinished(aBoolean);
            }

            protected Boolean importInBackground() {
                return JsonImportExport.importJson(selectedFilePath);
            }

            protected void onImportFinished(Boolean result) {
                importButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                // A false result from importJson shows the failure alert, which covers partial
                // imports as well.
                if (result) {
                    success("All submissions have been successfully imported");
                } else {
                    alert("The submission haven't been imported or only partially imported");
                }
            }
        }.execute();
    }
}
