package com.elvotia.core.edition.fields.complex.relation.gridview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;

import com.elvotia.core.R;
import com.elvotia.core.customisation.CustomActions;
import com.elvotia.core.customisation.IAction;
import com.elvotia.core.customisation.UIManager;
import com.elvotia.core.customisation.menu.DrawerMenuEntry;

import java.util.List;

/**
 * Builds the non-cancelable dialog shown after a document is created from the grid, with one
 * button per matching menu action.
 */
public final class SaveItemDialogBuilder {

	// return id in the dialog buttons ids
	public static final int BUTTON_HOME = 10;
	/**
	 * Button ids run from BUTTON_HOME: home 10, my submissions 11, new item 12, my tasks 13.
	 */
	public static final int BUTTON_MY_TASKS = BUTTON_HOME + 3;
	public static final int BUTTON_NEW_ITEM = BUTTON_HOME + 2;


	private final Dialog dialog;

	/**
	 * Display this dialog when a document is created from the grid. The dialog has home, my submissions, my tasks and new item buttons,
	 * shown according to the menu actions
	 *
	 * @param context The context passed by parameter
	 */
	public SaveItemDialogBuilder(Context context) {

		// inflate the dialog
		LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View alertDialogView = factory.inflate(R.layout.save_document_dialog, null);
		// add home button
		AppCompatButton btnHome = alertDialogView.findViewById(R.id.btn_home);
		// add mySubmission button
		AppCompatButton btnMySubmissions = alertDialogView.findViewById(R.id.btn_my_submissions);

		AppCompatButton btnMyTasks = alertDialogView.findViewById(R.id.btn_my_tasks);
		AppCompatButton btnNewItem = alertDialogView.findViewById(R.id.btn_new_item);
		// customise button according to actions
		List<DrawerMenuEntry> menu = UIManager.getInstance().getMenu(context);
		// Every entry is tried on every button. If the menu has two entries with the same action,
		// the later one wins the text and listener.
		for (DrawerMenuEntry entry : menu) {
			bindButton(entry, btnHome, CustomActions.SWITCH_TO_HOME, BUTTON_HOME);
			bindButton(entry, btnMySubmissions, CustomActions.MY_ITEMS, BUTTON_HOME + 1);
			bindButton(entry, btnMyTasks, CustomActions.MY_TASKS, BUTTON_MY_TASKS);
			bindButton(entry, btnNewItem, CustomActions.NEW_ITEM, BUTTON_NEW_ITEM);
		}
		// create the dialog
		dialog = new AlertDialog.Builder(context, R.style.AppThemeAlertDialog).setCancelable(false)
				.setTitle(R.string.document_created_msg)
				.setView(alertDialogView)
				.create();
	}

	/**
	 * Entries with a null action are skipped. A button is only shown, titled and wired when the
	 * entry's action equals the expected one.
	 */
	private void bindButton(DrawerMenuEntry entry, AppCompatButton btn, IAction action, int id) {
		if (entry.getAction() != null) {
			if (!entry.getAction().equals(action)) {
				return;
			}
			btn.setVisibility(View.VISIBLE);
			btn.setText(entry.getTitle());
			btn.setOnClickListener(v -> handleButtonClick(id, v));
		}
	}

	// call when one of the button is click, keep listener
	public void handleButtonClick(int buttonId, View v) {
		// The listener is notified before dismissal, and the dialog is dismissed even when no
		// listener is set. setCancelable(false) leaves the buttons as the only way out.
		if (listener != null) {
			listener.onClick(dialog, buttonId);
		}
		dialog.dismiss();

	}

	public Dialog getDialog() {
		return dialog;
	}

	private DialogInterface.OnClickListener listener;

	public void setOnButtonClickListener(DialogInterface.OnClickListener listener) {
		this.listener = listener;
	}

}
