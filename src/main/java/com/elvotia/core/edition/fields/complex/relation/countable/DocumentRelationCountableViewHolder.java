/*
 * Renders one document card: image, representation text, a quantity field with minus and plus
 * buttons, and a selection checkbox, with the flags deciding at construction which controls are
 * hidden. bind wires every control, but the handlers call the modify listener only at tap or edit
 * time, so setModifyListener must be done before the user interacts. Each quantity change goes out
 * through the modify listener. The value it returns is written back into the field, with the text
 * watcher detached for button presses so the write is not reported again as typing. Tapping the
 * image opens the full-screen gallery for the document.
 */
package com.elvotia.core.edition.fields.complex.relation.countable;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvotia.core.R;
import com.elvotia.core.common.DAConstants;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.submissions.DCRepresentation;
import com.elvotia.core.submissions.DocumentItemHelper;

public class DocumentRelationCountableViewHolder extends RecyclerView.ViewHolder {
    protected final Context context;

    private Button decrementButton;
    private Document document;
    private Button incrementButton;
    private ImageView imageView;
    private OnModifyDocumentRelationCountableViewHolderListener modifyListener;
    private EditText quantityEdit;
    private TextWatcher quantityWatcher;
    private TextView representationView;
    private CheckBox selectionCheckBox;

    /**
     * Shared by the card and its checkbox. A card tap toggles the box by hand, while a checkbox
     * tap has already toggled itself, so both report only the resulting state. Example: with the
     * box unchecked, a card tap checks it and sends onSelected(document, true).
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override public void onClick(final View view) {
            if (!(view instanceof AppCompatCheckBox)) {
                selectionCheckBox.setChecked(!selectionCheckBox.isChecked());
            }

            modifyListener.onSelected(document, selectionCheckBox.isChecked());
        }
    };

    /* package */ DocumentRelationCountableViewHolder(final Context context, final ViewGroup viewGroup, final boolean editable, final boolean selectionable, final boolean multiple,
            final boolean descendantFocusable) {
        // The parent supplies layout params; attachToRoot is false because RecyclerView attaches
        // the view itself.
        super(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_item_relation_countable, viewGroup, false));

        this.context = context;
        imageView = itemView.findViewById(R.id.card_item_relation_countable_image);
        representationView = itemView.findViewById(R.id.card_item_relation_countable_representation);
        quantityEdit = itemView.findViewById(R.id.card_item_relation_countable_quantity);
        decrementButton = itemView.findViewById(R.id.card_item_relation_countable_decrement);
        incrementButton = itemView.findViewById(R.id.card_item_relation_countable_increment);
        selectionCheckBox = itemView.findViewById(R.id.card_item_relation_countable_selection_checkbox);

        // The controls are hidden but still found, so the null checks in bind pass and they are
        // wired anyway.
        if (!editable) {
            decrementButton.setVisibility(View.GONE);
            incrementButton.setVisibility(View.GONE);
            quantityEdit.setVisibility(View.GONE);
        }

        // The checkbox shows only when both selectionable and multiple are true.
        if (!selectionable || !multiple) {
            selectionCheckBox.setVisibility(View.GONE);
        }

        // Keeps the card's children, such as the quantity field, from taking focus.
        if (descendantFocusable) {
            ConstraintLayout layout = itemView.findViewById(R.id.card_item_relation_countable_layout);
            layout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }
    }

    /* package */ void bind(final Document document, final Long quantity, final boolean selected) {
        this.document = document;

        // setChecked does not fire the click listener, so restoring the state of a recycled holder
        // reports nothing.
        selectionCheckBox.setChecked(selected);

        DCRepresentation.setRepresentation(0, document, null, context, representationView);
        DocumentItemHelper.setBitmapView(context, document, imageView);

        imageView.setOnClickListener(v -> {
            // The tag is read at tap time, so it reflects whatever the last setBitmapView call
            // left on the view.
            if (!DAConstants.UNKNOWN_ID.equals(imageView.getTag())) {
                final Intent intent = new Intent(context, FullscreenImagesActivity.class);
                intent.putExtra("documentId", document.getId());
                // From API 21, the new screen scales up from the image's bounds.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(imageView, 0, 0, imageView.getWidth(), imageView.getHeight());
                    context.startActivity(intent, options.toBundle());
                } else {
                    context.startActivity(intent);
                }
            }
        });

        if (decrementButton != null) {
            decrementButton.setOnClickListener(v -> {
                final Long currentValue = modifyListener.onDecrement(document);
                // The watcher is detached while the returned value is written, so the write does
                // not reach onEditQuantity as if typed.
                quantityEdit.removeTextChangedListener(quantityWatcher);
                quantityEdit.setTextKeepState(String.valueOf(currentValue));
                quantityEdit.addTextChangedListener(quantityWatcher);
            });
        }

        if (incrementButton != null) {
            incrementButton.setOnClickListener(v -> {
                final Long currentValue = modifyListener.onIncrement(document);
                quantityEdit.removeTextChangedListener(quantityWatcher);
                quantityEdit.setTextKeepState(String.valueOf(currentValue));
                quantityEdit.addTextChangedListener(quantityWatcher);
            });
        }

        if (quantityEdit != null) {
            // Removes the previous bind's watcher first, so showing the bound quantity is not
            // reported as an edit.
            if (quantityWatcher != null) {
                quantityEdit.removeTextChangedListener(quantityWatcher);
            }
            quantityEdit.setTextKeepState(String.valueOf(quantity));

            quantityWatcher = new TextWatcher() {
                @Override public void afterTextChanged(final Editable editable) {}

                @Override public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {}

                // If the listener returns a value other than the typed one, the field is rewritten
                // with the watcher still attached, and the rewrite is reported in turn. Example:
                // typed 12, returned 10, so the field becomes 10 and 10 is sent again; the loop
                // ends once the returned value equals the text.
                @Override public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
                    try {
                        final Long typedValue = Long.parseLong(charSequence.toString());
                        final Long currentValue = modifyListener.onEditQuantity(DocumentRelationCountableViewHolder.this.document, typedValue);

                        if (!typedValue.equals(currentValue)) {
                            quantityEdit.setTextKeepState(String.valueOf(currentValue));
                        }
                    } catch (final NumberFormatException exception) {
                        modifyListener.onEditQuantity(document, 0L);
                    }
                }
            };
            quantityEdit.addTextChangedListener(quantityWatcher);
        }

        // Both listeners are set again on each bind, replacing any earlier ones.
        itemView.setOnClickListener(itemClickListener);
        selectionCheckBox.setOnClickListener(itemClickListener);
    }

    /* package */ void setModifyListener(final OnModifyDocumentRelationCountableViewHolderListener modifyListener) {
        this.modifyListener = modifyListener;
    }

    public interface OnModifyDocumentRelationCountableViewHolderListener {
        Long onDecrement(Document document);

        Long onEditQuantity(Document document, Long quantity);

        Long onIncrement(Document document);

        void onSelected(Document document, boolean selected);
    }
}
