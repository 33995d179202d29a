// Stand-in for Snacky (de.mateware.snacky): a builder of styled snackbars, handing on to the design library's Snackbar.
package de.mateware.snacky;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public final class Snacky {

    public static final int LENGTH_INDEFINITE = Snackbar.LENGTH_INDEFINITE;
    public static final int LENGTH_SHORT = Snackbar.LENGTH_SHORT;
    public static final int LENGTH_LONG = Snackbar.LENGTH_LONG;

    private Snacky() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Activity activity;
        private View view;
        private CharSequence text = "";
        private int textResId;
        private Integer textColor;
        private Integer textSizeUnit;
        private float textSize;
        private int maxLines = Integer.MAX_VALUE;
        private int duration = LENGTH_SHORT;
        private CharSequence actionText = "";
        private int actionTextResId;
        private Integer actionTextColor;
        private int actionTextTypefaceStyle = -1;
        private View.OnClickListener actionClickListener;
        private Integer backgroundColor;
        private Drawable icon;
        private int iconResId;

        private Builder() {
        }

        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setText(@StringRes int resId) {
            this.textResId = resId;
            return this;
        }

        public Builder setText(CharSequence text) {
            this.textResId = 0;
            this.text = text;
            return this;
        }

        public Builder setTextColor(int color) {
            this.textColor = color;
            return this;
        }

        public Builder setTextSize(float size) {
            return setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        }

        public Builder setTextSize(int unit, float size) {
            this.textSizeUnit = unit;
            this.textSize = size;
            return this;
        }

        public Builder setMaxLines(int maxLines) {
            this.maxLines = maxLines;
            return this;
        }

        public Builder setDuration(int duration) {
            this.duration = duration;
            return this;
        }

        public Builder setActionText(@StringRes int resId) {
            this.actionTextResId = resId;
            return this;
        }

        public Builder setActionText(CharSequence text) {
            this.actionTextResId = 0;
            this.actionText = text;
            return this;
        }

        public Builder setActionTextColor(int color) {
            this.actionTextColor = color;
            return this;
        }

        public Builder setActionTextTypefaceStyle(int style) {
            this.actionTextTypefaceStyle = style;
            return this;
        }

        public Builder setActionClickListener(View.OnClickListener listener) {
            this.actionClickListener = listener;
            return this;
        }

        public Builder setBackgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        public Builder setIcon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public Builder setIcon(int resId) {
            this.iconResId = resId;
            return this;
        }

        public Snackbar success() {
            return make(Color.parseColor("#4CAF50"));
        }

        public Snackbar info() {
            return make(Color.parseColor("#3F51B5"));
        }

        public Snackbar warning() {
            return make(Color.parseColor("#FF9800"));
        }

        public Snackbar error() {
            return make(Color.parseColor("#F44336"));
        }

        /** A snackbar in the design library's default colours (or the colours set). */
        public Snackbar build() {
            return make(null);
        }

        private Snackbar make(Integer styleColor) {
            View anchor = view;
            if (anchor == null) {
                if (activity == null) {
                    throw new IllegalStateException("Snacky needs an activity or a view");
                }
                anchor = activity.findViewById(android.R.id.content);
            }
            CharSequence message = textResId != 0 ? anchor.getContext().getText(textResId) : text;
            Snackbar snackbar = Snackbar.make(anchor, message, duration);

            CharSequence action = actionTextResId != 0 ? anchor.getContext().getText(actionTextResId) : actionText;
            if (actionClickListener != null || action.length() > 0) {
                View.OnClickListener listener = actionClickListener != null ? actionClickListener : v -> { };
                snackbar.setAction(action, listener);
            }
            if (actionTextColor != null) {
                snackbar.setActionTextColor(actionTextColor);
            } else if (styleColor != null) {
                snackbar.setActionTextColor(Color.WHITE);
            }

            Integer background = backgroundColor != null ? backgroundColor : styleColor;
            if (background != null) {
                snackbar.getView().setBackgroundColor(background);
            }

            TextView textView = findTextView(snackbar, "snackbar_text");
            if (textView != null) {
                if (textColor != null) {
                    textView.setTextColor(textColor);
                } else if (styleColor != null) {
                    textView.setTextColor(Color.WHITE);
                }
                if (textSizeUnit != null) {
                    textView.setTextSize(textSizeUnit, textSize);
                }
                textView.setMaxLines(maxLines);
                Drawable iconDrawable = icon;
                if (iconDrawable == null && iconResId != 0) {
                    iconDrawable = ContextCompat.getDrawable(anchor.getContext(), iconResId);
                }
                if (iconDrawable != null) {
                    textView.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
                    textView.setCompoundDrawablePadding(16);
                }
            }
            if (actionTextTypefaceStyle != -1) {
                TextView actionView = findTextView(snackbar, "snackbar_action");
                if (actionView != null) {
                    actionView.setTypeface(actionView.getTypeface(), actionTextTypefaceStyle);
                }
            }
            return snackbar;
        }

        private static TextView findTextView(Snackbar snackbar, String idName) {
            View root = snackbar.getView();
            int id = root.getResources().getIdentifier(idName, "id", root.getContext().getPackageName());
            View found = id != 0 ? root.findViewById(id) : null;
            return found instanceof TextView ? (TextView) found : null;
        }
    }
}
