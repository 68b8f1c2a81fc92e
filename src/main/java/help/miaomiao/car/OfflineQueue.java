package help.miaomiao.car;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Response;

/**
 * Upload queue that persists detection records to SQLite and uploads
 * the pending ones later.
 */
public class OfflineQueue {

    private static final String TAG = "MiaoMiao_Queue";
    private static final int MAX_RETRIES = 5;

    private final Context context;
    private final DbHelper dbHelper;
    private volatile boolean isProcessing = false;
    private QueueListener listener;

    public interface QueueListener {
        void onQueueCountChanged(int count);
    }

    public OfflineQueue(Context context) {
        this.context = context;
        this.dbHelper = new DbHelper(context);
    }

    public void setListener(QueueListener listener) {
        this.listener = listener;
    }

    /**
     * Enqueue a detection record for later upload.
     */
    public void enqueue(double lat, double lon, String imagePath, float confidence) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("latitude", lat);
        values.put("longitude", lon);
        values.put("image_path", imagePath);
        values.put("confidence", confidence);
        values.put("timestamp", System.currentTimeMillis());
        values.put("retries", 0);
        values.put("status", "pending");

        db.insert("upload_queue", null, values);
        Log.i(TAG, "Enqueued upload: " + imagePath);
        notifyCount();
    }

    /**
     * Get the number of pending items.
     */
    public int getPendingCount() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM upload_queue WHERE status='pending'", null);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /**
     * Process the queue on a background thread: upload all pending items,
     * stopping early if the network is lost.
     */
    public void processQueue() {
        if (isProcessing) return;
        isProcessing = true;

        new Thread(() -> {
            try {
                List<QueueItem> items = getPendingItems();
                Log.i(TAG, "Processing queue: " + items.size() + " items");

                for (QueueItem item : items) {
                    if (!NetworkMonitor.isNetworkAvailable(context)) {
                        Log.w(TAG, "Network lost during queue processing, stopping");
                        break;
                    }
                    processItem(item);
                }
            } finally {
                isProcessing = false;
                notifyCount();
            }
        }).start();
    }

    private List<QueueItem> getPendingItems() {
        List<QueueItem> items = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(
                "SELECT id, latitude, longitude, image_path, confidence, timestamp, retries " +
                        "FROM upload_queue WHERE status='pending' ORDER BY id ASC", null);

        while (cursor.moveToNext()) {
            QueueItem item = new QueueItem();
            item.id = cursor.getLong(0);
            item.latitude = cursor.getDouble(1);
            item.longitude = cursor.getDouble(2);
            item.imagePath = cursor.getString(3);
            item.confidence = cursor.getFloat(4);
            item.timestamp = cursor.getLong(5);
            item.retries = cursor.getInt(6);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    private void processItem(QueueItem item) {
        File photoFile = new File(item.imagePath);
        if (!photoFile.exists()) {
            markFailed(item.id);
            return;
        }

        try {
            MediaType textType = MediaType.parse("text/plain");
            RequestBody latBody = RequestBody.create(String.valueOf(item.latitude), textType);
            RequestBody lngBody = RequestBody.create(String.valueOf(item.longitude), textType);
            RequestBody descriptionBody = RequestBody.create("车机自动检测", textType);
            RequestBody addressBody = RequestBody.create("", textType);
            RequestBody timestampBody = RequestBody.create(String.valueOf(item.timestamp), textType);
            RequestBody sourceBody = RequestBody.create("car_auto", textType);
            RequestBody confidenceBody = RequestBody.create(String.valueOf(item.confidence), textType);
            RequestBody healthLevelBody = RequestBody.create("2", textType);
            String deviceId = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);
            RequestBody deviceBody = RequestBody.create(deviceId != null ? deviceId : "", textType);

            RequestBody photoBody = RequestBody.create(photoFile, MediaType.parse("image/jpeg"));
            MultipartBody.Part photoPart = MultipartBody.Part.createFormData(
                    "image", photoFile.getName(), photoBody);

            Response<UploadResponse> response = ApiClient.getService().uploadRecord(
                    latBody, lngBody, descriptionBody, addressBody, timestampBody,
                    sourceBody, confidenceBody, healthLevelBody, deviceBody, photoPart
            ).execute();

            if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                Log.i(TAG, "Queue item " + item.id + " uploaded successfully");
                markCompleted(item.id);
                photoFile.delete();  // Clean up photo after successful upload
            } else {
                Log.w(TAG, "Queue item " + item.id + " upload failed: " + response.code());
                incrementRetry(item);
            }
        } catch (Exception e) {
            Log.e(TAG, "Queue item " + item.id + " upload error", e);
            incrementRetry(item);
        }
    }

    private void incrementRetry(QueueItem item) {
        if (item.retries + 1 >= MAX_RETRIES) {
            markFailed(item.id);
        } else {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("retries", item.retries + 1);
            db.update("upload_queue", values, "id=?", new String[]{String.valueOf(item.id)});
        }
    }

    private void markCompleted(long id) {
        dbHelper.getWritableDatabase().delete("upload_queue", "id=?", new String[]{String.valueOf(id)});
    }

    private void markFailed(long id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", "failed");
        db.update("upload_queue", values, "id=?", new String[]{String.valueOf(id)});
        Log.w(TAG, "Queue item " + id + " marked as failed (max retries)");
    }

    private void notifyCount() {
        QueueListener listener = this.listener;
        if (listener != null) {
            listener.onQueueCountChanged(getPendingCount());
        }
    }

    public void close() {
        dbHelper.close();
    }

    // ========== Inner Types ==========

    private static class QueueItem {
        long id;
        double latitude;
        double longitude;
        String imagePath;
        float confidence;
        long timestamp;
        int retries;
    }

    private static class DbHelper extends SQLiteOpenHelper {
        private static final String DB_NAME = "offline_queue.db";
        private static final int DB_VERSION = 1;

        DbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE upload_queue (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "latitude REAL NOT NULL," +
                    "longitude REAL NOT NULL," +
                    "image_path TEXT NOT NULL," +
                    "confidence REAL," +
                    "timestamp INTEGER NOT NULL," +
                    "retries INTEGER DEFAULT 0," +
                    "status TEXT DEFAULT 'pending'" +
                    ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS upload_queue");
            onCreate(db);
        }
    }
}
