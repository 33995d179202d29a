/*
 * Holds one named setting whose value sits in one of several typed slots. The slot is chosen at
 * compile time by whichever setValue overload matches, so the reader must use the getter for that
 * same slot.
 */
package elvotia.com.core.ws.model;

 public class FieldSetting {
    private int id;
    private String fieldName;
    private String key;

    private String valueString;
    private boolean valueBool;
    private int valueInt;
    private Long valueLong;
    private Object value;
    private Double valueDouble;

    public FieldSetting() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFieldName() {
        return fieldName;
    }

    /**
     * Stores the name with the structure id as a prefix, e.g. 12 and "color" give "12_color".
     */
    public void setFieldName(Long structureId, String fieldName) {
        this.fieldName = structureId + "_" + fieldName;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValueString() {
        return valueString;
    }

    /**
     * Each overload writes only its own slot, so values already in other slots stay as they were.
     */
    public void setValue(String value) {
        this.valueString = value;
    }

    public boolean getValueBool() {
        return valueBool;
    }

    public void setValue(boolean value) {
        this.valueBool = value;
    }

    public int getValueInt() {
        return valueInt;
    }

    public void setValue(int value) {
        this.valueInt = value;
    }

    public Long getValueLong() {
        return valueLong;
    }

    public void setValue(Long value) {
        this.valueLong = value;
    }

    public Object getValue() {
        return value;
    }

    /**
     * A boxed Integer, or any other argument with no closer overload, lands here; a primitive int
     * goes to the int slot.
     */
    public void setValue(Object value) {
        this.value = value;
    }

    public Double getValueDouble() {
        return valueDouble;
    }

    public void setValue(Double value) {
        this.valueDouble = value;
    }
}
