/*
 * Singleton DAO that stores the model Context, written with its full name to keep it apart from
 * android.content.Context. Each row holds only an autoincrement id and the document id as text.
 */
package elvotia.com.core.dao;

import android.content.ContentValues;
import android.database.Cursor;

import elvotia.com.core.util.CursorUtils;

public class ContextDAO extends BaseDAO<elvotia.com.core.model.Context> {

	public final static String	TABLE_NAME							= "context";

	public static final String	DOCUMENT_ID							= "document_id";

	public final static String	CREATE_SQL							= "create table " + TABLE_NAME + " ("
			+ "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ DOCUMENT_ID + " TEXT" +
			");";

	private static final ContextDAO	instance	= new ContextDAO();

	private ContextDAO() {

	}

	public static ContextDAO getInstance() {
		return instance;
	}

	@Override
	public elvotia.com.core.model.Context fromCursor(Cursor c) {
		elvotia.com.core.model.Context ctx = new elvotia.com.core.model.Context();
		ctx.setId(CursorUtils.extractLongOrNull(c, "_id"));
		ctx.setDocumentId(CursorUtils.extractStringOrNull(c, DOCUMENT_ID));
		return ctx;
	}


	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public ContentValues values(elvotia.com.core.model.Context ctx) {
		ContentValues values = new ContentValues();
		values.put(DOCUMENT_ID, ctx.getDocumentId());
		// When the id is null, SQLite assigns one to the INTEGER PRIMARY KEY on insert.
		values.put("_id", ctx.getId());
		return values;

	}


}
