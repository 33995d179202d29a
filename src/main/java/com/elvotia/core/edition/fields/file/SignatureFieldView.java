/*
 * Form field holding a single signature image path. Tapping the placeholder or the image opens
 * SignatureActivity on that path, or on a new time-based file name when the field is empty.
 * processActivityResult adds the last GPS fix to the returned image and stores its path through
 * setValue, which also chooses between placeholder and preview. Clearing deletes the file at once
 * after confirmation and sets the value to null.
 */
package com.elvotia.core.edition.fields.file;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elvotia.core.R;
import com.elvotia.core.common.helpers.FileHelper;
import com.elvotia.core.common.helpers.IOUtils;
import com.elvotia.core.common.location.DCLocationProvider;
import com.elvotia.core.common.location.LocationResponse;
import com.elvotia.core.common.location.LocationStatus;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.edition.ActivityResultRequester;
import com.elvotia.core.edition.ImageUtils;
import com.elvotia.core.edition.fields.StructureFieldWrapper;
import com.joanzapata.iconify.widget.IconButton;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;

import timber.log.Timber;

public class SignatureFieldView extends StructureFieldWrapper implements ActivityResultRequester {

    //——— Fields ———————————————————————————————————————————————————————————————————————————
    private IconButton placeholderButton;
    private ImageView imageView;
    private IconButton clearButton;
    /**
     * Path of the current signature image, null or empty when there is none.
     */
    private String filePath;
    /**
     * Path held before the latest setValue, returned by getOldValue.
     */
    private String oldFilePath;

    //——— Constructors ———————————————————————————————————————————————————————————————————————————
    public SignatureFieldView() {}

    private SignatureFieldView(final Context context, StructureField structureField, ViewGroup rootView, boolean readOnly) {
        super(context, structureField, rootView, readOnly);

        placeholderButton = (IconButton) getView().findViewById(R.id.list_item_signature_placeholder);
        // The placeholder and the preview both launch the signature screen.
        placeholderButton.setOnClickListener(view -> launchSignature());

        imageView = getView().findViewById(R.id.list_item_signature_image_view);
        imageView.setOnClickListener(view -> launchSignature());

        clearButton = getView().findViewById(R.id.list_item_signature_clear);
        clearButton.setOnClickListener(this::confirmClear);
    }

    //——— Methods ———————————————————————————————————————————————————————————————————————————
    private void launchSignature() {
        String currentSignatureFilePath;
        // Reusing the stored path makes a new drawing overwrite the existing file; otherwise a
        // name is made from the current time.
        if (TextUtils.isEmpty(filePath)) {
            currentSignatureFilePath = IOUtils.generateImageFilename(System.currentTimeMillis());
        } else {
            currentSignatureFilePath = filePath;
        }

        final Intent callSignatureIntent = new Intent(activityResultHandler.getContext(), SignatureActivity.class);
        callSignatureIntent.putExtra(SignatureActivity.SIGNATURE_FILENAME_KEY, currentSignatureFilePath);
        // The result comes back through processActivityResult.
        activityResultHandler.requestActivityResult(this, TAKE_SIGNATURE_REQUEST, callSignatureIntent);
    }

    //——— StructureFieldWrapper Methods ———————————————————————————————————————————————————————————————————————————

    @Override
    public void beforePersist() {
        //do nothing
    }


    @Override
    public StructureFieldWrapper createStructureFieldWrapper(Context context, StructureField structureField, ViewGroup rootView,
                                                             boolean forAnswer, boolean shouldScrollOnAnswerChange, Document document, Line line) {
        return new SignatureFieldView(context, structureField, rootView, forAnswer);
    }

    @Override
    public void enableDisableView(View view, boolean enable) {
        super.enableDisableView(view, enable);

        // The views are only set by the private constructor, so an instance from the no-arg
        // constructor has them null, and each one is checked.
        if (placeholderButton != null) {
            placeholderButton.setVisibility(enable ? View.VISIBLE : View.GONE);
        }
        if (clearButton != null) {
            clearButton.setVisibility(enable ? View.VISIBLE : View.GONE);
        }
        if (imageView != null) {
            imageView.setEnabled(enable);
            imageView.setClickable(enable);
        }
    }

    //——— UI events ———————————————————————————————————————————————————————————————————————————
    public void confirmClear(View view) {
        new AlertDialog.Builder(context, R.style.AppThemeAlertDialog)
                .setTitle(R.string.warning)
                .setMessage(R.string.doc_delete_signature_confirmation)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    // The file is deleted immediately, not deferred to beforePersist.
                    FileHelper.deleteFile(filePath);
                    setValue(null);
                    notifyValueChanged();
                    notifyFieldValueChanged();
                })
                .setNegativeButton(R.string.no, null)
                .create()
                .show();
    }

    @Override
    protected int getHeaderLayoutId() {
        return R.layout.grid_header_signature;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public int getLayoutId(boolean forAnswer) {
        return R.layout.list_item_signature;
    }

    @Override
    public String getOldValue() {
        return oldFilePath;
    }

    @Override
    public String getValue() {
        return filePath;
    }

    @Override
    public void setValue(Object value) {
        oldFilePath = filePath;
        // A null value clears the field: hasSignature is false, so only the placeholder shows.
        filePath = (String) value;
        // A path whose file is missing counts as no signature, though it is still kept as the
        // value.
        boolean hasSignature = !TextUtils.isEmpty(filePath) && new File(filePath).exists();

        if (hasSignature) {
            // NO_CACHE makes Picasso skip its memory cache, so a signature redrawn at the same
            // path is shown fresh.
            Picasso.with(context)
                    .load(new File(filePath))
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(imageView);
        }

        placeholderButton.setVisibility(hasSignature ? View.GONE : View.VISIBLE);
        imageView.setVisibility(hasSignature ? View.VISIBLE : View.GONE);
        clearButton.setVisibility(hasSignature ? View.VISIBLE : View.GONE);
    }

    @Override
    public void processActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result code is checked, so any OK result is treated as a returned signature.
        if (resultCode == Activity.RESULT_OK) {
            // SignatureActivity returns its starting intent, so this is the path it was launched
            // with.
            String signatureFilePath = data.getStringExtra(SignatureActivity.SIGNATURE_FILENAME_KEY);

            LocationResponse loc = DCLocationProvider.INSTANCE.getLastLocationLiveData().getValue();
            Location gpsLocation = null;
            if (loc != null && loc.getLocationStatus() == LocationStatus.SUCCESS) {
                gpsLocation = loc.getLocation();
            }
            try {
                // If writing the GPS data throws, the value is cleared rather than kept.
                ImageUtils.setExifGps(signatureFilePath, gpsLocation);
                setValue(signatureFilePath);
            } catch (Exception e) {
                Timber.i(e);
                setValue(null);
            }
            // Listeners are notified whether the path was stored or cleared.
            notifyValueChanged();
            notifyFieldValueChanged();
        }
    }

}
