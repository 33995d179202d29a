/*
 * Binds one Document to a RecyclerView row whose root must be a CardView. populate fills whichever
 * optional child views the row layout contains, skipping those that are absent, and records the
 * position. The structure name, status colour and icon, relative update time, error text and
 * thumbnail all come from the document. Selection is tracked separately in selectedState through
 * setSelected or setSelectedSimple. The row also offers a delete and duplicate context menu, but
 * the holder does not register itself for it.
 */
package elvotia.com.core.ui.wrapper;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.joanzapata.iconify.widget.IconTextView;

import elvotia.com.core.PictBaseApplication;
import elvotia.com.core.R;
import elvotia.com.core.dao.StructureDAO;
import elvotia.com.core.model.Document;
import elvotia.com.core.model.Structure;
import elvotia.com.core.submission.DCRepresentation;
import elvotia.com.core.util.DateUtils;
import elvotia.com.core.util.DocumentHelper;
import elvotia.com.core.util.StringUtils;

public class DocumentItemViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
    private final TextView dateField;
    private final TextView structureField;
    private final ViewGroup statusLayout;
    private final TextView descriptionField;
    private final CheckedTextView selectedCheckBox;
    private final ImageView imageView;
    private final TextView errorMessageField;
    private final TextView lastUpdateField;
    private final IconTextView representationIcon;
    private final ImageView remoteImageView;
    private IconTextView statusIcon;
    private Document document;
    private boolean selectedState = false;

    private final View rowView;
    private final ImageView checkMarkView;
    /**
     * -1 until populate has run at least once.
     */
    private int listPosition = -1;
    /**
     * Screen-blends the selection colour over the thumbnail; it is built once per holder and
     * reused.
     */
    private ColorFilter selectionFilter;
    protected final Context context;

    public DocumentItemViewHolder(Context context, View rowView){
        super(rowView);
        this.context = context;
        this.rowView = rowView;
        this.dateField = (TextView) this.rowView.findViewById(R.id.date);
        this.structureField = (TextView) this.rowView.findViewById(R.id.structure);
        this.statusLayout = (ViewGroup) this.rowView.findViewById(R.id.statusLayout);
        this.descriptionField = (TextView) this.rowView.findViewById(R.id.description);
        this.selectedCheckBox = (CheckedTextView) this.rowView.findViewById(R.id.selected);
        this.imageView = (ImageView) this.rowView.findViewById(R.id.image);
        this.checkMarkView = (ImageView) this.rowView.findViewById(R.id.checkMark);
        this.lastUpdateField = (TextView) this.rowView.findViewById(R.id.last_update);
        this.errorMessageField = (TextView) this.rowView.findViewById(R.id.error_message);
        this.representationIcon = (IconTextView) this.rowView.findViewById(R.id.representation);
        this.remoteImageView = (ImageView) this.rowView.findViewById(R.id.remoteDocumentImageView);
        this.statusIcon = (IconTextView) this.rowView.findViewById(R.id.icon_statut);

        TypedValue typedValue = new TypedValue();
        // Resolves the theme attribute to a colour resource id, which is then multiplied into the
        // badge shown for non-local documents.
        this.context.getTheme().resolveAttribute(R.attr.title_background_color, typedValue, true);
        if (this.remoteImageView != null) {
            this.remoteImageView.setColorFilter(this.context.getResources().getColor(typedValue.resourceId), PorterDuff.Mode.MULTIPLY);
        }
        this.selectionFilter = new PorterDuffColorFilter(PictBaseApplication.getInstance().getResources().getColor(R.color.selectionBlue), PorterDuff.Mode.SCREEN);
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.rowView.setOnClickListener(onClickListener);
    }

    /**
     * Most views are set in both branches of their condition, so a reused row keeps no values from
     * an earlier document. The checkbox's checked state and the thumbnail filter are left to
     * setSelected. isDeletingDocs only controls whether the checkbox is visible.
     */
    public void populate(Document _document, final int position, final boolean isDeletingDocs) {
        this.document = _document;
        // Looked up once per bind and may be null; the description and structure fields below fall
        // back to empty text in that case.
        Structure structure = this.findStructure(document.getStructureId(), document.getStructureVersion());
        if (this.dateField != null) {
            this.dateField.setText(DateUtils.TASK_LIST_TASK_DATE_FORMAT_LOCAL_TZ.format(document.getCreatedAt().getUTCDate()));
        }
        if (this.lastUpdateField != null) {
            long updatedAtMS = document.getUpdatedAt().getUTCDate().getTime();
            // The third argument asks for the abbreviated form of the time span between the update
            // and now.
            String dateText = android.text.format.DateUtils
                    .getRelativeTimeSpanString(context, updatedAtMS, true).toString();

            this.lastUpdateField.setText(dateText);
        }

        if (this.remoteImageView != null) {
            this.remoteImageView.setVisibility((document.isLocal()) ? View.GONE : View.VISIBLE);
        }
        if (this.statusIcon != null){
            this.statusIcon.setText(DocumentHelper.getStatutIcon(document));
            this.statusIcon.setTextColor(DocumentHelper.getStatutIconColor(context,document));
        }

        if (this.descriptionField != null) {
            // Used only as a test: it is non-empty just for task-related documents with a
            // description, and the plain description is what gets shown.
            String descriptionText = this.buildDescriptionText(document);
            if (!TextUtils.isEmpty(descriptionText)) {
                this.descriptionField.setText(StringUtils.safe(document.getDescription()));
            } else if (this.structureField == null) {
                this.descriptionField.setText(structure != null ? StringUtils.safe(structure.getName()) : "");
            } else {
                this.descriptionField.setText("");
            }
        }
        // A selected document gets higher elevation, the primary colour as card background and a
        // content padding that lets that colour frame the content. The casts require rowView to be
        // a CardView.
        if (document.isSelected()) {
            // 3dp converted to pixels, e.g. 9 px at a density of 3.0.
            int marge = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.0f, context.getResources().getDisplayMetrics()));
            ((CardView) rowView).setCardElevation(20.0f);
            ((CardView) rowView).setCardBackgroundColor(context.getResources().getColor(R.color.my_primary));
            ((CardView) rowView).setContentPadding(marge, marge, marge, marge);

        } else {
            ((CardView) rowView).setCardElevation(6.0f);
            ((CardView) rowView).setCardBackgroundColor(context.getResources().getColor(R.color.white));
            ((CardView) rowView).setContentPadding(0, 0, 0, 0);
        }
        // Runs on every bind and receives the structure even when it is null.
        DCRepresentation.setRepresentation(position, document, structure, context, representationIcon);

        // Display the error message
        if (errorMessageField != null) {
            String errorMessage = document.getLastErrorMessage();

            // A null or empty message hides the field, so a reused row does not keep an old error.
            if (errorMessage != null && !errorMessage.isEmpty()) {
                errorMessageField.setVisibility(View.VISIBLE);
                errorMessageField.setText(errorMessage);
            } else {
                errorMessageField.setVisibility(View.GONE);
            }
        }
        if (statusLayout != null){
            int statutID = DocumentHelper.getDocumentStatusColor(context, document);
            // -1 means no status colour, and the row then falls back to white.
            if (statutID != -1) {
                statusLayout.setBackgroundColor(statutID);
            } else {
                statusLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
            }

        }
        if (structureField != null){
            if(structure != null){
                structureField.setText(structure.getName());
            }else{
                structureField.setText("");
            }
        }

        if (this.selectedCheckBox != null) {
            this.selectedCheckBox.setVisibility((isDeletingDocs) ? View.VISIBLE : View.GONE);
        }

        if (this.imageView != null) {
            // Starts an asynchronous load; when the document has no image path, a camera icon is
            // shown.
            DocumentItemHelper.setBitmapView(this.context, this.document, this.imageView);
        }

        this.listPosition = position;
    }

    private  Structure findStructure(long id, int version) {
        return StructureDAO.getInstance().findByIdAndVersion(id,version);
    }

    private String buildDescriptionText(Document currentDocument) {
        String descriptionText = "";
        // Only task-related documents produce text; all others return "". E.g. description "Pump"
        // becomes "Pump • ".
        if (currentDocument.isRelatedToTask()) {
            descriptionText = StringUtils.safe(currentDocument.getDescription());
            if (!TextUtils.isEmpty(descriptionText)) {
                descriptionText = descriptionText + " \u2022 ";
            }
        }

        return descriptionText;
    }

    public TextView getDateField() {
        return this.dateField;
    }

    public ViewGroup getStatusLayout() {
        return this.statusLayout;
    }

    public TextView getStructureField() {
        return this.structureField;
    }

    public TextView getDescriptionField() {
        return this.descriptionField;
    }

    public ImageView getImageView() {
        return this.imageView;
    }

    /**
     * With a checkbox in the layout, only its checked state changes. Otherwise the thumbnail gets
     * the selection filter and the check mark appears; on deselect the check mark is hidden but
     * keeps its space.
     */
    public void setSelected(boolean selected) {
        this.selectedState = selected;
        if (this.selectedCheckBox != null) {
            this.selectedCheckBox.setChecked(selected);
        } else if (this.imageView != null) {
            if (selected){
                imageView.setColorFilter(selectionFilter);
            }else{
                imageView.clearColorFilter();
            }
            if (checkMarkView != null) {
                checkMarkView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }
    public void setSelectedSimple(boolean selected) {
        // Records the state without touching any view.
        this.selectedState = selected;
    }

    public boolean isSelected() {
        return this.selectedState;
    }

    public CheckedTextView getSelected() {
        return this.selectedCheckBox;

    }
    public Document getDoc(){
        return document;
    }

    public int getListPosition() {
        return listPosition;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // These ids identify the chosen entry to the context-item callback.
        menu.add(Menu.NONE, R.id.menu_delete_item, Menu.NONE, R.string.delete_button);
        menu.add(Menu.NONE, R.id.menu_copy_item, Menu.NONE, R.string.duplicate_item);
    }
}
