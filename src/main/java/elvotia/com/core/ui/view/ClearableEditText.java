/*
 * Adds a clear icon to the right compound-drawable slot while the field is focused and non-empty;
 * tapping it empties the text and notifies a Listener. The view is its own touch and focus
 * listener, and the overridden setters only store external listeners. The handlers call those
 * listeners afterwards: the touch listener for touches outside the icon, the focus listener on
 * every focus change.
 */
package elvotia.com.core.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class ClearableEditText extends EditText implements View.OnFocusChangeListener, View.OnTouchListener {

    private Drawable clearIcon;
    private Listener clearListener;
    private OnTouchListener externalTouchListener;
    private OnFocusChangeListener externalFocusListener;

    public void setListener(Listener l) {
        clearListener = l;
    }

    public ClearableEditText(Context context) {
        super(context);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        // Only stored, so this view stays the listener registered in init and passes touches
        // outside the icon on to l.
        externalTouchListener = l;
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener f) {
        externalFocusListener = f;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean consumed;
        // The target is a strip as wide as the icon, just left of the right padding; e.g. width
        // 400, padding 16 and icon 24 give x > 360. The strip only counts while the icon is shown.
        if (getCompoundDrawables()[2] != null && event.getX() > getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth()) {
            consumed = true;
            // Every event in the strip is consumed, so the external listener never sees it, but
            // the text is only cleared when the finger lifts.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                setText("");
                if (clearListener != null) {
                    clearListener.didClearText();
                }
            }
        } else {
            if (externalTouchListener != null) {
                consumed = externalTouchListener.onTouch(v, event);
            } else {
                consumed = false;
            }
        }
        return consumed;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            setClearIconVisible(getText().length() > 0);
        } else {
            setClearIconVisible(false);
        }
        if (externalFocusListener != null) {
            externalFocusListener.onFocusChange(v, hasFocus);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (isFocused()) {
            setClearIconVisible(text.length() > 0);
        }
    }

    private void init() {
        // Index 2 is the right drawable: one set in XML becomes the icon, otherwise a system
        // drawable is used.
        clearIcon = getCompoundDrawables()[2];
        if (clearIcon == null) {
            clearIcon = getResources().getDrawable(android.R.drawable.presence_offline);
        }

        // setCompoundDrawables expects drawables that already have bounds, so they are fixed once
        // here at intrinsic size.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        setClearIconVisible(false);
        // Calls super because the overrides above would only store this as the external listener.
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);
    }

    protected void setClearIconVisible(boolean visible) {
        Drawable x = visible ? clearIcon : null;
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], x, getCompoundDrawables()[3]);
    }

    public interface Listener {
        void didClearText();
    }

}
