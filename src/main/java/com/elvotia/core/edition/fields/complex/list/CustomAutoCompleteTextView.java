package com.elvotia.core.edition.fields.complex.list;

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
        disableSuggestions();
    }

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        disableSuggestions();
    }

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        disableSuggestions();
    }

    private void disableSuggestions() {
        // The no-suggestions flag is added to the current input type; every other flag is
        // kept.
        setRawInputType(getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }

    /**
     * Keeps the NEXT action when it is the requested one and, unless the enter
     * action is authorized, clears IME_FLAG_NO_ENTER_ACTION.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        int imeActions = outAttrs.imeOptions & EditorInfo.IME_MASK_ACTION;
        // Actions are enumerated values, not flags, so only NEXT itself matches; DONE (6) or
        // SEARCH (3) is kept.
        if (imeActions == EditorInfo.IME_ACTION_NEXT) {
            // clear the existing action
            outAttrs.imeOptions ^= imeActions;
            // set the NEXT action
            outAttrs.imeOptions |= EditorInfo.IME_ACTION_NEXT;
        }
        // Unless the enter action is authorized, the no-enter-action flag is removed so the
        // keyboard shows the action key.
        if (!enterActionAuthorized) {
            if ((outAttrs.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
                outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
            }
        }
        return connection;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // show all items when the field gains focus
        if (focused) {
            showDropDown();
        }
    }

    public void setEnterActionAuthorized(boolean enterActionAuthorized) {
        this.enterActionAuthorized = enterActionAuthorized;
    }

    @Override
    public void showDropDown() {
        // onFocusChanged calls this, so the popup is shown only while both the field and its
        // window hold focus.
        if (hasFocus() && hasWindowFocus()) {
            super.showDropDown();
        }
    }
}
