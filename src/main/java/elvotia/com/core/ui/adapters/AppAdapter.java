/*
 * Shows each App as a row with its name and a round logo, reusing row views through a RowHolder
 * tag. When the app has a logo path, Picasso loads the image file; otherwise a blank round
 * placeholder in the primary colour is shown.
 */
package elvotia.com.core.ui.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.squareup.picasso.Picasso;

import elvotia.com.core.R;
import elvotia.com.core.model.appcustomization.App;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.List;

public class AppAdapter extends ArrayAdapter<App> {

	private final LayoutInflater inflater;
	private static final int appRowLayout = R.layout.app_row;
	public AppAdapter(Context ctx, List<App> items) {
		super(ctx, R.layout.vm_row, items);
		inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RowHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(appRowLayout, parent, false);
			if (convertView != null) {
				holder = new RowHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.name);
				holder.logoView = (CircleImageView) convertView.findViewById(R.id.img);
				convertView.setTag(holder);
			} else {
				holder = null;
			}
		} else {
			holder = (RowHolder) convertView.getTag();
		}
		if (holder != null) {
			App item = getItem(position);
			holder.nameView.setText(item.getName());
			if (!TextUtils.isEmpty(item.getLogo())) {
				Picasso.with(getContext()).load(new File(item.getLogo())).into(holder.logoView);
			} else {
				// Empty text on a 48 by 48 circle gives a plain coloured disc.
				TextDrawable avatar = TextDrawable.builder()
						.beginConfig()
						.height(48)
						.width(48)
						.endConfig()
						.buildRound("", getContext().getResources().getColor(R.color.my_primary));
				// A recycled row may still have a file load pending from its earlier app;
				// cancelling it stops that image from replacing the placeholder.
				Picasso.with(getContext()).cancelRequest(holder.logoView);
				holder.logoView.setImageDrawable(avatar);
			}
		}
		return convertView;
	}

	/**
	 * Caches the two child views per row so getView does not search for them on every bind.
	 */
	final static class RowHolder {
		TextView nameView;
		CircleImageView logoView;
	}
}
