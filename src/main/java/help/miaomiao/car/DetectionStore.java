/*
 * Persists detection records in a local SQLite table and removes them along with their image
 * files. DbHelper creates the table on first open, and every public method gets its database from
 * that one helper, which keeps the connection open until close is called. Each record carries a
 * millisecond time that drives both the newest-first listing and age-based pruning, and an
 * uploaded flag stored as 0 or 1.
 */
package help.miaomiao.car;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DetectionStore {

    private static final String TAG = "MiaoMiao_Store";
    private final DbHelper dbHelper;

    public DetectionStore(Context context) {
        dbHelper = new DbHelper(context);
    }

    /**
     * Returns the row id reported by SQLiteDatabase.insert, or -1 if the insert fails; imagePath
     * must be non-null because its column is NOT NULL.
     */
    public long insert(String imagePath, String thumbnailPath, String address,
                       long timestamp, float confidence, boolean uploaded, int viewDirection) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("image_path", imagePath);
        values.put("thumbnail_path", thumbnailPath);
        values.put("address", address);
        values.put("time", timestamp);
        values.put("confidence", confidence);
        // SQLite has no boolean type, so the flag is stored as 1 or 0 and turned back into a
        // boolean by comparing with 1 in loadRecent.
        values.put("uploaded", uploaded ? 1 : 0);
        values.put("view_direction", viewDirection);
        return db.insert("detection_records", null, values);
    }

    /**
     * Sets the flag only on the row whose primary key matches; an unknown id updates nothing and
     * raises no error.
     */
    public void markUploaded(long id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("uploaded", 1);
        db.update("detection_records", values, "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Returns at most limit records with the newest time first. The column indexes read below
     * follow the SELECT order, so adding or reordering a selected column means updating every getX
     * index.
     */
    public List<DetectionItem> loadRecent(int limit) {
        List<DetectionItem> items = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(
                "SELECT id, image_path, thumbnail_path, address, time, confidence, uploaded, view_direction " +
                        "FROM detection_records ORDER BY time DESC LIMIT ?",
                new String[]{String.valueOf(limit)});
        while (cursor.moveToNext()) {
            long id = cursor.getLong(0);
            String imagePath = cursor.getString(1);
            String thumbnailPath = cursor.getString(2);
            String address = cursor.getString(3);
            long timestamp = cursor.getLong(4);
            float confidence = cursor.getFloat(5);
            boolean uploaded = cursor.getInt(6) == 1;
            int viewDirection = cursor.getInt(7);

            // The item is built without its thumbnail, which is attached right after through its
            // setter.
            DetectionItem item = new DetectionItem(id, null, imagePath, address, timestamp, confidence, uploaded, viewDirection);
            item.setThumbnailPath(thumbnailPath);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * Removes every record whose time is strictly before cutoffMs, so a record stamped exactly at
     * the cutoff survives. Files are deleted first, while their paths can still be read from the
     * rows; deleting the rows first would lose the paths and leave the images on disk.
     */
    public void deleteOlderThan(long cutoffMs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // get file paths to delete
        Cursor cursor = db.rawQuery(
                "SELECT image_path, thumbnail_path FROM detection_records WHERE time < ?",
                new String[]{String.valueOf(cutoffMs)});
        while (cursor.moveToNext()) {
            String imagePath = cursor.getString(0);
            String thumbPath = cursor.getString(1);
            deleteFileIfExists(imagePath);
            deleteFileIfExists(thumbPath);
        }
        cursor.close();
        db.delete("detection_records", "time < ?", new String[]{String.valueOf(cutoffMs)});
    }

    /**
     * Null paths, such as a record without a thumbnail, and files that no longer exist are
     * skipped.
     */
    private void deleteFileIfExists(String path) {
        if (path != null) {
            File f = new File(path);
            if (f.exists()) f.delete();
        }
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * The column names created here must match the strings used by every query and insert above.
     */
    private static class DbHelper extends SQLiteOpenHelper {
        private static final String DB_NAME = "detection_records.db";
        private static final int DB_VERSION = 1;

        DbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE detection_records (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "image_path TEXT NOT NULL," +
                    "thumbnail_path TEXT," +
                    "address TEXT," +
                    "time INTEGER NOT NULL," +
                    "confidence REAL," +
                    "uploaded INTEGER DEFAULT 0," +
                    "view_direction INTEGER DEFAULT 3" +
                    ")");
        }

        /**
         * On any version change the table is dropped and rebuilt, so stored records are discarded
         * rather than migrated; raising DB_VERSION therefore empties the store.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS detection_records");
            onCreate(db);
        }
    }
}
