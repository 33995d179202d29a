/*
 * Binds a Document to a card row that shows its image and representation, an optional quantity
 * editor with minus and plus buttons, and an optional selection check box. The constructor
 * inflates the card and hides the counter or check box controls according to its flags. populate
 * runs on every bind and rewires all listeners for the current document. Every user action goes to
 * the listener set through setOnModifyListener, which owns the counts: the button and edit
 * callbacks return the value the field must show. That listener has to be set before the first
 * click or edit, because it is used without a null check.
 */
package elvotia.com.core.ui.wrapper;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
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

import elvotia.com.core.R;
import elvotia.com.core.model.Document;
import elvotia.com.core.submission.DCRepresentation;
import elvotia.com.core.ui.FullscreenImagesActivity;

import timber.log.Timber;

public class DocumentRelationCountableViewHolder extends RecyclerView.ViewHolder {
    protected final Context                                                   context;
    /**
     * Watcher installed by the latest populate call. It is kept in a field so the next bind and
     * the button handlers can detach it before writing text themselves.
     */
    private TextWatcher                                                       quantityWatcher;
    private         OnModifyDocumentRelationCountableViewHolderListener       modifyListener;
    private final   ImageView                                                 imageView;
    private final   TextView                                                  representationView;
    private final   EditText                                                  quantityField;
    private final   Button                                                    decrementButton;
    private final   Button                                                    incrementButton;
    private final   CheckBox                                                  selectionCheckBox;
    /**
     * Document from the latest populate call. The shared selection listener and the quantity
     * watcher read this field, so they act on whichever document is bound now.
     */
    private Document                                                          document;
    private final   View.OnClickListener selectionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A click on the check box itself has already toggled it, so only a click on the rest
            // of the row toggles it here; toggling in both cases would undo the user's tap.
            if (!(v instanceof AppCompatCheckBox)) {
                selectionCheckBox.setChecked(!selectionCheckBox.isChecked());
            }
            // Reports the state after the toggle, so true means the document should now be
            // selected.
            modifyListener.onSelected(document, selectionCheckBox.isChecked());
        }
    };

    public DocumentRelationCountableViewHolder(Context context, ViewGroup parent, boolean showCounters, boolean selectable, boolean multiple) {
        // Inflates with attachToRoot false because the RecyclerView adds the item view itself.
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_item_relation_countable, parent, false));
        this.context = context;
        imageView = (ImageView) itemView.findViewById(R.id.card_item_relation_countable_image);
        representationView = (TextView) itemView.findViewById(R.id.card_item_relation_countable_representation);
        quantityField = (EditText) itemView.findViewById(R.id.card_item_relation_countable_quantity);
        decrementButton = (Button) itemView.findViewById(R.id.card_item_relation_countable_decrement);
        incrementButton = (Button) itemView.findViewById(R.id.card_item_relation_countable_increment);
        selectionCheckBox = (CheckBox) itemView.findViewById(R.id.card_item_relation_countable_selection_checkbox);

        if (!showCounters) {
            decrementButton.setVisibility(View.GONE);
            incrementButton.setVisibility(View.GONE);
            quantityField.setVisibility(View.GONE);
        }

        // The check box is shown only when selectable and multiple are both true. With either one
        // false it stays hidden, but row clicks can still toggle it if populate is later called
        // with multiple true.
        if (!selectable || !multiple) {
            selectionCheckBox.setVisibility(View.GONE);
        }
    }

    /**
     * setChecked does not fire the click listener, so restoring the bound state does not report a
     * selection. A null documentRelationCount shows as the text "null", because String.valueOf
     * receives it as an Object.
     */
    public void populate(final Document document, Long documentRelationCount, boolean selected, boolean multiple) {
        this.document = document;

        selectionCheckBox.setChecked(selected);

        DCRepresentation.setRepresentation(0, document, null, context, representationView);
        DocumentItemHelper.setBitmapView(context, document, imageView);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, FullscreenImagesActivity.class);
                intent.putExtra("documentId", document.getId());
                // On Lollipop and later the fullscreen activity opens with a scale-up animation
                // from the image's own bounds (offset 0,0 with its current width and height).
                // Older versions start it without options.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(imageView,
                            0, 0,
                            imageView.getWidth(), imageView.getHeight());
                    context.startActivity(intent, options.toBundle());
                } else {
                    context.startActivity(intent);

                }
            }
        });

        if (decrementButton != null) {
            decrementButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener returns the new count. The watcher is detached around setText
                    // so that showing this count is not sent back through onEditQuantity as a
                    // manual edit, and it is attached again afterwards.
                    Long value = modifyListener.onDecrement(document);
                    quantityField.removeTextChangedListener(quantityWatcher);
                    quantityField.setText(String.valueOf(value));
                    quantityField.addTextChangedListener(quantityWatcher);
                }
            });
        }

        if (incrementButton != null) {
            incrementButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same pattern as decrement: show the listener's returned count while the
                    // watcher is detached.
                    Long value = modifyListener.onIncrement(document);
                    quantityField.removeTextChangedListener(quantityWatcher);
                    quantityField.setText(String.valueOf(value));
                    quantityField.addTextChangedListener(quantityWatcher);
                }
            });
        }

        if (quantityField != null) {
            // A recycled holder still carries the watcher from its previous bind. Removing it
            // first keeps the new count from reaching onEditQuantity for the new document, and
            // keeps watchers from piling up on the field.
            if (quantityWatcher != null) {
                quantityField.removeTextChangedListener(quantityWatcher);
            }

            quantityField.setText(String.valueOf(documentRelationCount));

            quantityWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        // Empty or non-numeric text, such as a field cleared during editing,
                        // throws NumberFormatException here. It is only logged, so the listener is
                        // not told and the field keeps what was typed.
                        Long value = Long.parseLong(s.toString());
                        Long verified = modifyListener.onEditQuantity(DocumentRelationCountableViewHolder.this.document, value);
                        // The listener may correct the value. The watcher stays attached during
                        // this setText, so the corrected text passes through onTextChanged again.
                        // For example, typing 150 with a listener that caps at 99 sets "99", which
                        // calls onEditQuantity(99); that returns 99, the values match and the
                        // cycle stops. The listener must return any value it accepts unchanged, or
                        // the rewrite repeats.
                        if (!value.equals(verified)) {
                            quantityField.setText(String.valueOf(verified));
                        }
                    } catch (NumberFormatException e) {
                        Timber.i("Not a Long ", e);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            };

            quantityField.addTextChangedListener(quantityWatcher);
        }

        // Row and check box clicks both go through selectionClickListener, and they are wired only
        // when multiple is true.
        if (multiple) {
            itemView.setOnClickListener(selectionClickListener);
            selectionCheckBox.setOnClickListener(selectionClickListener);
        }
    }

    public void setOnModifyListener(OnModifyDocumentRelationCountableViewHolderListener modifyListener) {
        this.modifyListener = modifyListener;
    }

    /**
     * Callbacks from the row. The three count methods return the value the quantity field then
     * displays.
     */
    public interface OnModifyDocumentRelationCountableViewHolderListener {
        void onSelected(Document document, boolean toSelect);

        Long onDecrement(Document document);

        Long onIncrement(Document document);

        /**
         * Receives each parsed edit and returns the quantity to keep. A different return value
         * replaces the field text.
         */
        Long onEditQuantity(Document document, Long quantity);
    }
}
