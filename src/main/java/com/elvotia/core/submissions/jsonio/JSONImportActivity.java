/*
 * Lets the user pick a JSON file and import it. The pick button opens FileBrowserActivity with
 * request code 1. onActivityResult stores the returned "file" extra in filePath, shows the path
 * and reveals the import button. That button starts a JsonImportTask, which reads filePath,
 * importButton and progressBar directly from this activity. filePath survives activity recreation
 * through the "filepath" key in the saved state.
 */
package com.elvotia.core.submissions.jsonio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvotia.core.R;
import com.elvotia.core.common.BaseActivity;

public class JSONImportActivity extends BaseActivity
{
	/**
	 * Package-private so JsonImportTask can read the path and toggle these views.
	 */
	String filePath;
	Button importButton;
	ProgressBar progressBar;

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the one the pick button uses. A cancelled pick leaves the previous
		// path and button state as they were.
		if (resultCode == RESULT_OK && requestCode == 1)
		{
			filePath = data.getStringExtra("file");
			filePathView.setText(filePath);
			importButton.setVisibility(View.VISIBLE);
		}
	}

	private TextView filePathView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_import);
		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null)
		{
			setSupportActionBar(toolbar);

			if (getSupportActionBar() != null)
			{
				getSupportActionBar().setDisplayShowTitleEnabled(true);
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}
		progressBar = findViewById(R.id.progress);
		Button pickFile = findViewById(R.id.pick_file);
		pickFile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(JSONImportActivity.this, FileBrowserActivity.class), 1);
			}
		});
		importButton = findViewById(R.id.import_json);
		// Stays hidden until a file has been chosen, so an import is never started from this
		// screen before a path exists.
		importButton.setVisibility(View.GONE);

		importButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new JsonImportTask(JSONImportActivity.this).execute();
			}
		});
		filePathView = findViewById(R.id.json_filepath);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the path saved under "filepath" and shows the import button again if a path had
		// been chosen.
		filePath = savedInstanceState.getString("filepath");
		if (!TextUtils.isEmpty(filePath))
			importButton.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("filepath", filePath);
	}
}
