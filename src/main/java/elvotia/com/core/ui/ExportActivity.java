/*
 * Lets the user write a set of documents, passed in by id, to a JSON file in a folder picked
 * through a directory chooser. The chooser's answer comes back through onActivityResult into
 * targetFolder and the read-only folder field. The export button starts an AsyncTask whose
 * onPreExecute captures the file name and clears exportError on the UI thread. Its background step
 * runs exportDocuments, and its completion step shows either exportError or a success message.
 * exportDocuments and the UI callbacks share fileName, targetFolder and exportError through
 * fields.
 */
package elvotia.com.core.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import elvotia.com.core.DCAnalyticsManager;
import elvotia.com.core.R;
import elvotia.com.core.dao.DocumentDAO;
import elvotia.com.core.util.JsonImportExport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import net.rdrei.android.dirchooser.DirectoryChooserConfig;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class ExportActivity extends BaseActivity {
    /**
     * Set only from the directory chooser's result; exportDocuments uses it as the parent folder
     * of the output file.
     */
    private String targetFolder;

    private EditText folderField;
    private EditText fileNameField;

    /**
     * Copied from the file name field in onPreExecute, so the background thread never reads the
     * view itself.
     */
    private String fileName;
    private long[] documentIds;
    /**
     * Null means the last export wrote its file; it is set to the exception text when writing
     * fails and reset before each run.
     */
    private String exportError;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export);

        // Expects the launching intent to carry a long array under "ids"; its length drives the
        // plural label, e.g. 3 ids select the documents quantity string for 3.
        documentIds = getIntent().getLongArrayExtra("ids");
        TextView documentNumber = (TextView) findViewById(R.id.display_nb_doc);
        Log.d("TAG", "nb dcos = " + documentIds.length);
        documentNumber.setText(getResources().getQuantityString(R.plurals.documents,
                documentIds.length, documentIds.length));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        folderField = (EditText) findViewById(R.id.et_folder);
        // Disabled so the folder path can only come from the chooser, which keeps the field in
        // step with targetFolder.
        folderField.setEnabled(false);
        fileNameField = (EditText) findViewById(R.id.et_filename);

        final ImageButton selectFileButton = (ImageButton) findViewById(R.id.selectFile);
        selectFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent chooserIntent = new Intent(ExportActivity.this, DirectoryChooserActivity.class);

                final DirectoryChooserConfig config = DirectoryChooserConfig.builder()
                        .newDirectoryName("Folder")
                        .allowReadOnlyDirectory(true)
                        .allowNewDirectoryNameModification(true)
                        .build();

                chooserIntent.putExtra("config", config);

                // The same request code is matched in onActivityResult to pick up the chosen
                // folder.
                startActivityForResult(chooserIntent, 1251);
            }
        });

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress);
        final Button exportButton = (Button) findViewById(R.id.btt_export);
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DCAnalyticsManager.sendEvent("ANALYTICS_JSON_EXPORT");
                // Both the folder and the file name must be non-empty; otherwise only the
                // fill-all-fields alert shows and no task starts.
                if (!TextUtils.isEmpty(folderField.getText().toString())
                        && !TextUtils.isEmpty(fileNameField.getText().toString())) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected void onPreExecute() {
                            progressBar.setVisibility(View.VISIBLE);
                            // Hiding the export button and disabling the folder picker while the
                            // task runs stops a second export or a folder change during the write.
                            exportButton.setVisibility(View.GONE);
                            selectFileButton.setEnabled(false);
                            fileName = fileNameField.getText().toString();
                            exportError = null;
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            // Runs off the UI thread; errors come back only through exportError,
                            // not through the return value.
                            exportDocuments(documentIds);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            onExportFinished(aVoid);
                        }

                        // exportDocuments records a failed write in exportError.
                        protected void onExportFinished(Void aVoid) {
                            progressBar.setVisibility(View.GONE);
                            exportButton.setVisibility(View.VISIBLE);
                            selectFileButton.setEnabled(true);
                            if (exportError != null) {
                                alert(exportError);
                            } else {
                                success(getString(R.string.success_export));
                            }
                        }
                    }.execute();
                } else {
                    alert(getString(R.string.fill_all_fields));
                }
            }
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1251) {
            // Only result code 1 carries a chosen directory under "selected_dir". Any other result
            // empties the field, so export is refused until a folder is chosen again, although
            // targetFolder keeps its old value.
            if (resultCode == 1) {
                targetFolder = data.getStringExtra("selected_dir");
                folderField.setText(targetFolder);
            } else {
                folderField.setText("");
            }
        }
    }

    private void exportDocuments(long[] documentIds) {
        JSONArray result = new JSONArray();
        JsonImportExport importExport = new JsonImportExport();

        long startTime = Calendar.getInstance().getTimeInMillis();

        // A document whose serialization throws JSONException is logged and left out, so the file
        // still holds every other document and no error reaches the user for it.
        for (int i = 0; i < documentIds.length; i++) {
            try {
                result.put(importExport.serialize(DocumentDAO.getInstance().findByPrimaryKey(documentIds[i])));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        long endTime = Calendar.getInstance().getTimeInMillis();
        long timeToExecute = endTime - startTime;
        Log.d("jsonExport", "récupération en base et sérialisation : " + timeToExecute + "ms");

        try {
            // A failed mkdir is only logged; the write below then fails and sets exportError.
            FileUtils.forceMkdir(new File(targetFolder));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The ".json" suffix is always appended, so a name of "backup" gives backup.json in
        // targetFolder, while "backup.json" gives backup.json.json.
        File file = new File(targetFolder, fileName.concat(".json"));
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // toString(3) indents the JSON by three spaces per level; the bytes use the platform
            // default charset.
            fos.write(result.toString(3).getBytes());
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            exportError = e.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            exportError = e.toString();
        } finally {
            // Closes the stream when toString or write throws before the close in the try block;
            // after a normal close it repeats the close and ignores any error.
            IOUtils.closeQuietly(fos);
        }
    }

}
