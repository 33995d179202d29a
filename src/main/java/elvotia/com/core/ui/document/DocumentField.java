/*
 * Wraps one document line and the view wrapper that edits it, keeping the line's value and label
 * in step with what the user enters. The constructor loads the line into the wrapper and, for
 * editable wrappers, installs an internal listener that writes changes back to the line and then
 * forwards them to any outside listener. Validation is delegated to the wrapper, and the error
 * message from the last isValid call is kept here for later reading.
 */
package elvotia.com.core.ui.document;

import elvotia.com.core.model.Line;
import elvotia.com.core.model.StructureField;
import elvotia.com.core.ui.fieldview.ImageFieldView;
import elvotia.com.core.ui.fieldview.SignatureFieldView;
import elvotia.com.core.ui.fieldview.StructureFieldWrapper;
import elvotia.com.core.ui.fieldview.StructureFieldWrapperListener;
import elvotia.com.core.util.StringUtils;

public class DocumentField {
    private final Line line;
    private final Boolean required;

    private StructureFieldWrapper sfWrapper;
    private String errorMessage;

    /**
     * viewListener is assigned by a field initializer, which runs before this body, so it is
     * already non-null when it is registered here.
     */
    public DocumentField(Line line, StructureFieldWrapper sfView) {
        this.line = line;
        this.sfWrapper = sfView;
        // Read-only wrappers get no listener, so their edits never reach the line.
        if (!sfView.isReadonly()) {
            this.sfWrapper.setViewListener(viewListener);
        }
        // Label and logo fields get neither the line nor its value.
        if (!getStructureField().isLabelType() && !getStructureField().isLogoType()) {
            this.sfWrapper.setLine(line);
            this.sfWrapper.setValue(line.getValue());
        }
        this.required = getStructureField().isRequired();
    }

    public long getId() {
        return line.getId();
    }

    private StructureFieldWrapperListener wrapperListener;

    public void setWrapperListener(StructureFieldWrapperListener listener) {
        this.wrapperListener = listener;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Line getLine() {
        return line;
    }

    public StructureField getStructureField() {
        return sfWrapper.getStructureField();
    }

    public StructureFieldWrapper getSfWrapper() {
        return sfWrapper;
    }

    /**
     * As a side effect this refreshes errorMessage, so getErrorMessage reflects only the most
     * recent call.
     */
    public boolean isValid() {
        boolean isValid = sfWrapper.isValid();
        if (isValid) errorMessage = null;
        else {
            errorMessage = sfWrapper.getErrorMessage();
        }
        return isValid;
    }

    public boolean highlightIfInvalid() {
        return sfWrapper.markValidateFieldView();
    }

    public void resetBackgroundColor() {
        sfWrapper.resetBackgroundColor();
    }

    private final StructureFieldWrapperListener viewListener = new StructureFieldWrapperListener() {
        @Override
        public void onValueChanged(StructureFieldWrapper sfView, Object value) {
            // Only a value that differs from the stored one, after the stored value goes through
            // StringUtils.safe, is written back. Image and signature views are always written back
            // and forwarded, even when the value compares equal.
            if (!StringUtils.safe(line.getValue()).equals(sfView.getValue())
                    || sfView instanceof ImageFieldView || sfView instanceof SignatureFieldView) {
                line.setValue(sfView.getValue());
                line.setLabel(sfView.getLabel());
                // The outside listener is told only after the line already holds the new value and
                // label.
                if (wrapperListener != null) wrapperListener.onValueChanged(sfView, value);
            }
        }
    };

}
