/*
 * Delete action of the photo preview: removes the photo through the adapter, which also deletes
 * its file, reports the change, and refreshes the clear and add buttons.
 */
package com.elvotia.core.edition.fields.image;

import android.view.View;

import com.elvotia.core.data.model.Photo;

public final class DeletePhotoClickListener implements View.OnClickListener {
    public final ImageFieldView.PhotoItemClickListener owner;
    public final Photo photo;

    @Override
    public final void onClick(View it) {
        ImageFieldView imageField = this.owner.imageField;
        imageField.previewDialog.dismiss();
        imageField.adapter.deleteItem(this.photo);
        imageField.notifyValueChanged();
        imageField.notifyFieldValueChanged();
        imageField.showView(imageField.clearButton, !imageField.adapter.getItems().isEmpty());
        // The add button shows only below the field's maximum; with a max of 3, deleting one of 3
        // photos leaves 2 and brings it back.
        imageField.placeholderButton.setVisibility(imageField.adapter.getItems().size() < imageField.getStructureField().getMax() ? View.VISIBLE : View.GONE);
    }

    public DeletePhotoClickListener(ImageFieldView.PhotoItemClickListener owner, Photo photo) {
        this.owner = owner;
        this.photo = photo;
    }
}
