/*
 * Draw action of the photo preview: closes the preview and opens the drawing screen on the photo's
 * file. The drawn result comes back through the field's DRAW_IMAGE_REQUEST handling.
 */
package com.elvotia.core.edition.fields.image;

import android.view.View;

import com.elvotia.core.data.model.Photo;

public final class DrawPhotoClickListener implements View.OnClickListener {
    public final ImageFieldView.PhotoItemClickListener owner;
    public final Photo photo;

    @Override
    public final void onClick(View it) {
        ImageFieldView imageField = this.owner.imageField;
        imageField.previewDialog.dismiss();
        ImageFieldView.launchDrawing(imageField, this.photo.getFilepath());
    }

    public DrawPhotoClickListener(ImageFieldView.PhotoItemClickListener owner, Photo photo) {
        this.owner = owner;
        this.photo = photo;
    }
}
