/*
 * Holds the fields of one document page together with hidden, skip-validation and valid flags.
 * highlightIncompleteMandatoryFields marks each field as validated and stores the result that
 * isValid later reports, while getErrorMessage and hasInvalidFields ask each field for its
 * validity at the time of the call. Changing the hidden flag notifies the one registered
 * visibility listener.
 */
package com.elvotia.core.edition.document;

import com.elvotia.core.common.helpers.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class DocumentPage {

    private final List<DocumentField> fields = new ArrayList<>();
    private OnVisibilityChangeListener visibilityListener;
    private boolean hidden;
    private boolean skipValidation = false;
    /**
     * Stays false until highlightIncompleteMandatoryFields runs, so a new page reports invalid
     * even if it has no fields.
     */
    private boolean valid = false;

    DocumentPage() {
    }

    void addField(DocumentField field) {
        fields.add(field);
    }

    void setHidden(boolean hidden) {
        this.hidden = hidden;
        // The listener is notified on every call, even when the hidden value is unchanged.
        if (visibilityListener != null)
            visibilityListener.onVisibilityChange(this);
    }

    void setSkipValidation(boolean skipValidation) {
        this.skipValidation = skipValidation;
    }

    /**
     * Puts one error per line for the invalid fields only: two invalid fields with messages "a"
     * and "b" give "a\nb".
     */
    public String getErrorMessage() {
        StringBuilder sb = new StringBuilder();
        for (DocumentField field : fields) {
            if (!field.isValid()) {
                if (sb.length() > 0)
                    sb.append('\n');
                sb.append(StringUtils.safe(field.getErrorMessage()));
            }
        }
        return sb.toString();
    }

    public List<DocumentField> getFields() {
        return fields;
    }

    public boolean hasInvalidFields() {
        for (DocumentField field : fields)
            if (!field.isValid())
                return true;
        return false;
    }

    public DocumentField highlightIncompleteMandatoryFields() {

        DocumentField firstInvalid = null;

        for (DocumentField field : fields) {

            // Every field is marked, not just those before the first failure, so all incomplete
            // fields get highlighted; only the first failing field is kept to return.
            if (!field.markFieldValidated())
                if (firstInvalid == null)
                    firstInvalid = field;

        }

        // This records the true result even when validation is skipped; skipping only hides the
        // failing field from the caller.
        valid = firstInvalid == null;

        // A page set to skip validation returns null, so callers treat it as having nothing to
        // fix.
        return isSkipValidation() ? null : firstInvalid;

    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isSkipValidation() {
        return skipValidation;
    }

    public boolean isValid() {
        return valid;
    }

    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        this.visibilityListener = listener;
    }

    public interface OnVisibilityChangeListener {
        void onVisibilityChange(DocumentPage page);
    }


}
