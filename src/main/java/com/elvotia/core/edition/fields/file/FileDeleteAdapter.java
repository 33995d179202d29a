/*
 * Renders file paths as checkable rows for the deletion dialog, with each file's name, its size in
 * Ko or Mo, and an icon taken from an app that can view it. Check marks come from itemsToDelete,
 * which the dialog reads through getItemsToDel when the user confirms.
 */
package com.elvotia.core.edition.fields.file;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvotia.core.R;
import com.elvotia.core.common.helpers.FileHelper;
import com.elvotia.core.services.DCDownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileDeleteAdapter extends ArrayAdapter<String> {

    /**
     * This is the list object passed in, not a copy, so changes the caller makes to it show up
     * here.
     */
    private List<String> items;
    private List<String> itemsToDelete;

    public FileDeleteAdapter(Context context, int id, List<String> objects) {
        super(context, id, objects);
        this.items = objects;
        itemsToDelete = new ArrayList<>();
    }

    /**
     * Returns the live list, so callers that add or remove entries change which rows render as
     * checked.
     */
    public List<String> getItemsToDel() {
        return itemsToDelete;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final String item = items.get(position);

        LayoutInflater factory = ((Activity) getContext()).getLayoutInflater();
        // A new row is inflated on every call and convertView is not reused, so no state carries
        // over between rows.
        convertView = factory.inflate(R.layout.file_item, null);

        // An empty or null path leaves the row blank.
        if (!TextUtils.isEmpty(item)) {

            ImageView imagePreview = convertView.findViewById(R.id.icone);

            Intent chooseFile = new Intent(Intent.ACTION_VIEW);
            String fileMimeType = DCDownloadManager.INSTANCE.getFileMimeType(item);

            chooseFile.setDataAndType(Uri.fromFile(new File(item)), fileMimeType);

            // Size
            File mini = new File(item);
            // Integer division truncates: 3,500,000 bytes gives 3417 Ko, which is 1024 or more, so
            // the row shows 3 Mo.
            long sizeInKo = mini.length() / 1024;
            long sizeInMo = sizeInKo / 1024;

            String sizeText;
            if (sizeInKo < 1024) {
                sizeText = sizeInKo + " Ko";
            } else {
                sizeText = sizeInMo + " Mo";
            }

            ((TextView) convertView.findViewById(R.id.size)).setText(sizeText);

            ((TextView) convertView.findViewById(R.id.filename)).setText(FileHelper.guessFileName(item));

            // The first matching app with a non-null icon supplies the icon; if none matches, the
            // layout's default image stays.
            List<ResolveInfo> resInfos = getContext().getPackageManager().queryIntentActivities(chooseFile, 0);
            for (ResolveInfo resolveInfo : resInfos) {
                // icon
                Drawable icon = resolveInfo.loadIcon(getContext().getPackageManager());
                if (icon != null) {
                    imagePreview.setImageDrawable(icon);
                    break;
                }
            }
            CheckedTextView checkedTextView = convertView.findViewById(R.id.selected);
            checkedTextView.setVisibility(View.VISIBLE);
            checkedTextView.setTag(item);

            // The check state is rebuilt from itemsToDelete on every call, so it survives rows
            // being recreated.
            if (itemsToDelete.contains(item)) {
                checkedTextView.setChecked(true);
            } else {
                checkedTextView.setChecked(false);
            }
        }
        return convertView;
    }
}
