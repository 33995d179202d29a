/*
 * Generic SQLite data access for model types. Subclasses supply the table name, a ContentValues
 * mapping (values) and a row mapper (fromCursor). The base builds lookup, delete and write queries
 * on the "_id" column from these. Each query gets the database through getDb, maps rows with
 * fromCursor and closes its cursor. create and update call the model's beforeCreate and
 * beforeUpdate hooks before writing. The two createOrUpdate variants choose between insert and
 * update differently: one by a findByValues match, the other by whether the id exists. Static
 * helpers build the index and ALTER TABLE statements that subclasses keep as constants.
 */
package com.elvotia.core.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.elvotia.air.events.ElvotiaAirEvents;
import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.common.helpers.StringUtils;
import com.elvotia.core.data.PictbaseDB;
import com.elvotia.core.data.dao.interfaces.DAO;
import com.elvotia.core.data.model.AbstractModel;
import com.elvotia.core.data.model.Model;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import timber.log.Timber;

public abstract class BaseDAO<T extends Model> implements DAO<T> {

    protected BaseApplication application = BaseApplication.getInstance();

    /**
     * Subclasses in this package use this for transaction control, while queries go through getDb.
     */
    PictbaseDB database = PictbaseDB.getInstance();

    public abstract String getTableName();

    @Override
    public abstract T fromCursor(Cursor cursor);

    /**
     * Builds the index name from the table and the "_"-joined fields, and the column list from the
     * comma-joined fields. For example, ("document_relations", "master_document_id") gives
     * idx_document_relations_master_document_id ON document_relations (master_document_id). IF NOT
     * EXISTS lets the statement run more than once.
     */
    static String createIndexSql(String tableName, String... fieldNames) {
        final String sql = "CREATE INDEX IF NOT EXISTS idx_" + tableName + "_" + StringUtils.join(fieldNames, "_") + " ON " + tableName +
                " (" + StringUtils.join(fieldNames, ",") + ")";
        Timber.d(sql);
        return sql;
    }
    /**
     * Only the statement text is returned. fieldDefinition is the column name followed by its
     * type, as in "x REAL".
     */
    public static String createAlter(String tableName, String fieldDefinition) {
        return "ALTER TABLE " + tableName + " ADD COLUMN " + fieldDefinition;
    }

    /**
     * The cursor is closed in finally, even if fromCursor throws, so the caller hands ownership of
     * the cursor to this method.
     */
    public List<T> allFromCursor(Cursor cursor) {
        final List<T> list = new ArrayList<>();

        try {
            if (cursor.moveToFirst()) {
                do {
                    list.add(this.fromCursor(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    protected SQLiteDatabase getDb() {
        return application.getDb();
    }

    public int deleteAll() {
        return getDb().delete(getTableName(), null, null);
    }

    public int deleteByField(String field, String fieldValue) {
        // field is placed into the SQL text as a column name; only fieldValue is passed as a bound
        // argument.
        return getDb().delete(getTableName(), " " + field + " = ?", new String[]{fieldValue});
    }

    public T findFirstByField(String field, String fieldValue) {
        final String sql = "SELECT * FROM " + getTableName() + " WHERE " + field + " = ?";
        final Cursor cursor = getDb().rawQuery(sql, new String[]{fieldValue});
        T obj = null;
        // Only the first matching row is mapped, and null is returned when nothing matches.
        if (cursor.moveToFirst()) {
            obj = fromCursor(cursor);
        }
        cursor.close();
        return obj;
    }

    public List<T> findAll() {
        final List<T> list = new ArrayList<>();
        final String sql = "SELECT * FROM " + getTableName();
        Cursor cursor = null;
        try {
            cursor = getDb().rawQuery(sql, null);

            if (cursor.moveToFirst()) {
                do {
                    T model = fromCursor(cursor);
                    list.add(model);
                } while (cursor.moveToNext());
            }

            cursor.close();
        } catch (IllegalStateException | NullPointerException exception) {
            if (cursor != null) {
                cursor.close();
            }
            ElvotiaAirEvents.INSTANCE.log("DB_ERROR", sql);
        }
        return list;
    }

    public List<T> findAllByField(String field, String fieldValue, String orderBy) {

        final List<T> list = new ArrayList<>();
        // orderBy is appended right after the WHERE condition, so the text StringUtils.safe
        // returns must form a complete trailing clause.
        final String qry = "SELECT * FROM " + getTableName() + " WHERE " + field + " = ? " + (TextUtils.isEmpty(orderBy) ? "" : StringUtils.safe(orderBy));
        final Cursor cursor = getDb().rawQuery(qry, new String[]{fieldValue});

        if (cursor.moveToFirst()) {
            do {
                final T model = fromCursor(cursor);
                list.add(model);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return list;
    }

    public List<Long> findAllIds() {
        final List<Long> list = new ArrayList<>();

        // Returns an empty list instead of querying when no database is available.
        if (getDb() == null) {
            return list;
        }

        final String sql = "SELECT _id FROM " + getTableName();
        Cursor cursor = getDb().rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                final long id = cursor.getLong(0);
                list.add(id);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * This is the fallback when a subclass does not override it. It returns the argument itself,
     * so the static createOrUpdate updates a model that has an id and creates one that does not.
     */
    public T findByValues(T o) {
        Timber.e("SHOULD NOT HAPPEN: no findByValues() for type %s", o.getClass().toString());
        return o;
    }

    String[] idArgs(Long id) {
        return new String[]{String.valueOf(id)};
    }

    @Override
    public int delete(Long id) {
        return getDb().delete(getTableName(), " _id = ?", idArgs(id));
    }

    @NotNull
    List<T> queryList(@NotNull String sql, @NotNull String... selectionArgs) {
        final Cursor cursor = getDb().rawQuery(sql, selectionArgs);
        // The list is pre-sized from the row count, and the selectionArgs fill the "?"
        // placeholders in order.
        final List<T> list = new ArrayList<>(cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                list.add(fromCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    @Override
    public boolean exists(Long id) {
        final String sql = "SELECT _id FROM " + getTableName() + " WHERE _id = ?";
        Cursor cursor = getDb().rawQuery(sql, idArgs(id));
        final boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    /**
     * Matches by values, not by id. When findByValues yields a row with an id, that id is copied
     * onto the model so update targets the existing row; otherwise the model is inserted. The
     * returned id stays null if that insert fails.
     */
    public static <T extends AbstractModel, D extends BaseDAO<T>> Long createOrUpdate(T abstractModel, D dao) {
        final T foundByValues = dao.findByValues(abstractModel);
        if (foundByValues == null || foundByValues.getId() == null) {
            dao.create(abstractModel);
        } else {
            abstractModel.setId(foundByValues.getId());
            dao.update(abstractModel);
        }
        return abstractModel.getId();
    }
    @Override public T create(T o) {
        o.beforeCreate();
        final long newId = getDb().insert(getTableName(), "XXX", values(o));
        // insert returns -1 on failure, in which case the model keeps whatever id it had.
        if (newId != -1) {
            o.setId(newId);
        }
        return o;
    }

    @Override public T findByPrimaryKey(Long id) {
        final String sql = "SELECT * FROM " + getTableName()
            + " WHERE _id = ?";
        final Cursor cursor = getDb().rawQuery(sql, idArgs(id));

        T abstractModel = null;

        if (cursor.moveToFirst()) {
            abstractModel = this.fromCursor(cursor);
        }

        cursor.close();

        return abstractModel;
    }

    @Override public T update(T o) {
        // Precondition: o must carry a non-null id, because unboxing it into a long throws
        // otherwise. The id is captured before beforeUpdate runs.
        final long existingId = o.getId();
        o.beforeUpdate();
        getDb().update(getTableName(), values(o), "_id = ?", idArgs(existingId));
        return o;
    }

    @Override
    public T createOrUpdate(T o) {
        // Decides only by whether this table already holds a row with the model's id.
        if (exists(o.getId())) {
            update(o);
        } else {
            create(o);
        }
        return o;
    }

}
