package com.elvotia.core.edition.fields.complex.relation.positioningsupport;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.elvotia.core.R;
import com.elvotia.core.common.BaseActivity;
import com.elvotia.core.common.helpers.IOUtils;
import com.elvotia.core.data.dao.DocumentRelationDAO;
import com.elvotia.core.data.dao.SupportDAO;
import com.elvotia.core.data.model.DocumentRelation;
import com.elvotia.core.data.model.Support;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.List;

/**
 * Lists the supports (plans) of one master document and structure field, each with its edit and
 * delete buttons (see {@link SupportAdapter}). Started by
 * {@link PositioningSupportFragment#editSupports()} with the structure field id in RELATION_ID and the
 * master document id in MASTER_ID; the caller rebuilds its level selector whatever the result.
 */
public class ManageSupportActivity extends BaseActivity {

    private SupportAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_support);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.manage_supports_title);
        }

        long structureFieldId = getIntent().getLongExtra(PositioningSupportFragment.RELATION_ID, -1L);
        long masterId = getIntent().getLongExtra(PositioningSupportFragment.MASTER_ID, -1L);
        List<Support> supports = SupportDAO.getInstance().getByMasterAndSf(masterId, structureFieldId);

        RecyclerView recyclerView = findViewById(R.id.support_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SupportAdapter(supports, this);
        recyclerView.setAdapter(adapter);
        findViewById(R.id.empty_view).setVisibility(supports.isEmpty() ? View.VISIBLE : View.GONE);

        setResult(RESULT_OK);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for confirmation, then deletes the support and its generated tiles.
     */
    public void displayDialogDeleteSupport(final Support support) {
        new AlertDialog.Builder(this, R.style.AppThemeAlertDialog)
                .setTitle(support.getName())
                .setMessage(R.string.delete_support_query_msg)
                .setPositiveButton(R.string.positioning_delete, (dialog, which) -> {
                    // Documents placed on it stay linked, without a position (as the sync does).
                    for (DocumentRelation placed : DocumentRelationDAO.getInstance().findAllByField("support_id", String.valueOf(support.getId()), null)) {
                        DocumentRelationDAO.getInstance().update(placed.removeSupport());
                    }
                    SupportDAO.getInstance().delete(support.getId());
                    if (!TextUtils.isEmpty(support.getUuid())) {
                        FileUtils.deleteQuietly(new File(IOUtils.getTilesFilesDir(), support.getUuid()));
                    }
                    adapter.remove(support);
                })
                .setNegativeButton(R.string.cancel_button, null)
                .show();
    }

    /**
     * Lets the user rename the support and change its level, in the same input dialog used to add
     * one.
     */
    public void displayDialogEditSupport(final Support support) {
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_support_input, null);
        final EditText nameInput = dialogView.findViewById(R.id.dialog_input1);
        final EditText levelInput = dialogView.findViewById(R.id.dialog_input2);
        nameInput.setText(support.getName());
        levelInput.setText(String.valueOf(support.getLevel()));

        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.AppThemeAlertDialog)
                .setTitle(R.string.positioning_edit)
                .setView(dialogView)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel_button, null)
                .create();
        // The dialog stays open until both fields hold a valid value.
        dialog.setOnShowListener(shownDialog -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (TextUtils.isEmpty(nameInput.getText()) || TextUtils.isEmpty(levelInput.getText())) {
                alert(getString(R.string.fill_all_fields));
                return;
            }
            try {
                support.setLevel(Integer.parseInt(levelInput.getText().toString()));
            } catch (NumberFormatException e) {
                alert(getString(R.string.fill_all_fields));
                return;
            }
            support.setName(nameInput.getText().toString());
            SupportDAO.getInstance().update(support);
            adapter.notifyDataSetChanged();
            dialog.dismiss();
        }));
        dialog.show();
    }
}
