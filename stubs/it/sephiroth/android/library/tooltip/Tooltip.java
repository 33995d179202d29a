// Stand-in for target-tooltip-library (it.sephiroth.android.library.tooltip.Tooltip): a text bubble in a PopupWindow
// next to an anchor view, shown after a delay, styled by the given style (text colour, background), closed by a touch
// inside and/or outside as its close policy says, or after its timeout.
package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public final class Tooltip {

    private Tooltip() {
    }

    public enum Gravity {
        LEFT, RIGHT, TOP, BOTTOM, CENTER
    }

    public static final class ClosePolicy {
        boolean closeInside;
        boolean consumeInside;
        boolean closeOutside;
        boolean consumeOutside;

        public ClosePolicy insidePolicy(boolean close, boolean consume) {
            closeInside = close;
            consumeInside = consume;
            return this;
        }

        public ClosePolicy outsidePolicy(boolean close, boolean consume) {
            closeOutside = close;
            consumeOutside = consume;
            return this;
        }
    }

    public static final class AnimationBuilder {
        public static final AnimationBuilder DEFAULT = new AnimationBuilder().setDuration(400);
        public static final AnimationBuilder SLOW = new AnimationBuilder().setDuration(600);

        long duration;

        public AnimationBuilder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public AnimationBuilder build() {
            return this;
        }
    }

    public interface TooltipView {
        void show();

        void hide();

        void remove();

        boolean isShown();

        int getTooltipId();

        void setText(CharSequence text);
    }

    public static final class Builder {
        final int id;
        View anchor;
        Gravity gravity = Gravity.BOTTOM;
        ClosePolicy closePolicy = new ClosePolicy().insidePolicy(true, false).outsidePolicy(true, false);
        long closeTimeout;
        long showDelay;
        CharSequence text;
        int maxWidth = -1;
        /**
         * withArrow, withOverlay and floatingAnimation are stored but never read, so this stub
         * draws no arrow, no overlay on the anchor and no floating motion, while the library draws
         * these when they are asked for.
         */
        boolean withArrow = true;
        boolean withOverlay = true;
        int styleId;
        Typeface typeface;
        AnimationBuilder floatingAnimation;

        public Builder(int id) {
            this.id = id;
        }

        public Builder anchor(View view, Gravity gravity) {
            anchor = view;
            this.gravity = gravity;
            return this;
        }

        public Builder closePolicy(ClosePolicy policy, long timeout) {
            closePolicy = policy;
            closeTimeout = timeout;
            return this;
        }

        public Builder showDelay(long delay) {
            showDelay = delay;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder maxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Builder withArrow(boolean withArrow) {
            this.withArrow = withArrow;
            return this;
        }

        public Builder withOverlay(boolean withOverlay) {
            this.withOverlay = withOverlay;
            return this;
        }

        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        public Builder typeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public Builder floatingAnimation(AnimationBuilder animation) {
            floatingAnimation = animation;
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    public static TooltipView make(Context context, Builder builder) {
        return new PopupTooltipView(context, builder);
    }

    private static final class PopupTooltipView implements TooltipView {
        private final Builder builder;
        private final TextView textView;
        private final PopupWindow popup;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable showRunnable = this::showNow;
        private final Runnable hideRunnable = this::hide;

        PopupTooltipView(Context context, Builder builder) {
            this.builder = builder;
            textView = new TextView(context, null, 0, builder.styleId);
            int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
            textView.setPadding(padding * 2, padding, padding * 2, padding);
            textView.setText(builder.text);
            if (builder.maxWidth > 0) {
                textView.setMaxWidth(builder.maxWidth);
            }
            if (builder.typeface != null) {
                textView.setTypeface(builder.typeface);
            }
            popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
            popup.setOutsideTouchable(builder.closePolicy.closeOutside);
            popup.setTouchInterceptor((view, event) -> {
                boolean outside = event.getAction() == MotionEvent.ACTION_OUTSIDE;
                if (outside && builder.closePolicy.closeOutside) {
                    hide();
                    return builder.closePolicy.consumeOutside;
                }
                if (!outside && event.getAction() == MotionEvent.ACTION_DOWN && builder.closePolicy.closeInside) {
                    hide();
                    return builder.closePolicy.consumeInside;
                }
                return false;
            });
        }

        @Override
        public void show() {
            handler.postDelayed(showRunnable, builder.showDelay);
        }

        private void showNow() {
            View anchor = builder.anchor;
            if (anchor == null || anchor.getWindowToken() == null) {
                return;
            }
            textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int width = textView.getMeasuredWidth();
            int height = textView.getMeasuredHeight();
            int x;
            int y;
            switch (builder.gravity) {
                case TOP:
                    x = (anchor.getWidth() - width) / 2;
                    y = -anchor.getHeight() - height;
                    break;
                case LEFT:
                    x = -width;
                    y = -(anchor.getHeight() + height) / 2;
                    break;
                case RIGHT:
                    x = anchor.getWidth();
                    y = -(anchor.getHeight() + height) / 2;
                    break;
                case CENTER:
                    x = (anchor.getWidth() - width) / 2;
                    y = -(anchor.getHeight() + height) / 2;
                    break;
                default:
                    x = (anchor.getWidth() - width) / 2;
                    y = 0;
                    break;
            }
            popup.showAsDropDown(anchor, x, y);
            if (builder.closeTimeout > 0) {
                handler.postDelayed(hideRunnable, builder.closeTimeout);
            }
        }

        @Override
        public void hide() {
            handler.removeCallbacks(showRunnable);
            handler.removeCallbacks(hideRunnable);
            if (popup.isShowing()) {
                popup.dismiss();
            }
        }

        @Override
        public void remove() {
            hide();
        }

        @Override
        public boolean isShown() {
            return popup.isShowing();
        }

        @Override
        public int getTooltipId() {
            return builder.id;
        }

        @Override
        public void setText(CharSequence text) {
            textView.setText(text);
        }
    }
}
