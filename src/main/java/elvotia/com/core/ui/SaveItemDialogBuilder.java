/*
 * Builds a non-cancelable dialog shown after a document is created, offering up to four shortcut
 * buttons. Each button is bound to the app's non-custom drawer menu entry whose action matches it.
 * The button takes that entry's icon and upper-cased title. A click reports the button's code to
 * an optional listener and then dismisses the dialog.
 */
package elvotia.com.core.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.joanzapata.iconify.widget.IconButton;

import elvotia.com.core.PictBaseApplication;
import elvotia.com.core.R;
import elvotia.com.core.action.ActivityActions;
import elvotia.com.core.action.IAction;
import elvotia.com.core.menu.DrawerMenuEntry;

public class SaveItemDialogBuilder {

    public static final int BUTTON_HOME = 10;
    public static final int BUTTON_NEW_ITEM = 12;
    public static final int BUTTON_MY_TASKS = 13;

    private DialogInterface.OnClickListener buttonClickListener;
    private final Dialog dialog;

    public SaveItemDialogBuilder(Context context) {
        this(context, true);
    }

    public SaveItemDialogBuilder(Context context, boolean presentNewItemOption) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.save_document_dialog, null);

        final IconButton btnHome = (IconButton) layout.findViewById(R.id.btn_home);
        final IconButton btnMyItems = (IconButton) layout.findViewById(R.id.btn_my_items);
        final IconButton btnMyTask = (IconButton) layout.findViewById(R.id.btn_my_tasks);
        final IconButton btnNewItem = (IconButton) layout.findViewById(R.id.btn_new_item);

        // Every entry is tried against all four buttons, so a button is made visible and wired
        // only when some entry carries its action.
        for (DrawerMenuEntry entry : PictBaseApplication.getInstance().getNonCustomDrawerMenuEntries()) {
            bindButton(entry, btnHome, ActivityActions.SWITCH_TO_HOME, BUTTON_HOME);
            bindButton(entry, btnMyItems, ActivityActions.MY_ITEMS, 11);
            bindButton(entry, btnMyTask, ActivityActions.MY_TASKS, BUTTON_MY_TASKS);
            bindButton(entry, btnNewItem, ActivityActions.NEW_ITEM, BUTTON_NEW_ITEM);
        }

        // This runs after binding, so it hides the new-item button even when a matching entry made
        // it visible.
        if (!presentNewItemOption) {
            btnNewItem.setVisibility(View.GONE);
        }

        dialog = new AlertDialog.Builder(context, R.style.AppThemeAlertDialog)
                .setCancelable(false)
                .setTitle(R.string.document_created_msg)
                .setView(layout)
                .create();
    }

    private void bindButton(DrawerMenuEntry entry, IconButton button, IAction action, final int buttonId) {
        if (entry.getAction() != null && entry.getAction().equals(action)) {
            button.setVisibility(View.VISIBLE);
            // The label is the entry's icon text, two spaces, then the title in upper case; a
            // title of "Home" shows as the icon followed by "  HOME".
            button.setText(entry.getFaIcon() + "  " + entry.getTitle().toUpperCase());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dispatchButtonClick(buttonId);

                }
            });
        }
    }

    @SuppressWarnings("unused")
    public void setOnButtonClickListener(DialogInterface.OnClickListener listener) {
        this.buttonClickListener = listener;
    }

    public Dialog getDialog() {
        return dialog;
    }

    /**
     * The button code is passed as the listener's which argument, and the dialog is dismissed
     * whether or not a listener is set.
     */
    private void dispatchButtonClick(int buttonId) {
        if (buttonClickListener != null) {
            buttonClickListener.onClick(this.dialog, buttonId);
        }

        this.dialog.dismiss();
    }
}
