/*
 * Shows a captured signature image for one field, where the field's value is the path of the image
 * file. Tapping the image or the signature button launches SignatureActivity through the shared
 * activity-result handler, passing the file name to write. processActivityResult gets the name
 * back, tags the file with the last known location and stores it through setValue, which also
 * swaps the visible buttons and reloads the image with Picasso. Clearing asks for confirmation,
 * then deletes the file and stores null.
 */
package elvotia.com.core.ui.fieldview;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import elvotia.com.core.PictBaseApplication;
import elvotia.com.core.R;
import elvotia.com.core.model.Document;
import elvotia.com.core.model.Line;
import elvotia.com.core.model.StructureField;
import elvotia.com.core.ui.ActivityResultRequester;
import elvotia.com.core.ui.SignatureActivity;
import elvotia.com.core.util.FileHelper;
import elvotia.com.core.util.IOUtils;
import elvotia.com.core.util.ImageUtils;

import java.io.File;

public class SignatureFieldView extends StructureFieldWrapper implements ActivityResultRequester {
    /**
     * The path of the signature image file, or null or empty when no signature is stored.
     */
    private String value;
    private String oldValue;
    private ImageView imageView;
    private ImageButton signatureButton;
    private ImageButton clearButton;

    /**
     * This constructor leaves every view field null, which is why enableDisableView checks each
     * field for null.
     */
    SignatureFieldView() {}

    SignatureFieldView(Context context, StructureField structureField, ViewGroup parent, boolean gridLayoutMode) {
        super(context, structureField, parent, gridLayoutMode);
        imageView = (ImageView) getView().findViewById(R.id.image);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@SuppressWarnings("unused") View v) {
                launchSignatureActivity();
            }
        });
        signatureButton = (ImageButton) getView().findViewById(R.id.signature);
        signatureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@SuppressWarnings("unused") View v) {
                launchSignatureActivity();
            }
        });
        clearButton = (ImageButton) getView().findViewById(R.id.clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@SuppressWarnings("unused") View v) {
                // Clearing only does anything once a path is stored; with no value, the tap is
                // ignored.
                if (value != null) {
                    showClearConfirmDialog();
                }
            }
        });
    }

    @Override
    public void beforePersist() {
        /* Do Nothing */
    }

    @Override
    public String getLabel() {
        // No label is stored for a signature, and beforePersist writes nothing either.
        return null;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String getOldValue() {
        return oldValue;
    }

    @Override
    public void setValue(Object valueToSet) {
        // Every call moves the current path into oldValue first, so oldValue always holds the
        // value from just before the latest setValue.
        this.oldValue = this.value;
        this.value = (String) valueToSet;
        if (!TextUtils.isEmpty(this.value)) {
            boolean fileExists = new File(this.value).exists();
            // The clear button shows for any non-empty path, but it is enabled only while the file
            // still exists on disk.
            enableButton(clearButton, fileExists);
            clearButton.setVisibility(View.VISIBLE);
            signatureButton.setVisibility(View.GONE);
            ImageUtils.isExifGps(this.value);
            if (fileExists) {
                // The cached image for this path is dropped first, because a re-drawn signature is
                // written back to the same path and would otherwise show the old image.
                Picasso.with(context).invalidate(new File(this.value));
                Picasso.with(context).load(new File(this.value)).placeholder(R.drawable.ic_perm_group_user_dictionary_write).fit().centerCrop().into(imageView);
            }
            else {
                Picasso.with(context).load(R.drawable.ic_perm_group_user_dictionary_write).noFade().into(imageView);
            }
        }
        else {
            clearButton.setVisibility(View.GONE);
            signatureButton.setVisibility(View.VISIBLE);
            Picasso.with(context).load(R.drawable.ic_perm_group_user_dictionary_write).noFade().into(imageView);
        }
    }

    @Override
    protected int getLayoutId(boolean gridLayoutMode) {
        return R.layout.list_item_signature;
    }

    @Override
    protected int getHeaderLayoutId() {
        return R.layout.grid_header_signature;
    }

    @Override
    public void processActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK leaves the value and the image unchanged.
        if (resultCode == Activity.RESULT_OK) {
            String filename = data.getStringExtra("file_name");
            try {
                ImageUtils.setExifGps(filename, PictBaseApplication.getInstance().getLastLocation());
                setValue(filename);
                notifyValueChanged();
                notifyFieldValueChanged();
            } catch (Exception e) {
                // If tagging or storing fails, the value is cleared, and listeners are still
                // notified so they see the removal.
                e.printStackTrace();
                setValue(null);
                notifyValueChanged();
                notifyFieldValueChanged();
            }
        }
    }

    private void launchSignatureActivity() {
        String filename;
        // An existing path is reused so that re-signing overwrites the same file; otherwise a new
        // name is built from the current time.
        if (TextUtils.isEmpty(this.value)) {
            filename = IOUtils.generateImageFilename(System.currentTimeMillis());
        }
        else {
            filename = this.value;
        }
        Intent signatureActivity = new Intent(activityResultHandler.getContext(), SignatureActivity.class);
        signatureActivity.putExtra("file_name", filename);
        // The result comes back through processActivityResult, because this view is passed as the
        // requester with TAKE_SIGNATURE_REQUEST.
        activityResultHandler.requestActivityResult(this, TAKE_SIGNATURE_REQUEST, signatureActivity);
    }

    private void showClearConfirmDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.AppThemeAlertDialog)
                .setTitle(R.string.warning)
                .setMessage(R.string.doc_delete_signature_confirmation)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@SuppressWarnings("unused")DialogInterface dialog, @SuppressWarnings("unused")int which) {
                        // The file is deleted before setValue(null), while value still holds its
                        // path.
                        FileHelper.deleteFile(value);
                        setValue(null);
                        notifyValueChanged();
                        notifyFieldValueChanged();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .create();
        alertDialog.show();
    }

    @Override
    public void enableDisableView(View view, boolean enable) {
        super.enableDisableView(view, enable);
        // Each view is checked for null, since the no-argument constructor never looks the views
        // up.
        if (imageView != null) {
            imageView.setClickable(enable);
            imageView.setEnabled(enable);
        }
        if (clearButton != null) {
            clearButton.setClickable(enable);
            clearButton.setEnabled(enable);
        }
        if (signatureButton != null) {
            signatureButton.setClickable(enable);
            signatureButton.setEnabled(enable);
        }
    }

    @Override
    public StructureFieldWrapper createStructureFieldWrapper(Context context, StructureField structureField, ViewGroup parent, boolean gridLayoutMode, boolean isStructureFieldUsedInMainList, Document document, Line line) {
        return new SignatureFieldView(context, structureField, parent, gridLayoutMode);
    }
}
