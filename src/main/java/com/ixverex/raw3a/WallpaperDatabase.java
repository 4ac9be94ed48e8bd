/*
 * Stores wallpaper history, categories and favourites in a local SQLite database through
 * SQLiteOpenHelper. History rows record a wallpaper group with an action code and a gender tag.
 * Category rows carry a subscription flag and two colours, and favourite rows get a creation
 * timestamp. Most methods open the database, run one insert, update, delete or query, and close it
 * again, while the two cursor methods leave the database open for the caller. Gender counts taken
 * over the history feed isMaleDominant and getMaxGenderPercent, and the nested DatabaseManager
 * keeps one writable connection open between its open and close calls.
 */
package com.ixverex.raw3a;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixverex.raw3a.model.Category;
import com.ixverex.raw3a.model.DatedWallpaper;
import com.ixverex.raw3a.model.WallpaperGroup;

import java.util.ArrayList;
import java.util.List;

public class WallpaperDatabase extends SQLiteOpenHelper {

    /**
     * No file is opened here. The first getWritableDatabase or getReadableDatabase call creates it
     * through onCreate, or runs onUpgrade when the stored version is lower.
     */
    public WallpaperDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    private static final String DATABASE_NAME = "MaterialWallpaper";
    /**
     * Raising this number makes onUpgrade run on the next open, which wipes the history and
     * category rows.
     */
    private static final int DATABASE_VERSION = 12;

    private static final String HISTORY_TABLE_NAME = "HistoryTable";
    private static final String KEY_CATEGORY = "catid";
    private static final String KEY_COUNT = "downloadcount";
    private static final String FLD_GENDER = "estgender";
    private static final String FLD_FILE = "filename";
    private static final String KEY_ID = "id";
    private static final String KEY_ACTION = "action";
    private static final String KEY_DATE = "date";

    /**
     * Several category and favourite keys reuse the history constants' column names ("filename",
     * "estgender", "id", "downloadcount", "catid", "date"). Changing one shared constant renames
     * that column in every table using it.
     */
    private static final String CATEGORY_TABLE_NAME = "CategoryTable";
    private static final String KEY_IMAGE_COUNT = "imagecount";
    private static final String KEY_CATEGORY_IMAGE = "filename";
    private static final String KEY_CATEGORY_NAME = "name";
    private static final String KEY_GENDER = "estgender";
    private static final String KEY_NEW_IMAGES = "newimages";
    private static final String KEY_SUBSCRIBED = "subscribed";
    private static final String KEY_CATEGORY_COLOUR = "catcolour";
    private static final String KEY_CONTRAST_COLOUR = "contrastcolour";
    private static final String KEY_CATEGORY_ID = KEY_ID;

    private static final String FAVOURITE_TABLE_NAME = "FavouriteTable";
    private static final String KEY_FAVOURITE_DATE = KEY_DATE;
    private static final String KEY_FAVOURITE_FILE = FLD_FILE;
    private static final String KEY_FAVOURITE_FILE_COUNT = KEY_COUNT;
    private static final String KEY_FAVOURITE_CATEGORY_ID = KEY_CATEGORY;
    private static final String KEY_FAVOURITE_ID = KEY_ID;

    /**
     * The id is the primary key and filename is unique, so either one repeated makes an insert
     * fail. The date defaults to the current Unix time in seconds, and insertHistory never sets
     * it, so it always records the insert time.
     */
    private static final String CREATE_HISTORY_TABLE = "CREATE TABLE " + HISTORY_TABLE_NAME + "("
            + KEY_ID + " INTEGER PRIMARY KEY,"
            + FLD_FILE + " TEXT,"
            + KEY_COUNT + " INTEGER,"
            + KEY_CATEGORY + " INTEGER,"
            + KEY_ACTION + " INTEGER NOT NULL,"
            + KEY_GENDER + " TEXT,"
            + KEY_DATE + " INTEGER NOT NULL DEFAULT (strftime('%s','now'))"
            + ",UNIQUE(" + FLD_FILE + ")" + ")";

    /**
     * subscribed and both colour columns default to 0. The UNIQUE on id repeats what PRIMARY KEY
     * already enforces.
     */
    private static final String CREATE_CATEGORY_TABLE = "CREATE TABLE " + CATEGORY_TABLE_NAME + "("
            + KEY_CATEGORY_ID + " INTEGER PRIMARY KEY,"
            + KEY_IMAGE_COUNT + " INTEGER,"
            + KEY_CATEGORY_IMAGE + " TEXT,"
            + KEY_CATEGORY_NAME + " TEXT,"
            + KEY_GENDER + " TEXT,"
            + KEY_NEW_IMAGES + " INTEGER,"
            + KEY_SUBSCRIBED + " INTEGER DEFAULT 0,"
            + KEY_CATEGORY_COLOUR + " INTEGER DEFAULT 0,"
            + KEY_CONTRAST_COLOUR + " INTEGER DEFAULT 0"
            + ",UNIQUE(" + KEY_CATEGORY_ID + ")" + ")";

    /**
     * IF NOT EXISTS matters because onUpgrade does not drop this table but calls onCreate again.
     * Without it, the upgrade would throw when creating a table that already exists, so favourites
     * survive version changes.
     */
    private static final String CREATE_FAVOURITE_TABLE = "CREATE TABLE IF NOT EXISTS " + FAVOURITE_TABLE_NAME + "("
            + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_FAVOURITE_FILE + " TEXT,"
            + KEY_FAVOURITE_FILE_COUNT + " INTEGER,"
            + KEY_FAVOURITE_CATEGORY_ID + " INTEGER,"
            + KEY_FAVOURITE_DATE + " INTEGER NOT NULL DEFAULT (strftime('%s','now'))"
            + ",UNIQUE(" + KEY_FAVOURITE_FILE + ")" + ")";

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_HISTORY_TABLE);
        db.execSQL(CREATE_CATEGORY_TABLE);
        db.execSQL(CREATE_FAVOURITE_TABLE);
    }

    /**
     * Only the history and category tables are dropped and rebuilt, so their rows are lost on any
     * version change, whatever the old version was.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS '" + HISTORY_TABLE_NAME + "'");
        db.execSQL("DROP TABLE IF EXISTS '" + CATEGORY_TABLE_NAME + "'");
        // Create tables again
        onCreate(db);
    }

    /**
     * An id that already exists violates the primary key. SQLiteDatabase.insert then logs the
     * error and returns -1 instead of throwing, so the stored row stays unchanged; updateCategory
     * is the path for existing ids.
     */
    public void insertCategory(Category category) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_CATEGORY_ID, category.getId());
        values.put(KEY_IMAGE_COUNT, category.getCount());
        values.put(KEY_CATEGORY_IMAGE, category.getImageName());
        values.put(KEY_CATEGORY_NAME, category.getName());
        values.put(KEY_GENDER, category.getGender());
        // Booleans are stored as 1 or 0, which the readers test with == 1 and
        // getSubscribedCategoryIds filters on.
        values.put(KEY_NEW_IMAGES, category.hasNewImages());
        values.put(KEY_SUBSCRIBED, category.isSubscribed());
        // The colour goes into the "catcolour" column and the contrast colour into
        // "contrastcolour"; getCategory reads them back through the same pairing.
        values.put(KEY_CATEGORY_COLOUR, category.getColour());
        values.put(KEY_CONTRAST_COLOUR, category.getContrastColour());
        db.insert(CATEGORY_TABLE_NAME, null, values);
        db.close();
    }

    /**
     * Matches rows by id. If no row has that id, nothing is written and no row is created. Every
     * column is rewritten, the id with its same value.
     */
    public void updateCategory(Category category) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_CATEGORY_ID, category.getId());
        values.put(KEY_IMAGE_COUNT, category.getCount());
        values.put(KEY_CATEGORY_IMAGE, category.getImageName());
        values.put(KEY_CATEGORY_NAME, category.getName());
        values.put(KEY_GENDER, category.getGender());
        values.put(KEY_NEW_IMAGES, category.hasNewImages());
        values.put(KEY_SUBSCRIBED, category.isSubscribed());
        values.put(KEY_CATEGORY_COLOUR, category.getColour());
        values.put(KEY_CONTRAST_COLOUR, category.getContrastColour());
        db.update(CATEGORY_TABLE_NAME, values, KEY_CATEGORY_ID + "=" + category.getId(), null);
        db.close();
    }

    /**
     * The group must have at least one tag id, or get(0) throws; only the first tag is stored.
     */
    public void insertHistory(WallpaperGroup group) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // The group id is the primary key, so one group can hold only one history row.
        values.put(KEY_CATEGORY, group.getTagIds().get(0));
        values.put(FLD_FILE, group.getFileName());
        values.put(KEY_COUNT, group.getTotal());
        values.put(KEY_ID, group.getId());
        values.put(KEY_ACTION, group.getAction());
        values.put(FLD_GENDER, group.getGender());
        // A duplicate id or filename makes insert return -1 and keeps the earlier row, so a repeat
        // does not refresh the count or the date.
        db.insert(HISTORY_TABLE_NAME, null, values);
        db.close();
    }

    /**
     * As with history, the first tag id must exist and is the only one stored. The date column is
     * filled by its default.
     */
    public void insertFavourite(DatedWallpaper wallpaper) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_FAVOURITE_FILE, wallpaper.getFileName());
        values.put(KEY_FAVOURITE_FILE_COUNT, wallpaper.getTotal());
        values.put(KEY_FAVOURITE_ID, wallpaper.getId());
        values.put(KEY_FAVOURITE_CATEGORY_ID, wallpaper.getTagIds().get(0));
        db.insert(FAVOURITE_TABLE_NAME, null, values);
        db.close();
    }

    /**
     * The id is bound as a ? argument, and an id with no row deletes nothing.
     */
    public void deleteFavourite(int wallpaperId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(FAVOURITE_TABLE_NAME, KEY_FAVOURITE_ID + " = ?",
                new String[]{String.valueOf(wallpaperId)});
        db.close();
    }

    public void deleteCategory(int categoryId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(CATEGORY_TABLE_NAME, KEY_CATEGORY_ID + " = ?",
                new String[]{String.valueOf(categoryId)});
        db.close();
    }

    /**
     * Returns null when no row matches. The id is the primary key, so the loop sees at most one
     * row. The quoted value still matches because SQLite converts '7' to 7 when comparing with an
     * INTEGER column.
     */
    public Category getCategory(int categoryId) {
        Category category = null;
        String selectQuery = "SELECT  * FROM " + CATEGORY_TABLE_NAME + " WHERE "
                + KEY_CATEGORY_ID + "='" + categoryId + "'";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                category = new Category();
                category.setId(cursor.getInt(cursor.getColumnIndex(KEY_CATEGORY_ID)));
                category.setCount(cursor.getInt(cursor.getColumnIndex(KEY_IMAGE_COUNT)));
                category.setImageName(cursor.getString(cursor.getColumnIndex(KEY_CATEGORY_IMAGE)));
                category.setName(cursor.getString(cursor.getColumnIndex(KEY_CATEGORY_NAME)));
                category.setGender(cursor.getString(cursor.getColumnIndex(KEY_GENDER)));
                // A stored 1 gives true, and 0 or any other value gives false.
                category.setNewImages(cursor.getInt(cursor.getColumnIndex(KEY_NEW_IMAGES)) == 1);
                category.setSubscribed(cursor.getInt(cursor.getColumnIndex(KEY_SUBSCRIBED)) == 1);
                category.setColour(cursor.getInt(cursor.getColumnIndex(KEY_CATEGORY_COLOUR)));
                category.setContrastColour(cursor.getInt(cursor.getColumnIndex(KEY_CONTRAST_COLOUR)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return category;
    }

    /**
     * Returns null when the id is not a favourite. The timestamp read back is the Unix seconds
     * value set by the column default.
     */
    public DatedWallpaper getFavourite(int wallpaperId) {
        DatedWallpaper wallpaper = null;
        String selectQuery = "SELECT  * FROM " + FAVOURITE_TABLE_NAME + " WHERE "
                + KEY_FAVOURITE_ID + "='" + String.valueOf(wallpaperId) + "'";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                wallpaper = new DatedWallpaper();
                wallpaper.setId(cursor.getInt(cursor.getColumnIndex(KEY_FAVOURITE_ID)));
                wallpaper.setDownloads(cursor.getInt(cursor.getColumnIndex(KEY_FAVOURITE_FILE_COUNT)));
                wallpaper.setFileName(cursor.getString(cursor.getColumnIndex(KEY_FAVOURITE_FILE)));
                wallpaper.setTimestamp(cursor.getLong(cursor.getColumnIndex(KEY_FAVOURITE_DATE)));
                wallpaper.addTagId(cursor.getInt(cursor.getColumnIndex(KEY_FAVOURITE_CATEGORY_ID)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return wallpaper;
    }

    /**
     * Returns an empty list, never null, when the table has no rows; categories come sorted by
     * name ascending.
     */
    public List<Category> getAllCategories() {
        List<Category> categoryList = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + CATEGORY_TABLE_NAME + " ORDER BY "
                + KEY_CATEGORY_NAME + " ASC";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                Category category = new Category();
                category.setId(cursor.getInt(cursor.getColumnIndex(KEY_CATEGORY_ID)));
                category.setCount(cursor.getInt(cursor.getColumnIndex(KEY_IMAGE_COUNT)));
                category.setImageName(cursor.getString(cursor.getColumnIndex(KEY_CATEGORY_IMAGE)));
                category.setName(cursor.getString(cursor.getColumnIndex(KEY_CATEGORY_NAME)));
                category.setGender(cursor.getString(cursor.getColumnIndex(KEY_GENDER)));
                category.setNewImages(cursor.getInt(cursor.getColumnIndex(KEY_NEW_IMAGES)) == 1);
                category.setSubscribed(cursor.getInt(cursor.getColumnIndex(KEY_SUBSCRIBED)) == 1);
                category.setColour(cursor.getInt(cursor.getColumnIndex(KEY_CATEGORY_COLOUR)));
                category.setContrastColour(cursor.getInt(cursor.getColumnIndex(KEY_CONTRAST_COLOUR)));
                categoryList.add(category);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return categoryList;
    }

    /**
     * Only rows whose subscribed value is exactly 1 are listed, sorted by category name, not by
     * id.
     */
    public List<Integer> getSubscribedCategoryIds() {
        List<Integer> categoryList = new ArrayList<>();
        String selectQuery = "SELECT " + KEY_CATEGORY_ID + " FROM " + CATEGORY_TABLE_NAME
                + " WHERE " + KEY_SUBSCRIBED + " = 1 ORDER BY "
                + KEY_CATEGORY_NAME + " ASC";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                categoryList.add(cursor.getInt(cursor.getColumnIndex(KEY_CATEGORY_ID)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return categoryList;
    }


    /**
     * Maps the flag to 1 or 0 to match the filter in getSubscribedCategoryIds. Updating an unknown
     * id changes nothing.
     */
    public void setSubscribed(int categoryId, boolean subscribed) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_SUBSCRIBED, subscribed ? 1 : 0);
        db.update(CATEGORY_TABLE_NAME, values, KEY_CATEGORY_ID + "=" + categoryId, null);
        db.close();
    }

    /**
     * The caller owns the returned cursor and must close it. Its rows are read at once, so a later
     * method of this helper that closes the database leaves them readable.
     */
    public Cursor getFavouriteCursor() {
        String selectQuery = "SELECT  * FROM " + FAVOURITE_TABLE_NAME;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        cursor.getCount();
        return cursor;
    }

    /**
     * Only rows with action 1 or 2 are returned. As with getFavouriteCursor, getCount runs the
     * query now, and the caller must close the cursor.
     */
    public Cursor getHistoryCursor() {
        String selectQuery = "SELECT  * FROM " + HISTORY_TABLE_NAME + " WHERE "
                + KEY_ACTION + "=2 OR " + KEY_ACTION + "=1";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        cursor.getCount();
        return cursor;
    }

    /**
     * A tie, including a history with no gender tags, returns true. Rows whose gender is neither
     * 'M' nor 'F' are not counted.
     */
    public boolean isMaleDominant() {
        long males, females;
        SQLiteDatabase db = this.getReadableDatabase();
        males = DatabaseUtils.queryNumEntries(db, HISTORY_TABLE_NAME, FLD_GENDER + " = 'M'");
        females = DatabaseUtils.queryNumEntries(db, HISTORY_TABLE_NAME, FLD_GENDER + " = 'F'");
        db.close();
        return females <= males;

    }

    /**
     * Counts every history row, whatever its action or gender.
     */
    public long getHistoryCount() {
        long count;
        SQLiteDatabase db = this.getReadableDatabase();
        count = DatabaseUtils.queryNumEntries(db, HISTORY_TABLE_NAME);
        db.close();
        return count;
    }

    /**
     * Returns the larger share as a whole percent, e.g. 3 M and 1 F gives 300/4 = 75. With no
     * tagged rows it returns 0.
     */
    public long getMaxGenderPercent() {
        long males, females;
        SQLiteDatabase db = this.getReadableDatabase();
        males = DatabaseUtils.queryNumEntries(db, HISTORY_TABLE_NAME, FLD_GENDER + " = 'M'");
        females = DatabaseUtils.queryNumEntries(db, HISTORY_TABLE_NAME, FLD_GENDER + " = 'F'");
        db.close();
        if (males + females == 0) {
            return 0;
        }
        // With 1 M and 2 F the shares are 100/3 = 33 and 200/3 = 66, so 66 is returned. Integer
        // division means the two shares can sum to less than 100.
        return males * 100 / (males + females) > females * 100 / (males + females) ?
                males * 100 / (males + females) : females * 100 / (males + females);
    }

    /**
     * An enum singleton that holds one writable connection for the whole process until close is
     * called.
     */
    public enum DatabaseManager {
        INSTANCE;
        WallpaperDatabase database;
        private SQLiteDatabase sqliteDatabase;
        private boolean closed = true;

        /**
         * Every call builds a new helper, but only a call made while closed opens a connection. A
         * second open while open replaces database and leaves sqliteDatabase as it was.
         */
        public void open(Context context) {
            database = new WallpaperDatabase(context);
            if (closed) {
                closed = false;
                sqliteDatabase = database.getWritableDatabase();
            }
        }

        public boolean isClosed() {
            return closed;
        }

        /**
         * Does nothing unless open. It closes the connection and the helper and marks the manager
         * closed, so a later open starts a fresh connection.
         */
        public void close() {
            if (!closed) {
                if (sqliteDatabase != null) {
                    closed = true;
                    sqliteDatabase.close();
                    database.close();
                }
            }
        }

    }

}
