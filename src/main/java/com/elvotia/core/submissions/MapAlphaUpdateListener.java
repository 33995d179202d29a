/*
 * An animator update listener that drives the alpha of the fragment's selected marker from the
 * animation's progress, so the marker's opacity follows the animator frame by frame.
 */
package com.elvotia.core.submissions;

import android.animation.ValueAnimator;

import java.util.Objects;

public final class MapAlphaUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final UserDocumentsMapFragment fragment;

    public MapAlphaUpdateListener(UserDocumentsMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        UserDocumentsMapFragment fragment = this.fragment;
        Objects.requireNonNull(fragment);
        // This uses the interpolated fraction rather than the animated value, so the alpha follows
        // progress whatever values the animator was built with; with no selected marker, the frame
        // is ignored.
        float fraction = animator.getAnimatedFraction();
        // Fades in the selected marker of the fragment
        if (fragment.selectedMarker != null) {
            fragment.selectedMarker.setAlpha(fraction);
        }
    }
}
