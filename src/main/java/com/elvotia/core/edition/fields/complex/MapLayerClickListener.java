/*
 * Click listener for the map activity that opens a new map layer dialog fragment in the activity's
 * support fragment manager, under the tag mapLayer, on each click.
 */
package com.elvotia.core.edition.fields.complex;

import android.view.View;

import com.elvotia.core.submissions.maplayer.MapLayerDialogFragment;

public final class MapLayerClickListener
 implements View.OnClickListener {
    public final GeoLocationMapActivity activity;

    public MapLayerClickListener(GeoLocationMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        new MapLayerDialogFragment().show(activity.getSupportFragmentManager(),
                "mapLayer");
    }
}
