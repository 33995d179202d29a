/*
 * Maps rows of the lists table to ListItem objects and back, and answers tree queries over it.
 * Rows form a tree linked by parent_id and grouped by root_id. The single shared instance comes
 * from getInstance. fromCursor and values are the two column mappings, and every query below
 * builds its results through fromCursor. Rows whose deleted_at is not -1 are left out of child,
 * leaf and caption lookups. Child and leaf queries first resolve the tree root; when
 * ListAccessSetDAO reports an access set for it, they join list_access_set and keep only rows with
 * access 1.
 */
package elvotia.com.core.dao;

import android.content.ContentValues;
import android.database.Cursor;

import elvotia.com.core.model.ListItem;
import elvotia.com.core.util.CursorUtils;

import java.util.ArrayList;
import java.util.List;

public class ListItemDAO extends BaseDAO<ListItem> {

    /**
     * Schema for new tables. The ADD_* statements below bring older tables up to the same columns,
     * so a new column needs both a change here and a matching ALTER. updated_at and deleted_at
     * default to -1, and -1 in deleted_at is what every query here treats as a live row.
     */
    public static final String CREATE_SQL = "CREATE TABLE lists (_id INTEGER PRIMARY KEY AUTOINCREMENT, value TEXT, caption TEXT, url TEXT, color TEXT, external_id TEXT, position INTEGER, level INTEGER, parent_id INTEGER, has_image INTEGER(1) DEFAULT 0, image_file TEXT, root_id INTEGER, latitude REAL, longitude REAL, updated_at INTEGER DEFAULT -1, deleted_at INTEGER DEFAULT -1);";
    public static final String ADD_COLOR = "ALTER TABLE lists ADD COLUMN color TEXT";
    public static final String ADD_EXTERNAL_ID = "ALTER TABLE lists ADD COLUMN external_id TEXT";
    public static final String ADD_LEVEL = "ALTER TABLE lists ADD COLUMN level INTEGER";
    public static final String ADD_URL = "ALTER TABLE lists ADD COLUMN url TEXT";
    public static final String ADD_HAS_IMAGE = "ALTER TABLE lists ADD COLUMN has_image INTEGER(1) DEFAULT 0";
    public static final String ADD_IMAGE_FILE = "ALTER TABLE lists ADD COLUMN image_file TEXT";
    public static final String CREATE_INDEX_ON_CAPTION = "CREATE INDEX IF NOT EXISTS idx_lists_caption ON lists (caption)";

    public static final String CREATE_INDEX_ON_ROOT_ID = "create index if not exists idx_lists_root_id on lists (root_id)";

    /**
     * The composite index lets the parent_id lookups in getDirectChildren and hasDirectChildren
     * read rows already in position order.
     */
    public static final String CREATE_INDEX_ON_PARENT_ID = "create index if not exists idx_lists_parent_id on lists (parent_id, position ASC)";

    /**
     * Eagerly built singleton; the private constructor makes getInstance the only way to obtain
     * it.
     */
    private static final ListItemDAO instance = new ListItemDAO();

    private ListItemDAO() {
    }

    public static ListItemDAO getInstance() {
        return instance;
    }

    @Override
    public String getTableName() {
        return "lists";
    }

    @Override
    public ListItem fromCursor(Cursor cursor) {
        ListItem listItem = new ListItem();
        // Columns are looked up by name, so the cursor may hold them in any order. position and
        // level are read with getInt and have no null form, unlike the columns read through the
        // CursorUtils OrNull helpers.
        listItem.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        listItem.setValue(cursor.getString(cursor.getColumnIndex("value")));
        listItem.setCaption(cursor.getString(cursor.getColumnIndex("caption")));
        listItem.setColor(cursor.getString(cursor.getColumnIndex("color")));
        listItem.setUrl(cursor.getString(cursor.getColumnIndex("url")));
        listItem.setExternalId(cursor.getString(cursor.getColumnIndex("external_id")));
        listItem.setPosition(cursor.getInt(cursor.getColumnIndex("position")));
        listItem.setLevel(cursor.getInt(cursor.getColumnIndex("level")));
        listItem.setParentId(CursorUtils.extractLongOrNull(cursor, "parent_id"));
        listItem.setRootId(CursorUtils.extractLongOrNull(cursor, "root_id"));
        listItem.setLatitude(CursorUtils.extractDoubleOrNull(cursor, "latitude"));
        listItem.setLongitude(CursorUtils.extractDoubleOrNull(cursor, "longitude"));
        listItem.setLastUpdate(CursorUtils.extractLongOrNull(cursor, "updated_at"));
        listItem.setDeletedAt(CursorUtils.extractLongOrNull(cursor, "deleted_at"));
        listItem.setHasImage(CursorUtils.extractBoolean(cursor, "has_image"));
        listItem.setImageFile(CursorUtils.extractStringOrNull(cursor, "image_file"));
        return listItem;
    }

    @Override
    public ContentValues values(ListItem listItem) {
        ContentValues values = new ContentValues();
        // _id is included so a row written from this map keeps the item's own id. has_image is
        // stored as 1 or 0 to fit its INTEGER(1) column.
        values.put("_id", listItem.getId());
        values.put("value", listItem.getValue());
        values.put("caption", listItem.getCaption());
        values.put("color", listItem.getColor());
        values.put("url", listItem.getUrl());
        values.put("position", listItem.getPosition());
        values.put("level", listItem.getLevel());
        values.put("parent_id", listItem.getParentId());
        values.put("root_id", listItem.getRootId());
        values.put("latitude", listItem.getLatitude());
        values.put("longitude", listItem.getLongitude());
        values.put("updated_at", listItem.getLastUpdate());
        values.put("deleted_at", listItem.getDeletedAt());
        values.put("external_id", listItem.getExternalId());
        values.put("has_image", listItem.isHasImage() ? 1 : 0);
        values.put("image_file", listItem.getImageFile());
        return values;
    }

    /**
     * Removes every row that names rootId as its root, but not the row whose own id is rootId.
     */
    private int deleteByRootId(long rootId) {
        return getDb().delete(getTableName(), "root_id = ?", new String[] { String.valueOf(rootId) });
    }

    /**
     * Deletes a whole tree: first the rows filed under root mId, then the root row itself through
     * the base delete. The result is the sum of both counts.
     */
    int deleteWithRoot(Long mId) throws DAOException {
        return deleteByRootId(mId) + super.delete(mId);
    }

    /**
     * Returns the live children of parentId, ordered by position. If the parent's tree has an
     * access set, only children listed in list_access_set with access are returned. The tree is found through
     * the parent's root_id, or through the parent's own id when the parent is itself a root. An
     * unknown parentId skips this filter.
     */
    public List<ListItem> getDirectChildren(Long parentId) {
        List<ListItem> lists = new ArrayList<>();
        ListItem parent = findByPrimaryKey(parentId);
        Cursor mCursor;
        // The access set is keyed by tree root. For a child with rootId 7 the check uses 7; for a
        // root item with a null rootId and id 7 it also uses 7.
        boolean hasSet = parent != null && ListAccessSetDAO.getInstance().hasAccessSet(parent.getRootId() == null ? parent.getId() : parent.getRootId());
        if (hasSet) {
            mCursor = getDb().rawQuery("select lists.* from lists, list_access_set where list_access_set.list_id = lists._id and list_access_set.access = ? and parent_id=? and deleted_at=-1 order by position ", new String[]{"1", String.valueOf(parentId)});
        } else {
            mCursor = getDb().rawQuery("select * from lists where parent_id=? and deleted_at=-1 order by position ", new String[]{String.valueOf(parentId)});
        }
        // moveToFirst is false on an empty result, so a parent without visible children yields an
        // empty list, never null.
        if (mCursor.moveToFirst()) {
            do {
                ListItem listItem = fromCursor(mCursor);
                lists.add(listItem);
            } while (mCursor.moveToNext());
        }
        mCursor.close();
        return lists;

    }

    /**
     * Applies the same root resolution and access filter as getDirectChildren, but selects only a
     * constant per row. It reports whether any row came back, so both methods agree on whether a
     * parent has visible children.
     */
    public boolean hasDirectChildren(Long parentId) {
        Cursor mCursor;
        ListItem parent = findByPrimaryKey(parentId);
        boolean hasSet = parent != null && ListAccessSetDAO.getInstance().hasAccessSet(parent.getRootId() == null ? parent.getId() : parent.getRootId());
        if (hasSet) {
            mCursor = getDb().rawQuery("select 1 from lists, list_access_set where list_access_set.list_id = lists._id and list_access_set.access = ? and parent_id=? and deleted_at=-1 order by position ", new String[]{"1", String.valueOf(parentId)});
        } else {
            mCursor = getDb().rawQuery("select 1 from lists where parent_id=? and deleted_at=-1 order by position ", new String[]{String.valueOf(parentId)});
        }
        boolean result = mCursor.getCount() > 0;
        mCursor.close();
        return result;
    }

    /**
     * Scans live rows of tree rootId with an exact caption match and returns the first one that
     * passes the level rule, or null if none does. A null or negative level accepts the first
     * match. Otherwise getLevel of the match must equal level: with level 2, an item whose parent
     * and grandparent are found, and whose grandparent's parent lookup gives null, passes.
     */
    public ListItem findByRootCaptionAndLevel(Long rootId, String caption, Integer level) throws DAOException {
        ListItem result = null;
        Cursor cursor = getDb().rawQuery("select * from lists where root_id = ? and caption = ? and deleted_at = -1", new String[] { String.valueOf(rootId), caption });
        if (cursor.moveToFirst()) {
            do {
                result = fromCursor(cursor);
                // Each getLevel call costs one lookup per ancestor, so the work grows with tree
                // depth times the number of caption matches.
                if (level == null || level < 0) {
                    cursor.close();
                    return result;
                } else if (getLevel(result.getId()) == level) {
                    cursor.close();
                    return result;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return null;
    }

    /**
     * Depth counted as successful parent lookups. It starts at -1 so that finding the item itself
     * brings it to 0, then adds one per ancestor found. An unknown itemId returns -1.
     */
    public int getLevel(Long itemId) throws DAOException {
        int level = -1;
        ListItem listItem = findByPrimaryKey(itemId);
        while (listItem != null) {
            level++;
            listItem = findByPrimaryKey(listItem.getParentId());
        }
        return level;
    }

    /**
     * Returns live leaves of the tree whose root_id equals parentId, in position order. The EXCEPT
     * removes every parent_id in that tree from its ids: with ids 2, 3 and 4, where 3 and 4 have
     * parent 2, only 3 and 4 remain.
     */
    public List<ListItem> findAllLeafs(long parentId) {
        List<ListItem> lists = new ArrayList<>();
        ListItem parent = findByPrimaryKey(parentId);
        boolean hasSet = parent != null && ListAccessSetDAO.getInstance().hasAccessSet(parent.getRootId() == null ? parent.getId() : parent.getRootId());
        // Argument arrays follow placeholder order: the two root_id values come first, then the
        // access flag, which sits last in the joined query.
        Cursor cursor = getDb().rawQuery(hasSet ?
                "select lists.* from lists, list_access_set where lists._id in (select _id from lists where root_id = ? except select parent_id from lists where root_id = ?) and deleted_at = -1 and list_access_set.list_id = lists._id and list_access_set.access = ? order by position" :
                "select * from lists where _id in (select _id from lists where root_id = ? except select parent_id from lists where root_id = ?) and deleted_at = -1 order by position", hasSet ? new String[] { String.valueOf(parentId), String.valueOf(parentId), "1" } : new String[] { String.valueOf(parentId), String.valueOf(parentId) });
        if (cursor.moveToFirst()) {
            do {
                ListItem listItem = fromCursor(cursor);
                lists.add(listItem);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return lists;
    }

    /**
     * Builds the visible subtree below parentId depth-first, attaching each child's own children
     * with setListItems. Every level runs getDirectChildren again, so the access filter applies at
     * each depth, and leaves receive empty lists.
     */
    public List<ListItem> loadListRecursive(long parentId) {
        List<ListItem> children = getDirectChildren(parentId);
        for (ListItem listItem : children) {
            listItem.setListItems(loadListRecursive(listItem.getId()));
        }
        return children;
    }

    /**
     * Returns the item followed by its ancestors, nearest first, each loaded by primary key; for
     * item 9 under 5 under 1 the list is 9, 5, 1. A null item gives an empty list. The walk stops
     * at a null parentId or at a parent that cannot be found.
     */
    public List<ListItem> getRecursiveParentIds(ListItem listItem) {
        List<ListItem> parents = new ArrayList<>();
        ListItem item = listItem;
        if (item != null) {
            parents.add(item);
            if (item.getParentId() != null) {
                item = findByPrimaryKey(item.getParentId());
                if (item != null) {
                    parents.addAll(getRecursiveParentIds(item));
                }
            }
        }
        return parents;
    }
}
