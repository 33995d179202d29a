/*
 * Stores Support rows grouped by master id and sf_id and ordered by a level number. Each row
 * points to an image path, a tiles directory and a uuid. Conversion follows the same singleton
 * pattern as the other DAOs. getNextLevel gives the level after the highest stored one for a
 * master and sf_id pair, and getBySfAndMaster lists that pair in level order. duplicate copies a
 * row's image, builds tiles for the copy and inserts a new row for it.
 */
package elvotia.com.core.dao;

import android.content.ContentValues;
import android.database.Cursor;

import elvotia.com.core.model.Support;
import elvotia.com.core.util.CursorUtils;
import elvotia.com.core.util.IOUtils;
import elvotia.com.core.util.ImageUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class SupportDAO extends BaseDAO<Support> {

    public static final String TABLE_NAME = "support";
    public static final String MASTER_ID = "master_id";
    public static final String SOURCE = "source";
    public static final String LEVEL = "level";
    public static final String SF_ID = "sf_id";
    public static final String TILES = "tiles";
    public static final String UUID = "uuid";
    public static final String NAME = "name";
    public static final String SOURCE_SERVER_ID = "source_server_id";

    /**
     * No unique constraint covers master_id, sf_id and level, so the same level can occur twice
     * for one pair.
     */
    public static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            SF_ID + " INTEGER, " +
            MASTER_ID + " INTEGER, " +
            LEVEL + " INTEGER, " +
            NAME + " TEXT, " +
            SOURCE + " TEXT, " +
            SOURCE_SERVER_ID + " TEXT, " +
            UUID + " TEXT, " +
            TILES + " TEXT" +
            ");";

    private static final SupportDAO INSTANCE = new SupportDAO();

    private SupportDAO() {}

    public static SupportDAO getInstance() {
        return INSTANCE;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public Support fromCursor(final Cursor c) {
        final Support support = new Support();
        support.setId(CursorUtils.extractLongOrNull(c, "_id"));
        support.setImgSource(CursorUtils.extractStringOrNull(c, SOURCE));
        support.setLevel(CursorUtils.extractIntOrZero(c, LEVEL));
        support.setName(CursorUtils.extractStringOrNull(c, NAME));
        support.setSfId(CursorUtils.extractLongOrNull(c, SF_ID));
        support.setMasterId(CursorUtils.extractLongOrNull(c, MASTER_ID));
        support.setTilesSource(CursorUtils.extractStringOrNull(c, TILES));
        support.setUuid(CursorUtils.extractStringOrNull(c, UUID));
        support.setImgSourceServerId(CursorUtils.extractStringOrNull(c, SOURCE_SERVER_ID));
        return support;
    }

    @Override
    public ContentValues values(final Support object){
        final ContentValues values = new ContentValues();
        values.put("_id", object.getId());
        values.put(SOURCE, object.getImgSource());
        values.put(LEVEL, object.getLevel());
        values.put(NAME, object.getName());
        values.put(SF_ID, object.getSfId());
        values.put(MASTER_ID, object.getMasterId());
        values.put(TILES, object.getTilesSource());
        values.put(UUID, object.getUuid());
        values.put(SOURCE_SERVER_ID, object.getImgSourceServerId());
        return values;
    }

    /**
     * Rows come back in ascending level order. The projection leaves out source_server_id.
     */
    public List<Support> getBySfAndMaster(final long masterId, final long sfID){
        final Cursor c = getDb().query(TABLE_NAME, new String[]{"_id", SOURCE, LEVEL, NAME, SF_ID, MASTER_ID, TILES, UUID}, MASTER_ID +" = ? AND " + SF_ID + " = ?", new String[]{String.valueOf(masterId),String.valueOf(sfID)}, null, null, LEVEL);
        final List<Support> list = new ArrayList<>();
        if(c.moveToFirst()){
            do{
                list.add(fromCursor(c));
            }while(c.moveToNext());
        }
        c.close();
        return list;
    }

    /**
     * getCount checks for any row before moveToNext steps from before-first onto the first row. If
     * a level is duplicated, only one row is returned.
     */
    public Support getBySfLevelAndMaster(final long masterId, final long sfID, final int level){
        Support support = null;
        final Cursor c = getDb().query(TABLE_NAME, new String[]{"_id", SOURCE, LEVEL, NAME, SF_ID, MASTER_ID, TILES, UUID}, MASTER_ID +" = ? AND " + SF_ID + " = ? AND " + LEVEL + " = ?", new String[]{String.valueOf(masterId),String.valueOf(sfID), String.valueOf(level)}, null, null, null);
        if(c.getCount()>0){
            c.moveToNext();
            support = fromCursor(c);
        }
        c.close();
        return support;
    }

    /**
     * MAX always yields exactly one row, so moveToFirst succeeds even when nothing matches. With
     * levels 0, 1 and 2 stored, the result is 3.
     */
    public int getNextLevel(final long masterId, final long sfID){
        final String query = "SELECT MAX(level) FROM " + TABLE_NAME + " WHERE " + MASTER_ID+ " = ? AND " + SF_ID + " = ?;";
        final Cursor cursor = getDb().rawQuery(query, new String[]{String.valueOf(masterId), String.valueOf(sfID)});
        final int nextLevel = cursor.moveToFirst() ? cursor.getInt(0) + 1 : 0;
        cursor.close();
        return nextLevel;
    }

    /**
     * The local UUID hides the column-name constant inside this method. The image is copied to the
     * temporary tile path. If the copy fails, the method returns null and inserts nothing.
     */
    public Support duplicate(final Support support){
        final String UUID = java.util.UUID.randomUUID().toString();

        final File newImg = new File(IOUtils.getTmpSourceTile());
        try {
            FileUtils.copyFile(new File(support.getImgSource()), newImg);
        } catch (IOException e) {
            // A failed copy is printed and no copy is made.
            e.printStackTrace();
            return null;
        }

        // The generated tile file's path becomes the new image source, and the tiles directory is
        // named after the new uuid.
        final File file = ImageUtils.generateTiles(UUID, newImg.getAbsolutePath());

        Support newSupport = new Support();
        newSupport.setUuid(UUID);
        newSupport.setTilesSource(IOUtils.getTilesFilesDir() + File.separator + UUID);
        newSupport.setImgSource(file.getPath());
        // Only level and name carry over from the source. sf_id, master_id and the server id are
        // not set on the row that create stores.
        newSupport.setLevel(support.getLevel());
        newSupport.setName(support.getName());
        SupportDAO.getInstance().create(newSupport);

        return newSupport;
    }
}
