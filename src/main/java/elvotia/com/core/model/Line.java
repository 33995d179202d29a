/*
 * Stored value of one structure field within a document. It holds both ids plus the current value,
 * a label, initial and default values, and a visibility flag.
 */
package elvotia.com.core.model;

import elvotia.com.core.dao.DAO;

public class Line extends AbstractModel {

    private Long documentId;
    private Long structureFieldId;
    /**
     * value, initialValue and defaultValue are kept independently; no setter copies one into
     * another.
     */
    private String value;
    private String label;
    private String initialValue;
    private String defaultValue;
    /**
     * Defaults to false, so a new line reads as not visible until setVisible(true) is called.
     */
    private boolean visible;

    public Line() {

    }

    public Long getDocumentId() {
        return documentId;
    }

    public void setDocumentId(Long documentId) {
        this.documentId = documentId;
    }

    public Long getStructureFieldId() {
        return structureFieldId;
    }

    public void setStructureFieldId(Long structureFieldId) {
        this.structureFieldId = structureFieldId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * No preparation is done before create or update; the line is stored as set.
     */
    @Override
    public void beforeCreate(DAO dao) {

    }

    @Override
    public void beforeUpdate(DAO dao) {

    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

	public String getInitialValue() {
		return initialValue;
	}

	public void setInitialValue(String initialValue) {
		this.initialValue = initialValue;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
}
