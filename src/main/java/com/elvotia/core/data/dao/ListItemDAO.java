/*
 * Persists a tree of list entries in the "lists" table through one eager instance. Each row links
 * to its parent by parent_id and to its top entry by root_id, and position orders siblings. A
 * whole tree is the row whose _id equals the root id plus every row whose root_id equals it. Soft
 * deletion sets deleted_at, and most queries skip those rows; a readable flag further limits the
 * direct-children queries. Trees are read downward one level per query (getDirectChildren,
 * loadListRecursive) or with a recursive CTE (loadChildrenOf), and upward by repeated primary-key
 * lookups (getLevel, getRecursiveParentIds). Rows that lines still refer to are soft-deleted
 * instead of removed.
 */
package com.elvotia.core.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.elvotia.core.data.CursorUtils;
import com.elvotia.core.data.DatabaseHelper;
import com.elvotia.core.data.model.ListItem;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class ListItemDAO extends BaseDAO<ListItem> {
	/**
	 * New tables get every column here, including those the ADD_ statements add to older tables.
	 * force_display defaults to 1 here, but ADD_FORCE_DISPLAY gives migrated rows 0.
	 */
	public static final String CREATE_SQL = "CREATE TABLE " + ListItemDAO.TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + ListItemDAO.LIST_CAPTION_COLUMN + " TEXT, " + ListItemDAO.URL_COLUMN + " TEXT, " + ListItemDAO.LIST_COLOR_COLUMN + " TEXT, " + ListItemDAO.EXTERNAL_ID_COLUMN + " TEXT, " + ListItemDAO.POSITION_COLUMN + " INTEGER, " + ListItemDAO.RELATION_LEVEL_COLUMN + " INTEGER, " + ListItemDAO.PARENT_ID_COLUMN + " INTEGER, " + ListItemDAO.HAS_IMAGE_COLUMN+" INTEGER(1) DEFAULT 0, "+ ListItemDAO.READABLE_COLUMN+" INTEGER(1) DEFAULT 1, "+ ListItemDAO.FORCE_DISPLAY_COLUMN+" INTEGER(1) DEFAULT 1, "+ ListItemDAO.READABLE_UPDATE_AT_COLUMN+" INTEGER DEFAULT -1, "+ ListItemDAO.IMAGE_FILE_COLUMN+" TEXT, "+ ListItemDAO.ROOT_ID_COLUMN+" INTEGER, "+ ListItemDAO.UPDATED_AT_COLUMN + " INTEGER DEFAULT -1, " + ListItemDAO.ALL_ITEMS_READABLE_COLUMN + " INTEGER(1) DEFAULT NULL, " + ListItemDAO.DELETED_AT_COLUMN +" INTEGER DEFAULT NULL);";
	/**
	 * This index covers parent_id followed by position, which is the filter and sort order that
	 * queryDirectChildren uses.
	 */
	public static final String CREATE_INDEX_ON_PARENT_ID = "CREATE INDEX IF NOT EXISTS idx_lists_parent_id ON " + ListItemDAO.TABLE_NAME + " (" + ListItemDAO.PARENT_ID_COLUMN + ", position ASC)";
	public static final String CREATE_INDEX_ON_ROOT_ID = createIndexSql(ListItemDAO.TABLE_NAME, ListItemDAO.ROOT_ID_COLUMN);
	public static final String CREATE_INDEX_ON_CAPTION = createIndexSql(ListItemDAO.TABLE_NAME, ListItemDAO.LIST_CAPTION_COLUMN);
	public static final String CREATE_INDEX_ON_ID = createIndexSql(ListItemDAO.TABLE_NAME, ListItemDAO.ID_COLUMN);
	public static final String TABLE_NAME = "lists";
	private static final ListItemDAO instance = new ListItemDAO();

	private ListItemDAO() {
	}

	public static ListItemDAO getInstance() {
		return instance;
	}

	/**
	 * These ALTER statements extend tables created before the columns existed. Each can succeed
	 * only once per table, because SQLite rejects adding a column that already exists.
	 */
	public static final String ADD_EXTERNAL_ID = "ALTER TABLE " + ListItemDAO.TABLE_NAME + " ADD COLUMN " + ListItemDAO.EXTERNAL_ID_COLUMN + " TEXT";
	public static final String ADD_COLOR = "ALTER TABLE " + ListItemDAO.TABLE_NAME + " ADD COLUMN " + ListItemDAO.LIST_COLOR_COLUMN + " TEXT";
	public static final String ADD_URL = "ALTER TABLE " + ListItemDAO.TABLE_NAME + " ADD COLUMN " + ListItemDAO.URL_COLUMN + " TEXT";
	public static final String ADD_FORCE_DISPLAY = "ALTER TABLE " + ListItemDAO.TABLE_NAME + " ADD COLUMN " + ListItemDAO.FORCE_DISPLAY_COLUMN + " INTEGER(1) DEFAULT 0";
	public static final String ADD_READABLE_UPDATED_AT = "ALTER TABLE " + ListItemDAO.TABLE_NAME + " ADD COLUMN " + ListItemDAO.READABLE_UPDATE_AT_COLUMN + " INTEGER DEFAULT -1";
	public static final String ADD_READABLE = "ALTER TABLE " + ListItemDAO.TABLE_NAME + " ADD COLUMN " + ListItemDAO.READABLE_COLUMN + " INTEGER(1) DEFAULT 1";
	public static final String ADD_HAS_IMAGE = "ALTER TABLE " + ListItemDAO.TABLE_NAME + " ADD COLUMN " + ListItemDAO.HAS_IMAGE_COLUMN + " INTEGER(1) DEFAULT 0";
	public static final String ADD_LEVEL = "ALTER TABLE " + ListItemDAO.TABLE_NAME + " ADD COLUMN " + ListItemDAO.RELATION_LEVEL_COLUMN + " INTEGER";
	public static final String ADD_IMAGE_FILE = "ALTER TABLE " + ListItemDAO.TABLE_NAME + " ADD COLUMN " + ListItemDAO.IMAGE_FILE_COLUMN + " TEXT";
	public static final String ADD_ALL_ITEMS_READABLE = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + ListItemDAO.ALL_ITEMS_READABLE_COLUMN + " INTEGER(1) DEFAULT NULL";

	public static final String LIST_CAPTION_COLUMN = "caption";
	public static final String LIST_COLOR_COLUMN = "color";
	public static final String URL_COLUMN = "url";
	public static final String PARENT_ID_COLUMN = "parent_id";
	public static final String POSITION_COLUMN = "position";
	private static final String RELATION_LEVEL_COLUMN = "level";
	public static final String HAS_IMAGE_COLUMN = "has_image";
	private static final String READABLE_COLUMN = "readable";
	private static final String FORCE_DISPLAY_COLUMN =  "force_display";
	private static final String READABLE_UPDATE_AT_COLUMN = "readable_updated_at";
	private static final String IMAGE_FILE_COLUMN = "image_file";
	private static final String EXTERNAL_ID_COLUMN = "external_id";
	private static final String ALL_ITEMS_READABLE_COLUMN = "all_items_readable";
	public static final String ROOT_ID_COLUMN = "root_id";
	private static final String UPDATED_AT_COLUMN = "updated_at";
	private static final String ID_COLUMN = "_id";
	private static final String DELETED_AT_COLUMN = "deleted_at";

	/**
	 * The id is matched as text against lines.value, so a line whose value is "42" counts as using
	 * item 42. If the count is 0, the row is removed outright. Otherwise, deleted_at is set to now
	 * and the row is saved, which keeps it for the referring lines while the deleted_at filters
	 * hide it. For example, two lines with value "42" return 2 and soft-delete item 42. The else
	 * branch requires the row to exist, and the return value is the reference count.
	 */
	public int deleteIfNotUsed(final long lineId, final long now) {
		final String sql = "SELECT COUNT(1) FROM " + LineDAO.TABLE_NAME + " WHERE " + LineDAO.VALUE_COLUMN + " = ?";
		final Cursor cursor = getDb().rawQuery(sql, new String[]{String.valueOf(lineId)});
		cursor.moveToFirst();
		final int count = cursor.getInt(0);
		cursor.close();
		if(count == 0) {
			getDb().delete(ListItemDAO.TABLE_NAME, ID_COLUMN + " = ?", new String[] {String.valueOf(lineId)});
		} else {
			final ListItem listItem = findByPrimaryKey(lineId);
			listItem.setDeletedAt(now);
			update(listItem);
		}
		return count;
	}

	/**
	 * This is a hard delete of the root row and every row carrying its root_id, including
	 * soft-deleted ones. No line references are checked first.
	 */
	public void deleteWholeList(final long rootId) {
		getDb().delete(getTableName(), ROOT_ID_COLUMN+" = ? OR "+ID_COLUMN+" = ?", new String[]{String.valueOf(rootId), String.valueOf(rootId)});
	}

	/**
	 * Only the id and root_id are selected and filled in; every other field keeps the ListItem
	 * default. The root row itself is included because of the _id match.
	 */
	public List<ListItem> findAllForRoot(final long rootId) {
		final Cursor cursor = getDb().rawQuery("SELECT " + ID_COLUMN +", " + ROOT_ID_COLUMN + " FROM " + TABLE_NAME + " WHERE (" + ID_COLUMN + " = ? OR " + ROOT_ID_COLUMN + " = ?)"+" AND "+DELETED_AT_COLUMN+" IS NULL", new String[]{String.valueOf(rootId), String.valueOf(rootId)});
		final List<ListItem> listItems = new ArrayList<>(cursor.getCount());
		if(cursor.moveToFirst()) {
			do {
				final ListItem li = new ListItem();
				li.setId(cursor.getLong(cursor.getColumnIndex(ID_COLUMN)));
				li.setRootId(CursorUtils.extractLongOrNull(cursor, ROOT_ID_COLUMN));
				listItems.add(li);
			} while(cursor.moveToNext());
		}
		cursor.close();
		return listItems;
	}

	/**
	 * The search term is wrapped as %query%, so "app" matches "Apple", and any % or _ in the term
	 * also acts as a wildcard. The NOACCENTS collation has to be registered on the connection, or
	 * SQLite rejects the statement. Only the selected columns are mapped, by hand, because
	 * fromCursor needs columns this query does not return.
	 */
	public List<ListItem> findAllForRootWithQuery(final long rootId, final String query) {
		final Cursor cursor = getDb().rawQuery(
			"SELECT "
			+ ID_COLUMN + ", "
			+ ROOT_ID_COLUMN + ", "
			+ PARENT_ID_COLUMN + ", "
			+ LIST_CAPTION_COLUMN + ", "
			+ LIST_COLOR_COLUMN + ", "
			+ HAS_IMAGE_COLUMN + ", "
			+ IMAGE_FILE_COLUMN
			+ " FROM " + TABLE_NAME
			+ " WHERE (" + ID_COLUMN + " = ? OR " + ROOT_ID_COLUMN + " = ?)"
			+" AND "+DELETED_AT_COLUMN+" IS NULL"
			+" AND " + LIST_CAPTION_COLUMN + " LIKE ? COLLATE NOCASE COLLATE NOACCENTS",
			new String[]{String.valueOf(rootId), String.valueOf(rootId), "%" + query + "%"});
		final List<ListItem> listItems = new ArrayList<>(cursor.getCount());
		if(cursor.moveToFirst()) {
			do {
				final ListItem li = new ListItem();
				li.setId(cursor.getLong(cursor.getColumnIndex(ID_COLUMN)));
				li.setRootId(CursorUtils.extractLongOrNull(cursor, ROOT_ID_COLUMN));
				li.setParentId(CursorUtils.extractLongOrNull(cursor, PARENT_ID_COLUMN));
				li.setCaption(CursorUtils.extractStringOrNull(cursor, LIST_CAPTION_COLUMN));
				li.setColor(CursorUtils.extractStringOrNull(cursor, LIST_COLOR_COLUMN));
				li.setHasImage(CursorUtils.extractBoolean(cursor, HAS_IMAGE_COLUMN));
				li.setImageFile(CursorUtils.extractStringOrNull(cursor, IMAGE_FILE_COLUMN));
				listItems.add(li);
			} while(cursor.moveToNext());
		}
		cursor.close();
		return listItems;
	}

	/**
	 * searchType picks the match: "external_id" and any unknown value do a substring LIKE on
	 * external_id or caption, while "id" compares _id with the query exactly, without wildcards. A
	 * null searchType makes the switch throw NullPointerException. Any failure is logged and
	 * returns null instead of a list, so callers have to handle both null and an empty list.
	 */
	public List<ListItem> findAllForRootWithTypeQuery(final long rootId, String query, final String searchType, final String parentId) {
		List<String> queryArgs = new ArrayList<>();
		queryArgs.add(String.valueOf(rootId));
		queryArgs.add(String.valueOf(rootId));

		String queryWhere;
		switch(searchType) {
			case "external_id":
				queryWhere = EXTERNAL_ID_COLUMN + " LIKE ?";
				query = "%" + query + "%";
				break;
			case "id":
				queryWhere = ID_COLUMN + " = ?";
				break;
			default:
				queryWhere = LIST_CAPTION_COLUMN + " LIKE ?";
				query = "%" + query + "%";
				break;
		}

		queryArgs.add(query);

		// The parent filter is appended last, and its argument is added last, so the placeholders
		// stay in the same order as queryArgs: root, root, query, parent.
		if (parentId != null) {
			queryWhere += " AND " + PARENT_ID_COLUMN + " = ?";
			queryArgs.add(parentId);
		}

		try {
			final Cursor cursor = getDb().rawQuery(
				"SELECT "
				+ ID_COLUMN + ", "
				+ ROOT_ID_COLUMN + ", "
				+ PARENT_ID_COLUMN + ", "
				+ LIST_CAPTION_COLUMN + ", "
				+ LIST_COLOR_COLUMN + ", "
				+ HAS_IMAGE_COLUMN + ", "
				+ IMAGE_FILE_COLUMN
				+ " FROM " + TABLE_NAME
				+ " WHERE (" + ID_COLUMN + " = ? OR " + ROOT_ID_COLUMN + " = ?)"
				+ " AND " + DELETED_AT_COLUMN + " IS NULL"
				+ " AND " + queryWhere + " COLLATE NOCASE",
				queryArgs.toArray(new String[queryArgs.size()]));
			final List<ListItem> listItems = new ArrayList<>(cursor.getCount());
			if(cursor.moveToFirst()) {
				do {
					final ListItem li = new ListItem();
					li.setId(cursor.getLong(cursor.getColumnIndex(ID_COLUMN)));
					li.setRootId(CursorUtils.extractLongOrNull(cursor, ROOT_ID_COLUMN));
					li.setParentId(CursorUtils.extractLongOrNull(cursor, PARENT_ID_COLUMN));
					li.setCaption(CursorUtils.extractStringOrNull(cursor, LIST_CAPTION_COLUMN));
					li.setColor(CursorUtils.extractStringOrNull(cursor, LIST_COLOR_COLUMN));
					li.setHasImage(CursorUtils.extractBoolean(cursor, HAS_IMAGE_COLUMN));
					li.setImageFile(CursorUtils.extractStringOrNull(cursor, IMAGE_FILE_COLUMN));
					listItems.add(li);
				} while (cursor.moveToNext());
			}
			cursor.close();
			return listItems;
		} catch (Exception e) {
			Timber.e(e, "Error on findAllForRootWithTypeQuery");
		}

		return null;
	}

	/**
	 * This returns every non-deleted row whose root_id equals rootId, at any depth and whether or
	 * not it has children, sorted by position. The root row itself has its own _id rather than
	 * that root_id, so it is not part of the result.
	 */
	public List<ListItem> findAllLeafs(final long rootId) {
		final Cursor cursor = getDb().rawQuery("SELECT * FROM " + getTableName() + " WHERE " + ROOT_ID_COLUMN + " = ? AND "+DELETED_AT_COLUMN+" IS NULL ORDER BY " + POSITION_COLUMN, new String[]{String.valueOf(rootId)});
		final List<ListItem> listItems = new ArrayList<>();
		if(cursor.moveToFirst()) {
			do {
				final ListItem listItem = fromCursor(cursor);
				listItems.add(listItem);
			} while(cursor.moveToNext());
		}
		cursor.close();
		return listItems;
	}

	/**
	 * Grouping on COALESCE(root_id, _id) puts a root and its members into one group, giving one
	 * result per tree. SQLite takes the bare readable_updated_at from the row that holds the MAX.
	 * For example, root 5 plus children with updated_at 100 and 200 gives rootId 5 and lastUpdate
	 * 200. A NULL maximum reads as 0 through getLong, and the item's id is left unset.
	 */
	public List<ListItem> findAllRoot() {
		final Cursor cursor = getDb().rawQuery("SELECT COALESCE(" + ROOT_ID_COLUMN + ", " + ID_COLUMN + ") AS root_id_id, MAX("+ UPDATED_AT_COLUMN +") AS max_updated_at, " + READABLE_UPDATE_AT_COLUMN +" FROM " + TABLE_NAME + " WHERE "+DELETED_AT_COLUMN+" IS NULL" + " GROUP BY COALESCE(" + ROOT_ID_COLUMN + ", " + ID_COLUMN + ");", null);
		final List<ListItem> listItems = new ArrayList<>(cursor.getCount());
		if(cursor.moveToFirst()) {
			do {
				final ListItem listItem = new ListItem();
				listItem.setRootId(cursor.getLong(cursor.getColumnIndex("root_id_id")));
				listItem.setLastUpdate(cursor.getLong(cursor.getColumnIndex("max_updated_at")));
				listItem.setReadableUpdateAt(cursor.getLong(cursor.getColumnIndex(ListItemDAO.READABLE_UPDATE_AT_COLUMN)));
				listItems.add(listItem);
			} while(cursor.moveToNext());
		}
		cursor.close();
		return listItems;
	}

	/**
	 * Rows are matched on root_id and an exact caption equal to stringItemId; no level column is
	 * used. The result is the first match or null, and the root row only matches if its own
	 * root_id equals rootId.
	 */
	public ListItem findByRootCaptionAndLevel(final Long rootId, final String stringItemId) {
		ListItem listItem = null;
		final String sql = "SELECT * FROM " + TABLE_NAME + " WHERE " + ROOT_ID_COLUMN + " = ? AND " + LIST_CAPTION_COLUMN + " = ? AND "+DELETED_AT_COLUMN+" IS NULL";
		final String[] args = {String.valueOf(rootId), stringItemId};
		final Cursor cursor = getDb().rawQuery(sql, args);
		if(cursor.moveToFirst()) {
			listItem = fromCursor(cursor);
		}
		cursor.close();
		return listItem;
	}

	/**
	 * Children that are soft-deleted or not readable are excluded, and the rest are ordered by
	 * position. The caller owns the returned cursor and must close it.
	 */
	private Cursor queryDirectChildren(final Long id) {
		final String sql = "SELECT " + TABLE_NAME + ".* FROM " + TABLE_NAME + " WHERE " + PARENT_ID_COLUMN + " = ?"+" AND "+DELETED_AT_COLUMN+" IS NULL"+" AND "+READABLE_COLUMN+" = 1 ORDER BY " + POSITION_COLUMN + ";";
		return getDb().rawQuery(sql, new String[]{String.valueOf(id)});
	}

	public List<ListItem> getDirectChildren(final Long id) {
		final List<ListItem> children = new ArrayList<>();
		final Cursor cursor = this.queryDirectChildren(id);
		if(cursor.moveToFirst()) {
			do {
				children.add(fromCursor(cursor));
			} while(cursor.moveToNext());
		}
		cursor.close();
		return children;
	}

	/**
	 * Each lookup that finds a row adds one to a counter that starts at -1. So a parentId whose
	 * row has no resolvable parent gives 0, a chain of two rows gives 1, and an unknown parentId
	 * gives -1. A cycle in parent_id never ends.
	 */
	public int getLevel(final Long parentId) {
		int level = -1;
		ListItem listItem = findByPrimaryKey(parentId);
		while(listItem != null) {
			listItem =findByPrimaryKey(listItem.getParentId());
			++level;
		}
		return level;
	}

	// Returns a list of all ListItem corresponding to this ListItemId and recursively to their parents
	public List<ListItem> getRecursiveParentIds(final ListItem listItem) {
		// The item comes first, then each ancestor found by parent_id. For example, C under B
		// under A returns [C, B, A]. Null input gives an empty list, and the walk stops at the
		// first parent that cannot be loaded.
		final List<ListItem> items = new ArrayList<>();
		if(listItem != null) {
			items.add(listItem);
			final Long parentId = listItem.getParentId();
			if(parentId != null) {
				final ListItem parentItem = findByPrimaryKey(parentId);
				if(parentItem != null) {
					items.addAll(getRecursiveParentIds(parentItem));
				}
			}
		}
		return items;
	}

	/**
	 * Children that are soft-deleted or not readable are not counted, because this uses the same
	 * filter as getDirectChildren.
	 */
	public boolean hasDirectChildren(final Long listItemId) {
		final Cursor cursor = this.queryDirectChildren(listItemId);
		final boolean result = cursor.getCount() > 0;
		cursor.close();
		return result;
	}

	/**
	 * iter counts the depth below parentId, so direct children get 1 and grandchildren get 2, and
	 * only rows with iter equal to level are returned. For example, level 2 gives the
	 * grandchildren. Unlike queryDirectChildren, soft-deleted and unreadable rows are included.
	 * The ids are concatenated into the SQL, so a null parentId becomes "parent_id = null", which
	 * matches nothing.
	 */
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public List<ListItem> loadChildrenOf(final Long parentId, final int level) {
		final String sql = "WITH RECURSIVE "
				+ "tree(caption, _id, parent_id, iter) "
				+ "AS (SELECT caption, _id, parent_id, 1 FROM lists WHERE parent_id = "+parentId+" "
				+ "UNION SELECT l.caption, l._id, l.parent_id, iter + 1 FROM lists l "
				+ "INNER JOIN tree t WHERE t._id= l.parent_id) "
				+ "SELECT tree.iter, lists.* FROM tree INNER JOIN lists ON lists._id = tree._id "
				+ "WHERE iter = "+level+" "
				+ "ORDER BY iter ASC";
		final Cursor cursor = getDb().rawQuery(sql, null);
		final List<ListItem> listItems = new ArrayList<>();
		if(cursor.moveToFirst()) {
			do {
				listItems.add(fromCursor(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return listItems;
	}

	/**
	 * The tree is built depth-first with one query per node. An unreadable or soft-deleted child
	 * is left out together with its whole subtree, because its own children are never queried.
	 */
	public List<ListItem> loadListRecursive(final long parentId) {
		final List<ListItem> items = this.getDirectChildren(parentId);
		for(ListItem item: items) {
			item.setListItems(loadListRecursive(item.getId()));
		}
		return items;
	}

	/**
	 * The arguments follow the placeholder order: timestamp, the force flag, then one entry per
	 * id. For example, ids [3, 7] with forceDisplay true bind timestamp, "1", "3", "7".
	 */
	public void setUnreadable(final Long timestamp, final List<Long> ids, final boolean forceDisplay) {
		final StringBuilder sql = new StringBuilder()
				.append("UPDATE ").append(getTableName()).append(" SET ")
				.append(READABLE_COLUMN).append(" = 0, ")
				.append(READABLE_UPDATE_AT_COLUMN).append(" = ?, ")
				.append(FORCE_DISPLAY_COLUMN).append(" = ?")
				.append(" WHERE ").append(ID_COLUMN).append(" IN (").append(DatabaseHelper.makePlaceholders(ids.size())).append(");");
		final String[] args = new String[ids.size() + 2];
		args[0] = String.valueOf(timestamp);
		args[1] = forceDisplay ? "1" : "0";
		for (int i = 0; i < ids.size(); ++i) {
			args[i + 2] = String.valueOf(ids.get(i));
		}
		// The update statement only runs once the cursor is moved
		final Cursor cursor = getDb().rawQuery(sql.toString(), args);
		cursor.moveToFirst();
		cursor.close();
	}

	@Override
	public String getTableName() {
		return ListItemDAO.TABLE_NAME;
	}

	/**
	 * Booleans are stored as 1 or 0. deleted_at is written too, which is how the soft delete in
	 * deleteIfNotUsed gets persisted through update().
	 */
	@Override
	public ContentValues values(final ListItem item) {
		final ContentValues values = new ContentValues();
		values.put(ID_COLUMN, item.getId());
		values.put(ListItemDAO.LIST_CAPTION_COLUMN, item.getCaption());
		values.put(ListItemDAO.LIST_COLOR_COLUMN, item.getColor());
		values.put(ListItemDAO.URL_COLUMN, item.getUrl());
		values.put(ListItemDAO.POSITION_COLUMN, item.getPosition());
		values.put(ListItemDAO.RELATION_LEVEL_COLUMN, item.getLevel());
		values.put(ListItemDAO.PARENT_ID_COLUMN, item.getParentId());
		values.put(ListItemDAO.ROOT_ID_COLUMN, item.getRootId());
		values.put(ListItemDAO.UPDATED_AT_COLUMN, item.getLastUpdate());
		values.put(ListItemDAO.READABLE_UPDATE_AT_COLUMN, item.getReadableUpdateAt());
		values.put(DELETED_AT_COLUMN, item.getDeletedAt());
		values.put(ListItemDAO.EXTERNAL_ID_COLUMN, item.getExternalId());
		values.put(ListItemDAO.HAS_IMAGE_COLUMN, item.isHasImage() ? 1 : 0);
		values.put(ListItemDAO.READABLE_COLUMN, item.isReadable() ? 1 : 0);
		values.put(ListItemDAO.FORCE_DISPLAY_COLUMN, item.isForceDisplay() ? 1 : 0);
		values.put(ListItemDAO.IMAGE_FILE_COLUMN, item.getImageFile());
		values.put(ListItemDAO.ALL_ITEMS_READABLE_COLUMN, item.getAllItemsReadable());
		return values;
	}

	@Override
	public ListItem fromCursor(final Cursor cursor) {
		// Columns are looked up by name, so the cursor must include every column read here, as the
		// SELECT * and lists.* queries do. getInt turns a NULL position or level into 0, while the
		// nullable columns go through CursorUtils.
		final ListItem item = new ListItem();
		item.setId(cursor.getLong(cursor.getColumnIndex(ID_COLUMN)));
		item.setCaption(cursor.getString(cursor.getColumnIndex(ListItemDAO.LIST_CAPTION_COLUMN)));
		item.setColor(cursor.getString(cursor.getColumnIndex(ListItemDAO.LIST_COLOR_COLUMN)));
		item.setUrl(cursor.getString(cursor.getColumnIndex(ListItemDAO.URL_COLUMN)));
		item.setExternalId(cursor.getString(cursor.getColumnIndex(ListItemDAO.EXTERNAL_ID_COLUMN)));
		item.setPosition(cursor.getInt(cursor.getColumnIndex(ListItemDAO.POSITION_COLUMN)));
		item.setLevel(cursor.getInt(cursor.getColumnIndex(ListItemDAO.RELATION_LEVEL_COLUMN)));
		item.setParentId(CursorUtils.extractLongOrNull(cursor, ListItemDAO.PARENT_ID_COLUMN));
		item.setRootId(CursorUtils.extractLongOrNull(cursor, ListItemDAO.ROOT_ID_COLUMN));
		item.setLastUpdate(CursorUtils.extractLongOrNull(cursor, ListItemDAO.UPDATED_AT_COLUMN));
		item.setReadableUpdateAt(CursorUtils.extractLongOrNull(cursor, ListItemDAO.READABLE_UPDATE_AT_COLUMN));
		item.setDeletedAt(CursorUtils.extractLongOrNull(cursor, DELETED_AT_COLUMN));
		item.setHasImage(CursorUtils.extractBoolean(cursor, ListItemDAO.HAS_IMAGE_COLUMN));
		item.setReadable(CursorUtils.extractBoolean(cursor, ListItemDAO.READABLE_COLUMN));
		item.setForceDisplay(CursorUtils.extractBoolean(cursor, ListItemDAO.FORCE_DISPLAY_COLUMN));
		item.setImageFile(CursorUtils.extractStringOrNull(cursor, ListItemDAO.IMAGE_FILE_COLUMN));
		item.setAllItemsReadable(CursorUtils.extractBoolean(cursor, ListItemDAO.ALL_ITEMS_READABLE_COLUMN));
		return item;
	}
}
