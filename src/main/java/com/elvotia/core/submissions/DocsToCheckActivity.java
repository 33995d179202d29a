/*
 * Lists documents whose status is 6 or 2 in a RecyclerView and reloads the list each time the
 * activity resumes. It listens for two local broadcasts about uploads and conflicts. After either
 * one it queries both statuses again: when both are empty it shows a success message and closes
 * itself, otherwise it reloads the list.
 */
package com.elvotia.core.submissions;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.elvotia.core.R;
import com.elvotia.core.common.BaseActivity;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.edition.document.DocumentToCheckAdapter;

import java.util.List;

public class DocsToCheckActivity extends BaseActivity {

    private RecyclerView recyclerView;

    @Override
    protected void addLocalIntentFilters(List<IntentFilter> intentFilterList) {
        if (intentFilterList != null) {
            intentFilterList.add(new IntentFilter("com.elvotia.pictbase.intent.DOCUMENT_UPLOADED"));
            intentFilterList.add(new IntentFilter("com.elvotia.pictbase.intent.DOCUMENTS_CONFLICT"));
        }
    }

    @Override
    protected void handleLocalIntentAction(Intent intent) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            if ("com.elvotia.pictbase.intent.DOCUMENT_UPLOADED".equals(action) || "com.elvotia.pictbase.intent.DOCUMENTS_CONFLICT".equals(action)) {
                // These are separate queries from loadDocumentsToCheck, used only to decide
                // whether anything is left to review.
                List<Document> docsToCheck = DocumentDAO.getInstance().findAllByField("status", String.valueOf(6), "");
                List<Document> docsUploaded = DocumentDAO.getInstance().findAllByField("status", String.valueOf(2), "");
                if (docsToCheck.isEmpty() && docsUploaded.isEmpty()) {
                    success(getString(R.string.all_docs_reveiwed));
                    // The success message appears first, and finish is posted to run 1000 ms
                    // later.
                    new Handler().postDelayed(this::finish, 1000);
                } else {
                    loadDocumentsToCheck();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_docs_to_check);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar2);
        // The layout's toolbar is optional; the action bar title and up button are set only when
        // it exists.
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadDocumentsToCheck();
    }

    private void loadDocumentsToCheck() {
        // Status 6 documents come first, then status 2 documents appended after them.
        List<Document> docsToCheck = DocumentDAO.getInstance().findAllByField("status",String.valueOf(6), "");
        docsToCheck.addAll(DocumentDAO.getInstance().findAllByField("status",String.valueOf(2), ""));
        // A new adapter replaces the previous one on each reload, so the list is rebuilt rather
        // than updated in place.
        DocumentToCheckAdapter adapter = new DocumentToCheckAdapter(docsToCheck, this);
        recyclerView.setAdapter(adapter);
    }
}
