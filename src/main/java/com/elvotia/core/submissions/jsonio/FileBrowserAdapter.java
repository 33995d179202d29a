/*
 * Renders FileData rows with a view holder: each newly inflated row stores its ImageView and
 * TextView in a FileBrowserData tag, so recycled rows skip findViewById. Directories show the type
 * icon and files hide it. The ".." row keeps the icon's space but shows no icon.
 */
package com.elvotia.core.submissions.jsonio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvotia.core.R;

import java.util.List;

public class FileBrowserAdapter extends ArrayAdapter<FileBrowserActivity.FileData> {
    /**
     * The inflater is fetched by its system service name. Field initialisers run after super()
     * returns, so getContext() is already set at this point.
     */
    private final LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService("layout_inflater");
    private final int layoutResource;

    public FileBrowserAdapter(Context context, int layoutResource, List<FileBrowserActivity.FileData> items) {
        super(context, layoutResource, items);
        this.layoutResource = layoutResource;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        FileBrowserAdapter.FileBrowserData itemData = null;
        FileBrowserActivity.FileData item = this.getItem(position);
        if (view == null) {
            view = this.inflater.inflate(this.layoutResource, parent, false);
            if (view != null) {
                itemData = new FileBrowserAdapter.FileBrowserData();
                itemData.type = (ImageView) view.findViewById(R.id.type);
                itemData.fileName = (TextView) view.findViewById(R.id.fileName);
                view.setTag(itemData);
            }
        } else {
            // A recycled row already carries its holder from an earlier inflate.
            itemData = (FileBrowserAdapter.FileBrowserData) view.getTag();
        }

        String name = item.getName();
        // Files use GONE, folders VISIBLE, and ".." INVISIBLE, so the ".." text lines up with
        // folder names.
        int visibility = View.GONE;
        if (item.isDirectory()) {
            visibility = View.VISIBLE;
            if ("..".equals(name)) {
                visibility = View.INVISIBLE;
            }
        }

        if (itemData != null) {
            itemData.type.setVisibility(visibility);
            itemData.fileName.setText(name);
        }

        return view;
    }

    public static class FileBrowserData {
        public ImageView type;
        public TextView fileName;

        public FileBrowserData() {
        }
    }
}
