/*
 * Stores form lines in the "lines" table. Each line holds a document id, a structure field id, a
 * text value, a label, a default value and an initial value. A single eager instance maps rows
 * with values() and fromCursor(). Every delete path ends in delete(Line): it looks up the line's
 * structure field and removes what the value refers to (image or attached files, a signature file,
 * or the field's logo rows), then removes the row through the base class. The queries select lines
 * by document, by page through a join on structure_fields, or only lines whose structure field
 * still exists.
 */
package com.elvotia.core.data.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.elvotia.core.common.helpers.FileHelper;
import com.elvotia.core.data.CursorUtils;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.data.model.StructureField;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import timber.log.Timber;

public class LineDAO extends BaseDAO<Line> {

	/**
	 * These constants come before the name constants they concatenate. That works because those
	 * names are compile-time constant strings, which the compiler inlines, so no forward-reference
	 * null can occur.
	 */
	public static final String CREATE_SQL = "create table " + LineDAO.TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, document_id INTEGER, structure_field_id INTEGER, value TEXT, label TEXT," + LineDAO.DEFAULT_VALUE_COLUMN + " TEXT," + LineDAO.INITIAL_VALUE_COLUMN + " TEXT);";
	public static final String CREATE_INDEX_ON_DOCUMENT_ID = createIndexSql(LineDAO.TABLE_NAME, LineDAO.DOCUMENT_ID_COLUMN);
	public static final String CREATE_INDEX_ON_VALUE = createIndexSql(LineDAO.TABLE_NAME, LineDAO.VALUE_COLUMN);

	public static final String CREATE_INDEX_ON_STRUCTURE_FIELD_ID = createIndexSql(LineDAO.TABLE_NAME, LineDAO.STRUCTURE_FIELD_ID_COLUMN);
	public static final String CREATE_INDEX_ON_SF_AND_DOC = createIndexSql(LineDAO.TABLE_NAME, LineDAO.STRUCTURE_FIELD_ID_COLUMN, LineDAO.DOCUMENT_ID_COLUMN);

	public static final String TABLE_NAME = "lines";
	public static final String VALUE_COLUMN = "value";
	public static final String LABEL_COLUMN = "label";
	public static final String DOCUMENT_ID_COLUMN = "document_id";
	public static final String STRUCTURE_FIELD_ID_COLUMN = "structure_field_id";
	public static final String DEFAULT_VALUE_COLUMN = "default_value";
	/**
	 * CREATE_SQL already includes default_value, so this statement is for tables created without
	 * it. SQLite rejects it with a duplicate-column error if the column already exists.
	 */
	public static final String ADD_DEFAULT_VALUE_COLUMN = "ALTER TABLE " + LineDAO.TABLE_NAME + " ADD COLUMN " + LineDAO.DEFAULT_VALUE_COLUMN + " TEXT";
	public static final String INITIAL_VALUE_COLUMN = "initial_value";

	private static final LineDAO instance = new LineDAO();

	private LineDAO() {
	}

	public static LineDAO getInstance() {
		return LineDAO.instance;
	}

	/**
	 * Rows are deleted one by one rather than with a single statement, so that each line gets its
	 * file cleanup. The return value is the sum of the per-row counts from delete(Line).
	 */
	@Override
	public int deleteAll() {
		final List<Line> lines = getInstance().findAll();
		int deletedRows = 0;
		for(final Line line : lines){
			deletedRows += delete(line);
		}
		return deletedRows;
	}

	/**
	 * Cleanup is skipped when the field is missing or the value is null. For example, an image
	 * value of [{"filepath":"a.jpg"},{"filepath":"b.jpg"}] removes both files before the row. A
	 * JSONException, such as an object without "filepath", is only logged, and files already
	 * removed stay removed. The logo branch removes every logo of the structure field, not just
	 * one.
	 */
	public int delete(final Line line) {
		try {
			final StructureField structureField = StructureFieldDAO.getInstance().findByPrimaryKey(line.getStructureFieldId());
			if(structureField != null && line.getValue() != null) {
				if(structureField.isImageType()) {
					final JSONArray imageArray = new JSONArray(line.getValue());
					for (int index = 0; index < imageArray.length(); ++index) {
						FileHelper.deleteFile((String) imageArray.getJSONObject(index).get("filepath"));
					}
				} else if(structureField.isAttachedFile()) {
					final JSONArray attachedFiles = new JSONArray(line.getValue());
					for (int index = 0; index < attachedFiles.length(); ++index) {
						FileHelper.deleteFile((String) attachedFiles.get(index));
					}
				} else if(structureField.isSignatureType()) {
					FileHelper.deleteFile(line.getValue());
				} else if(structureField.isLogoType()) {
					LogoDAO.getInstance().deleteByStructureFieldId(structureField.getId());
				}
			}
		} catch (JSONException e) {
			Timber.i(e);
		}
		// The base-class delete by id is called here. Calling the overridden delete(Long) would
		// reload the line and come back into this method.
		return super.delete(line.getId());
	}

	public List<Line> findByDocumentId(final Long documentId){
		return queryList("SELECT * FROM " + getTableName() + " WHERE " + DOCUMENT_ID_COLUMN + " = ?", String.valueOf(documentId));
	}

	public Line findByDocumentIdAndFieldId(final Long documentId, final Long structureFieldId) {
		Line line = null;
		Cursor cursor = null;
		final String sql = "SELECT * FROM " + LineDAO.TABLE_NAME + " WHERE " + LineDAO.DOCUMENT_ID_COLUMN + " = ? AND " + LineDAO.STRUCTURE_FIELD_ID_COLUMN + " = ?";
		final String[] queryParams = {String.valueOf(documentId), String.valueOf(structureFieldId)};
		cursor = getDb().rawQuery(sql, queryParams);
		if (cursor.moveToFirst()) {
			line = fromCursor(cursor);
		}
		cursor.close();
		return line;
	}

	public List<Line> findLinesOnPage(final Long documentId, final int pageNumber) {
		// The inner join drops lines whose structure field no longer exists, and the rows come
		// back in the field's position order. documentId.toString() means a null documentId throws
		// NullPointerException.
		final String sql = "SELECT l.* FROM " + LineDAO.TABLE_NAME + " l JOIN structure_fields sf ON l." + LineDAO.STRUCTURE_FIELD_ID_COLUMN + " = sf._id WHERE sf.page_number = ? AND l." + LineDAO.DOCUMENT_ID_COLUMN + " = ? ORDER BY sf.position";
		return this.queryList(sql, String.valueOf(pageNumber), documentId.toString());
	}

	/**
	 * The IN subquery keeps only lines whose structure_field_id matches an existing structure
	 * field. A line with a null field id never matches IN, so it is excluded too.
	 */
	public List<Line> findSendableByDocumentId(final Long documentId) {
		final String sql =
			"SELECT * FROM " + LineDAO.TABLE_NAME +
			" WHERE " + LineDAO.DOCUMENT_ID_COLUMN + " = ?" +
			" AND " + LineDAO.STRUCTURE_FIELD_ID_COLUMN + " IN (" +
			"SELECT _id FROM structure_fields)";
		return queryList(sql, String.valueOf(documentId));
	}

	@Override
	public int delete(final Long id) {
		final Line line = findByPrimaryKey(id);
		if (line == null) {
			return 0;
		}
		return delete(line);
	}

	/**
	 * Only lines whose field type is 'image' are read. Each value is parsed as an array of
	 * objects, and optString adds "" for an object without "filepath". A value that fails to parse
	 * is logged and skipped, but any paths already taken from it stay in the result.
	 */
	public List<String> findImagePathsByDocumentId(final Long documentId){
		final String sql = "SELECT value FROM " + getTableName() + " WHERE " + DOCUMENT_ID_COLUMN + "= ? AND "+ STRUCTURE_FIELD_ID_COLUMN +" IN (SELECT _id FROM structure_fields WHERE type = 'image')";
		final Cursor cursor = getDb().rawQuery(sql, new String[]{String.valueOf(documentId)});
		final List<String> images = new ArrayList<>();
		if(cursor.moveToFirst()) {
			do {
				final String value = cursor.getString(cursor.getColumnIndex(LineDAO.VALUE_COLUMN));
				try {
					final JSONArray array = new JSONArray(value);
					for (int i = 0; i < array.length(); ++i) {
						images.add(array.getJSONObject(i).optString("filepath"));
					}
				} catch (JSONException e) {
					Timber.d(e, "JSONException while findImagePathsByDocumentId");
				}
			} while(cursor.moveToNext());
		}
		cursor.close();
		return images;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public ContentValues values(final Line item) {
		final ContentValues values = new ContentValues();
		values.put("_id", item.getId());
		values.put(LineDAO.DOCUMENT_ID_COLUMN, item.getDocumentId());
		values.put(LineDAO.STRUCTURE_FIELD_ID_COLUMN, item.getStructureFieldId());
		values.put(LineDAO.VALUE_COLUMN, item.getValue());
		values.put(LineDAO.INITIAL_VALUE_COLUMN, item.getInitialValue());
		values.put(LineDAO.LABEL_COLUMN, item.getLabel());
		values.put(LineDAO.DEFAULT_VALUE_COLUMN, item.getDefaultValue());
		return values;
	}

	@Override
	public Line fromCursor(final Cursor cursor) {
		// Every column is read by name, so the cursor must contain all of them; a SELECT * or l.*
		// result does.
		final Line line = new Line( CursorUtils.extractLongOrNull(cursor, LineDAO.DOCUMENT_ID_COLUMN), CursorUtils.extractLongOrNull(cursor, LineDAO.STRUCTURE_FIELD_ID_COLUMN ));
		line.setId(CursorUtils.extractLongOrNull(cursor, "_id"));
		line.setValue(cursor.getString(cursor.getColumnIndex(LineDAO.VALUE_COLUMN)));
		line.setLabel(cursor.getString(cursor.getColumnIndex(LineDAO.LABEL_COLUMN)));
		line.setInitialValue(cursor.getString(cursor.getColumnIndex(LineDAO.INITIAL_VALUE_COLUMN)));
		line.setDefaultValue(cursor.getString(cursor.getColumnIndex(LineDAO.DEFAULT_VALUE_COLUMN)));
		return line;
	}
}
