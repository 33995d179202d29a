/*
 * Marker view that inflates custom_marker into itself and shows the marker_support vector tinted
 * black. For a non-negative index it also shows that index as its label. changeMarkerColor later
 * retints the same drawable.
 */
package com.elvotia.core.edition.fields.complex.relation.positioningsupport;

import android.content.Context;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.app.AppCompatDelegate;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvotia.core.R;

public class SupportMarker extends RelativeLayout {

	private final ImageView markerImage;
	private final View background;
	private final VectorDrawableCompat markerDrawable;
	private final TextView indexLabel;

	private int index;

	public SupportMarker(Context context, AttributeSet attr, int supportIndex) {
		super(context, attr);

		// A negative index leaves the label as the layout defines it.
		this.index = supportIndex;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.custom_marker, this, true);

		// This switch is process-wide, not limited to this view.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

		this.markerImage = (ImageView) findViewById(R.id.img_marker);
		this.markerDrawable = VectorDrawableCompat.create(getResources(), R.drawable.marker_support, context.getTheme());
		this.markerDrawable.setTint(getResources().getColor(R.color.black));
		this.markerImage.setImageDrawable(markerDrawable);
		
		this.background = findViewById(R.id.background);
		// The background takes the image's coordinates as they are at construction time.
		this.background.setY(markerImage.getY());
		this.background.setX(markerImage.getX());

		this.indexLabel = (TextView) findViewById(R.id.supportIndex);

		if (supportIndex >= 0) {
			indexLabel.setText(String.valueOf(index));
		}

	}

	public void changeMarkerColor(int color) {

		// The tint changes the drawable this view holds; setting it again and requesting layout
		// make the image redraw with the new colour.
		this.markerDrawable.setTint(color);
		this.markerImage.setImageDrawable(markerDrawable);
		this.markerImage.requestLayout();
	}
}
