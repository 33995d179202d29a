/*
 * Edits a text-valued structure field in one of two modes. Plain fields use an autocomplete edit
 * text; its watcher trims each edit, notifies listeners and saves the value to the bound line
 * through LineDAO. Rich-text fields show rendered markdown and open MarkdownEditorActivity with
 * request code 2000. The edited text comes back through processActivityResult, then setValue, then
 * displayValue. Child views are looked up lazily and cached. The stored enabled flag decides
 * whether the clear button may appear, and the line's default value decides whether the copy
 * button and default-value text are shown.
 */
package com.elvotia.core.edition.fields.basic.textual;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvotia.core.R;
import com.elvotia.core.common.extensions.ActivityKt;
import com.elvotia.core.data.dao.LineDAO;
import com.elvotia.core.data.dao.ListItemDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.data.model.ListItem;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.edition.fields.StructureFieldWrapper;

import java.util.ArrayList;
import java.util.List;

import ru.noties.markwon.Markwon;

public class StringFieldView extends StructureFieldWrapper {

    /**
     * The history button. It is shown only when the line has a default value; tapping it copies
     * that value into the field.
     */
    protected Button copy;
    TextView defaultValueView;
    private TextView markdownView;
    /**
     * This is the last state given to enableDisableView. It starts false, so the clear button
     * stays hidden until the view has been enabled.
     */
    private boolean enabled;
    /**
     * Holds the text as it was just before the most recent edit, for getOldValue.
     */
    private String oldValue;
    private CustomEditText editText;
    private ImageButton clearButton;

    /**
     * This is true only while displayValue writes text into the edit box itself, so
     * isPerformingCompletion can tell that write apart from user typing.
     */
    private boolean performingCompletion;

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            final String value = getValue();
            oldValue = value;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            int stringLength = s.toString().length();
            boolean showClear = stringLength > 0 && enabled;
            if (getClearButton() != null) {
                // The clear button appears only when there is text and the field is enabled.
                getClearButton().setVisibility(showClear ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            final String value;
            // Blank input becomes null: "   " gives null, while " ab " gives "ab".
            if (!TextUtils.isEmpty(s.toString().trim())) {
                value = s.toString().trim();
            } else {
                value = null;
            }
            // Clearing a required field is neither notified nor saved. An optional field is saved
            // with null. The trimmed value goes to the line, while getValue still returns the
            // untrimmed text.
            if (!isRequired() || value != null) {
                notifyValueChanged();
                notifyFieldValueChanged();
                if (line != null){
                    line.setValue(value);
                    LineDAO.getInstance().createOrUpdate(line);
                }
            }
        }
    };

    /**
     * Builds no view. createStructureFieldWrapper creates the configured instances.
     */
    public StringFieldView() {
    }

    public StringFieldView(Context context, StructureField field, ViewGroup container, boolean editable) {
        super(context, field, container, editable);
        // Rich-text fields attach no text watcher, so their value changes only through the
        // markdown editor result.
        if (structureField.isRichtext()) {
            final Button editMarkdownBtn = (Button) getView().findViewById(R.id.edit_markdown_btn);
            editMarkdownBtn.setOnClickListener(v -> {
                Intent intent = new Intent(this.context, MarkdownEditorActivity.class);
                // An existing line sends its current text and id. With no line, an autofill field
                // sends its prefill value instead. In every case the field id is sent.
                if (line != null) {
                    intent.putExtra("KEY_MARKDOWN_ACTIVITY_BUNDLE_TEXT", line.getValue());
                    intent.putExtra("KEY_MARKDOWN_ACTIVITY_BUNDLE_LINE_ID", line.getId());
                }
                else if(structureField.isAutoFill()){
                    intent.putExtra("KEY_MARKDOWN_ACTIVITY_BUNDLE_AUTOFILL", structureField.isAutoFill());
                    intent.putExtra("KEY_MARKDOWN_ACTIVITY_BUNDLE_PREFILL_VALUE", structureField.getPrefillValue());
                }
                intent.putExtra("KEY_MARKDOWN_ACTIVITY_BUNDLE_STRUCTURE_FIELD_ID", structureField.getId());
                // The request code 2000 is what processActivityResult matches to accept the edited
                // markdown.
                activityResultHandler.requestActivityResult(this, 2000, intent);
            });
        } else {
            final CustomEditText edit = getEdit();
            edit.addTextChangedListener(textWatcher);
        }
        if (getClearButton() != null) {
            getClearButton().setOnClickListener(new ClearClickListener(this));
        }
        // The copy button and default-value text stay hidden until displayValue checks the line's
        // default value.
        if (getCopy() != null && getDefaultValueView() != null) {
            getCopy().setVisibility(View.GONE);
            getDefaultValueView().setVisibility(View.GONE);
        }
    }

    private TextView getDefaultValueView() {
        if (defaultValueView == null) {
            defaultValueView = getView().findViewById(R.id.default_value);
        }
        return defaultValueView;
    }

    /**
     * The first call also makes the markdown view visible, and shows the edit-markdown layout when
     * the field is editable. Only rich-text code paths call this method.
     */
    private TextView getMarkdownView() {
        if (markdownView == null) {
            markdownView = (TextView) getView().findViewById(R.id.markdown_value);
            markdownView.setVisibility(View.VISIBLE);
            LinearLayout editMarkdownLayout = getView().findViewById(R.id.edit_markdown_layout);
            if (isEditable()) {
                editMarkdownLayout.setVisibility(View.VISIBLE);
            }
        }
        return markdownView;
    }

    private ImageButton getClearButton() {
        if (clearButton == null) {
            clearButton = (ImageButton) getView().findViewById(R.id.clear);
        }
        return clearButton;
    }


    private void showMarkdown(Object value) {
        // A null value renders as "". The markdown source is kept as the view's tag so that
        // getValue can read it back.
        String markdown = value != null ? value.toString() : "";
        Markwon.setMarkdown(getMarkdownView(), ActivityKt.getMarkdownConfiguration(context), markdown);
        final TextView markdownView = getMarkdownView();
        markdownView.setTag(markdown);
        boolean showClear = value != null && !TextUtils.isEmpty(markdown) && enabled;
        if (getClearButton() != null) {
            getClearButton().setVisibility(showClear ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public StructureFieldWrapper createStructureFieldWrapper(Context context,
                                                             StructureField structureField,
                                                             ViewGroup container,
                                                             boolean editable,
                                                             boolean pdfEditable,
                                                             Document document,
                                                             Line line) {
        // The line is attached after construction, so the constructor's click handler reads
        // whichever line is set when the button is pressed.
        final StructureFieldWrapper wrapper = new StringFieldView(context, structureField, container, editable);
        wrapper.setLine(line);
        return wrapper;
    }

    @Override
    public void enableDisableView(View view, boolean enabled) {
        // Disabling hides the clear button right away. Enabling does not show it again until the
        // next text change or displayValue.
        super.enableDisableView(view, enabled);
        this.enabled = enabled;
        final TextView textView;
        if (structureField.isRichtext()) {
            textView = getMarkdownView();
        } else {
            textView = getEdit();
        }
        textView.setEnabled(enabled);
        if (getView() != null && getView().findViewById(R.id.edit_markdown_btn) != null) {
            final Button editButton = getView().findViewById(R.id.edit_markdown_btn);
            editButton.setEnabled(enabled);
        }
        if (!enabled && getClearButton() != null) {
            getClearButton().setVisibility(View.GONE);
        }
        if (getCopy() != null && getDefaultValueView() != null) {
            getCopy().setEnabled(enabled);
            getDefaultValueView().setEnabled(enabled);
        }
    }

    protected Button getCopy() {
        if (copy == null) {
            copy = getView().findViewById(R.id.history_button);
        }
        return copy;
    }

    /**
     * The first call makes the edit text visible. It also sets up suggestions when the field links
     * to a list whose id is not -1.
     */
    public CustomEditText getEdit() {
        if (editText == null) {
            editText = (CustomEditText) getView().findViewById(R.id.auto_complete_text_value);
            editText.setVisibility(View.VISIBLE);
            if (structureField.getListId() != null) {
                // Suggest the captions of the linked list's direct children
                long listId = structureField.getListId();
                // This offers the captions of the list's direct children, in DAO order. With
                // threshold 1, suggestions start after one character, and a click opens the whole
                // list.
                if (context != null && listId != -1L) {
                    List<ListItem> directChildren = ListItemDAO.getInstance().getDirectChildren(listId);
                    List<String> captions = new ArrayList<>(directChildren.size());
                    for (ListItem item : directChildren) {
                        captions.add(item.getCaption());
                    }
                    editText.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_dropdown_item_1line, captions));
                    editText.setThreshold(1);
                    editText.setOnClickListener(new DropDownClickListener(editText));
                }
            }
        }
        return editText;
    }

    @Override
    protected int getHeaderLayoutId() {
        return R.layout.grid_header_string;
    }

    @Override
    public String getLabel() {
        return this.getValue();
    }

    @Override
    public int getLayoutId(boolean editable) {
        // The same layout serves both editable and read-only fields.
        return R.layout.list_item_string;
    }

    @Override
    public String getOldValue() {
        return oldValue;
    }

    @Override
    public String getValue() {
        // For rich text this returns the tag that showMarkdown set. It is null until the first
        // display, and "" after a null display.
        if (structureField.isRichtext()) {
            final String tag = (String) getMarkdownView().getTag();
            return tag;
        } else {
            String value = getEdit().getText().toString();
            return value;
        }
    }

    @Override
    protected boolean isPerformingCompletion() {
        return performingCompletion;
    }

    public void displayValue(Object value) {
        if (structureField.isRichtext()) {
            showMarkdown(value);
        } else {
            // TextView.setText fires the text watcher synchronously. An optional field is
            // therefore saved during this call, with the flag raised.
            performingCompletion = true;
            String valueString = value != null ? value.toString() : "";
            final CustomEditText customEditText = getEdit();
            customEditText.setText(valueString);
            boolean showClear = value != null && !TextUtils.isEmpty(valueString) && enabled;
            if (getClearButton() != null) {
                getClearButton().setVisibility(showClear ? View.VISIBLE : View.GONE);
            }
            performingCompletion = false;
        }
        if (getCopy() != null && getDefaultValueView() != null) {
            // The default value is hidden when there is no line, when it is empty, or when it is
            // the literal string "null".
            if (line == null || TextUtils.isEmpty(line.getDefaultValue()) || "null".equals(line.getDefaultValue())) {
                getCopy().setVisibility(View.GONE);
                getDefaultValueView().setVisibility(View.GONE);
            } else {
                getCopy().setVisibility(View.VISIBLE);
                // The default value goes through setValue, so it is displayed and notified like
                // any other change.
                getCopy().setOnClickListener(v -> setValue(line.getDefaultValue()));
                getDefaultValueView().setVisibility(View.VISIBLE);
                getDefaultValueView().setText(line.getDefaultValue());
            }
        }
        switchViewToEditable();
    }

    @Override
    public void processActivityResult(int requestCode, int resultCode, Intent data) {
        // This shows the edited markdown and hands it on as the field's new value.
        if (requestCode == 2000 && resultCode == Activity.RESULT_OK) {
            String value = data.getStringExtra("KEY_MARKDOWN_ACTIVITY_TEXT");
            setValue(value);
        } else {
            // Any other request, or a cancelled edit, goes to the base class.
            super.processActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void setValue(Object value) {
        // The context must be an Activity, or this cast fails. runOnUiThread runs displayValue at
        // once on the UI thread and queues it from any other thread, so the notifications below
        // can come before the display. For example, setValue(null) on a plain optional field sets
        // the text to "", and the watcher then saves null to the line.
        Activity activity = (Activity) context;
        activity.runOnUiThread(()-> displayValue(value));
        notifyValueChanged();
        notifyFieldValueChanged();
    }

    @Override
    public void beforePersist() {
    }
}
