/*
 * Forwards a tap on a map marker cluster to the fragment's onClusterSelected, then returns false
 * so the clustering library still runs its default click handling.
 */
package com.elvotia.core.submissions;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;

public final class ClusterClickHandler implements ClusterManager.OnClusterClickListener {
    public final UserDocumentsMapFragment fragment;

    public ClusterClickHandler(UserDocumentsMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onClusterClick(Cluster cluster) {
        this.fragment.onClusterSelected(cluster);
        return false;
    }
}
