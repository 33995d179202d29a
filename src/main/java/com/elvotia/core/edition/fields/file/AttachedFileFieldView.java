/*
 * Shows a form field holding a list of attached file paths, where the user can pick a file, open
 * one, or mark several for removal. processActivityResult copies a picked file into a generated
 * path. Every path lives in the FileAdapter's list, which getValue turns into a JSON array string
 * and setValue appends to. showDeleteDialog takes paths out of that list at once but only queues
 * them in filesToDelete, and the files are deleted from disk when beforePersist runs.
 * updateVisibility keeps the buttons and the list in step with whether the list is empty.
 */
package com.elvotia.core.edition.fields.file;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elvotia.core.R;
import com.elvotia.core.common.helpers.FileHelper;
import com.elvotia.core.common.helpers.IOUtils;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.edition.ActivityResultRequester;
import com.elvotia.core.edition.fields.StructureFieldWrapper;
import com.elvotia.core.submissions.jsonio.FileBrowserActivity;
import com.joanzapata.iconify.widget.IconButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import timber.log.Timber;

public class AttachedFileFieldView extends StructureFieldWrapper implements ActivityResultRequester {
    /**
     * Paths removed in the dialog, kept here until beforePersist so the files stay on disk until
     * the form is persisted.
     */
    private ArrayList<String> filesToDelete = new ArrayList<>();
    private View clearButton;
    private IconButton selectButton;
    private RecyclerView recyclerView;
    private FileAdapter adapter;
    /**
     * Serialized list captured by setValue just before it appends new paths, and returned by
     * getOldValue.
     */
    private String oldValue;

    /**
     * An instance built this way has no views; its createStructureFieldWrapper builds the working
     * instance.
     */
    public AttachedFileFieldView() {}

    private AttachedFileFieldView(final Context context, StructureField structureField, ViewGroup rootView, boolean readOnly) {
        super(context, structureField, rootView, readOnly);

        // File list
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);

        recyclerView = getView().findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(mLayoutManager);
        // The adapter starts with an empty list, and getItems hands that same list object to
        // getValue, setValue and the delete dialog.
        adapter = new FileAdapter(new ArrayList<String>(), context, new OpenFileClickListener(context));
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        clearButton = getView().findViewById(R.id.list_item_attachedfile_clear);
        clearButton.setOnClickListener(this::showDeleteDialog);

        selectButton = getView().findViewById(R.id.selectFile);
        // In read-only mode the picker button is hidden and never wired.
        if (!isEditable()) {
            selectButton.setVisibility(View.GONE);
        } else {
            selectButton.setVisibility(View.VISIBLE);
            // The file browser result comes back through processActivityResult under
            // SELECT_FILE_REQUEST.
            selectButton.setOnClickListener(view -> activityResultHandler.requestActivityResult(this, SELECT_FILE_REQUEST, new Intent(context, FileBrowserActivity.class)));
        }
    }

    @Override
    public void beforePersist() {
        // Goes over every queued path, so a path queued twice is passed to deleteFile twice.
        for (String filePath : filesToDelete) {
            FileHelper.deleteFile(filePath);
        }
    }

    public void showDeleteDialog(View view) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext(), R.style.AppThemeAlertDialog);

        alert.setTitle(getStructureField().getLabelText());

        // The context must be an Activity, or this cast throws.
        LayoutInflater factory = ((Activity) getContext()).getLayoutInflater();
        final View myView = factory.inflate(R.layout.dialog_list, null);
        ListView filesToDel = myView.findViewById(R.id.list_dialog);
        // FileDeleteAdapter receives the live list from adapter, so the dialog rows are exactly
        // the paths currently shown.
        final FileDeleteAdapter adapt = new FileDeleteAdapter(getContext(), R.layout.file_item, adapter.getItems());
        filesToDel.setAdapter(adapt);
        filesToDel.setOnItemClickListener(new FileDeleteItemClickListener(adapt));

        alert.setView(myView);
        alert.setPositiveButton(getContext().getString(R.string.delete_button), (dialog, whichButton) -> {
            // Each checked path is removed from the visible list and queued for deletion at
            // beforePersist. Example: with [a, b, c] and b checked, the list becomes [a, c] and
            // filesToDelete gains b.
            List<String> listFile = adapt.getItemsToDel();
            for (int i = 0; i < listFile.size(); i++) {
                adapter.deleteItem(adapt.getItemsToDel().get(i));
                filesToDelete.add(adapt.getItemsToDel().get(i));
            }

            notifyValueChanged();
            notifyFieldValueChanged();
            updateVisibility();
        });

        alert.setNegativeButton(getContext().getString(R.string.cancel_button), DismissClickListener.INSTANCE);

        alert.show();
    }

    @Override
    public StructureFieldWrapper createStructureFieldWrapper(Context context, StructureField structureField, ViewGroup rootView,
                                                             boolean forAnswer, boolean shouldScrollOnAnswerChange, Document document, Line line) {
        // forAnswer is passed as the constructor's readOnly argument.
        return new AttachedFileFieldView(context, structureField, rootView, forAnswer);
    }

    @Override
    public void enableDisableView(View view, boolean enable) {
        super.enableDisableView(view, enable);

        // Disabling hides both buttons, while enabling only restores clickability and leaves
        // visibility to updateVisibility.
        if (!enable) {
            clearButton.setVisibility(View.GONE);
            selectButton.setVisibility(View.GONE);
        }
        clearButton.setEnabled(enable);
        clearButton.setClickable(enable);
        selectButton.setEnabled(enable);
        selectButton.setClickable(enable);
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    protected int getHeaderLayoutId() {
        return R.layout.grid_header_attachedfile;
    }

    @Override
    public int getLayoutId(boolean forAnswers) {
        return R.layout.list_item_attachedfile;
    }

    @Override
    public String getOldValue() {
        return oldValue;
    }

    @Override
    public long getRequesterId() {
        // The structure field's id is used as this requester's id.
        return structureField.getId();
    }

    @Override
    public String getValue() {

        // An empty list reports null rather than an empty JSON array.
        if (adapter.getItems() == null || adapter.getItems().isEmpty()) {
            return null;
        }

        // Example: two stored paths give a JSON array string holding those two path strings in
        // list order.
        JSONArray values = new JSONArray(adapter.getItems());
        return values.toString();
    }

    @Override
    public void processActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case SELECT_FILE_REQUEST:
                    try {
                        // The browser returns the chosen path in the "file" extra, and the file is
                        // copied to a path generated for this field, so the field keeps its own
                        // copy.
                        String srcFilePath = data.getStringExtra("file");
                        String dstFilePath = IOUtils.generateAttachedFilePath(structureField, srcFilePath);

                        FileInputStream in = new FileInputStream(new File(srcFilePath));
                        try {
                            FileHelper.copyFile(in, new FileOutputStream(new File(dstFilePath)));
                        } finally {
                            in.close();
                        }

                        // A plain path is not a JSON array, so setValue takes its fallback branch
                        // and appends it as one item.
                        setValue(dstFilePath);

                        notifyValueChanged();
                        notifyFieldValueChanged();
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                    break;
            }
        }
    }

    @Override
    public void setValue(Object value) {
        if (value != null) {
            // Captured before appending, so it holds the list as it was before this call.
            oldValue = getValue();

            try {
                // setValue appends and never clears existing items. A JSON array string adds one
                // row per element, and any other string fails to parse and is added whole.
                JSONArray array = new JSONArray((String) value);
                for (int i = 0; i < array.length(); i++) {
                    adapter.addItem(array.getString(i));
                }
            } catch (JSONException e) {
                // Not a JSON array: the value is a single file path
                Timber.i(e);
                adapter.addItem((String) value);
            }

            notifyValueChanged();
            notifyFieldValueChanged();
        }

        // Read-only fields disable every view again, so rows just added are disabled too.
        if (!isEditable()) {
            super.enableDisableView(getView(), isEditable());
        }

        updateVisibility();
    }


    private void updateVisibility() {
        // With items present the clear button shows and the picker hides, so a new file can only
        // be picked while the list is empty.
        showView(clearButton, !adapter.getItems().isEmpty());
        selectButton.setVisibility(adapter.getItems().isEmpty() ? View.VISIBLE : View.GONE);

        recyclerView.setVisibility(adapter.getItems().isEmpty() ? View.GONE : View.VISIBLE);
    }
}
