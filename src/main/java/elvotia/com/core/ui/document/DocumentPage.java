/*
 * Groups the fields of one page and gives page-wide answers built from them. It answers four
 * things: a joined error text, whether any field is primary, and the first field that fails
 * highlighting. Its stored valid flag is false until highlightIncompleteMandatoryFields first
 * runs, and isValid returns that stored result. Hiding the page notifies a single optional
 * listener.
 */
package elvotia.com.core.ui.document;

import elvotia.com.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class DocumentPage {
    private final List<DocumentField> fields = new ArrayList<>();
    private boolean hidden;
    private OnVisibilityChangeListener visibilityChangeListener;
    private boolean skipValidation = false;
    private boolean valid = false;

    DocumentPage() {
    }

    void addField(DocumentField field) {
        fields.add(field);
    }

    public List<DocumentField> getFields() {
        return fields;
    }

    /**
     * Calls isValid on every field, so it re-runs validation. Messages are joined with newlines
     * and no separator comes before the first one. Three fields with the middle one valid give
     * "a\nc".
     */
    public String getErrorMessage() {
        StringBuilder errorMessage = new StringBuilder();
        for (DocumentField field : fields) {
            if (!field.isValid()) {
                if (errorMessage.length() > 0) errorMessage.append('\n');
                errorMessage.append(StringUtils.safe(field.getErrorMessage()));
            }
        }
        return errorMessage.toString();
    }

    public void setOnVisibilityChangeListener(OnVisibilityChangeListener onVisibilityChange) {
        this.visibilityChangeListener = onVisibilityChange;
    }

    public boolean isPrimary() {
        boolean isPrimary = false;
        // Uses non-short-circuit OR, so every field's wrapper is asked.
        for (DocumentField field : fields)
            isPrimary |= field.getSfWrapper().isPrimaryView();
        return isPrimary;
    }

    public DocumentField highlightIncompleteMandatoryFields() {
        DocumentField invalidField = null;
        // The loop never stops early, so every invalid field gets marked, while only the first one
        // is kept to return.
        for (DocumentField field : fields) {
            boolean lValid = field.highlightIfInvalid();
            if (!lValid && invalidField == null) invalidField = field;
        }
        // The flag is stored even when validation is skipped. Only the returned field is
        // suppressed in that case.
        valid = invalidField == null;
        return isSkipValidation() ? null : invalidField;
    }

    /**
     * Also highlights fields and updates the valid flag, since it goes through
     * highlightIncompleteMandatoryFields.
     */
    public boolean hasInvalidFields() {
        boolean isInvalid = highlightIncompleteMandatoryFields() != null;
        return isInvalid;
    }

    public boolean isSkipValidation() {
        return skipValidation;
    }

    void setSkipValidation(boolean skipValidation_) {
        skipValidation = skipValidation_;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * The listener fires on every call, even when the value does not change.
     */
    void setHidden(boolean hidden) {
        this.hidden = hidden;

        if (this.visibilityChangeListener != null) {
            this.visibilityChangeListener.onVisibilityChange(this);
        }
    }

    public boolean isValid() {
        return valid;
    }

    public interface OnVisibilityChangeListener {
        void onVisibilityChange(DocumentPage page);
    }
}
