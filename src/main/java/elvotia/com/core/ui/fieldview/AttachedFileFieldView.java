/*
 * Shows the files attached to one structure field as a tappable list, lets the user copy a new
 * file into the field's attachment location and mark existing files for deletion. The field value
 * is stored as a JSON array of file paths: setValue parses it into the FileAdapter, and getValue
 * serialises the adapter's items back. The file browser result comes back through
 * processActivityResult, which copies the chosen file and feeds its new path to setValue. Removing
 * a file from the list only queues its path in pendingDeletes, and the file on disk is deleted
 * later when beforePersist runs.
 */
package elvotia.com.core.ui.fieldview;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.joanzapata.iconify.widget.IconButton;

import elvotia.com.core.R;
import elvotia.com.core.model.Document;
import elvotia.com.core.model.Line;
import elvotia.com.core.model.StructureField;
import elvotia.com.core.ui.ActivityResultRequester;
import elvotia.com.core.ui.FileBrowserActivity;
import elvotia.com.core.ui.adapters.FileAdapter;
import elvotia.com.core.ui.adapters.FileDeleteAdapter;
import elvotia.com.core.util.FileHelper;
import elvotia.com.core.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class AttachedFileFieldView extends StructureFieldWrapper implements
        ActivityResultRequester {

    protected static final String TAG = "AttachedFileFieldView";
    private FileAdapter fileAdapter;
    private ImageButton clearButton;
    private IconButton selectButton;
    private RecyclerView recyclerView;
    /**
     * Paths the user removed through the delete dialog; they leave the adapter at once but stay on
     * disk until beforePersist.
     */
    private ArrayList<String> pendingDeletes = new ArrayList<>();
    /**
     * Serialised value held just before the last setValue that received a non-null value, returned
     * by getOldValue.
     */
    private String oldValue;

    AttachedFileFieldView() {
    }

    AttachedFileFieldView(Context context, StructureField structureField,
                          ViewGroup viewGroup, boolean richMode) {
        super(context, structureField, viewGroup, richMode);
        final Context contextFinal = context;

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);

        recyclerView = (RecyclerView) getView().findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Each row's tag carries its file path, so a tap opens that file directly.
        fileAdapter = new FileAdapter(new ArrayList<String>(), context, new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      String filePath = v.getTag().toString();
                      FileHelper.openFile(contextFinal, filePath);
                  }
              });
        recyclerView.setAdapter(fileAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        clearButton = (ImageButton) getView().findViewById(R.id.clearFile);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        });
        selectButton = (IconButton) getView().findViewById(R.id.selectFile);
        // Read-only fields never get a select listener, so the file browser cannot be reached from
        // them.
        if (structureField.isReadOnly()) {
            selectButton.setVisibility(View.GONE);
        } else {
            selectButton.setVisibility(View.VISIBLE);
            selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The request is routed back to this view through getRequesterId and arrives
                    // in processActivityResult with SELECT_FILE_REQUEST.
                    activityResultHandler.requestActivityResult(
                            AttachedFileFieldView.this,
                            SELECT_FILE_REQUEST,
                            new Intent(contextFinal, FileBrowserActivity.class));
                }
            });
        }
    }

    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppThemeAlertDialog);
        builder.setTitle(getStructureField().getLabelText());
        final ListView mListView;
        View view;
        // The context must be an Activity, because the dialog layout is inflated through its
        // layout inflater.
        view = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.dialog_list, null);
        mListView = (ListView) view.findViewById(R.id.list_dialog);
        // The dialog lists the adapter's current items, and its own itemsToDel collection records
        // which of them are marked.
        final FileDeleteAdapter deleteAdapter = new FileDeleteAdapter(getContext(), R.layout.file_item, fileAdapter.getItems());
        mListView.setAdapter(deleteAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Each tap toggles the row: a marked path is unmarked and an unmarked one is
                // marked, then the list is redrawn to show the change.
                if (deleteAdapter.getItemsToDel().contains(deleteAdapter.getItem(position))) {
                    deleteAdapter.getItemsToDel().remove(deleteAdapter.getItem(position));
                } else {
                    deleteAdapter.getItemsToDel().add(deleteAdapter.getItem(position));
                }
                deleteAdapter.notifyDataSetInvalidated();
            }
        });
        builder.setView(view);
        builder.setPositiveButton(getContext().getString(R.string.delete_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only paths still marked when Delete is pressed are removed from the list and
                // queued; Cancel leaves both lists as they were.
                for (int i = 0; i < deleteAdapter.getItemsToDel().size(); i++) {
                    fileAdapter.deleteItem(deleteAdapter.getItemsToDel().get(i));
                    pendingDeletes.add(deleteAdapter.getItemsToDel().get(i));
                }
                notifyValueChanged();
                notifyFieldValueChanged();
                updateVisibility();
            }
        });
        builder.setNegativeButton(getContext().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * The clear button shows only when files exist, and the select button only when the list is
     * empty, so the button allows one attachment at a time.
     */
    private void updateVisibility() {
        showButton(clearButton, !fileAdapter.getItems().isEmpty());
        selectButton.setVisibility(fileAdapter.getItems().isEmpty() ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(!fileAdapter.getItems().isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public void setValue(Object value) {
        if (value != null) {
            // The previous serialised value is captured before new items are added, so getOldValue
            // reflects the state before this call.
            setOldValue(getValue());
            try {
                // The value must be a String. A JSON array such as ["a.pdf","b.pdf"] adds two
                // items, and the new items are appended to the ones already in the adapter.
                JSONArray jsonArray = new JSONArray((String) value);
                for (int i = 0; i < jsonArray.length(); i++) {
                    fileAdapter.addItem(jsonArray.getString(i));
                }
            } catch (JSONException e) {
                // Text that is not a JSON array, such as a plain path like /x/a.pdf, is added as a
                // single item.
                fileAdapter.addItem((String) value);
            }
            notifyValueChanged();
            notifyFieldValueChanged();
        }
        if (isReadonly()) {
            super.enableDisableView(getView(), !isReadonly());
        }
        updateVisibility();
    }

    @Override
    public String getValue() {
        // An empty list gives null rather than "[]", so a field without files reads as having no
        // value.
        return fileAdapter.getItems() == null || fileAdapter.getItems().isEmpty() ? null :  new JSONArray(fileAdapter.getItems()).toString();
    }

    @Override
    public String getOldValue() {
        return oldValue;
    }

    private void setOldValue(Object oldValue) {
        this.oldValue = (String) oldValue;
    }

    @Override
    protected int getLayoutId(boolean richMode) {
        return R.layout.list_item_attachedfile;
    }

    @Override
    protected int getHeaderLayoutId() {
        return R.layout.grid_header_attachedfile;
    }

    @Override
    public long getRequesterId() {
        // The structure field's id identifies this view as the receiver of its own activity
        // results.
        return structureField.getId();
    }

    @Override
    public void processActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and any other request codes are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case SELECT_FILE_REQUEST:
                    try {
                        String selected = data.getStringExtra("file");

                        // The file browser returns the chosen path in the "file" extra, and the
                        // copy destination is derived from the field and that path.
                        String attachFileP = IOUtils.generateAttachedFilePath(structureField, selected);

                        // copy the selected file to its attached file path
                        FileInputStream in = new FileInputStream(new File(selected));
                        // The nested finally blocks close the output stream after copying and the
                        // input stream even when opening the output fails.
                        try {
                            FileOutputStream out = new FileOutputStream(new File(attachFileP));
                            try {
                                FileHelper.copyFile(in, out);
                            } finally {
                                out.close();
                            }
                        } finally {
                            in.close();
                        }

                        // The destination path is not a JSON array, so setValue adds it as one
                        // item.
                        setValue(attachFileP);

                        notifyValueChanged();
                        notifyFieldValueChanged();
                    } catch (Exception e) {
                        // A failed read, copy or close is only logged, and the field keeps its
                        // previous items.
                        Crashlytics.logException(e);
                    }
                    break;
            }
        }
    }

    @Override
    public void beforePersist() {
        // Runs before the value is saved, which is when removed attachments are actually deleted
        // from storage.
        for (String value : pendingDeletes) {
            FileHelper.deleteFile(value);
        }
    }

    /**
     * Enable/Disable the current field
     *
     * @param shouldEnabled the state value to set
     */
    @Override
    public void enableDisableView(View view, boolean shouldEnabled) {
        super.enableDisableView(view, shouldEnabled);
        this.clearButton.setClickable(shouldEnabled);
        this.selectButton.setEnabled(shouldEnabled);
        this.clearButton.setEnabled(shouldEnabled);
        this.selectButton.setClickable(shouldEnabled);
        // Disabling hides both buttons; enabling shows both, and a later updateVisibility call can
        // hide one of them again.
        if(shouldEnabled) {
            this.clearButton.setVisibility(View.VISIBLE);
            this.selectButton.setVisibility(View.VISIBLE);
        }else{
            this.clearButton.setVisibility(View.GONE);
            this.selectButton.setVisibility(View.GONE);
        }
    }


    @Override
    public StructureFieldWrapper createStructureFieldWrapper(Context context,
                                                             StructureField structureField,
                                                             ViewGroup viewGroup, boolean richMode, boolean isPrimary, Document document, Line line) {
        return new AttachedFileFieldView(context, structureField, viewGroup, richMode);
    }
}
