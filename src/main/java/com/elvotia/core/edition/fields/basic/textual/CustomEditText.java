/*
 * Autocomplete text field that rewrites the editor info handed to the soft keyboard. When the
 * requested action shares a bit with IME_ACTION_NEXT, it forces the Next action. Unless the app
 * settings ask Enter to insert new lines, it also lets Enter fire the editor action.
 */
package com.elvotia.core.edition.fields.basic.textual;

import android.content.Context;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.elvotia.core.settings.Settings;

public class CustomEditText extends AppCompatAutoCompleteTextView {

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        int imeActions = outAttrs.imeOptions&EditorInfo.IME_MASK_ACTION;
        if ((imeActions & EditorInfo.IME_ACTION_NEXT) != 0) {
            // XOR with the extracted action bits zeroes the whole action field and leaves the
            // other flags as they were, so the OR below leaves exactly IME_ACTION_NEXT as the
            // action.
            outAttrs.imeOptions ^= imeActions;
            outAttrs.imeOptions |= EditorInfo.IME_ACTION_NEXT;
        }

        // Let the enter key trigger the editor action instead of adding a new line
        if(!Settings.getInstance().isEnterNewLine()) {
            outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        }

        return connection;
    }
}
