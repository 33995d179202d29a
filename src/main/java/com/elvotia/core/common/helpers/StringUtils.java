package com.elvotia.core.common.helpers;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Iterator;

/**
 * StringUtils
 */
public class StringUtils {

    /**
     * Represent empty string
     */
    public static final String EMPTY = "";
    /**
     * Represent blank string
     */
    public static final String BLANK = " ";

    /**
     * Convert String to a MD5 hash code, used as a file name: the same text always gives the same
     * name
     *
     * @param string
     * @return hash code
     */
    public static String toFileName(String string) {
        // Returns the lowercase hex digest, 32 characters long, or EMPTY if MD5 is unavailable; a
        // null string throws. getBytes uses the platform default charset, so non-ASCII input is
        // hashed as that charset encodes it.
        String messageDigest = EMPTY;
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(string.getBytes());
            byte[] messageDigestb = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < messageDigestb.length; i++) {
                String hexword = Integer.toHexString(0xFF & messageDigestb[i]);
                // Pads single-digit bytes, e.g. 0x0A gives "a", which is written as "0a".
                while (hexword.length() < 2) {
                    hexword = "0" + hexword;
                }
                hexString.append(hexword);
            }
            messageDigest = hexString.toString();
        } catch (NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
        }
        return messageDigest;
    }

    /**
     * @param collection
     * @param delimiter
     * @return a single string with delimiter
     */
    public static String join(Collection<?> collection, String delimiter) {
        // No delimiter is added after the last element, and an empty collection gives an empty
        // string. A null element is appended as "null".
        StringBuilder sb = new StringBuilder();
        Iterator<?> iter = collection.iterator();
        while (iter.hasNext()) {

            sb.append(iter.next());
            if (iter.hasNext()) {
                sb.append(delimiter);
            }
        }
        return sb.toString();
    }

    /**
     * Join a String array
     *
     * @param array
     * @param delimiter
     * @return a single string with delimiter
     */
    public static String join(String[] array, String delimiter) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            sb.append(array[i]);
            if (i < array.length - 1) {
                sb.append(delimiter);
            }
        }
        return sb.toString();
    }

    /**
     * Format float with no comma
     *
     * @param f Float
     */
    public static String formatFloat(Float f) {
        // The separator is forced to '.', so even a French locale gives "3.1416" for 3.14159f. The
        // pattern keeps at most four decimals and no leading zero, e.g. 0.5f gives ".5".
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator('.');
        otherSymbols.setMinusSign('-');
        DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
        df.setDecimalFormatSymbols(otherSymbols);
        df.applyPattern("##.####");
        return df.format(f);
    }

    /**
     * Remove all blank from a String
     *
     * @param string String from which we want to remove blank
     * @return a String without any blank
     */
    public static String removeBlanks(String string) {
        // Only the space character is removed; tabs and other whitespace stay.
        return string.replace(BLANK, EMPTY);
    }

    /**
     * @param string a {@link String}
     * @return if string is null, returns {@link #EMPTY}, else returns string.
     */
    public static String safe(String string) {
        return (string == null) ? EMPTY : string;
    }

    /**
     * Trims input value and doesn't throw NULL POINTEXCEPTION
     * @param value
     * @return trim of value
     */
    public static String secureTrim(String value){
        // A null value stays null.
        return (value==null)? value : value.trim();
    }

    /**
     * Turns text into HTML.
     *
     * @param text The text to turn into HTML.
     * @return A string containing HTML.
     */
    public static String escapeHtml(CharSequence text) {
        // A null text throws.
        final StringBuilder out = new StringBuilder();
        appendEscaped(out, text, 0, text.length());
        return out.toString();
    }

    /**
     * Appends the HTML-escaped form of text between start and end.
     *
     * @param out output
     * @param text input
     * @param start start position
     * @param end end position (exclusive)
     */
    private static void appendEscaped(final StringBuilder out, final CharSequence text, final int start,
                                      final int end) {
        for (int i = start; i < end; i++) {
            final char c = text.charAt(i);
            if (c == '<') {
                out.append("&lt;");
            } else if (c == '>') {
                out.append("&gt;");
            } else if (c == '&') {
                out.append("&amp;");
            } else if (c >= 0xD800 && c <= 0xDFFF) {
                if (c < 0xDC00 && i + 1 < end) {
                    final char d = text.charAt(i + 1);
                    if (d >= 0xDC00 && d <= 0xDFFF) {
                        i++;
                        final int codepoint = 0x010000 + (((int) c - 0xD800) << 10 | (int) d - 0xDC00);
                        out.append("&#").append(codepoint).append(";");
                    }
                }
            } else if (c > 0x7E || c < ' ') {
                out.append("&#").append((int) c).append(";");
            } else if (c == ' ') {
                while (i + 1 < end && text.charAt(i + 1) == ' ') {
                    out.append("&nbsp;");
                    i++;
                }
                out.append(' ');
            } else {
                out.append(c);
            }
        }
    }
}
