/*
 * Base for the SQLite DAOs: subclasses supply the table name, the cursor-to-model mapping and the
 * row values, and every row is keyed by an _id column. Queries bind values as ? arguments but
 * build table and column names into the SQL text, and each method closes the cursor it opens.
 * create and update call the model's beforeCreate and beforeUpdate hooks before reading its
 * values. The database is looked up through BaseApplication on every call.
 */
package elvotia.com.core.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import elvotia.com.core.BaseApplication;
import elvotia.com.core.DCExceptionManager;
import elvotia.com.core.model.AbstractModel;
import elvotia.com.core.model.Model;
import elvotia.com.core.util.PictbaseDB;
import elvotia.com.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public abstract class BaseDAO<T extends Model> implements DAO<T> {

    protected BaseApplication application = null;
    final PictbaseDB pictbaseDb;

    /**
     * Both singletons are read once here, so a subclass instance built in a static field captures
     * whatever they hold when that class loads.
     */
    public BaseDAO() {
        application = BaseApplication.getInstance();
        pictbaseDb = PictbaseDB.getInstance();
    }

    @Override
    public abstract T fromCursor(Cursor c);

    /**
     * Search an entity based on the values of its fields
     *
     * @param object
     * @return the matching entity
     */
    public T findByValues(T object) {
        // This default logs an error and returns its argument, so the static createOrUpdate then
        // treats the object as found and updates it by its own id rather than creating it.
        Timber.e("You should implement findByValues(T object) for object of type: %s",
                object.getClass().toString());
        return object;
    }

    @Override
    public T findByPrimaryKey(Long primaryKey) {
        T object = null;
        Cursor c = getDb().rawQuery("select * from " + getTableName() + " where "
                + "_id" + " = ?", idArgs(primaryKey));
        // Only the first matching row is mapped; with no match the result is null.
        if (c.moveToFirst()) {
            object = fromCursor(c);
        }
        c.close();
        return object;
    }

    public T findFirstByField(String fieldName, String fieldValue) {
        T object = null;
        // fieldName is placed in the SQL text and must be a column name; only the value is bound.
        String sql = "select * from " + getTableName() + " where " + fieldName + " = ?";
        Cursor c = getDb().rawQuery(sql, new String[]{fieldValue});
        if (c.moveToFirst()) {
            object = fromCursor(c);
        }
        c.close();
        return object;
    }

    public List<T> findAllByField(String fieldName, String fieldValue, String orderCondition) {
        List<T> list = new ArrayList<T>();
        Cursor c = queryByField(fieldName, fieldValue, orderCondition);
        // A null cursor, returned when no database is available, yields an empty list.
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    list.add(fromCursor(c));
                } while (c.moveToNext());
            }
            c.close();
        }
        return list;
    }

    private Cursor queryByField(String fieldName, String fieldValue, String orderCondition) {
        // orderCondition goes after the where clause, e.g. "order by name" gives "... where status
        // = ? order by name".
        return getDb() != null ? getDb().rawQuery(
                "select * from " + getTableName() + " where " + fieldName + " = ? " + (orderCondition == null ? "" : StringUtils.safe(orderCondition)), new String[]{fieldValue})
                : null;
    }

    @Override
    public T create(T object) {
        object.beforeCreate(this);
        // insert returns -1 on failure, and in that case the object's id is left unchanged.
        long newId = getDb().insert(getTableName(), "XXX", values(object));
        if (newId != -1) {
            object.setId(newId);
        }
        return object;
    }

    @Override
    public void update(T object) {
        updateWithId(object, object.getId());
    }

    public void updateWithId(T object, long oldId) {
        object.beforeUpdate(this);
        // The row is found by oldId while the values, which in the subclasses include _id, can
        // re-key it, e.g. oldId 3 with id 7 moves row 3 to id 7.
        getDb().update(getTableName(), values(object), "_id" + " = ?", idArgs(oldId));
    }

    /*
     * Updates the entity found by its values, or creates it when none is found
     */
    public static <T extends AbstractModel, D extends BaseDAO<T>> Long createOrUpdate(T object, D dao) {
        T item = dao.findByValues(object);
        if (item == null) {
            dao.create(object);
        } else {
            // The found row's id is copied onto the object so that update writes over that row
            // instead of adding a second one.
            object.setId(item.getId());
            dao.update(object);
        }
        return object.getId();
    }

    @Override
    public void createOrUpdate(T object) throws DAOException {
        // Unlike the static variant, this chooses insert or update by the object's id alone.
        if (exists(object.getId())) {
            update(object);
        } else {
            create(object);
        }
    }

    public void update(List<T> saved) throws DAOException {
        for (T object : saved) {
            update(object);
        }
    }

    @Override
    public int delete(Long id) {
        return getDb().delete(getTableName(), " " + "_id" + " = ?", idArgs(id));
    }

    public int deleteAll() throws DAOException {
        // A null where clause deletes every row of the table; the count of deleted rows is
        // returned.
        return getDb().delete(getTableName(), null, null);
    }

    public int deleteByField(String field, String value) {
        return getDb().delete(getTableName(), " " + field + " = ?", new String[]{value});
    }

    @Override
    public boolean exists(Long id) throws DAOException {
        boolean exists;
        Cursor c = getDb().rawQuery(
                "select " + "_id" + " from " + getTableName() + " where " + "_id" + " = ?",
                idArgs(id));
        // moveToFirst is true only when at least one row matched.
        exists = c.moveToFirst();
        c.close();
        return exists;
    }

    public List<Long> findAllIds() {
        List<Long> result = new ArrayList<Long>();
        if (getDb() != null) {
            Cursor allIds = getDb().rawQuery("select " + "_id" + " from " + getTableName(),
                    null);
            if (allIds.moveToFirst()) {
                do {
                    // Column 0 is _id, the only column selected.
                    result.add(allIds.getLong(0));
                } while (allIds.moveToNext());
            }
            allIds.close();
        }
        return result;
    }

    public List<T> findAll() {
        List<T> result = new ArrayList<T>();
        try {
            Cursor c = getDb().rawQuery("select * from " + getTableName(), null);
            if (c.moveToFirst()) {
                do {
                    result.add(fromCursor(c));
                } while (c.moveToNext());
            }
            c.close();
        } catch (IllegalStateException | NullPointerException e) {
            DCExceptionManager.exception(e);
        }

        return result;
    }

    String[] idArgs(Long id) {
        // A null id becomes the text "null" through String.valueOf.
        return new String[]{String.valueOf(id)};
    }

    String joinIds(Long[] ids) {
        StringBuilder sb = new StringBuilder();
        // Ids are joined with commas and no trailing comma, e.g. {1, 2, 3} gives "1,2,3"; an empty
        // array gives "".
        for (int idx = 0; idx < ids.length; idx++) {
            sb.append(ids[idx]);
            if (idx < ids.length - 1) {
                sb.append(',');
            }
        }
        return sb.toString();
    }

    public List<T> allFromCursor(Cursor c) {
        ArrayList<T> list = new ArrayList<T>();
        try {
            if (c.moveToFirst()) {
                do {
                    list.add(fromCursor(c));
                } while (c.moveToNext());
            }
        } finally {
            // The cursor is closed here even when fromCursor throws, so callers must not use it
            // afterwards.
            c.close();
        }
        return list;
    }

    protected SQLiteDatabase getDb() {
        return this.application.getDb();
    }

    /**
     * The table name used for db sql requests
     *
     * @return The table name
     */
    public abstract String getTableName();

    // <--- SQL tools

    static String createIndexSql(String table, String... keys) {
        // For table docs and keys a and b, the keys joined with "_" and "," give "CREATE INDEX IF
        // NOT EXISTS idx_docs_a_b ON docs (a,b)".
        String indexName = "idx_" + table + "_" + StringUtils.join(keys, "_");
        String colsStatement = StringUtils.join(keys, ",");
        String createIndexSql = "CREATE INDEX IF NOT EXISTS " + indexName + " ON " + table
                + " (" + colsStatement + ")";
        Timber.d(createIndexSql);
        return createIndexSql;
    }

    static String addColumnSql(String table, String fieldSql) {
        // fieldSql is a full column definition such as "name TEXT".
        String addColumnSql = "ALTER TABLE " + table + " ADD COLUMN " + fieldSql;
        return addColumnSql;
    }
}
