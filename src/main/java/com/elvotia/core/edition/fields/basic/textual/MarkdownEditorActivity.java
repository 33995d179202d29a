/*
 * Full-screen markdown editor with a live preview: text in the edit field is rendered into a text
 * view through Markwon, and the save action returns the text to the caller as an activity result.
 * The launching intent sets the starting content: either an existing field's text with its line
 * id, or a prefill value when autofill is on. The structure field id is always read. Whichever ids
 * are known are echoed back in the result intent so the caller can match it to its field. An info
 * action opens a dialog built from a string resource.
 */
package com.elvotia.core.edition.fields.basic.textual;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.elvotia.core.R;
import com.elvotia.core.common.DAConstants;
import com.elvotia.core.common.extensions.ActivityKt;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;

import ru.noties.markwon.Markwon;

public class MarkdownEditorActivity extends AppCompatActivity {

    private TextView markdownView;
    private EditText editText;

    /**
     * Both ids start as DAConstants.UNKNOWN_ID, and they keep that value when the intent lacks
     * them. On save this value decides whether an id is put into the result.
     */
    private Long lineId = DAConstants.UNKNOWN_ID;
    private Long structureFieldId = DAConstants.UNKNOWN_ID;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_markdown_editor);

        Toolbar toolbar = findViewById(R.id.activity_markdown_editor_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        markdownView = findViewById(R.id.activity_markdown_view);
        editText = findViewById(R.id.activity_markdown_edit_text);

        if(editText != null) {
            editText.addTextChangedListener(new DebounceTextWatcher(this));
        }

        Intent myIntent = getIntent();

        if(myIntent != null) {

            // Read on both branches below and also when neither branch applies, so the result can
            // carry the field id even for a new, empty text.
            structureFieldId = myIntent.getLongExtra("KEY_MARKDOWN_ACTIVITY_BUNDLE_STRUCTURE_FIELD_ID", DAConstants.UNKNOWN_ID);

            // Check if the opening intent is from an edited field
            if(myIntent.hasExtra("KEY_MARKDOWN_ACTIVITY_BUNDLE_TEXT") && myIntent.hasExtra("KEY_MARKDOWN_ACTIVITY_BUNDLE_LINE_ID")) {

                lineId = myIntent.getLongExtra("KEY_MARKDOWN_ACTIVITY_BUNDLE_LINE_ID", DAConstants.UNKNOWN_ID);

                String text = myIntent.getStringExtra("KEY_MARKDOWN_ACTIVITY_BUNDLE_TEXT");

                editText.setText(text);
                // Renders the loaded text at once, so the preview already shows when the editor
                // opens.
                renderTask.run();

            } else if(myIntent.hasExtra("KEY_MARKDOWN_ACTIVITY_BUNDLE_AUTOFILL") &&
                    myIntent.hasExtra("KEY_MARKDOWN_ACTIVITY_BUNDLE_PREFILL_VALUE") &&
                    myIntent.getBooleanExtra("KEY_MARKDOWN_ACTIVITY_BUNDLE_AUTOFILL", false)) {

                // In this branch lineId stays UNKNOWN_ID, so the saved result carries no line id.
                // A null prefill leaves the editor empty.
                String text = myIntent.getStringExtra("KEY_MARKDOWN_ACTIVITY_BUNDLE_PREFILL_VALUE");

                if(text != null)  {
                    editText.setText(text);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_markdown_editor_menu, menu);

        MenuItem save = menu.findItem(R.id.activity_markdown_action_save);
        save.setIcon(new IconDrawable(this, MaterialIcons.md_save)
                .colorRes(R.color.app_icon_color)
                .actionBarSize());

        MenuItem info = menu.findItem(R.id.activity_markdown_action_info);
        info.setIcon(new IconDrawable(this, MaterialIcons.md_help)
                .colorRes(R.color.app_icon_color)
                .actionBarSize());

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == R.id.activity_markdown_action_save) {

            Intent resultIntent = new Intent();

            resultIntent.putExtra("KEY_MARKDOWN_ACTIVITY_TEXT", editText.getText().toString());

            // Uses equals because both sides are boxed Long objects, where == would compare
            // references instead of values.
            if(!DAConstants.UNKNOWN_ID.equals(lineId)) {
                resultIntent.putExtra("KEY_MARKDOWN_ACTIVITY_LINE_ID", lineId);
            }

            if(!DAConstants.UNKNOWN_ID.equals(structureFieldId)) {
                resultIntent.putExtra("KEY_MARKDOWN_ACTIVITY_STRUCTURE_FIELD_ID", structureFieldId);
            }

            // Returns RESULT_OK with the current text even if it is empty. Leaving by Up or Back
            // sets no result here.
            setResult(RESULT_OK, resultIntent);
            finish();

            return true;

        }else if(item.getItemId() == R.id.activity_markdown_action_info) {

            DialogFragment newFragment = new ShowInformationDialogFragment();

            newFragment.show(getFragmentManager(), "ShowInformationDialogFragment");

            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        View view = this.getCurrentFocus();

        if (view != null) {
            // Hides the keyboard from the focused view before pausing, so it does not stay open
            // over the next screen.
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        super.onPause();
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so posted runnables can touch views.
     */
    Handler handler = new Handler();

    final Runnable renderTask = new Runnable() {
        @Override
        public void run() {
            // Reads the edit text each time it runs, so it always renders the latest content with
            // the app's markdown configuration.
            Markwon.setMarkdown(markdownView, ActivityKt.getMarkdownConfiguration(MarkdownEditorActivity.this), editText.getText().toString());
        }
    };

    /**
     * Public and static so the framework can re-create the fragment by its no-argument constructor
     * after a configuration change.
     */
    public static class ShowInformationDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppThemeAlertDialog);

            // The message resource holds HTML markup, which Html.fromHtml turns into styled text
            // for the dialog.
            builder.setTitle(R.string.markdown_editor_info_dialog_title)
                    .setMessage(Html.fromHtml(getString(R.string.markdown_editor_info_dialog_message)))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            return builder.create();
        }
    }
}
