/*
 * Generic persistence contract for model type T: writes, deletes and lookups by a Long key, plus
 * conversion to ContentValues and from a Cursor row.
 */
package com.elvotia.core.data.dao.interfaces;

import android.content.ContentValues;
import android.database.Cursor;

public interface DAO<T> {

    /**
     * Key column name shared by every implementation and used as the primary key in table
     * definitions.
     */
    String ID = "_id";

    T create(T model);

    T update(T model);

    T createOrUpdate(T model);

    int delete(Long modelId);

    T findByPrimaryKey(Long modelId);

    boolean exists(Long modelId);

    ContentValues values(T model);

    T fromCursor(Cursor cursor);

}
