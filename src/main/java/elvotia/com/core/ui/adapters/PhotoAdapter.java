/*
 * RecyclerView adapter that shows Photo files as thumbnails loaded by Picasso, with GPS and
 * comment indicator icons. The list may hold null entries, which bind as empty, non-clickable
 * slots. Every bound image view carries its Photo as its tag, so the one shared click listener can
 * tell which photo was tapped. Photos are matched by file path both when setting comments and when
 * deleting. deleteItem also deletes the file from storage.
 */
package elvotia.com.core.ui.adapters;

import android.content.Context;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.joanzapata.iconify.widget.IconTextView;
import com.squareup.picasso.Picasso;

import elvotia.com.core.R;
import elvotia.com.core.model.Photo;
import elvotia.com.core.util.FileHelper;
import elvotia.com.core.util.ImageUtils;
import elvotia.com.core.ws.ElvotiaLogger;

import java.io.File;
import java.util.List;
import java.util.logging.Level;

public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.ViewHolder> {

    private List<Photo> items;
    private Context context;
    private View.OnClickListener clickListener;


    /**
     * Looks up the three child views once per inflated item.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView imgViewPhoto;

        public IconTextView isGps,isComent;
        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            imgViewPhoto = (ImageView) itemLayoutView.findViewById(R.id.photo);
            isGps   = (IconTextView)itemLayoutView.findViewById(R.id.is_gps);
            isComent= (IconTextView)itemLayoutView.findViewById(R.id.is_comment);
        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public PhotoAdapter(List<Photo> items, Context context, View.OnClickListener listiner) {
        this.items = items;
        this.context = context;
        this.clickListener = listiner;
    }


    public void addItem(Photo newData) {
        items.add(newData);
        ElvotiaLogger.log(Level.INFO,"add photo : "+newData);
        // After the append, the new item is the last index: a list of 3 becomes 4 and position 3
        // is notified.
        notifyItemInserted(getItemCount() - 1);
    }
    public void setPhotoComment(String filepath,String comment){
        for (Photo p : items){
            // Only the first non-null photo with an equal path gets the comment. No notify is
            // sent, so the comment icon changes on the next bind of that row.
            if (p != null && p.getFilepath().equals(filepath)){
                p.setComment(comment);
                break;
            }
        }
    }
    public List<Photo> getItems(){
        return items;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public PhotoAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        // create a new view
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.image_item, null);

        // create ViewHolder
        PhotoAdapter.ViewHolder viewHolder = new PhotoAdapter.ViewHolder(itemLayoutView);
        // One listener serves every item; onBindViewHolder sets the tag that tells them apart.
        viewHolder.imgViewPhoto.setOnClickListener(clickListener);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(PhotoAdapter.ViewHolder viewHolder, final int position) {

        // - get data from your itemsData at this position
        // - replace the contents of the view with that itemsData

        if (items.get(position)!= null) {

            // The tag is the Photo the shared click listener receives through the clicked view.
            viewHolder.imgViewPhoto.setTag(items.get(position));
            viewHolder.imgViewPhoto.setClickable(true);


            // The GPS icon shows only when ImageUtils reports GPS data for the file; otherwise it
            // is GONE.
            if (ImageUtils.isExifGps(items.get(position).getFilepath())) {
                viewHolder.isGps.setVisibility(View.VISIBLE);
            } else {
                viewHolder.isGps.setVisibility(View.GONE);
            }

            // TextUtils.isEmpty treats null and "" the same, so both hide the comment icon.
            if (!TextUtils.isEmpty(items.get(position).getComment())){
                viewHolder.isComent.setVisibility(View.VISIBLE);
            }else {
                viewHolder.isComent.setVisibility(View.GONE);
            }
            // A camera icon tinted grey is shown while the file loads.
            final VectorDrawableCompat drawable = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_photo_camera_black_24px, context.getTheme());
            drawable.setTint(context.getResources().getColor(R.color.grey));
            // skipMemoryCache makes Picasso neither read nor write its memory cache, so the file
            // is decoded from disk on each bind. fit().centerCrop() scales it to the view's
            // measured size.
            Picasso.with(context).load(new File(items.get(position).getFilepath())).placeholder(drawable).skipMemoryCache().fit().centerCrop()
                    .into(viewHolder.imgViewPhoto);

        } else {
            viewHolder.imgViewPhoto.setTag(null);
            viewHolder.isGps.setVisibility(View.GONE);
            viewHolder.isComent.setVisibility(View.GONE);
            // Cancelling matters because a recycled view may still have a load pending for an
            // earlier photo, which would otherwise land in this empty slot.
            Picasso.with(context).cancelRequest(viewHolder.imgViewPhoto);
            viewHolder.imgViewPhoto.setImageDrawable(null);
            viewHolder.imgViewPhoto.setClickable(false);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    public void deleteItem(Photo photo) {
        int posToDel = -1;
        // The loop does not stop early, so the last matching index is kept. With paths a, b, a,
        // deleting a gives index 2.
        for (int i=0;i<items.size();i++) {
            if (items.get(i)!= null && items.get(i).getFilepath().equals(photo.getFilepath())) {
                posToDel = i;
            }
        }
        // The file on disk is deleted only when a matching entry was found in the list.
        if (posToDel > -1) {
            items.remove(items.get(posToDel));
            notifyItemRemoved(posToDel);
            FileHelper.deleteFile(photo.getFilepath());
        }
    }


    /**
     * Takes the given list by reference, so later addItem and deleteItem calls change the caller's
     * list.
     */
    public void setDataSet(List<Photo> photos) {
        this.items = photos;
        notifyDataSetChanged();
    }
}
