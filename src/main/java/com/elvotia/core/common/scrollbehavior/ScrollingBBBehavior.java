/*
 * A CoordinatorLayout behavior that slides a floating action button down in step with the app bar.
 * The coordinator calls onDependentViewChanged each time the app bar moves. The button's
 * translation grows with how far the bar has scrolled off, offset by the status bar height that
 * the constructor reads once.
 */
package com.elvotia.core.common.scrollbehavior;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;

import com.elvotia.core.R;

@SuppressWarnings("UnusedDeclaration")
public class ScrollingBBBehavior extends CoordinatorLayout.Behavior<FloatingActionButton> {
    /**
     * Stays 0 when the platform status_bar_height dimension is not found.
     */
    private int statusBarHeight;

    /**
     * Default constructor for instantiating ScrollingBBBehavior.
     */
    public ScrollingBBBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);

        //Action bar size attribute is obtained and released without being used
        int[] abSzAttr = new int[]{R.attr.actionBarSize};
        TypedArray array = context.getTheme().obtainStyledAttributes(abSzAttr);
        array.recycle();

        //Used to calculate status bar height
        int statusBarHeightId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (statusBarHeightId > 0) {
            statusBarHeight = context.getResources().getDimensionPixelSize(statusBarHeightId);
        }
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
        if (dependency instanceof AppBarLayout) {
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
            int fabBottomMargin = lp.bottomMargin;
            float distanceToScroll = child.getHeight() + fabBottomMargin;
            // Example: an app bar 200 px tall at y -100, a 24 px status bar and a 56 px button
            // with a 16 px margin give a ratio of (100+24)/200 = 0.62 and a translation of 72*0.62
            // = 44.64 px.
            float ratio = (-dependency.getY() + statusBarHeight) / Float.valueOf(dependency.getHeight());
            child.setTranslationY(distanceToScroll * ratio);

        }
        return true;
    }

}
