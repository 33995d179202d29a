/*
 * Every extractor first asks indexOf for a usable column index, then maps -1 to its own fallback:
 * null for the boxed readers, 0 for extractIntOrZero and false for extractBoolean.
 */
package com.elvotia.core.data;

import android.database.Cursor;

/**
 * Reads one column of the cursor's current row by name. A column the cursor lacks reads like a
 * NULL value.
 */
public final class CursorUtils {

    private CursorUtils() {
    }

    private static int indexOf(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // getColumnIndex gives -1 for an unknown name, and the isNull test turns a NULL cell into
        // the same -1, so no typed getter ever reads a NULL.
        return index >= 0 && !cursor.isNull(index) ? index : -1;
    }

    public static String extractStringOrNull(Cursor cursor, String column) {
        int index = indexOf(cursor, column);
        return index < 0 ? null : cursor.getString(index);
    }

    public static Long extractLongOrNull(Cursor cursor, String column) {
        int index = indexOf(cursor, column);
        return index < 0 ? null : cursor.getLong(index);
    }

    public static Integer extractIntegerOrNull(Cursor cursor, String column) {
        int index = indexOf(cursor, column);
        return index < 0 ? null : cursor.getInt(index);
    }

    public static int extractIntOrZero(Cursor cursor, String column) {
        int index = indexOf(cursor, column);
        return index < 0 ? 0 : cursor.getInt(index);
    }

    public static Double extractDoubleOrNull(Cursor cursor, String column) {
        int index = indexOf(cursor, column);
        return index < 0 ? null : cursor.getDouble(index);
    }

    /**
     * Booleans are stored as 1 or 0; NULL reads as false.
     */
    public static boolean extractBoolean(Cursor cursor, String column) {
        int index = indexOf(cursor, column);
        // The short-circuit keeps -1 away from getInt; any non-zero value, for example 2, reads as
        // true.
        return index >= 0 && cursor.getInt(index) != 0;
    }
}
