/*
 * Form field holding a list of photos, stored as a JSON array of objects with filepath and comment
 * and shown in a horizontal RecyclerView through PhotoAdapter. The add button starts the camera
 * or, when settings allow it, offers the gallery. Each screen is started through
 * activityResultHandler and returns in processActivityResult, keyed by request code, where the
 * image is processed and appended through setValue. Tapping a thumbnail opens a preview whose
 * close, delete and draw buttons are separate listener classes reaching back into this view's
 * adapter, previewDialog and buttons. The clear button deletes every photo file after
 * confirmation.
 */
package com.elvotia.core.edition.fields.image;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvotia.core.R;
import com.elvotia.core.common.BaseActivity;
import com.elvotia.core.common.helpers.FileHelper;
import com.elvotia.core.common.helpers.IOUtils;
import com.elvotia.core.common.location.DALocationListener;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.data.model.Photo;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.edition.ActivityResultRequester;
import com.elvotia.core.edition.BrowsePictureActivity;
import com.elvotia.core.edition.ImageUtils;
import com.elvotia.core.edition.fields.StructureFieldWrapper;
import com.elvotia.core.settings.Settings;
import com.joanzapata.iconify.widget.IconButton;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ImageFieldView extends StructureFieldWrapper implements ActivityResultRequester {

    public interface ImageFileNameGenerator {
        String generateImageFileName();
    }

    /**
     * JSON value as it was just before the latest non-null setValue, reported through getOldValue.
     */
    private String oldValue;
    private ImageFileNameGenerator fileNameGenerator;
    private RecyclerView recyclerView;
    /**
     * Path of the image expected back from the camera, browser or drawing screen. launchCamera
     * sets it before starting the camera so TAKE_PICTURE_REQUEST can find the file; the dialog and
     * location callbacks read it later.
     */
    private String imagePath;
    /**
     * Package-visible so the preview listeners can change the list and the buttons directly.
     */
    PhotoAdapter adapter;
    /**
     * Replaced on each thumbnail tap; null until the first preview is opened.
     */
    Dialog previewDialog = null;
    IconButton clearButton;
    IconButton placeholderButton;
    private TextView errorStatus;

    public ImageFieldView() {
    }

    private ImageFieldView(Context context, StructureField structureField, ViewGroup viewGroup, boolean forceEditedByAdmin) {
        super(context, structureField, viewGroup, forceEditedByAdmin);

        LinearLayoutManager horizontalLayoutManagement = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView = (RecyclerView) getView().findViewById(R.id.list_item_image_images_recycler_view);
        recyclerView.setLayoutManager(horizontalLayoutManagement);
        // Starts with an empty list that setValue fills from the stored JSON; one
        // PhotoItemClickListener serves every thumbnail.
        adapter = new PhotoAdapter(new ArrayList<>(), context, new PhotoItemClickListener(this, context));
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator()); // Make sure there is animation when items are added or removed

        placeholderButton = (IconButton) getView().findViewById(R.id.list_item_image_placeholder);
        placeholderButton.setOnClickListener(this::showImageSourceDialog);
        clearButton = (IconButton) getView().findViewById((R.id.list_item_image_clear));
        clearButton.setOnClickListener(this::showClearConfirmation);

        errorStatus = (TextView) getView().findViewById(R.id.image_error_status);
    }

    /**
     * An empty name gets a fresh name built from the current time. The name and the field's
     * resolution go out as extras, and the result arrives as DRAW_IMAGE_REQUEST.
     */
    static void launchDrawing(ImageFieldView imageField, String fileName) {
        String drawingFileName = TextUtils.isEmpty(fileName)
                ? IOUtils.generateImageFilename(System.currentTimeMillis())
                : fileName;
        Intent intent = new Intent(imageField.activityResultHandler.getContext(), DrawingActivity.class);
        intent.putExtra("file_name", drawingFileName);
        intent.putExtra("image_resolution", imageField.getStructureField().getResolution());
        imageField.activityResultHandler.requestActivityResult(imageField, DRAW_IMAGE_REQUEST, intent);
    }

    /**
     * The no-argument instance builds real field views through this factory; the document, line
     * and shortcut flag are not used.
     */
    @Override
    public StructureFieldWrapper createStructureFieldWrapper(Context context, StructureField structureField, ViewGroup viewGroup,
                                                             boolean forceEditedByAdmin, boolean clickableShortcut,
                                                             Document document, Line line) {
        return new ImageFieldView(context, structureField, viewGroup, forceEditedByAdmin);
    }

    @Override
    public void enableDisableView(View view, boolean enabled) {
        super.enableDisableView(view, enabled);
        placeholderButton.setClickable(enabled);
        placeholderButton.setEnabled(enabled);
        clearButton.setClickable(enabled);
        clearButton.setEnabled(enabled);
        // Disabling hides the clear button, but enabling does not show it again; setValue restores
        // it when photos exist.
        if(!enabled) {
            clearButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getHeaderLayoutId() {
        return R.layout.grid_header_image;
    }

    @Override
    public int getLayoutId(boolean isModifiable) {
        return R.layout.list_item_image;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public String getOldValue() {
        return oldValue;
    }

    @Override
    public long getRequesterId() {
        return structureField.getId();
    }

    @Override
    public String getValue() {
        // An empty or missing list yields null rather than "[]", so a field with no photos has no
        // value.
        if (adapter.getItems() == null || adapter.getItems().isEmpty()) return null;

        JSONArray photoRoot = new JSONArray();

        for (Photo singlePhoto : adapter.getItems()) {
            try {
                JSONObject photoNode = new JSONObject();
                // A null comment leaves the key out, because JSONObject.put with null removes the
                // mapping; setValue reads a missing key as null through isNull.
                photoNode.put("filepath", singlePhoto.getFilepath());
                photoNode.put("comment", singlePhoto.getComment());
                photoRoot.put(photoNode);
            } catch (JSONException e) {
                Timber.i(e);
            }
        }

        Timber.d(photoRoot.toString());
        return photoRoot.toString();
    }

    @Override
    public void beforePersist() {
    }

    @Override
    public void processActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK carries an image. Result code 2 comes from CameraActivity when the camera
        // permission was refused for good.
        if (resultCode == Activity.RESULT_OK) {
            try {
                if (requestCode == TAKE_PICTURE_REQUEST) {
                    // imagePath is the path launchCamera passed to the camera screen; the image is
                    // processed in that file and then appended.
                    ImageUtils.handleTakenImage(imagePath, getStructureField());
                    // A bare path is not a JSON array, so setValue appends it to the current list
                    // instead of replacing the list.
                    setValue(imagePath);

                    // The location is written into the file's EXIF later, when the activity
                    // supplies its last known location; a denial leaves the file without GPS data.
                    if(context instanceof BaseActivity) {
                        ((BaseActivity) context).onLastLocation(new DALocationListener() {
                            @Override
                            public void onLastLocationProvided(@Nullable Location lastKnownLocation) {
                                ImageUtils.setExifGps(imagePath,lastKnownLocation);
                            }

                            @Override
                            public void onLocationDenied(boolean isForeground) {
                            }
                        });
                    }
                } else if (requestCode == BROWSE_PICTURE_REQUEST) {
                    // browseGallery does not set imagePath, so the path of the written file is
                    // read back from the result.
                    imagePath = data.getStringExtra("file_name");
                    ImageUtils.handleTakenImage(imagePath, getStructureField());

                    setValue(imagePath);
                } else if (requestCode == DRAW_IMAGE_REQUEST) {
                    final String oldImagePath = data.getStringExtra("file_name");
                    // The drawing is expected next to its source: "a.jpg" becomes "a_draw.jpg".
                    // Every ".jpg" in the path is replaced.
                    imagePath = data.getStringExtra("file_name").replace(".jpg", "_draw.jpg");

                    // Below the field's maximum, the drawing is added as a new photo. At the
                    // maximum, the user chooses between keeping the original, in which case the
                    // drawing is not added, and replacing it.
                    if (adapter.getItemCount() < getStructureField().getMax()) {
                        ImageUtils.handleTakenImage(imagePath, getStructureField());
                        setValue(imagePath);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppThemeAlertDialog);
                        builder.setMessage(context.getString(R.string.replacing_image_text, getStructureField().getMax()));
                        builder.setTitle(getContext().getString(R.string.warning));
                        builder.setPositiveButton(getContext().getString(R.string.keep_original), DismissClickListener.dismissListener);
                        builder.setNegativeButton(getContext().getString(R.string.replace), (dialog, which) -> {
                            try {
                                ImageUtils.handleTakenImage(imagePath, getStructureField());
                            } catch (Exception e) {
                                Timber.i(e);
                                errorStatus.setVisibility(View.VISIBLE);
                                return;
                            }

                            // Handle the replacement
                            final Photo photoToRemove = new Photo(oldImagePath, null);
                            // A Photo built from the path alone is enough because deleteItem
                            // matches on file path; deleteItem also deletes the original file.
                            adapter.deleteItem(photoToRemove);
                            setValue(imagePath);
                            notifyValueChanged();
                            notifyFieldValueChanged();
                        });
                        builder.show();
                    }

                }
                // Also reached when the replace dialog was only shown, so listeners are notified
                // before the user has chosen.
                errorStatus.setVisibility(View.GONE);
                notifyValueChanged();
                notifyFieldValueChanged();
            } catch (Exception e) {
                // On any failure the error text is shown and listeners are still notified;
                // setValue(null) changes no photos and only refreshes the buttons and list
                // visibility.
                Timber.i(e);
                setValue(null);
                errorStatus.setVisibility(View.VISIBLE);
                notifyValueChanged();
                notifyFieldValueChanged();
            }
        } else if (resultCode == 2) {
            // Only the camera request ends this way. The context is cast to BaseActivity without a
            // check, so the host must be one.
            if (requestCode == TAKE_PICTURE_REQUEST) {
                ((BaseActivity) getContext()).checkPermissionForWarning(Manifest.permission.CAMERA);
            }
        }
    }

    /**
     * Its signature matches DialogInterface.OnClickListener so it can serve as a dialog button.
     * Files are deleted before the list is dropped, and setValue(null) then only refreshes the
     * buttons and list visibility.
     */
    public void deleteAllPhotos(DialogInterface dialog, int whichButton) {
        FileHelper.deletePhotos(adapter.getItems());
        adapter.setDataSet(new ArrayList<>());
        setValue(null);
        notifyValueChanged();
        notifyFieldValueChanged();
    }

    public void showImageSourceDialog(View view) {
        // Without a handler to start activities and receive their results, the tap does nothing.
        if (activityResultHandler != null) {
            // Without gallery access, the camera is launched directly
            if (!Settings.getInstance().isTakePicturesFromGallery()) {
                // The camera starts at once, with no choice dialog.
                launchCamera();
            } else {
                // Otherwise we let the user choose between camera and gallery
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent because the dialog supplies the container.
                final View dialogView = inflater.inflate(R.layout.picture_field_action_dialog, null);
                final AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.AppThemeAlertDialog)
                        .setView(dialogView)
                        .setNeutralButton(R.string.cancel, DismissClickListener.dismissListener)
                        .create();
                Button takePictureButton = (Button) dialogView.findViewById(R.id.takePicture);
                takePictureButton.setOnClickListener(button -> {
                    launchCamera();
                    alertDialog.dismiss();
                });

                Button browseButton = (Button) dialogView.findViewById(R.id.browseGallery);
                browseButton.setVisibility(View.VISIBLE);
                // The path for the gallery copy is generated inside browseGallery, which also
                // closes this dialog.
                browseButton.setOnClickListener(button -> browseGallery(alertDialog, button));
                alertDialog.show();
            }
        }
    }

    /**
     * Used only for gallery file paths; camera paths always come from IOUtils.generateImagePath.
     */
    public void setImageFileNameGenerator(ImageFileNameGenerator imageFileNameGenerator) {
        this.fileNameGenerator = imageFileNameGenerator;
    }

    @Override
    public void setValue(Object value) {
        // A null value skips parsing, but the visibility updates at the end still run; other
        // methods call setValue(null) for that refresh.
        if (value != null) {
            // Captured before the list changes, for getOldValue.
            oldValue = getValue();
            JSONArray photosArray;
            try {
                // Accepts three input shapes. A JSON array of objects with filepath and comment
                // replaces the list. An array of plain path strings also replaces it, each element
                // going through the inner handler. A string that is not a JSON array at all is
                // taken as one path and appended, since the list is cleared only after parsing
                // succeeds.
                photosArray = new JSONArray((String) value);
                adapter.setDataSet(new ArrayList<>());
                String filePath;
                for (int i = 0; i < photosArray.length(); i++) {
                    try {
                        filePath = photosArray.getJSONObject(i).getString("filepath");
                        String comment = null;
                        if (!photosArray.getJSONObject(i).isNull("comment")) {
                            comment = photosArray.getJSONObject(i).getString("comment");
                        }
                        adapter.addPhoto(new Photo(filePath, comment));
                    } catch (JSONException e) {
                        // Array entries that are plain strings make getJSONObject fail and are
                        // read as paths with no comment.
                        filePath = photosArray.getString(i);
                        adapter.addPhoto(new Photo(filePath, null));
                    }
                }
            } catch (JSONException e) {
                adapter.addPhoto(new Photo((String) value, null));
            }
        }

        showView(clearButton, !adapter.getItems().isEmpty());
        // With a max of 2, two photos hide the add button and one photo shows it.
        placeholderButton.setVisibility(adapter.getItems().size() < getStructureField().getMax() ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(adapter.getItems().isEmpty()? View.GONE : View.VISIBLE);
        clearButton.setVisibility(adapter.getItems().isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void showClearConfirmation(View view) {
        // The "no" button has a null listener, so it just closes the dialog; only "yes" deletes.
        new AlertDialog.Builder(context, R.style.AppThemeAlertDialog)
                .setTitle(R.string.warning)
                .setMessage(R.string.doc_delete_image_confirmation)
                .setPositiveButton(R.string.yes, this::deleteAllPhotos)
                .setNegativeButton(R.string.no, null)
                .create()
                .show();
    }

    public void browseGallery(AlertDialog dialog, View view) {
        Intent intent = new Intent(context, BrowsePictureActivity.class);
        String filePath;
        if (fileNameGenerator == null) {
            // Without a generator, the same generator as the camera is used.
            filePath = IOUtils.generateImagePath();
        } else {
            filePath = fileNameGenerator.generateImageFileName();
        }
        intent.putExtra("file_name", filePath);
        activityResultHandler.requestActivityResult(this, BROWSE_PICTURE_REQUEST, intent);
        dialog.dismiss();
    }

    /**
     * Stored on the field so the TAKE_PICTURE_REQUEST result knows which file to process.
     */
    private void launchCamera() {
        imagePath = IOUtils.generateImagePath();

        Intent intent = new Intent(context, CameraActivity.class);
        intent.putExtra("file_name", imagePath);
        activityResultHandler.requestActivityResult(this, TAKE_PICTURE_REQUEST, intent);
    }

    /**
     * Shared by every thumbnail. It rebuilds the preview dialog on each tap and keeps the dialog's
     * views in its fields, which the close, delete and draw listeners read through their owner
     * reference.
     */
    final static class PhotoItemClickListener implements View.OnClickListener {

        final ImageFieldView imageField;
        Button closeButton;
        Button deleteButton;
        Button drawButton;
        ImageView previewImage;
        EditText commentInput;
        private final Context dialogContext;

        PhotoItemClickListener(ImageFieldView imageField, Context dialogContext) {
            this.imageField = imageField;
            this.dialogContext = dialogContext;
        }

        @Override
        public void onClick(View view) {
            // The photo comes from the view tag set in PhotoAdapter.onBindViewHolder; null entries
            // are not clickable, so a tag is present here.
            final Photo photo = (Photo) view.getTag();

            // An item with an empty path starts the camera instead of opening a preview.
            if (TextUtils.isEmpty(photo.getFilepath())) {
                if (imageField.activityResultHandler != null) {
                    imageField.launchCamera();
                }
            } else {
                imageField.previewDialog = new Dialog(dialogContext, android.R.style.Theme_DeviceDefault_Dialog);
                imageField.previewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Back may close the preview but an outside touch may not. Closing any way other
                // than the close button does not store the edited comment.
                imageField.previewDialog.setCancelable(true);
                imageField.previewDialog.setCanceledOnTouchOutside(false);
                imageField.previewDialog.setContentView(R.layout.preview_image);
                imageField.previewDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                closeButton = (Button) imageField.previewDialog.findViewById(R.id.close);
                deleteButton = (Button) imageField.previewDialog.findViewById(R.id.delete);
                drawButton = (Button) imageField.previewDialog.findViewById(R.id.draw);
                commentInput = (EditText) imageField.previewDialog.findViewById(R.id.img_comment);
                previewImage = (ImageView) imageField.previewDialog.findViewById(R.id.preview);

                // Read-only fields still preview the photo and show its comment, but cannot
                // delete, draw or edit.
                if (imageField.isEditable()) {
                    deleteButton.setVisibility(View.VISIBLE);
                    drawButton.setVisibility(View.VISIBLE);
                    commentInput.setEnabled(true);
                } else {
                    deleteButton.setVisibility(View.GONE);
                    drawButton.setVisibility(View.GONE);
                    commentInput.setEnabled(false);
                }
                // Loaded from the file and fitted inside the dialog without cropping, unlike the
                // center-cropped thumbnail.
                Picasso.with(imageField.context).load(new File(photo.getFilepath()))
                        .noFade()
                        .fit()
                        .centerInside()
                        .into(previewImage);
                commentInput.setText(photo.getComment());
                // Close also saves the comment and reports a change, even when the text was not
                // edited.
                closeButton.setOnClickListener(new CommentPhotoClickListener(this, photo));
                deleteButton.setOnClickListener(new DeletePhotoClickListener(this, photo));
                drawButton.setOnClickListener(new DrawPhotoClickListener(this, photo));
                imageField.previewDialog.show();
            }
        }
    }
}
