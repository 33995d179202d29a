package app.util.text.outline;

import android.widget.EditText;

import app.util.StringHelpersKt;

/**
 * Small string-building helpers shared by the field views, the map screen and the submission
 * lists. Like StringBuilder.append, a null part is written as the text "null".
 */
public final class TextBuilder {

    private TextBuilder() {
    }

    /**
     * @return a builder that starts with the given text, for chained appends
     */
    public static StringBuilder of(String start) {
        return new StringBuilder(start);
    }

    /**
     * @return all the parts joined with nothing between them
     */
    public static String concat(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }

    /**
     * Appends the view's text, then the separator.
     */
    public static void appendField(EditText view, StringBuilder builder, String separator) {
        StringHelpersKt.appendEditTextWithSuffix(view, builder, separator);
    }

    /**
     * Appends the view's text, then the separator.
     */
    public static void appendWithSeparator(EditText view, StringBuilder builder, String separator) {
        StringHelpersKt.appendEditTextWithSuffix(view, builder, separator);
    }
}
