/*
 * Fills a file browser list with FileBrowserActivity.FileData entries, showing each name and a
 * type image for directories. getView reuses rows through a FileBrowserData holder kept in the
 * row's tag. It also records the bound entry in the holder's result field.
 */
package elvotia.com.core.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import elvotia.com.core.R;
import elvotia.com.core.ui.FileBrowserActivity;

import java.util.List;

public class FileBrowserAdapter extends ArrayAdapter<FileBrowserActivity.FileData> {

	private final LayoutInflater layoutInflater;
	private final int layoutResourceId;

	public FileBrowserAdapter(Context context, int resource, List<FileBrowserActivity.FileData> data) {
		super(context, resource, data);
		layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutResourceId = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FileBrowserData dataHolder = null;
		View rowView = convertView;
		FileBrowserActivity.FileData data = this.getItem(position);

		if (rowView == null) {
			rowView = layoutInflater.inflate(layoutResourceId, parent, false);

			if (rowView != null) {
				dataHolder = new FileBrowserData();
				dataHolder.type = (ImageView) rowView.findViewById(R.id.type);
				dataHolder.fileName = (TextView)rowView.findViewById(R.id.fileName);

				rowView.setTag(dataHolder);
			}
		} else {
			dataHolder = (FileBrowserData)rowView.getTag();
		}

		String name = data.getName();
		boolean isDirectory = data.isDirectory();

		// Files hide the type image entirely. Directories show it, except the ".." entry, which
		// keeps the image's space but draws nothing.
		int visibility = View.GONE;

		if (isDirectory) {
			visibility = "..".equals(name) ? View.INVISIBLE : View.VISIBLE;
		}

		if (dataHolder != null) {
			dataHolder.type.setVisibility(visibility);

			dataHolder.fileName.setText(name);
			dataHolder.result = data;
		}

		return rowView;
	}

	/**
	 * The cached child views of a row, plus the FileData last shown in it.
	 */
	public static class FileBrowserData
	{
		public ImageView type;
		public TextView fileName;
		public FileBrowserActivity.FileData result;
	}
}
