/*
 * An AppCompat auto-complete field that opens its suggestion drop-down as soon as it gains focus,
 * but only while its window also has focus. It adjusts the keyboard options each time an input
 * connection is created. Each constructor removes the auto-complete input-type flag, and
 * setEnterActionAuthorized decides whether a no-enter-action flag from the layout is kept.
 */
package elvotia.com.core.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class CustomAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    private boolean enterActionAuthorized = false;

    public CustomAutoCompleteTextView(Context context) {
        super(context);

        disableMultiLineInput();
    }

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        disableMultiLineInput();
    }

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        disableMultiLineInput();
    }

    private void disableMultiLineInput() {
        // clear the auto-complete input type flag
        int type = getInputType() & ~InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE;
        // setRawInputType changes only the content type integer and leaves the rest of the view's
        // state as it is.
        setRawInputType(type);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);

        // The low byte holds the action id; only NEXT gets special handling here.
        int imeActions = outAttrs.imeOptions & 0x000000ff;
        if (imeActions == EditorInfo.IME_ACTION_NEXT) {
            // clear the existing action
            outAttrs.imeOptions ^= imeActions;
            // set the NEXT action
            outAttrs.imeOptions |= EditorInfo.IME_ACTION_NEXT;
        }

        // clear the no-enter-action flag unless the enter action is authorized
        if (!enterActionAuthorized && (outAttrs.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            // With this flag cleared, the keyboard shows the action key, such as Next, instead of
            // a plain enter key.
            outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        }
        return connection;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            showDropDown();
        }
    }

    @Override
    public void showDropDown() {
        // Guards every caller, including onFocusChanged, so the popup never opens for a view
        // without focus or in a window without focus.
        if (hasFocus() && hasWindowFocus()) {
            super.showDropDown();
        }
    }

    public void setEnterActionAuthorized(boolean enterActionAuthorized) {
        this.enterActionAuthorized = enterActionAuthorized;
    }
}
