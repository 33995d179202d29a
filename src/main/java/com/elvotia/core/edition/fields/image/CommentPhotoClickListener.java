/*
 * Close action of the photo preview: dismisses the dialog, copies the preview's comment text into
 * the matching adapter entry, redraws the list and reports the changed field value.
 */
package com.elvotia.core.edition.fields.image;

import android.view.View;

import com.elvotia.core.data.model.Photo;

public final class CommentPhotoClickListener implements View.OnClickListener {
    public final ImageFieldView.PhotoItemClickListener owner;
    public final Photo photo;

    @Override
    public final void onClick(View it) {
        ImageFieldView imageField = this.owner.imageField;
        imageField.previewDialog.dismiss();
        // Matching is by file path, and only the first entry with that path receives the comment.
        imageField.adapter.updateComment(this.photo.getFilepath(), this.owner.commentInput.getText().toString());
        imageField.adapter.notifyDataSetChanged();
        imageField.notifyValueChanged();
        imageField.notifyFieldValueChanged();
    }

    public CommentPhotoClickListener(ImageFieldView.PhotoItemClickListener owner, Photo photo) {
        this.owner = owner;
        this.photo = photo;
    }
}
