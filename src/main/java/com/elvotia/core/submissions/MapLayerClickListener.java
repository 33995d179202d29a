/*
 * On click, opens a new MapLayerDialogFragment through the map fragment's child fragment manager
 * under the tag "mapLayer", so the dialog belongs to that fragment rather than to the activity.
 */
package com.elvotia.core.submissions;

import android.support.v4.app.Fragment;
import android.view.View;

import com.elvotia.core.submissions.maplayer.MapLayerDialogFragment;

import java.util.Objects;

public final class MapLayerClickListener implements View.OnClickListener {
    public final UserDocumentsMapFragment fragment;

    public MapLayerClickListener(UserDocumentsMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        Fragment fragment = this.fragment;
        Objects.requireNonNull(fragment);
        (new MapLayerDialogFragment()).show(fragment.getChildFragmentManager(), "mapLayer");
    }
}
