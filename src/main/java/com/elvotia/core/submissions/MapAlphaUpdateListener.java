package com.elvotia.core.submissions;

import android.animation.ValueAnimator;

import java.util.Objects;

/**
 * Drives the selected marker's alpha from the animation's progress, 0 at the start and 1 at the
 * end.
 */
public final class MapAlphaUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final UserDocumentsMapFragment.MarkerHolder holder;

    public MapAlphaUpdateListener(UserDocumentsMapFragment.MarkerHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        UserDocumentsMapFragment.MarkerHolder holder = this.holder;
        Objects.requireNonNull(holder);
        float fraction = animator.getAnimatedFraction();
        // Fades in the selected marker of the enclosing fragment
        if (holder.this$0.selectedMarker != null) {
            holder.this$0.selectedMarker.setAlpha(fraction);
        }
    }
}
