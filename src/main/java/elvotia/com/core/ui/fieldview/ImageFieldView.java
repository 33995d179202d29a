/*
 * Manages a field that holds photos up to a configured maximum, shows them in a horizontal list,
 * and stores them as a JSON array of objects with a file path and a comment. New images come from
 * camera, gallery and drawing activities launched through the activity result handler. Their
 * results come back in processActivityResult, which post-processes the file and passes its path to
 * setValue. setValue both decodes stored JSON and appends single paths, then works out which
 * buttons and views are visible. Preview edits, deletions and new images each end by calling
 * notifyValueChanged and notifyFieldValueChanged.
 */
package elvotia.com.core.ui.fieldview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.joanzapata.iconify.widget.IconButton;
import com.squareup.picasso.Picasso;

import elvotia.com.core.PictBaseApplication;
import elvotia.com.core.R;
import elvotia.com.core.model.Document;
import elvotia.com.core.model.Line;
import elvotia.com.core.model.Photo;
import elvotia.com.core.model.StructureField;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.ui.ActivityResultRequester;
import elvotia.com.core.ui.BrowsePictureActivity;
import elvotia.com.core.ui.CameraActivity;
import elvotia.com.core.ui.DrawingActivity;
import elvotia.com.core.ui.adapters.PhotoAdapter;
import elvotia.com.core.util.FileHelper;
import elvotia.com.core.util.IOUtils;
import elvotia.com.core.util.ImageUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageFieldView extends StructureFieldWrapper implements ActivityResultRequester {
    protected static final String TAG = "ImageFieldView";

    private IconButton emptyImageButton;
    private ImageButton clearButton;
    private TextView errorStatusView;
    private RecyclerView recyclerView;
    private PhotoAdapter photoAdapter;
    /**
     * Holds the serialized value captured just before the latest non-null setValue; getOldValue
     * returns it.
     */
    private String oldValue;


    /**
     * Previews a photo
     */
    private Dialog previewDialog = null;
    /**
     * Optional; when null, gallery file names fall back to IOUtils.generateImagePath.
     */
    private ImageFileNameGenerator fileNameGenerator;

    /**
     * One click handler is shared by every photo tile, and each tile's tag must hold its Photo.
     * The widget fields below are reassigned each time a preview opens, so they always point at
     * the most recent dialog.
     */
    private final View.OnClickListener photoClickListener = new View.OnClickListener() {
        ImageView previewImage;
        Button deleteButton;
        Button closeButton;
        Button drawButton;
        EditText commentField;


        @Override
        public void onClick(View view) {
            final Photo photo = (Photo) view.getTag();
            // A photo with no file path counts as an empty slot. Tapping it starts the camera
            // instead of a preview, but only when a result handler is attached.
            if (TextUtils.isEmpty(photo.getFilepath())) {
                if (activityResultHandler != null) {
                    launchCamera();
                }
            } else {
                previewDialog = new Dialog(context, android.R.style.Theme_DeviceDefault_Dialog);
                previewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                previewDialog.setCancelable(true);
                // Back dismisses the preview without running the close listener, so only the close
                // button writes the edited comment back.
                previewDialog.setCanceledOnTouchOutside(false);
                previewDialog.setContentView(R.layout.preview_image);
                previewDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                closeButton = (Button) previewDialog.findViewById(R.id.close);
                deleteButton = (Button) previewDialog.findViewById(R.id.delete);
                drawButton = (Button) previewDialog.findViewById(R.id.draw);
                commentField = (EditText) previewDialog.findViewById(R.id.img_comment);
                previewImage = (ImageView) previewDialog.findViewById(R.id.preview);

                // In read-only mode the preview still shows the image and comment, but delete and
                // draw are hidden and the comment is locked.
                if (isReadonly()) {
                    deleteButton.setVisibility(View.GONE);
                    drawButton.setVisibility(View.GONE);
                    commentField.setEnabled(false);
                } else {
                    deleteButton.setVisibility(View.VISIBLE);
                    drawButton.setVisibility(View.VISIBLE);
                    commentField.setEnabled(true);
                }

                Picasso.with(context).load(new File(photo.getFilepath())).noFade().fit().centerInside().into(previewImage);
                commentField.setText(photo.getComment());

                closeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            	previewDialog.dismiss();
                                // The comment is stored by matching the photo's file path, so it
                                // becomes part of the JSON returned by the next getValue.
                                photoAdapter.setPhotoComment(photo.getFilepath(), commentField.getText().toString());
                                photoAdapter.notifyDataSetChanged();
                                notifyValueChanged();
                                notifyFieldValueChanged();
                            }
                        }
                );
                deleteButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            	previewDialog.dismiss();
                                photoAdapter.deleteItem(photo);
                                notifyValueChanged();
                                notifyFieldValueChanged();
                                // After a deletion the clear button shows only while photos
                                // remain, and the add button comes back once the count drops below
                                // the maximum: with a maximum of 2, deleting one of 2 photos shows
                                // it again.
                                showButton(clearButton, photoAdapter.getItems().isEmpty() ? false : true);
                                emptyImageButton.setVisibility(photoAdapter.getItems().size() >= getStructureField().getMax() ? View.GONE : View.VISIBLE);
                            }
                        }
                );
                drawButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            	previewDialog.dismiss();
								// Drawing starts from this photo's path, and its result arrives
								// later as DRAW_IMAGE_REQUEST.
								openDrawing(photo.getFilepath());
                            }
                        }
                );
                previewDialog.show();
            }
        }
    };

    ImageFieldView() {
        // A default constructor needed for the "create"
    }

    ImageFieldView(Context context, StructureField structureField, final ViewGroup listView, boolean inList) {
        super(context, structureField, listView, inList);

        // Setup image view
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        // getView is usable here because the superclass constructor has already run.
        recyclerView = (RecyclerView) getView().findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter starts empty; setValue fills it.
        photoAdapter = new PhotoAdapter(new ArrayList<Photo>(), context, photoClickListener);

        recyclerView.setAdapter(photoAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        emptyImageButton = (IconButton) getView().findViewById(R.id.empty_image);
        emptyImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPictureActions();
            }
        });

        clearButton = (ImageButton) getView().findViewById(R.id.clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDeleteImage();
            }
        });

        errorStatusView = (TextView) getView().findViewById(R.id.image_error_status);

    }

    /**
     * @param imageFileNameGenerator A generator that returns a file name for the new photo.
     */
    public void setImageFileNameGenerator(final ImageFileNameGenerator imageFileNameGenerator) {
        this.fileNameGenerator = imageFileNameGenerator;
    }


    @Override
    public void enableDisableView(View view, boolean enable) {
        super.enableDisableView(view, enable);

        // Both buttons follow the enabled state. Disabling also hides the clear button, while
        // enabling leaves its visibility to the next setValue.
        emptyImageButton.setClickable(enable);
        emptyImageButton.setEnabled(enable);
        clearButton.setClickable(enable);
        clearButton.setEnabled(enable);
        if (!enable) {
            clearButton.setVisibility(View.GONE);
        }
    }


    /**
     * Show the dialog to select an image file, either through camera or file browser
     */
    private void showPictureActions() {
        if (activityResultHandler != null) {
            // With the gallery setting off, the camera opens directly; otherwise a dialog offers
            // camera or gallery. Without an activity result handler nothing happens.
            boolean takePicturesFromGallery = Settings.getInstance().isTakePicturesFromGallery();

            if (!takePicturesFromGallery) {
                launchCamera();
            } else {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View view = inflater.inflate(R.layout.picture_field_action_dialog, null);

                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.AppThemeAlertDialog)
                        .setView(view)
                        .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                final AlertDialog pictureDialog = alertDialogBuilder.create();
                final Button takePictureBtn = (Button) view.findViewById(R.id.takePicture);
                takePictureBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchCamera();
                        pictureDialog.dismiss();
                    }
                });
                final Button browseGalleryBtn = (Button) view.findViewById(R.id.browseGallery);
                browseGalleryBtn.setVisibility(View.VISIBLE);
                browseGalleryBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        browseGallery();
                        pictureDialog.dismiss();
                    }
                });
                pictureDialog.show();
            }
        }
    }

    /**
     * Uses the injected generator when one is set, otherwise the default path from IOUtils.
     */
    String nextImageFileName() {
        if (fileNameGenerator == null) {
            return IOUtils.generateImagePath();
        } else {
            return fileNameGenerator.generateImageFileName();
        }
    }

    void launchCamera() {
        Intent intent = new Intent(context, CameraActivity.class);
        // The camera's target path always comes from IOUtils.generateImagePath, so a generator set
        // through setImageFileNameGenerator affects gallery browsing only.
        intent.putExtra("file_name", IOUtils.generateImagePath());
        activityResultHandler.requestActivityResult(this, TAKE_PICTURE_REQUEST, intent);
    }

    void browseGallery() {
        Intent intent = new Intent(context, BrowsePictureActivity.class);
        intent.putExtra("file_name", nextImageFileName());
        activityResultHandler.requestActivityResult(this, BROWSE_PICTURE_REQUEST, intent);
    }

    void openDrawing(String filepath) {
		String drawFileName = filepath;
		// An empty path gets a fresh name built from the current time, so the drawing activity
		// always receives a file name.
		if (TextUtils.isEmpty(filepath)) {
			drawFileName = IOUtils.generateImageFilename(System.currentTimeMillis());
		}
		Intent intent = new Intent(activityResultHandler.getContext(), DrawingActivity.class);
		intent.putExtra("file_name", drawFileName);
		// Passes the field's resolution to the drawing activity under image_resolution.
		intent.putExtra("image_resolution", getStructureField().getResolution());
		activityResultHandler.requestActivityResult(this, DRAW_IMAGE_REQUEST, intent);
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public String getValue() {
        // Returns null when there are no photos, so an empty field stores no value. Otherwise each
        // photo becomes an object with filepath and comment keys, for example
        // [{"filepath":"/a.jpg","comment":"door"}]. Putting a null comment removes that key, which
        // setValue handles through isNull.
        JSONArray jsonArray = null;
        if (photoAdapter.getItems() != null && !photoAdapter.getItems().isEmpty()) {

            jsonArray = new JSONArray();
            for (Photo photo : photoAdapter.getItems()) {
                try {
                    JSONObject jsonImgObject = new JSONObject();
                    jsonImgObject.put("filepath", photo.getFilepath());
                    jsonImgObject.put("comment", photo.getComment());
                    jsonArray.put(jsonImgObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Log.d("tag", "res : " + jsonArray.toString());
            return jsonArray.toString();
        }
        return null;
    }

    @Override
    public String getOldValue() {
        return oldValue;
    }

    private void setOldValue(Object v) {
        oldValue = (String) v;
    }

    @Override
    public void setValue(Object value) {
        // A null value skips decoding and only refreshes the buttons; deleteAllPhotos and the
        // error path use this to update the view.
        if (value != null) {
            // The current value is saved before anything changes, so getOldValue reflects the
            // state before this call.
            setOldValue(getValue());

            try {
                // Only a string that parses as a JSON array replaces the photo list. The list is
                // cleared only after parsing succeeds, so a plain path never wipes the existing
                // photos.
                JSONArray jsonArray = new JSONArray((String) value);
                photoAdapter.setDataSet(new ArrayList<Photo>());
                Photo photo;
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        photo = new Photo();
                        photo.setFilepath(jsonArray.getJSONObject(i).getString("filepath"));
                        // The comment key is optional; isNull is true when it is missing or holds
                        // JSON null.
                        if (!jsonArray.getJSONObject(i).isNull("comment")) {
                            photo.setComment(jsonArray.getJSONObject(i).getString("comment"));
                        }
                        photoAdapter.addItem(photo);
                    } catch (JSONException e) {
                        // An entry that is a bare string instead of an object is kept as a photo
                        // with that string as its path.
                        photo = new Photo();
                        photo.setFilepath(jsonArray.getString(i));
                        photoAdapter.addItem(photo);
                    }
                }
            } catch (JSONException e) {
                // the jsonarray was empty or we have an old data, only string
                Photo photo = new Photo();
                photo.setFilepath((String) value);
                photoAdapter.addItem(photo);
            }
        }
        showButton(clearButton, photoAdapter.getItems().isEmpty() ? false : true);
        // The add button hides once the count reaches the field's maximum: with a maximum of 3 it
        // is gone at 3 photos and shown at 2.
        emptyImageButton.setVisibility(photoAdapter.getItems().size() >= getStructureField().getMax() ? View.GONE : View.VISIBLE);
        // With no photos the list and the clear button are hidden, leaving the add button as the
        // only control.
        recyclerView.setVisibility(photoAdapter.getItems().isEmpty() ? View.GONE : View.VISIBLE);
        clearButton.setVisibility(photoAdapter.getItems().isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    protected int getLayoutId(boolean inList) {
        return R.layout.list_item_image;
    }

    @Override
    protected int getHeaderLayoutId() {
        return R.layout.grid_header_image;
    }

    @Override
    public long getRequesterId() {
        return structureField.getId();
    }

    @Override
    public void processActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Cancelled or failed activities leave the value untouched. Each successful result
            // ends by hiding the error status and notifying listeners.
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == TAKE_PICTURE_REQUEST) {
                    String fileName = data.getStringExtra("file_name");
                    ImageUtils.handleTakenImage(fileName, getStructureField());
                    // Only camera shots get GPS EXIF data from the last known location; gallery
                    // imports are post-processed but not tagged.
                    ImageUtils.setExifGps(fileName, PictBaseApplication.getInstance().getLastLocation());
                    setValue(fileName);
                } else if (requestCode == BROWSE_PICTURE_REQUEST) {
                    String fileName = data.getStringExtra("file_name");
                    ImageUtils.handleTakenImage(fileName, getStructureField());
                    setValue(fileName);
                } else if (requestCode == DRAW_IMAGE_REQUEST) {
					final String originalName = data.getStringExtra("file_name");
					// The drawing's path is the original name with .jpg replaced by _draw.jpg, so
					// /p/a.jpg becomes /p/a_draw.jpg.
					final String drawName = data.getStringExtra("file_name").replace(".jpg", "_draw.jpg");

                    // Below the maximum, the drawing is appended as a new photo next to the
                    // original. At the maximum, the user chooses between keeping the original and
                    // replacing it with the drawing.
                    if (photoAdapter.getItemCount() < getStructureField().getMax()) {
                        ImageUtils.handleTakenImage(drawName, getStructureField());
                        setValue(drawName);
                    } else {
                        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.AppThemeAlertDialog);
                        alertDialog.setMessage("Nombre maximale d'image atteint, vous êtes limité à " + getStructureField().getMax()
                                + ((getStructureField().getMax() > 1) ? " images" : " image") + " pour ce champ");
                        alertDialog.setTitle(getContext().getString(R.string.warning));
                        alertDialog.setPositiveButton(getContext().getString(R.string.keep_original),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });

                        alertDialog.setNegativeButton(getContext().getString(R.string.replace),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                    	try {
                                            ImageUtils.handleTakenImage(drawName, getStructureField());
                                    	} catch(Exception e) {
                                    		e.printStackTrace();
                                    	}
                                    	// A temporary Photo carrying the original path is passed
                                    	// to deleteItem, which removes the original before the
                                    	// drawing is appended.
                                    	Photo photo = new Photo();
                                    	photo.setFilepath(originalName);
                                        photoAdapter.deleteItem(photo);
                                        setValue(drawName);
                                        notifyValueChanged();
                                        notifyFieldValueChanged();
                                    }
                                });
                        // The dialog does not block, so the notifications after this branch run
                        // before the user picks an option.
                        alertDialog.show();
                    }
                }
                errorStatusView.setVisibility(View.GONE);
                notifyValueChanged();
                notifyFieldValueChanged();
            }
        } catch (Exception e) {
            // Any failure, such as a missing extra or an image processing error, shows the error
            // status. setValue(null) only refreshes the buttons and keeps the existing photos.
            e.printStackTrace();
            setValue(null);
            errorStatusView.setVisibility(View.VISIBLE);
            notifyValueChanged();
            notifyFieldValueChanged();
        }
    }

    @Override
    public void beforePersist() {

    }

    private void confirmDeleteImage() {
        new AlertDialog.Builder(context, R.style.AppThemeAlertDialog)
                .setTitle(R.string.warning)
                .setMessage(R.string.doc_delete_image_confirmation)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int id) {
                        deleteAllPhotos();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .create()
                .show();
    }

    private void deleteAllPhotos() {
        // The photo files are deleted first, then the adapter is emptied and the controls are
        // refreshed, so getValue returns null afterwards.
        FileHelper.deletePhotos(photoAdapter.getItems());
        photoAdapter.setDataSet(new ArrayList<Photo>());
        setValue(null);
        notifyValueChanged();
        notifyFieldValueChanged();
    }

    @Override
    public StructureFieldWrapper createStructureFieldWrapper(Context context, StructureField field, ViewGroup listView, boolean inList, boolean selectable, Document document, Line line) {
        // The no-argument prototype builds real views here but sets no initial value; the caller
        // supplies it through setValue.
        return new ImageFieldView(context, field, listView, inList);
    }

    /**
     * Supplies the file name used for images picked from the gallery.
     */
    public interface ImageFileNameGenerator {
        public String generateImageFileName();
    }
}
