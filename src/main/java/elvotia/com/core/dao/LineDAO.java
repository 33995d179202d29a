/*
 * Stores one value per document and structure field in the lines table, and maps those rows to
 * Line objects and back. Finders select lines by document, by document and field, or by page
 * through a join on structure_fields. For image, attached-file and signature fields the value
 * holds file paths, so delete(Line) removes those files before the row. delete(Long) and deleteAll
 * both go through delete(Line), so the files are removed along with the rows, while logo fields
 * clear logos through LogoDAO. A single instance is shared through getInstance.
 */
package elvotia.com.core.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import elvotia.com.core.model.Line;
import elvotia.com.core.model.StructureField;
import elvotia.com.core.util.CursorUtils;
import elvotia.com.core.util.FileHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class LineDAO extends BaseDAO<Line> {

    public static final String TABLE_NAME = "lines";

    public static final String CREATE_SQL = "create table " + TABLE_NAME + " (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "document_id INTEGER, " +
            "structure_field_id INTEGER, " +
            "value TEXT, " +
            "label TEXT," +
            "default_value TEXT," +
            "initial_value TEXT" +
            ");";

    /**
     * default_value is already in CREATE_SQL, so this applies only to a table created without it.
     */
    public static final String ADD_DEFAULT_VALUE_COLUMN = "ALTER TABLE " + TABLE_NAME
            + " ADD COLUMN default_value TEXT";

    public static final String CREATE_INDEX_ON_DOCUMENT_ID = createIndexSql(
            TABLE_NAME,
            "document_id");

    public static final String CREATE_INDEX_ON_VALUE = createIndexSql(
            TABLE_NAME,
            "value");

    public static final String CREATE_INDEX_ON_STRUCTURE_FIELD_ID = createIndexSql(
            TABLE_NAME,
            "structure_field_id");

    /**
     * One index over structure_field_id and document_id together, serving lookups that filter on
     * both, such as findByDocumentIdAndFieldId.
     */
    public static final String CREATE_INDEX_ON_SF_AND_DOC = createIndexSql(
            TABLE_NAME,
            "structure_field_id",
            "document_id");

    private static final LineDAO lineInstance = new LineDAO();

    public static LineDAO getInstance() {
        return lineInstance;
    }

    private LineDAO() {
    }

    @Override
    public Line fromCursor(Cursor cursor) {
        Line line = new Line();

        line.setId(CursorUtils.extractLongOrNull(cursor, "_id"));
        line.setDocumentId(CursorUtils.extractLongOrNull(cursor, "document_id"));
        line.setStructureFieldId(CursorUtils.extractLongOrNull(cursor, "structure_field_id"));
        line.setValue(cursor.getString(cursor.getColumnIndex("value")));
        line.setLabel(cursor.getString(cursor.getColumnIndex("label")));
        line.setInitialValue(cursor.getString(cursor.getColumnIndex("initial_value")));
        line.setDefaultValue(cursor.getString(cursor.getColumnIndex("default_value")));
        return line;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ContentValues values(Line data) {
        ContentValues values = new ContentValues();
        values.put("_id", data.getId());
        values.put("document_id", data.getDocumentId());
        values.put("structure_field_id", data.getStructureFieldId());
        values.put("value", data.getValue());
        values.put("initial_value", data.getInitialValue());
        values.put("label", data.getLabel());
        values.put("default_value", data.getDefaultValue());
        return values;
    }

    /**
     * The inner join keeps only lines whose field exists, is active and sits on pageNumber,
     * ordered by the field's position. The argument array follows the placeholder order: page
     * first, then document.
     */
    public List<Line> findLinesOnPage(Long documentId, int pageNumber) {
        String sql = "select l.* from " + TABLE_NAME + " l" +
                " join structure_fields sf on l.structure_field_id = sf._id" +
                " where sf.active = 1 and sf.page_number = ? and l.document_id = ?" +
                " order by sf.position";

        SQLiteDatabase db = getDb();
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(pageNumber), documentId.toString()});
        List<Line> lines = new ArrayList<>(cursor.getCount());

        if (cursor.moveToFirst()) {
            do {
                lines.add(fromCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return lines;
    }

    /**
     * Returns every line of the document in cursor order; the cursor is closed in finally, even
     * when the query throws.
     */
    public ArrayList<Line> findByDocumentId(Long input) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = getDb();
            cursor = db.rawQuery("select * from " + TABLE_NAME + " where " + "document_id" + "=?", new String[]{String.valueOf(input)});
            ArrayList<Line> listResult = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    listResult.add(fromCursor(cursor));
                } while (cursor.moveToNext());
            }
            return listResult;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public Line findByDocumentIdAndFieldId(Long documentId, Long structureFieldId) {
        SQLiteDatabase db = getDb();
        String sql = "select * from "
                + TABLE_NAME
                + " where "
                + "document_id" + "= ? AND "
                + "structure_field_id" + "= ?";

        Cursor cursor = db.rawQuery(
                sql,
                new String[]{String.valueOf(documentId), String.valueOf(structureFieldId)});

        Line line = null;
        if (cursor.moveToFirst()) {
            line = fromCursor(cursor);
        }
        cursor.close();

        return line;
    }

    /**
     * Returns the same rows as findByDocumentId but drops lines whose structure field has no row,
     * checked with one StructureFieldDAO lookup per line.
     */
    public ArrayList<Line> findSendableByDocumentId(Long input) throws DAOException {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = getDb();
            cursor = db.rawQuery("select * from " + TABLE_NAME + " where " + "document_id" + "=?", new String[]{String.valueOf(input)});
            ArrayList<Line> listResult = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    Line line = this.fromCursor(cursor);
                    if (StructureFieldDAO.getInstance().findByPrimaryKey(line.getStructureFieldId()) != null) {
                        listResult.add(line);
                    }
                } while (cursor.moveToNext());
            }
            return listResult;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The subquery restricts results to fields of type image, whose value is a JSON array of
     * objects each carrying a filepath. A value that fails to parse is logged and skipped, and
     * paths already added from its earlier entries are kept; optString does not throw when an
     * object lacks filepath.
     */
    public List<String> findImagePathsByDocumentId(Long documentId) {
        SQLiteDatabase db = getDb();

        String sql = "SELECT value FROM " + TABLE_NAME
                + " WHERE " + "document_id" + "= ?"
                + " AND " + "structure_field_id"
                + " IN (SELECT " + "_id"
                + " FROM " + "structure_fields"
                + " WHERE type = 'image')";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(documentId)});
        List<String> result = new ArrayList<>();

        String imagesValue;
        if (cursor.moveToFirst()) {
            do {
                int valueIdx = cursor.getColumnIndex("value");
                imagesValue = cursor.getString(valueIdx);
                try {
                    JSONArray imagesArray = new JSONArray(imagesValue);
                    for (int i = 0; i < imagesArray.length(); i++) {
                        JSONObject imagesObj = imagesArray.getJSONObject(i);
                        result.add(imagesObj.optString("filepath"));
                    }
                } catch (JSONException e) {
                    Timber.d("JSONException", e, documentId);
                }
            } while (cursor.moveToNext());
        }

        cursor.close();
        return result;
    }

    /**
     * Cleanup depends on the field type: image values are arrays of objects with a filepath,
     * attached-file values are arrays of plain path strings, and a signature value is itself the
     * path. Logo fields remove every logo of the structure field through LogoDAO, not just this
     * line's. Nothing is cleaned up when the field row or the value is missing.
     */
    public int delete(Line data) {
        StructureField field = StructureFieldDAO.getInstance().findByPrimaryKey(data.getStructureFieldId());
        JSONArray valueImages = null;
        if ((field != null) && (data.getValue() != null)) {
            try {
                if (field.isImageType()) {
                    valueImages = new JSONArray(data.getValue());
                    for (int i = 0; i < valueImages.length(); i++) {
                        JSONObject obj = valueImages.getJSONObject(i);
                        String filepath = (String) obj.get("filepath");
                        FileHelper.deleteFile(filepath);
                    }
                } else if (field.isAttachedFile()) {
                    valueImages = new JSONArray(data.getValue());
                    for (int i = 0; i < valueImages.length(); i++) {
                        String filepath = (String) valueImages.get(i);
                        FileHelper.deleteFile(filepath);
                    }
                } else if (field.isSignatureType()) {
                    FileHelper.deleteFile(data.getValue());
                } else if (field.isLogoType()) {
                    LogoDAO.getInstance().deleteByStructureFieldId(field.getId());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The row is deleted even when parsing failed, since the JSONException is caught above;
        // files removed before the failure stay removed. This calls BaseDAO's delete(Long), not
        // the override below, so the two do not recurse.
        return super.delete(data.getId());
    }

    @Override
    public int delete(Long id) {
        Line line = findByPrimaryKey(id);
        return line == null ? 0 : delete(line);
    }

    @Override
    public int deleteAll() {
        List<Line> lines = findAll();
        int deletedLines = 0;
        for (Line l : lines) {
            deletedLines += delete(l);
        }
        return deletedLines;
    }
}
