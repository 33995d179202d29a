package com.elvotia.core.edition.fields.file;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvotia.core.R;
import com.elvotia.core.common.ElvotiaLogger;
import com.elvotia.core.common.helpers.FileHelper;
import com.elvotia.core.services.DCDownloadManager;

import java.io.File;
import java.util.List;
import java.util.logging.Level;

/**
 * RecyclerView adapter over file paths. It keeps the caller's list itself, so additions and
 * removals here are seen by every holder of that list.
 */
public class FileAdapter extends RecyclerView.Adapter<FileAdapter.ViewHolder> {

    private List<String> items;
    private Context context;
    private View.OnClickListener clickListener;

    //Constructeur
    FileAdapter(List<String> items, Context context, View.OnClickListener clickListener) {
        this.items = items;
        this.context = context;
        this.clickListener = clickListener;
    }

    /**
     * On ajoute un item à la liste
     *
     * @param item à ajouter
     */
    void addItem(String item) {
        items.add(item);
        // The new item is always at the end, so its position is size - 1.
        notifyItemInserted(items.size() - 1);
    }

    /**
     * On suprimé un item de la liste
     *
     * @param item à suprimer
     */
    public void deleteItem(String item) {

        // Nothing happens when the path is absent. Null entries are never matched.
        int index = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) != null) {
                if (items.get(i).equals(item)) {
                    index = i;
                }
            }
        }
        if (index > -1) {
            items.remove(index);
            notifyItemRemoved(index);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public List<String> getItems() {
        return items;
    }

    //C'est ici que l'on peut notament changer le comportement de l'affichage
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        //On utilise notre ViewHolder pour modifier l'affichage de l'image de l'item et le texte
        final String item = items.get(position);

        // Null or empty paths get no size, name or icon bound.
        if (!TextUtils.isEmpty(item)) {
            ElvotiaLogger.log(Level.INFO, "File : " + item);
            // The tag carries the path that OpenFileClickListener opens.
            holder.fileIcone.setTag(item);
            // Intent used to find an app icon for the file type
            final Intent chooseFile = new Intent(Intent.ACTION_VIEW);

            String fileMimeType = DCDownloadManager.INSTANCE.getFileMimeType(item);
            // Data and type are set together: setType alone would clear the file URI.
            chooseFile.setDataAndType(Uri.fromFile(new File(item)), fileMimeType);

            // Size
            File mini = new File(item);
            // Integer division by 1024. For example, 5,000,000 bytes gives 4882 Ko, which is shown
            // as "4 Mo". Files under 1024 bytes, or missing files (length 0), show "0 Ko".
            long sizeInKo = mini.length() / 1024;
            long sizeInMo = sizeInKo / 1024;

            String sizeText;
            if (sizeInKo < 1024) {
                sizeText = sizeInKo + " Ko";
            } else {
                sizeText = sizeInMo + " Mo";
            }

            holder.size.setText(sizeText);

            holder.filename.setText(FileHelper.guessFileName(item));

            // The first resolving app with a non-null icon supplies the row icon. If no app
            // resolves, the image is cleared.
            holder.fileIcone.setImageDrawable(null);
            List<ResolveInfo> resInfos = context.getPackageManager().queryIntentActivities(chooseFile, 0);
            for (ResolveInfo resolveInfo : resInfos) {
                // icon
                Drawable icon = resolveInfo.loadIcon(context.getPackageManager());
                if (icon != null) {
                    holder.fileIcone.setImageDrawable(icon);
                    break;
                }
            }
        }
    }

    @Override
    public FileAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.file_item, null);
        ViewHolder viewHolder = new ViewHolder(v);
        // The listener is set once per holder. It reads the tag set at bind time, so it always
        // opens the row's current file.
        viewHolder.fileIcone.setOnClickListener(clickListener);

        return viewHolder;
    }

    /**
     * Le ViewHolder donne accès aux vues de chaque item.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView fileIcone;
        public TextView filename;
        public TextView size;

        public ViewHolder(View itemView) {
            super(itemView);
            fileIcone = itemView.findViewById(R.id.icone);
            filename = itemView.findViewById(R.id.filename);
            size = itemView.findViewById(R.id.size);
        }
    }
}
