/*
 * Reads one column from the cursor's current row by name, returning null or 0 instead of failing
 * when the cursor has no column with that name.
 */
package cn.minovel.lib.utils;

import android.database.Cursor;

/**
 * 数据库游标取值工具
 */
public class DbAdapterUtil {

    public static String getCursorStringValues(Cursor cursor, String columnName) {
        int index = cursor.getColumnIndex(columnName);
        // getColumnIndex returns -1 for an unknown column; an existing column that holds SQL NULL
        // still goes to the typed getter.
        if (index < 0) {
            return null;
        }
        return cursor.getString(index);
    }

    public static int getCursorIntValues(Cursor cursor, String columnName) {
        int index = cursor.getColumnIndex(columnName);
        if (index < 0) {
            return 0;
        }
        return cursor.getInt(index);
    }

    public static long getCursorLongValues(Cursor cursor, String columnName) {
        int index = cursor.getColumnIndex(columnName);
        if (index < 0) {
            return 0;
        }
        return cursor.getLong(index);
    }
}
