/*
 * Stores versioned structures in a table keyed by (_id, version) and answers queries that mostly
 * keep only the newest version of each id, by joining against a subquery of max(version) grouped
 * by _id. Several listings also join the permissions table, so only structures with a write
 * permission row for resource type 'structure' appear. Name filters turn spaces into LIKE
 * wildcards and escape the pattern before putting it into the SQL text. A private in-memory cache
 * keyed by id is filled by findByPrimaryKey and createOrUpdate and emptied by delete and
 * deleteAll. The cursor-returning finders hand back open cursors that the caller must close.
 */
package elvotia.com.core.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import elvotia.com.core.model.Structure;
import elvotia.com.core.model.StructureField;
import elvotia.com.core.util.CursorUtils;
import elvotia.com.core.util.DatabaseHelper;
import elvotia.com.core.util.PictbaseDB;
import elvotia.com.core.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StructureDAO extends BaseDAO<Structure> {

	public static final String TABLE_NAME = "structures";
	public static final String VERSION = "version";
	public static final String NAME = "name";
	public static final String TOP_LEVEL = "top_level";
	public static final String LOCATION = "location";

	/**
	 * The composite primary key lets several versions of one structure id coexist as separate
	 * rows; searchable defaults to 0 when an insert omits it.
	 */
	public static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " ("
			+ "_id INTEGER, " + VERSION + " INTEGER, " + NAME + " TEXT, "
			+ TOP_LEVEL + " INTEGER, " + "iconUrl TEXT, " + "iconName TEXT, "
			+ "representation TEXT, " + LOCATION + " TEXT, "
			+ "has_key_fields INTEGER, " + "task_generator INTEGER, "
			+ "start_task_field INTEGER, " + "end_task_field INTEGER, "
			+ "editable_after_post INTEGER, " + "nfc_scans INTEGER, "
			+ "signatureApproval INTEGER, " + "statut_fonctionnel INTEGER, "
			+ "searchable INTEGER DEFAULT 0, "
			+ "PRIMARY KEY(_id, version));";
	
	public static final String SEARCHABLE = "searchable";

	/**
	 * Each ALTER statement adds a single column that CREATE_SQL already declares, for a table that
	 * was created without that column.
	 */
	public static final String ADD_STATUT_FONCTIONNEL = "ALTER TABLE "
			+ TABLE_NAME + " ADD COLUMN statut_fonctionnel INTEGER";
	public static final String ADD_START_TASK = "ALTER TABLE " + TABLE_NAME
			+ " ADD COLUMN start_task_field INTEGER";

	public static final String ADD_END_TASK = "ALTER TABLE " + TABLE_NAME
			+ " ADD COLUMN end_task_field INTEGER";

	public static final String ADD_NFC_TASK = "ALTER TABLE " + TABLE_NAME
			+ " ADD COLUMN nfc_scans INTEGER";

	public static final String ADD_REPRESENTATION = "ALTER TABLE " + TABLE_NAME
			+ " ADD COLUMN representation TEXT";
	
	public static final String ADD_LOCATION = "ALTER TABLE " + TABLE_NAME
	+ " ADD COLUMN " + LOCATION + " TEXT";

	private static final StructureDAO instance = new StructureDAO();

	private StructureDAO() {

	}

	public static StructureDAO getInstance() {
		return instance;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public Structure fromCursor(Cursor c) {
		Structure struc = new Structure();
		struc.setId(CursorUtils.extractLongOrNull(c, "_id"));
		struc.setName(CursorUtils.extractStringOrNull(c, NAME));
		struc.setTopLevel(CursorUtils.extractBoolean(c, TOP_LEVEL));
		struc.setIconUrl(CursorUtils.extractStringOrNull(c, "iconUrl"));
		struc.setIconName(CursorUtils.extractStringOrNull(c, "iconName"));
		struc.setRepresentation(CursorUtils.extractStringOrNull(c, "representation"));
		struc.setHasKeyFields(CursorUtils.extractBoolean(c, "has_key_fields"));
		struc.setTaskGenerator(CursorUtils.extractBoolean(c, "task_generator"));
		struc.setEditableAfterPost(CursorUtils.extractBoolean(c, "editable_after_post"));
		struc.setSignatureApproval(CursorUtils.extractBoolean(c, "signatureApproval"));
		struc.setSearchable(CursorUtils.extractBoolean(c, SEARCHABLE));
		struc.setVersion(CursorUtils.extractIntOrZero(c, VERSION));
		struc.setFunctionalStatus(CursorUtils.extractLongOrNull(c,
				"statut_fonctionnel"));
		struc.setStartTaskFieldId(CursorUtils.extractLongOrNull(c, "start_task_field"));
		struc.setEndTaskFieldId(CursorUtils.extractLongOrNull(c, "end_task_field"));
		struc.setNbNfcScanRequired(CursorUtils.extractIntOrZero(c, "nfc_scans"));
		struc.setLocation(CursorUtils.extractStringOrNull(c, "location"));
		return struc;
	}

	@Override
	public ContentValues values(Structure struc) {
		ContentValues cv = new ContentValues();
		cv.put("_id", struc.getId());
		cv.put(VERSION, struc.getVersion());
		cv.put(NAME, struc.getName());
		cv.put(TOP_LEVEL, struc.isTopLevel() ? 1 : 0);
		cv.put("iconUrl", struc.getIconUrl());
		cv.put("iconName", struc.getIconName());
		cv.put("has_key_fields", struc.hasKeyFields() ? 1 : 0);
		cv.put("task_generator", struc.isTaskGenerator() ? 1 : 0);
		cv.put("editable_after_post", struc.isEditableAfterPost() ? 1 : 0);
		cv.put("signatureApproval", struc.isSignatureApproval() ? 1 : 0);
		cv.put(SEARCHABLE, struc.isSearchable() ? 1 : 0);
		cv.put("statut_fonctionnel", struc.getFunctionalStatus());
		cv.put("start_task_field", struc.getStartTaskFieldId());
		cv.put("end_task_field", struc.getEndTaskFieldId());
		cv.put("nfc_scans", struc.getNbNfcScanRequired());
		if (!TextUtils.isEmpty(struc.getRepresentation())) {
			cv.put("representation", struc.getRepresentation());
		} else {
			cv.put("representation", "");
		}
		cv.put(LOCATION, struc.getLocation());

		return cv;
	}

	/**
	 * Efface la structure et ses champs de la DB
	 */
	public int delete(Long structureId, int version) throws DAOException {
		// Deletes the structure's fields for this id and version, then the cache entry, then the
		// structure row, all inside one transaction. The transaction is marked successful only
		// after every step returns, and endTransaction runs in finally whether or not that mark
		// was reached.
		PictbaseDB.getInstance().beginTransaction();
		try {

			// On suprrime d'abord les champ de la structure avant d'effacer la
			// strcuture.
			for (StructureField structureField : StructureFieldDAO.getInstance()
					.findAllByStructureId(structureId, version)) {
				StructureFieldDAO.getInstance().delete(structureField.getId());
			}

			// Evicting the cache entry here stops findByPrimaryKey from serving the removed
			// structure from memory.
			StructureCache.getInstance().remove(structureId);
			int result = super.delete(structureId);

			// Success. Mark the tran as successful.
			PictbaseDB.getInstance().transactionSuccessfull();
			return result;
		} finally {

			PictbaseDB.getInstance().endTransaction();

		}
	}

	@Override
	public int deleteAll() throws DAOException {
		// Drops the whole cache, so the next getInstance call creates a fresh, empty one.
		StructureCache.clearInstance();
		return super.deleteAll();

	}

	/**
	 * Subquery s2 picks the highest version for each _id, and joining on both _id and version
	 * keeps only that row of each structure; for example, rows (5,1) and (5,3) keep only version
	 * 3. The top_level value is bound as "1".
	 */
	public List<Structure> findTopLevelStructures() {
		Cursor cursor = getDb()
				.rawQuery(
						"select * from " + TABLE_NAME
								+ " s1, (select max(version) as version, _id as id from " + TABLE_NAME 
										+ " group by _id) s2"
								+ " where s1._id = s2.id and s1.version = s2.version and s1." + TOP_LEVEL
								+ " = ?"
								+ StringUtils.safe("order by name"),
						new String[] { "1" });

		List<Structure> result = allFromCursor(cursor);
		cursor.close();
		return result;
	}

	/**
	 * Returns the first latest-version row whose name equals the argument exactly, or null when
	 * none matches.
	 */
	public Structure findStructuresByName(String name) {
		Cursor cursor = getDb()
				.rawQuery("select * from "
								+ TABLE_NAME
								+ " s1, (select max(version) as version, _id as id from "
								+ TABLE_NAME
								+" group by _id) s2"
								+" where s1._id = s2.id and s1.version = s2.version and s1."
								+ NAME
								+ " = ?"
								+ StringUtils.safe("order by name"),
						new String[] { name });

		Structure structure = null;
		if (cursor.moveToFirst()) {
			structure = fromCursor(cursor);
		}
		cursor.close();
		return structure;
	}
	
	/**
	 * Takes the highest version of one id by sorting versions in descending order and limiting to
	 * one row; returns null when the id is absent.
	 */
	public Structure findStructure(Long idStruct) {
		Cursor cursor = getDb().rawQuery("select * from "+TABLE_NAME+" s1 where s1._id = ? order by version DESC LIMIT 1", new String[] { String.valueOf(idStruct) });
		if (cursor.moveToFirst()) {
			Structure structure = fromCursor(cursor);
			cursor.close();
			return structure;
		}
		cursor.close();
		return null;
	}

	
	/**
	 * Returns an open cursor that the caller owns. Both branches keep the latest top-level
	 * versions and require a permissions row matching the id, type 'structure' and is_write = 1.
	 */
	public Cursor findTopLevelStructuresCursor(String name) {

		Cursor cursor;
		if (TextUtils.isEmpty(name)) {
			cursor = getDb()
					.rawQuery(
							"select s1.* from "
									+ TABLE_NAME
									+ " s1, (select max(version) as version, _id as id from "
									+ TABLE_NAME
									+ " group by _id) s2, "
									+ "permissions"
									+ " p "
									+" where s1._id = s2.id "
									+" and s1.version = s2.version "
									+" and s1." + TOP_LEVEL + " = ? "
									+" and s1._id = p.ressource_id"
									+" and p.ressource_type = 'structure'"
									+" and p.is_write = 1 "
									+ StringUtils.safe("order by name"),
							new String[] { "1" });
		} else {

			// Trimming and turning spaces into % lets the words match in order with anything
			// between them; for example, " pump room " becomes the pattern '%pump%room%'.
			// appendEscapedSQLString wraps the pattern in quotes and doubles any single quote, and
			// that is what lets the pattern be written straight into the SQL.
			name = name.trim();
			name = name.replaceAll(" ", "%");

			StringBuilder sb = new StringBuilder();
			DatabaseUtils.appendEscapedSQLString(sb, "%" + name + "%");
			name = sb.toString();

			cursor = getDb()
					.rawQuery(
							"select s1.* from "
									+ TABLE_NAME
									+ " s1, (select max(version) as version, _id as id from "
									+ TABLE_NAME
									+ " group by _id) s2, "
									+ "permissions"
									+ " p "
									+ "where s1._id = s2.id "
									+ "and s1.version = s2.version and s1."
									+ TOP_LEVEL
									+ " = ? "
									+ "and s1._id = p.ressource_id"
									+ " and p.ressource_type = 'structure'"
									+ " and p.is_write = 1 "
									+ " AND " + NAME + " like (" + name + ") "
									+ StringUtils.safe("order by name"),
							new String[] { "1" });
		}

		return cursor;
	}

	/**
	 * Returns the highest stored version for the id, read from the single aggregate row.
	 */
	public int getMaxVersion(Long id) {
		Cursor cursor = getDb().rawQuery("select max(version) as version from "
				+ TABLE_NAME + " where _id = ?",
				new String[] { String.valueOf(id) });
		if (cursor.moveToFirst()) {
			int i = cursor.getInt(cursor.getColumnIndex("version"));
			cursor.close();
			return i;
		}
		return -1;
	}

	/**
	 * Exact lookup by (id, version); createOrUpdate relies on it to choose between update and
	 * create.
	 */
	public Structure findByIdAndVersion(Long id, int version) {
		Structure struct = null;
		Cursor cursor = getDb().rawQuery(
				"select * from " + TABLE_NAME + " where _id = ? and version = ?",
				new String[] { String.valueOf(id), String.valueOf(version) });
		if (cursor.getCount() > 0 && cursor.moveToFirst()) {
			struct = fromCursor(cursor);
		}
		cursor.close();
		return struct;
	}

	/**
	 * Returns every stored version of the id, in whatever row order SQLite yields.
	 */
	public List<Structure> findById(Long id) {
		Cursor cursor = getDb().rawQuery(
				"select * from " + TABLE_NAME + " where _id = ?",
				new String[] { String.valueOf(id) });
		List<Structure> structures = new ArrayList<Structure>(cursor.getCount());
		if (cursor.moveToFirst()) {
			do {
				structures.add(fromCursor(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return structures;
	}

	@Override
	public Structure findByPrimaryKey(Long id) {
		Structure s = StructureCache.getInstance().get(id);
		if (s == null) { 
			s = super.findByPrimaryKey(id);
			StructureCache.getInstance().put(id, s);
		}
		return s;
	}

	/**
	 * Retourne toutes les structures reliées à la structur ecourrante grâce à
	 * un champ de type relation
	 */
	public List<Structure> findRelatedStructures(String name, long id) {
		// Delegates to the cursor variant, so the results are limited to structures with a write
		// permission row.
		Cursor cursor = findRelatedStructuresCursor(name, id);
		return allFromCursor(cursor);
	}

	public List<Structure> findRelatedStructuresFull(String name, long id) {
		// Same as findRelatedStructures, but built on the variant without the permissions join.
		Cursor cursor = findRelatedStructuresFullCursor(name, id);
		return allFromCursor(cursor);
	}

	

	/**
	 * Retourne toutes les structures reliées à la structur ecourrante grâce à
	 * un champ de type relation
	 */
	public Cursor findRelatedStructuresCursor(String name, long id) {
		
		// Subquery s collects the detail_structure_id of each relation linked to field id through
		// structure_field_relations, and distinct keeps one row per structure when several
		// relations point to it. Only latest versions with a write permission row are kept,
		// ordered by name, and the cursor is returned open.
		Cursor cursor;
		
		if (TextUtils.isEmpty(name)) {
			cursor = getDb()
					.rawQuery(
							"select distinct s1.* from "
									+ StructureDAO.TABLE_NAME
									+ " s1, (select sr.detail_structure_id as id from "
									+ "structure_relations"
									+ " as sr, "
									+ "structure_field_relations"
									+ " as sfr where sr._id = sfr."
									+ "relation_id"
									+ " and sfr."
									+ "structure_field_id"
									+ " = ?) as s,  (select max(version) as version, _id as id from "
									+ TABLE_NAME
									+ " group by _id) as s2,  "
									+ "permissions as p "
									+ "where s1._id = s.id and s1._id=s2.id and s1.version = s2.version "
									+ "and s1._id = p.ressource_id"
									+ " and p.ressource_type = 'structure'"
									+ " and p.is_write = 1"
									+ " order by s1." + NAME,
							new String[] { String.valueOf(id)});
		} else {		

			// Same pattern building as in findTopLevelStructuresCursor; the field id stays a bound
			// argument while the escaped name pattern is written into the SQL.
			name = name.trim();
			name = name.replaceAll(" ", "%");
			

			StringBuilder sb = new StringBuilder();
			DatabaseUtils.appendEscapedSQLString(sb, "%" + name + "%");
			name = sb.toString();

			cursor = getDb()
					.rawQuery(
							"select distinct s1.* from "
									+ StructureDAO.TABLE_NAME
									+ " s1, (select sr.detail_structure_id as id from "
									+ "structure_relations"
									+ " as sr, "
									+ "structure_field_relations"
									+ " as sfr where sr._id = sfr."
									+ "relation_id"
									+ " and sfr."
									+ "structure_field_id"
									+ " = ?) as s,  (select max(version) as version, _id as id from "
									+ TABLE_NAME 
									+ " group by _id) as s2, "
									+ "permissions as p "
									+ "where s1._id = s.id and s1._id=s2.id and s1.version = s2.version "
									+ "and s1._id = p.ressource_id"
									+ " and p.ressource_type = 'structure'"
									+ " and p.is_write = 1"
									
									+ " AND "
									+ NAME
									+ " like ("
									+ name
									+ ") "
									+ " order by s1." + NAME,
							new String[] { String.valueOf(id)});

		}

		return cursor;

	}

	/**
	 * Retourne toutes les structures reliées à la structur ecourrante grâce à
	 * un champ de type relation
	 */
	public Cursor findRelatedStructuresFullCursor(String name, long id) {
		
		// Same relation query as findRelatedStructuresCursor but without the permissions join, so
		// related structures that lack a write permission row are included.
		Cursor cursor;
		
		if (TextUtils.isEmpty(name)) {
			cursor = getDb()
					.rawQuery(
							"select distinct s1.* from "
									+ StructureDAO.TABLE_NAME
									+ " s1, (select sr.detail_structure_id as id from "
									+ "structure_relations"
									+ " as sr, "
									+ "structure_field_relations"
									+ " as sfr where sr._id = sfr."
									+ "relation_id"
									+ " and sfr."
									+ "structure_field_id"
									+ " = ?) as s,  (select max(version) as version, _id as id from "
									+ TABLE_NAME
									+ " group by _id) as s2 "
									+ "where s1._id = s.id and s1._id=s2.id and s1.version = s2.version "
									+ " order by s1." + NAME,
							new String[] { String.valueOf(id) });
		} else {

			name = name.trim();
			name = name.replaceAll(" ", "%");

			StringBuilder sb = new StringBuilder();
			DatabaseUtils.appendEscapedSQLString(sb, "%" + name + "%");
			name = sb.toString();

			cursor = getDb()
					.rawQuery(
							"select distinct s1.* from "
									+ StructureDAO.TABLE_NAME
									+ " s1, (select sr.detail_structure_id as id from "
									+ "structure_relations"
									+ " as sr, "
									+ "structure_field_relations"
									+ " as sfr where sr._id = sfr."
									+ "relation_id"
									+ " and sfr."
									+ "structure_field_id"
									+ " = ?) as s,  (select max(version) as version, _id as id from "
									+ TABLE_NAME 
									+ " group by _id) as s2 "
									+ "where s1._id = s.id and s1._id=s2.id and s1.version = s2.version " + " AND "
									+ NAME + " like (" + name + ") "
									+ " order by s1." + NAME,
							new String[] { String.valueOf(id) });

		}

		return cursor;

	}

	/**
	 * Latest version of every structure, with no permission or top-level filter; null selection
	 * arguments are enough because the SQL has no placeholders.
	 */
	public List<Structure> findAllStructures() {
		Cursor cursor = getDb()
				.rawQuery(
						"select * from " + TABLE_NAME
								+ " s1, (select max(version) as version, _id as id from "+ TABLE_NAME
								+" group by _id) s2"
								+" where s1._id = s2.id and s1.version = s2.version "
								+ StringUtils.safe("order by name"),
						null);

		List<Structure> result = allFromCursor(cursor);
		cursor.close();
		return result;
	}

	@Override
	public void createOrUpdate(Structure obj) throws DAOException {
		if (obj != null) {
			Structure other = this.findByIdAndVersion(obj.getId(),
					obj.getVersion());
			if (other != null) {
				this.update(obj);
			} else {
				this.create(obj);
			}
		
			StructureCache.getInstance().put(obj.getId(), obj);
		}
	}
	
	
	
	/**
	 * Reads all rows of findSearchableAsCursor without the top-level restriction into a list, and
	 * closes the cursor in finally even if reading fails.
	 */
	public List<Structure> findSearchable(String searchFragment){
		List<Structure> allResult = new ArrayList<Structure>();
		Cursor cursor = null;
		try {
			cursor = this.findSearchableAsCursor(searchFragment, false);
			if (cursor.moveToFirst()) {
				do {
					allResult.add(fromCursor(cursor));
				} while (cursor.moveToNext());
			}
		}
		finally {
			if (cursor != null) cursor.close();
		}
		return allResult;
	}
	
	/**
	 * When topLevelPartialSearch is true, rows must also be top level. The searchable flag is
	 * bound as "1", and with an empty fragment search stays empty, so no name filter is added. The
	 * cursor is returned open.
	 */
	public Cursor findSearchableAsCursor(String searchFragment, boolean topLevelPartialSearch){
		
		String search = "";
		
		if (!TextUtils.isEmpty(searchFragment)) {

			searchFragment = searchFragment.trim();
			searchFragment = searchFragment.replaceAll(" ", "%");

			StringBuilder sb = new StringBuilder();
			DatabaseUtils.appendEscapedSQLString(sb, "%" + searchFragment + "%");
			search = " AND " + NAME + " like (" + sb.toString() + ") ";
			
		}
		
		Cursor cursor = getDb().rawQuery("select"+" "
				+ "s1.* from "
				+ TABLE_NAME
				+" s1, (select max(version) as version, _id as id from "
				+ TABLE_NAME
				+ " group by _id) s2, "
				+ "permissions"
				+ " p"
				+" where s1._id = s2.id "
				+" and s1.version = s2.version"
				+ ((topLevelPartialSearch)? " and s1."+TOP_LEVEL+" = 1": "")
				+" and s1."+ SEARCHABLE + " = ?"
				+" and s1._id = p.ressource_id"
				+" and p.ressource_type = 'structure'"
				+" and p.is_write = 1 "
				
				+  search
				+ StringUtils.safe("order by name"),
				new String[] { "1" });
		
		return cursor;
		
	}

	
	/**
	 * Narrows the results to the given sub-structure ids, with one placeholder per id. The ids
	 * array is the whole argument list, which is why the searchable and top-level values are
	 * written into the SQL as literals instead of being bound. Each element must have a non-null
	 * id, or toString throws.
	 */
	public Cursor areSearchables(String searchFragment, List<Structure> subStructure){
		
		String[] subStructureIds = new String[subStructure.size()];
		
		for(int i = 0 ; i < subStructure.size() ; i++){
			subStructureIds[i] = subStructure.get(i).getId().toString();
		}
		
		String search = "";
		
		if (!TextUtils.isEmpty(searchFragment)) {

			searchFragment = searchFragment.trim();
			searchFragment = searchFragment.replaceAll(" ", "%");

			StringBuilder sb = new StringBuilder();
			DatabaseUtils.appendEscapedSQLString(sb, "%" + searchFragment + "%");
			search = " AND " + NAME + " like (" + sb.toString() + ") ";
			
		}
		
		Cursor cursor = getDb().rawQuery(
				
				"select"+" "
				+ "s1.* from "
				+ TABLE_NAME
				+" s1, (select max(version) as version, _id as id from "
				+ TABLE_NAME
				+ " group by _id) s2, "
				+ "permissions"
				+ " p"
				+" where s1._id = s2.id "
				+" and s1.version = s2.version"
				+" and s1."+TOP_LEVEL+" = 1"
				+" and s1._id IN ("+ DatabaseHelper.makePlaceholders(subStructureIds.length) +")"
				+" and s1."+ SEARCHABLE + " = 1"
				+" and s1._id = p.ressource_id"
				+" and p.ressource_type = 'structure'"
				+" and p.is_write = 1 "
				
				+  search
				+ StringUtils.safe("order by name"),
								
				subStructureIds);		
		
		return cursor;
		
	}
	
	/**
	 * Cache des structures par identifiant
	 */
	private static class StructureCache {

		/**
		 * Created lazily on first use; clearInstance sets it to null, so the next getInstance call
		 * starts with an empty map.
		 */
		private static StructureCache instance;

		/**
		 * Maps a structure id to the last Structure put for it, with one entry per id whatever its
		 * version.
		 */
		private HashMap<Long, Structure> cache = new HashMap<Long, Structure>();

		public static StructureCache getInstance() {
			if (instance == null)
				instance = new StructureCache();
			return instance;
		}

		public static void clearInstance() {
			if (instance != null) {
				instance.clear();
				instance = null;
			}
		}

		/**
		 * The map is set to null here. This is called only from clearInstance, just before the
		 * instance is dropped, so getInstance never hands out the emptied object.
		 */
		private void clear() {
			cache.clear();
			cache = null;
		}

		public Structure get(Long id) {
			return cache.get(id);
		}

		public void put(Long id, Structure struc) {
			cache.put(id, struc);
		}

		public void remove(Long id) {
			cache.remove(id);
		}
	}
}
