/*
 * Shows a list of file paths, each row with the file's name, its size and the icon of the first
 * app that can view it, plus a checkbox for picking files to delete. The checked state is read
 * from itemsToDel, which starts empty and is handed out by getItemsToDel; paths that callers add
 * to it show checked the next time their row is drawn.
 */
package elvotia.com.core.ui.adapters;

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

import elvotia.com.core.R;
import elvotia.com.core.util.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileDeleteAdapter extends ArrayAdapter<String> {

	private List<String> files;
	/**
	 * Paths chosen for deletion; getItemsToDel returns this same list, not a copy.
	 */
	private List<String> itemsToDel;
	
	public FileDeleteAdapter(Context context, int textViewResourceId,
			List<String> filesList) {
		super(context, textViewResourceId, filesList);

		files = filesList;
		itemsToDel  = new ArrayList<String>();
		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		String file = files.get(position);
		// The cast requires the adapter's context to be an Activity, or it throws
		// ClassCastException.
		LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
		// A new row is inflated on every call and convertView is ignored; a row for an empty path
		// comes back without any text or checkbox set.
		View view = inflater.inflate(R.layout.file_item, null);
		
		if (!TextUtils.isEmpty(file)){
	        ImageView iconImageView = (ImageView) view.findViewById(R.id.icone);
	        Intent intent = new Intent(Intent.ACTION_VIEW);
	        intent.setDataAndType(Uri.fromFile(new File(file)), FileHelper.getFileMimeType(file));
	        File f = new File(file);
	        long length = f.length();
			String size;
	        // Integer division truncates, so 1,572,864 bytes shows as "1 Mo" and 1,000 bytes as "0
	        // Ko".
	        if (length >= 1024*1024) 
	        	size = length/1024/1024 + " Mo";
	        else size = length/1024 + " Ko";
	        TextView sizeText = (TextView) view.findViewById(R.id.size);
			sizeText.setText(size);
	        TextView fileName = (TextView) view.findViewById(R.id.filename);
	        fileName.setText(FileHelper.guessFileName(file));
	        // The icon comes from the first app that resolves ACTION_VIEW for this MIME type; if
	        // there is none, the layout's default image stays.
	        List<ResolveInfo> resolveInfos = getContext().getPackageManager().queryIntentActivities(intent, 0);
	        for (ResolveInfo resolveInfo : resolveInfos) {
	            Drawable iconDrawable = resolveInfo.loadIcon(getContext().getPackageManager());
	            if (iconDrawable != null) {
	                iconImageView.setImageDrawable(iconDrawable);
	                break;
	            }
	        }
	        final CheckedTextView checkbox = (CheckedTextView) view.findViewById(R.id.selected);
	        checkbox.setVisibility(View.VISIBLE);
	        // The tag lets a click handler tell which path this checkbox belongs to.
	        checkbox.setTag(file);
	        if (itemsToDel.contains(file)) checkbox.setChecked(true);
	        else checkbox.setChecked(false);
		}
		
		return view;
	}
	
	public List<String> getItemsToDel (){
		return itemsToDel;
	}
}
