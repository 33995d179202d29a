/*
 * Maps field type labels from the web service to constants and returns UNDEFINED for any unknown
 * label.
 */
package elvotia.com.core.ws.model;

import android.support.v4.util.SimpleArrayMap;

public enum FieldType {
    ATTACHED_FILE("file"),
    BOOLEAN ("boolean"),
    DATE ("date"),
    DURATION ("duration"),
    EMAIL ("email"),
    FORMULA ("formula"),
    IMAGE ("image"),
    LABEL ("label"),
    LIST ("list"),
    LIST_ITEM ("listItem"),
    LOCATION ("location"),
    LOGO ("logo"),
    NUMBER ("number"),
    SEPARATOR ("separator"),
    PHONE_NUMBER ("phone"),
    RELATION ("relation"),
    RELATION_ITEM ("relationItem"),
    SIGNATURE ("signature"),
    STATIC_TEXT ("statictext"),
    STRING ("string"),
    UNDEFINED ("undefined");

    private final String label;
    private FieldType (String s) {
        label = s;
    }

    /**
     * Returns the label that getEnum uses as its lookup key.
     */
    public String value() {
        return label;
    }

    /**
     * Filled once, in the static block, with the label of every constant.
     */
    private static final SimpleArrayMap<String, FieldType> valueLookup = new SimpleArrayMap<>();

    static {
        for (FieldType c : FieldType.values()){
            valueLookup.put(c.label, c);
        }
    }

    /**
     * The lookup is exact and case-sensitive: "listItem" gives LIST_ITEM, while "ListItem" or null
     * gives UNDEFINED.
     */
    public static FieldType getEnum(String label) {
        if (label != null && valueLookup.containsKey(label)) {
            return valueLookup.get(label);
        } else {
            return UNDEFINED;
        }
    }
}
