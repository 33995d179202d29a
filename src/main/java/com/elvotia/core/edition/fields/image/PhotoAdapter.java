/*
 * Adapter for a field's photos. Each item shows a thumbnail loaded from its file by Picasso, plus
 * GPS and comment badges. The list may hold null entries, which bind as empty, unclickable cells.
 * Every thumbnail shares one click listener and carries its Photo in the view tag, which is how
 * the listener finds the photo. The mutators keep the RecyclerView notified, and deleteItem also
 * removes the photo's file from storage.
 */
package com.elvotia.core.edition.fields.image;

import android.content.Context;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elvotia.core.R;
import com.elvotia.core.common.ElvotiaLogger;
import com.elvotia.core.common.helpers.FileHelper;
import com.elvotia.core.data.model.Photo;
import com.elvotia.core.edition.ImageUtils;
import com.joanzapata.iconify.widget.IconTextView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;
import java.util.logging.Level;

public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.ViewHolder> {

    /**
     * Returned as is by getItems and replaced wholesale by setDataSet. addPhoto and deleteItem
     * change it in place, so it must allow add and remove.
     */
    private List<Photo> photos;
    private Context context;
    private View.OnClickListener itemClickListener;

    PhotoAdapter(List<Photo> photos, Context context, View.OnClickListener itemClickListener) {
        this.photos = photos;
        this.context = context;
        this.itemClickListener = itemClickListener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imgViewPhoto;
        public IconTextView isGps;
        public IconTextView isComent;

        public ViewHolder(View view) {
            super(view);
            this.imgViewPhoto = (ImageView) view.findViewById(R.id.photo);
            this.isGps = (IconTextView) view.findViewById(R.id.is_gps);
            this.isComent = (IconTextView) view.findViewById(R.id.is_comment);
        }
    }

    @Override
    public PhotoAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_item, null);
        ViewHolder viewHolder = new ViewHolder(itemView);
        // Set once per holder; the photo that reaches the listener comes from the tag set in
        // onBindViewHolder.
        viewHolder.imgViewPhoto.setOnClickListener(itemClickListener);

        return viewHolder;
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    @Override
    public void onBindViewHolder(PhotoAdapter.ViewHolder holder, final int position) {
        // Null entries are shown empty and cannot be clicked.
        if (photos.get(position) != null) {
            holder.imgViewPhoto.setClickable(true);
            holder.imgViewPhoto.setTag(photos.get(position));

            // The GPS badge reflects EXIF location data read from the file on each bind.
            if (ImageUtils.isExifGps(photos.get(position).getFilepath())) {
                holder.isGps.setVisibility(View.VISIBLE);
            } else {
                holder.isGps.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(photos.get(position).getComment())) {
                holder.isComent.setVisibility(View.VISIBLE);
            } else {
                holder.isComent.setVisibility(View.GONE);
            }
            final VectorDrawableCompat placeholder = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_photo_camera_black_24px, context.getTheme());
            placeholder.setTint(context.getResources().getColor(R.color.grey));
            // skipMemoryCache makes each bind decode the file again, so a file rewritten under the
            // same path is not shown from a cached bitmap.
            Picasso.with(this.context).load(new File(photos.get(position).getFilepath()))
                    .placeholder(placeholder)
                    .skipMemoryCache()
                    .fit()
                    .centerCrop()
                    .into(holder.imgViewPhoto);
        } else {
            // Any pending load is cancelled so a recycled holder does not later receive another
            // photo's image.
            Picasso.with(this.context).cancelRequest(holder.imgViewPhoto);
            holder.imgViewPhoto.setTag(null);
            holder.imgViewPhoto.setImageDrawable(null);
            holder.imgViewPhoto.setClickable(false);
            holder.isGps.setVisibility(View.GONE);
            holder.isComent.setVisibility(View.GONE);
        }
    }

    void addPhoto(Photo photo) {
        // Equality follows Photo.equals. An equal entry is moved to the end rather than
        // duplicated, with a removal notice followed by an insert notice.
        int index = photos.indexOf(photo);
        if (index > -1) {
            photos.remove(index);
            notifyItemRemoved(index);
        }
        photos.add(photo);
        ElvotiaLogger.log(Level.INFO, "add photo : " + photo);
        notifyItemInserted(photos.size() - 1);
    }

    void updateComment(String filePath, String comment) {
        for (Photo photo : photos) {
            // Null entries are skipped, and only the first path match is changed.
            if (photo != null && photo.getFilepath().equals(filePath)) {
                photo.setComment(comment);
                break;
            }
        }
    }

    public List<Photo> getItems() {
        return photos;
    }

    public void setDataSet(List<Photo> photos) {
        this.photos = photos;
        notifyDataSetChanged();
    }

    public void deleteItem(Photo photo) {
        int photoIndex = -1;
        // The loop does not stop at a match, so with duplicate paths the last one is removed.
        for (int i = 0; i < this.photos.size(); i++) {
            if (this.photos.get(i) != null &&
                    this.photos.get(i).getFilepath().equals(photo.getFilepath())) {
                photoIndex = i;
            }
        }

        if (photoIndex > -1) {
            this.photos.remove(photoIndex);
            this.notifyItemRemoved(photoIndex);
            // The file deleted is the argument's path, which equals the removed entry's path, so a
            // Photo built from a path alone is enough.
            FileHelper.deleteFile(photo.getFilepath());
        }
    }
}
