/*
 * Shows the documents still waiting for a check, which are those whose status is migrated or
 * uploading, in a spaced vertical list. The list is rebuilt from the database on each resume and
 * whenever an upload or conflict broadcast arrives. When a broadcast finds no documents left in
 * either status, it shows a success message and closes the activity after one second. The two
 * broadcast actions listened for are registered through addLocalIntentFilters and handled in
 * handleLocalIntentAction.
 */
package elvotia.com.core.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import elvotia.com.core.R;
import elvotia.com.core.dao.DocumentDAO;
import elvotia.com.core.model.Document;
import elvotia.com.core.ui.adapters.DocumentToCheckAdapter;
import elvotia.com.core.ui.adapters.SpacesItemDecoration;

import java.util.List;

/**
 * List of document to check
 */
public class DocsToCheckActivity extends BaseActivity {

    @Override
    protected void handleLocalIntentAction(Intent intent) {
        if (intent != null && intent.getAction() != null) {
            final String action = intent.getAction();
            if ("com.elvotia.pictbase.intent.DOCUMENT_UPLOADED".equals(action)  || "com.elvotia.pictbase.intent.DOCUMENTS_CONFLICT".equals(action) ) {

                // Status is stored as the enum ordinal in text form, so the query value is the
                // ordinal converted to a string.
                List<Document> toExpire = DocumentDAO.getInstance().findAllByField("status", String.valueOf(Document.DocumentStatusEnum.MIGRATED.ordinal()), "");
                List<Document> toConfirm = DocumentDAO.getInstance().findAllByField("status", String.valueOf(Document.DocumentStatusEnum.UPLOADING.ordinal()), "");
                // Any document left in either status keeps the screen open and refreshes the list.
                if (!toExpire.isEmpty() || !toConfirm.isEmpty()) {
                    ensureDatabaseOpen();
                }
                else {
                    success(getString(R.string.all_docs_reveiwed));
                    // The one second delay lets the success message be seen before the activity
                    // closes.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 1000);
                }
            }
        }
    }

    @Override
    protected void addLocalIntentFilters(List<IntentFilter> intentFilters) {
        if (intentFilters != null) {
            // These two actions are exactly the ones handleLocalIntentAction responds to; a new
            // action must be added both here and there.
            intentFilters.add(new IntentFilter("com.elvotia.pictbase.intent.DOCUMENT_UPLOADED"));
            intentFilters.add(new IntentFilter("com.elvotia.pictbase.intent.DOCUMENTS_CONFLICT"));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(elvotia.com.core.R.layout.activity_docs_to_check);
		Toolbar toolbar = (Toolbar) findViewById(elvotia.com.core.R.id.toolbar2);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

        this.documentsList = (RecyclerView) findViewById(R.id.recyclerView);
        // Item heights vary with the documents, so the list is not declared fixed size.
        this.documentsList.setHasFixedSize(false);

        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        this.documentsList.setLayoutManager(mLayoutManager);

        this.spacesDecoration = new SpacesItemDecoration(this);
        this.documentsList.addItemDecoration(this.spacesDecoration);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up status changes made while the screen was hidden.
        ensureDatabaseOpen();
    }

    private void ensureDatabaseOpen() {
        List<Document> toExpire = DocumentDAO.getInstance().findAllByField("status", String.valueOf(Document.DocumentStatusEnum.MIGRATED.ordinal()), "");
        // Uploading documents are appended after the migrated ones, so the list shows all migrated
        // documents first.
        toExpire.addAll(DocumentDAO.getInstance().findAllByField("status", String.valueOf(Document.DocumentStatusEnum.UPLOADING.ordinal()), ""));

        // A new adapter per reload replaces the list contents instead of updating the old adapter.
        DocumentToCheckAdapter adapter = new DocumentToCheckAdapter(toExpire, this);
        this.documentsList.setAdapter(adapter);
    }

    private SpacesItemDecoration spacesDecoration;

    private RecyclerView documentsList;
}
