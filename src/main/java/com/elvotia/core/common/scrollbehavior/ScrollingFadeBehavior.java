/*
 * A CoordinatorLayout behavior that hides a floating action button once the app bar moves up (its
 * y goes negative). It shows the button again when the bar's y is back at 0 or above, checking
 * this on each app bar move.
 */
package com.elvotia.core.common.scrollbehavior;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;

@SuppressWarnings("UnusedDeclaration")
public class ScrollingFadeBehavior extends CoordinatorLayout.Behavior<FloatingActionButton> {

    /**
     * Default constructor for instantiating ScrollingFadeBehavior.
     */
    public ScrollingFadeBehavior(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
        if(dependency instanceof AppBarLayout){
            // The visibility checks keep show and hide from being called again while the button is
            // already in that state.
            if(dependency.getY() >= 0 && child.getVisibility() != View.VISIBLE){
                child.show();
            } else if(dependency.getY() < 0 && child.getVisibility() == View.VISIBLE){
                child.hide();
            }
        }
        return true;
    }


}
