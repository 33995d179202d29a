// Stand-in for pre-androidx Navigation (android.arch.navigation): options of one navigation, the fragment animations.
package androidx.navigation;

import android.support.annotation.AnimRes;

/**
 * Carries only the four animations; the library's NavOptions also holds popUpTo and
 * launchSingleTop, and this stub has no builder setters for them.
 */
public final class NavOptions {
    private final int enterAnim;
    private final int exitAnim;
    private final int popEnterAnim;
    private final int popExitAnim;

    NavOptions(int enterAnim, int exitAnim, int popEnterAnim, int popExitAnim) {
        this.enterAnim = enterAnim;
        this.exitAnim = exitAnim;
        this.popEnterAnim = popEnterAnim;
        this.popExitAnim = popExitAnim;
    }

    @AnimRes
    public int getEnterAnim() {
        return enterAnim;
    }

    @AnimRes
    public int getExitAnim() {
        return exitAnim;
    }

    @AnimRes
    public int getPopEnterAnim() {
        return popEnterAnim;
    }

    @AnimRes
    public int getPopExitAnim() {
        return popExitAnim;
    }

    public static final class Builder {
        private int enterAnim = -1;
        private int exitAnim = -1;
        private int popEnterAnim = -1;
        private int popExitAnim = -1;

        public Builder setEnterAnim(@AnimRes int enterAnim) {
            this.enterAnim = enterAnim;
            return this;
        }

        public Builder setExitAnim(@AnimRes int exitAnim) {
            this.exitAnim = exitAnim;
            return this;
        }

        public Builder setPopEnterAnim(@AnimRes int popEnterAnim) {
            this.popEnterAnim = popEnterAnim;
            return this;
        }

        public Builder setPopExitAnim(@AnimRes int popExitAnim) {
            this.popExitAnim = popExitAnim;
            return this;
        }

        public NavOptions build() {
            return new NavOptions(enterAnim, exitAnim, popEnterAnim, popExitAnim);
        }
    }
}
