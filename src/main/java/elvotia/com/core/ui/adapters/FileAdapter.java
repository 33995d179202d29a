/*
 * Shows a list of file paths, each with the file's name, its size in Ko or Mo, and the icon of an
 * installed app that can open it. Each bind builds an ACTION_VIEW intent for the file's URI and
 * MIME type and asks the package manager which activities match it. The first icon found is shown.
 * The path is stored as the icon view's tag, so the click listener given to the constructor,
 * attached to the icon of every created row, can tell which file was tapped.
 */
package elvotia.com.core.ui.adapters;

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

import elvotia.com.core.R;
import elvotia.com.core.util.FileHelper;
import elvotia.com.core.ws.ElvotiaLogger;

import java.io.File;
import java.util.List;
import java.util.logging.Level;

public class FileAdapter extends RecyclerView.Adapter<FileAdapter.ViewHolder> {

    private List<String> items;
    private Context context;


    private View.OnClickListener itemClickListener;

    public FileAdapter(List<String> items, Context context, View.OnClickListener listener) {
        this.items = items;
        this.context = context;
        this.itemClickListener = listener;
    }

    /**
     * Appends at the end and notifies the new last position.
     */
    public void addItem(String newData) {
        items.add(newData);
        notifyItemInserted(getItemCount() - 1);
    }

    public List<String> getItems() {
        return items;
    }

    @Override
    public FileAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        //Inflate the layout, initialize the View Holder
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.file_item, null);
        ViewHolder holder = new ViewHolder(view);

        // Every row gets the same listener; it tells rows apart by the path set as the icon's tag
        // in onBindViewHolder.
        holder.fileIcone.setOnClickListener(itemClickListener);

        return holder;
    }

    // Set the data in the row
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int pos) {

        String data = items.get(pos);

        // A null or empty path leaves the row's views unset, so a recycled row keeps what it
        // showed before.
        if(!TextUtils.isEmpty(data)) {
            ElvotiaLogger.log(Level.INFO, "File : " + data);
            viewHolder.fileIcone.setTag(data);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            String mimetype = FileHelper.getFileMimeType(data);
            // Data and type are set together, so apps whose filters need a file scheme match too.
            intent.setDataAndType(Uri.fromFile(new File(data)), mimetype);
            File file = new File(data);

            long length = file.length();
            String size;

            // Sizes use integer division and round down: 1536 bytes gives 1 Ko, 3000000 bytes
            // gives 2 Mo, and a file under 1024 bytes shows 0 Ko.
            if(length >= 1024*1024)
                size = "" + length/1024/1024 + " Mo";
            else
                size = "" + length/1024 + " Ko";

            viewHolder.size.setText(size);
            viewHolder.filename.setText(FileHelper.guessFileName(data));

            // first application able to open the file that provides an icon
            List<ResolveInfo> info = context.getPackageManager().queryIntentActivities(intent, 0);
            // Activities are tried in the order the query returns them, and the first one with a
            // non-null icon is shown.
            for (ResolveInfo resolveInfo : info) {
                Drawable icon = resolveInfo.loadIcon(context.getPackageManager());
                resolveInfo.loadLabel(context.getPackageManager());

                if (icon != null) {
                    viewHolder.fileIcone.setImageDrawable(icon);
                    break;
                }
            }

        }
    }

    @Override
    public int getItemCount() {
        return items.size(); //returns # of items to display
    }

    /**
     * Does nothing when the list is empty.
     */
    public void deleteLastItem()
    {
        //Check whether the list is already empty
        if(items.size()>0)
        {
            int pos = items.size() - 1;
            items.remove(pos);
            notifyItemRemoved(pos);
        }
    }

    public void deleteItem(String data)
    {
        int pos = -1;

        // The loop keeps scanning after a match, so when a path appears more than once, its last
        // occurrence is the one removed.
        for(int i=0;i<items.size(); i++) {
            if(items.get(i)!=null  && items.get(i).equals(data)) {
                pos = i;
            }
        }

        if(pos > -1) {
            items.remove(pos);
            notifyItemRemoved(pos);
        }
    }

    /**
     * Replaces the list reference and rebinds all rows.
     */
    public void setDataSet(List<String> dataSet)
    {
        items = dataSet;
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView fileIcone;
        public TextView filename;
        public TextView size;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);

            fileIcone = (ImageView) itemLayoutView.findViewById(R.id.icone);
            filename = (TextView) itemLayoutView.findViewById(R.id.filename);
            size = (TextView) itemLayoutView.findViewById(R.id.size);
        }
    }
}
