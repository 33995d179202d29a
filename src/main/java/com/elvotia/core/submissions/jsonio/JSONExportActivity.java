/*
 * Exports the documents whose ids arrive in EXTRA_SELECTED_ID_LIST to one pretty-printed JSON
 * array file. The user picks a target folder through the directory chooser library, which fills
 * the read-only folder field, and types a file name. The export button then runs writeJsonFile in
 * a background AsyncTask. onPreExecute copies both fields into targetFolder and fileName and
 * clears exportError before writeJsonFile reads them, and onPostExecute shows exportError if the
 * write failed or a success message otherwise.
 */
package com.elvotia.core.submissions.jsonio;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.elvotia.core.R;
import com.elvotia.core.common.BaseActivity;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.services.DCAnalyticsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Objects;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import net.rdrei.android.dirchooser.DirectoryChooserConfig;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;

import timber.log.Timber;

public class JSONExportActivity extends BaseActivity {
    /**
     * The extra carries a Serializable List<Long> of document ids. onCreate uses it without a null
     * check, so callers must supply it.
     */
    public static final String EXTRA_SELECTED_ID_LIST = "EXTRA_SELECTED_ID_LIST";
    private List<Long> selectedIds;
    private EditText folderField;
    private String targetFolder;
    private EditText fileNameField;
    private String fileName;
    /**
     * Holds the text of a failed file write, or null. It is set on the background thread and read
     * in onPostExecute.
     */
    private String exportError;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1251, the chooser started below, with result code 1 updates the folder; any
        // other result leaves it as it was.
        if (requestCode == 1251 && resultCode == 1) {
            this.targetFolder = data.getStringExtra("selected_dir");
            this.folderField.setText(this.targetFolder);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_export);
        this.selectedIds = (List<Long>) this.getIntent().getSerializableExtra("EXTRA_SELECTED_ID_LIST");
        // The title is the "documents" plural for the id count; for example, 3 ids select the
        // plural form for 3, with 3 as the format argument.
        String submissionTitle = this.getResources().getQuantityString(R.plurals.documents, this.selectedIds.size(), this.selectedIds.size());
        this.setTitle(submissionTitle);
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        if (toolbar != null) {
            this.setSupportActionBar(toolbar);
            this.getSupportActionBar().setDisplayShowTitleEnabled(true);
            this.getSupportActionBar().setDisplayShowHomeEnabled(true);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        this.folderField = (EditText) this.findViewById(R.id.et_folder);
        // The folder field is disabled, so the folder can only be set through the chooser.
        this.folderField.setEnabled(false);
        this.fileNameField = (EditText) this.findViewById(R.id.et_filename);
        ImageButton selectFileBtn = (ImageButton) this.findViewById(R.id.selectFile);
        selectFileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent chooserIntent = new Intent(JSONExportActivity.this, DirectoryChooserActivity.class);
                // The chooser suggests "Folder" as the new-folder name, lets the user edit that
                // name, and allows read-only folders to be picked.
                DirectoryChooserConfig config = DirectoryChooserConfig.builder().newDirectoryName("Folder").allowReadOnlyDirectory(true).allowNewDirectoryNameModification(true).build();
                chooserIntent.putExtra("config", config);
                JSONExportActivity.this.startActivityForResult(chooserIntent, 1251);
            }
        });
        final ProgressBar progressBar = (ProgressBar) this.findViewById(R.id.progress);
        final Button exportButton = (Button) this.findViewById(R.id.btt_export);
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The analytics event is sent on every tap, even when a field is empty.
                DCAnalyticsManager.INSTANCE.sendEvent("ANALYTICS_JSON_EXPORT");
                String tmpFolder = JSONExportActivity.this.folderField.getText().toString();
                String tmpFile = JSONExportActivity.this.fileNameField.getText().toString();
                if (!TextUtils.isEmpty(tmpFolder) && !TextUtils.isEmpty(tmpFile)) {
                    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected void onPreExecute() {
                            progressBar.setVisibility(View.VISIBLE);
                            exportButton.setVisibility(View.GONE);
                            // The fields are re-read on the UI thread here, because doInBackground
                            // must not touch views.
                            fileName = fileNameField.getText().toString();
                            targetFolder = folderField.getText().toString();
                            exportError = null;
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            // writeJsonFile logs its failures without rethrowing and records a
                            // failed write in exportError for onPostExecute.
                            writeJsonFile(JSONExportActivity.this, selectedIds);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void param) {
                            progressBar.setVisibility(View.GONE);
                            exportButton.setVisibility(View.VISIBLE);
                            if (exportError != null) {
                                alert(exportError);
                            } else {
                                success(getString(R.string.success_export));
                            }
                        }
                    };
                    task.execute();
                } else {
                    JSONExportActivity.this.alert(JSONExportActivity.this.getString(R.string.fill_all_fields));
                }
            }
        });
    }

    /**
     * A static helper that reads targetFolder and fileName from the activity. Only a failure to
     * open or write the file sets exportError.
     */
    static void writeJsonFile(JSONExportActivity jsonExportActivity, List<Long> selectedIds) {
        Objects.requireNonNull(jsonExportActivity);
        try {
            // Missing parent folders are created; a failure here is only logged, and the export
            // goes on.
            FileUtils.forceMkdir(new File(jsonExportActivity.targetFolder));
        } catch (IOException ex) {
            Timber.w(ex, "%s while generateJson", ex.getClass().getName());
        }

        JSONArray jsonArray = new JSONArray();
        JsonImporter importer = new JsonImporter();
        for (Long id : selectedIds) {
            try {
                // Each id is looked up and converted. A JSONException skips just that document and
                // leaves exportError unset, so the export can still report success with fewer
                // entries.
                jsonArray.put(importer.documentToJson(DocumentDAO.getInstance().findByPrimaryKey(id)));
            } catch (JSONException ex) {
                Timber.w(ex, "%s while generateJson", ex.getClass().getName());
            }
        }
        // ".json" is appended to the typed name; for example, "backup" becomes "backup.json"
        // inside targetFolder.
        File targetFile = new File(jsonExportActivity.targetFolder, jsonExportActivity.fileName.concat(".json"));
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(targetFile);
            // toString(2) indents nested values by two spaces, and getBytes uses the default
            // charset.
            fos.write(jsonArray.toString(2).getBytes());
            fos.flush();
        } catch (IOException | JSONException ex) {
            Timber.w(ex, "%s while generateJson", ex.getClass().getName());
            jsonExportActivity.exportError = ex.toString();
        } finally {
            if (fos != null) {
                try {
                    // The stream is closed in finally on both success and failure; an error while
                    // closing is only logged.
                    fos.close();
                } catch (IOException ex) {
                    Timber.w(ex, "%s while generateJson", ex.getClass().getName());
                }
            }
        }
    }

}
