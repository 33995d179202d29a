/*
 * A marker view inflated from a layout. It holds a tinted vector pin image, a background view
 * placed at the image's position, and a label with the marker's index. The tint starts black, and
 * changeMarkerColor recolours the same drawable instance and lays out the image again.
 */
package elvotia.com.core.ui.view;

import android.content.Context;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.app.AppCompatDelegate;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import elvotia.com.core.R;

public class SupportMarker extends RelativeLayout{

    private final VectorDrawableCompat markerDrawable;
    private final ImageView markerImage;
    private final View backgroundView;
    private final TextView indexLabel;
    private int supportIndex;

    public SupportMarker(Context context, AttributeSet attrs, int index) {
        super(context, attrs);

        supportIndex = index;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.custom_marker, this, true);
        // Switches on AppCompat's support for vector drawables referenced from resources; this
        // setting applies to the whole process.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        markerImage = (ImageView) findViewById(R.id.img_marker);
        markerDrawable = VectorDrawableCompat.create(getResources(), R.drawable.marker_support, context.getTheme());
        markerDrawable.setTint(getResources().getColor(R.color.black));
        markerImage.setImageDrawable(markerDrawable);
        backgroundView = findViewById(R.id.background);
        // Copied at construction, before any layout pass, so these are the image's positions as
        // inflated.
        backgroundView.setY(markerImage.getY());
        backgroundView.setX(markerImage.getX());

        indexLabel = (TextView) findViewById(R.id.supportIndex);
        // A negative index leaves the label with whatever text the layout gives it.
        if (index >= 0) {
            indexLabel.setText(String.valueOf(supportIndex));
        }
    }

    public void changeMarkerColor(int color) {
        markerDrawable.setTint(color);
        markerImage.setImageDrawable(markerDrawable);
        markerImage.requestLayout();
    }
}
