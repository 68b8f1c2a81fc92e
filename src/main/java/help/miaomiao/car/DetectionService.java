/*
 * Runs as a foreground service that pulls camera frames, looks for cats and turns each new
 * sighting into a stored record, a sound, a notification and an upload, queuing it offline when
 * the upload cannot go through. Frames arrive on the camera thread and are handed one at a time to
 * a single worker HandlerThread, which owns the detector, the store and the queue. Network replies
 * and GPS updates run on the main looper and post store work back to the worker. Static volatile
 * fields carry state between the service and the UI: the callback, UI visibility and the chosen
 * panorama view.
 */
package help.miaomiao.car;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import help.miaomiao.catdetect.CatDetector;
import help.miaomiao.catdetect.DetectionResult;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 前台检测服务：比亚迪摄像头取帧 → 猫咪检测 → 保存记录 → 上传（失败进离线队列），
 * 同时负责 GPS 定位与附近猫咪提醒。
 */
public class DetectionService extends Service implements BydCameraHelper.PreviewCallback, LocationListener {

    private static final String TAG = "MiaoMiao_Service";
    private static final String CHANNEL_SERVICE = "detection_service";
    private static final String CHANNEL_ALERT = "detection_alert";
    private static final int NOTIFY_ID = 1;
    private static final String PREF = "detection_prefs";
    private static final String KEY_AUTO_START = "auto_start_enabled";
    private static final String KEY_COUNT_DAY = "count_day";
    private static final String KEY_COUNT = "today_count";
    /**
     * Thirty days in milliseconds, 30 × 24 × 60 × 60 × 1000 = 2,592,000,000; the long literal 30L
     * keeps the product from overflowing int.
     */
    private static final long RETENTION_MS = 30L * 24 * 60 * 60 * 1000;
    private static final int CAMERA_FPS = 5;
    /**
     * Index of the front view in the four-part panorama (rear 0, left 1, right 2, front 3); also
     * the direction recorded for frames from a camera that is not a panorama.
     */
    private static final int PANO_FRONT = 3;

    /**
     * Listener the UI registers through setCallback; methods are called on whichever thread raised
     * the event (worker or main looper), so an implementation that touches views has to move to
     * the main thread itself.
     */
    public interface DetectionCallback {
        void onStatusChanged(String status);
        void onCountChanged(int todayCount);
        void onLocationChanged(double lat, double lon, float speedKmh);
        void onCatDetected(float confidence);
        void onDetectionAdded(DetectionItem item);
        void onQueueCountChanged(int queueSize);
        void onNearbyAlert(CatRecord record);
        void onDetectFrameResult(Bitmap annotatedFrame, boolean hasCat, float maxConfidence);
    }

    /**
     * Static so the activity can read and set them without binding, since onBind returns null;
     * volatile because the camera thread, the worker and the main thread all read them.
     */
    private static volatile boolean running = false;
    private static volatile DetectionCallback callback;
    private static volatile boolean uiVisible = false;
    private static volatile int panoViewIndex = PANO_FRONT;
    private static volatile boolean panoCameraActive = false;

    public static boolean isRunning() { return running; }
    public static void setCallback(DetectionCallback cb) { callback = cb; }
    public static void setUiVisible(boolean visible) { uiVisible = visible; }
    public static void setPanoViewIndex(int index) { panoViewIndex = index; }
    public static int getPanoViewIndex() { return panoViewIndex; }
    public static boolean isPanoCameraActive() { return panoCameraActive; }

    /**
     * The auto-start flag shares its preferences file with the daily count and reads false until
     * it is first set.
     */
    public static boolean isAutoStartEnabled(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean(KEY_AUTO_START, false);
    }

    public static void setAutoStartEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean(KEY_AUTO_START, enabled).apply();
    }

    private Thread.UncaughtExceptionHandler previousHandler;
    private final BydCameraHelper camera = new BydCameraHelper();
    private final DedupManager dedupManager = new DedupManager();
    /**
     * True while a frame is queued on or being processed by the worker, so at most one frame is in
     * flight and the others are dropped.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    private HandlerThread workerThread;
    private Handler worker;
    private CatDetector detector;
    private DetectionStore store;
    private OfflineQueue offlineQueue;
    private NetworkMonitor networkMonitor;
    private NearbyAlertManager nearbyAlertManager;
    private LocationManager locationManager;
    /**
     * Written on the main looper by onLocationChanged and read on the worker in processFrame; null
     * until the first fix.
     */
    private volatile Location lastLocation;

    @Override
    public void onCreate() {
        super.onCreate();
        // The logger starts first so every later step can log, and the current crash handler is
        // saved so onDestroy can put it back.
        FileLogger.init(this);
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        // The channels must exist before startForeground posts its notification on
        // CHANNEL_SERVICE; startForeground must follow soon after a launch through
        // startForegroundService, as StartServiceActivity does.
        createChannels();
        startForeground(NOTIFY_ID, new NotificationCompat.Builder(this, CHANNEL_SERVICE)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.detection_running))
                .setSmallIcon(android.R.drawable.ic_menu_camera)
                .setOngoing(true)
                .build());
        // Set before the camera opens, because onPreviewFrame drops every frame while running is
        // false.
        running = true;
        FileLogger.i(TAG, "检测服务已创建");

        applyRemoteConfig();
        store = new DetectionStore(this);
        offlineQueue = new OfflineQueue(this);
        offlineQueue.setListener(count -> {
            DetectionCallback cb = callback;
            if (cb != null) cb.onQueueCountChanged(count);
        });
        networkMonitor = new NetworkMonitor(this, offlineQueue);
        networkMonitor.start();
        nearbyAlertManager = new NearbyAlertManager(this);
        nearbyAlertManager.setListener(record -> {
            DetectionCallback cb = callback;
            if (cb != null) cb.onNearbyAlert(record);
        });
        nearbyAlertManager.start();

        workerThread = new HandlerThread("MiaoMiao_Detect");
        workerThread.start();
        worker = new Handler(workerThread.getLooper());
        // Posted before the camera is opened, so it runs ahead of every frame on this single
        // thread: old records are pruned, the detector is loaded and the restored daily count and
        // queue size are reported, all off the main looper.
        worker.post(() -> {
            store.deleteOlderThan(System.currentTimeMillis() - RETENTION_MS);
            detector = new CatDetector(this);
            DetectionCallback cb = callback;
            if (cb != null) {
                cb.onCountChanged(getTodayCount());
                cb.onQueueCountChanged(offlineQueue.getPendingCount());
            }
        });

        // startLocation sets the no-location status first and startCamera then replaces it with
        // the camera result, so this order decides the status line shown.
        startLocation();
        startCamera();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent
        // carries nothing the service reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // running goes false first, so frames still arriving are dropped before the camera closes.
        running = false;
        panoCameraActive = false;
        camera.disablePreviewCallback(0);
        camera.close();
        if (locationManager != null) locationManager.removeUpdates(this);
        nearbyAlertManager.destroy();
        networkMonitor.stop();
        // Closing is posted rather than done here so it runs after any frame already queued on the
        // worker; quitSafely lets the looper drain messages up to that task before the thread
        // ends.
        worker.post(() -> {
            if (detector != null) detector.close();
            store.close();
            offlineQueue.close();
        });
        workerThread.quitSafely();
        stopForeground(STOP_FOREGROUND_REMOVE);
        // Restores the handler saved in onCreate, so CrashHandler is installed only while the
        // service lives.
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        FileLogger.i(TAG, "检测服务已停止");
        FileLogger.flush();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void createChannels() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // The running notice uses a low-importance channel and sighting alerts a high-importance
        // one, so only alerts make a sound and pop up.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_SERVICE,
                getString(R.string.channel_detection), NotificationManager.IMPORTANCE_LOW));
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ALERT,
                getString(R.string.channel_alert), NotificationManager.IMPORTANCE_HIGH));
    }

    /** 拉取远程配置，应用日志开关 */
    private void applyRemoteConfig() {
        // The reply arrives on the main looper; logging is switched only when the HTTP status, the
        // body, its success flag and its data all check out, and a failure leaves the current
        // setting.
        ApiClient.getService().getCarConfig().enqueue(new Callback<CarConfigResponse>() {
            @Override
            public void onResponse(Call<CarConfigResponse> call, Response<CarConfigResponse> response) {
                CarConfigResponse body = response.body();
                if (response.isSuccessful() && body != null && body.isSuccess() && body.getData() != null) {
                    FileLogger.setEnabled(body.getData().isLogEnabled());
                }
            }

            @Override
            public void onFailure(Call<CarConfigResponse> call, Throwable t) {
                FileLogger.w(TAG, "获取远程配置失败: " + t.getMessage());
            }
        });
    }

    /**
     * Logs each status and forwards it to the UI; called from both the main looper and the worker.
     */
    private void status(String text) {
        FileLogger.i(TAG, "状态: " + text);
        DetectionCallback cb = callback;
        if (cb != null) cb.onStatusChanged(text);
    }

    // --------------------- 摄像头 ---------------------

    private void startCamera() {
        // Tries pano_h, then pano_l, then front; panoCameraActive is true only when a panorama id
        // was found and is reset if opening fails. With only a front camera, id becomes that
        // camera's and whole frames are checked.
        int id = -1;
        if (BydCameraHelper.isAvailable(this)) {
            BydCameraHelper.logAvailableCameras();
            id = BydCameraHelper.getCameraId("pano_h");
            if (id < 0) id = BydCameraHelper.getCameraId("pano_l");
            panoCameraActive = id >= 0;
            if (id < 0) id = BydCameraHelper.getCameraId("front");
        }
        if (id < 0 || !camera.open(id)) {
            panoCameraActive = false;
            status("未检测到比亚迪摄像头");
            return;
        }
        // The callback is registered and the preview started before enablePreviewCallback(0);
        // frames are delivered only after that last call.
        camera.setCameraFps(CAMERA_FPS);
        camera.setPreviewCallback(this);
        camera.startPreview();
        camera.enablePreviewCallback(0);
        status("摄像头已打开" + (panoCameraActive ? "（全景）" : "") + "，检测中");
    }

    /** 摄像头线程：检测线程空闲时才交出最新一帧，忙时丢帧 */
    @Override
    public void onPreviewFrame(byte[] data, int width, int height, long timestamp) {
        // compareAndSet claims the single worker slot; while a frame is in flight the new one is
        // dropped rather than queued, so the worker queue never grows and the detector sees a
        // recent frame.
        if (!running || !busy.compareAndSet(false, true)) return;
        // Copied because the worker reads the bytes later, after this callback has already
        // returned.
        byte[] frame = data.clone();
        // post returns false once the worker looper has quit; busy is released here because the
        // finally block will then never run.
        if (!worker.post(() -> {
            try {
                processFrame(frame, width, height);
            } catch (Exception e) {
                FileLogger.e(TAG, "处理帧失败", e);
            } finally {
                busy.set(false);
            }
        })) busy.set(false);
    }

    private void processFrame(byte[] nv21, int width, int height) {
        if (detector == null) return;
        Bitmap frame = nv21ToBitmap(nv21, width, height);
        // Direction defaults to front; with a panorama camera the view chosen in the UI is cut out
        // and becomes the direction, so dedup and the stored record keep views apart.
        int direction = PANO_FRONT;
        if (panoCameraActive) {
            direction = panoViewIndex;
            frame = cropPanoView(frame, direction);
        }
        List<DetectionResult> results = detector.detect(frame);
        // maxConfidence stays 0 when nothing is found; for a sighting it is the confidence stored,
        // announced and uploaded.
        float maxConfidence = 0;
        for (DetectionResult r : results) maxConfidence = Math.max(maxConfidence, r.getConfidence());

        DetectionCallback cb = callback;
        // The annotated copy is drawn only while the UI is visible, avoiding a full-frame copy per
        // frame otherwise; a frame with no cat is still reported so the UI can show the miss.
        if (uiVisible && cb != null) cb.onDetectFrameResult(drawBoxes(frame, results), !results.isEmpty(), maxConfidence);
        if (results.isEmpty()) return;

        // Without a fix a sighting cannot be placed, so it is not saved; the next frame that finds
        // a cat tries again.
        Location location = lastLocation;
        if (location == null) {
            status(getString(R.string.no_location));
            return;
        }
        // DedupManager rejects a report close to an earlier one in the same direction within five
        // minutes, so a cat that stays in view produces one record.
        if (!dedupManager.shouldReport(location.getLatitude(), location.getLongitude(), direction)) {
            FileLogger.d(TAG, "同一位置同一方向 5 分钟内已上报，跳过");
            return;
        }
        saveDetection(frame, maxConfidence, direction, location);
    }

    /** NV21（Y 平面 + 交错 VU）→ ARGB 位图 */
    static Bitmap nv21ToBitmap(byte[] nv21, int width, int height) {
        int[] argb = new int[width * height];
        int frameSize = width * height;
        for (int y = 0; y < height; y++) {
            // NV21 holds width × height luma bytes followed by one V,U pair per 2×2 block in rows
            // of width bytes; uvRow picks the chroma row for y / 2, and x & ~1 picks the pair for
            // the even column, so columns 0 and 1 share one pair.
            int uvRow = frameSize + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                // Luma below 16 clamps to 0 before scaling, so Y 16 with U and V at 128 gives r, g
                // and b of 0 and the pixel 0xFF000000, Color.BLACK.
                int lum = Math.max(0, (nv21[y * width + x] & 0xFF) - 16);
                int uv = uvRow + (x & ~1);
                int v = (nv21[uv] & 0xFF) - 128;
                int u = (nv21[uv + 1] & 0xFF) - 128;
                // Fixed-point arithmetic: >> 10 divides the scaled sums by 1024. For the test's
                // red pixel (Y 81, V 240, U 90): lum 65, v 112, u −38, y1192 77480; r = 260488 >>
                // 10 = 254, g = −616 >> 10 = −1 → 0, b = −1028 >> 10 = −2 → 0.
                int y1192 = 1192 * lum;
                int r = clamp((y1192 + 1634 * v) >> 10);
                int g = clamp((y1192 - 833 * v - 400 * u) >> 10);
                int b = clamp((y1192 + 2066 * u) >> 10);
                argb[y * width + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int c) {
        return c < 0 ? 0 : Math.min(c, 255);
    }

    /** 全景画面横向依次为 后、左、右、前 四个视角 */
    static Bitmap cropPanoView(Bitmap pano, int viewIndex) {
        // Each view is a quarter of the width, rounded down, over the full height; viewIndex must
        // be 0 to 3. For an 8-pixel-wide panorama w is 2 and view 1 (left) spans x 2 to 3.
        int w = pano.getWidth() / 4;
        return Bitmap.createBitmap(pano, viewIndex * w, 0, w, pano.getHeight());
    }

    private static Bitmap drawBoxes(Bitmap frame, List<DetectionResult> results) {
        // Draws on a mutable copy so the frame passed in, which saveDetection may write to disk
        // next, stays free of boxes.
        Bitmap out = frame.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        // The stroke grows with width and is never under 2 px: a 640-wide frame gives 3.2.
        paint.setStrokeWidth(Math.max(2, out.getWidth() / 200f));
        paint.setColor(Color.RED);
        for (DetectionResult r : results) canvas.drawRect(r.getBoundingBox(), paint);
        return out;
    }

    // --------------------- 记录保存与上传 ---------------------

    private void saveDetection(Bitmap frame, float confidence, int direction, Location location) {
        // One millisecond timestamp names both files and is the record time, so a photo and its
        // thumbnail pair up by name.
        long now = System.currentTimeMillis();
        File dir = new File(getFilesDir(), "detections");
        dir.mkdirs();
        File photo = new File(dir, "cat_" + now + ".jpg");
        File thumbFile = new File(dir, "thumb_" + now + ".jpg");
        // The thumbnail is 160 px wide and keeps the aspect ratio in integer math, height at least
        // 1: a 640×480 frame gives 160 × 480 / 640 = 120.
        Bitmap thumb = Bitmap.createScaledBitmap(frame, 160, Math.max(1, frame.getHeight() * 160 / frame.getWidth()), true);
        // If either JPEG fails, nothing is stored, counted, announced or uploaded.
        if (!writeJpeg(frame, photo) || !writeJpeg(thumb, thumbFile)) return;

        double lat = location.getLatitude(), lng = location.getLongitude();
        // This runs on the worker, so the blocking geocoder lookup does not stall the main looper.
        String address = resolveAddress(lat, lng);
        // The row is inserted as not uploaded; its id ties the in-memory item to the later
        // markUploaded call.
        long id = store.insert(photo.getAbsolutePath(), thumbFile.getAbsolutePath(), address, now, confidence, false, direction);
        DetectionItem item = new DetectionItem(id, thumb, photo.getAbsolutePath(), address, now, confidence, false, direction);
        item.setThumbnailPath(thumbFile.getAbsolutePath());
        // A read-modify-write of the daily count; only the worker calls it, so increments do not
        // interleave.
        int todayCount = incrementTodayCount();
        FileLogger.i(TAG, "发现猫咪: " + address + ", 方位=" + DetectionItem.getDirectionName(direction)
                + ", 置信度=" + confidence);

        DetectionCallback cb = callback;
        if (cb != null) {
            cb.onDetectionAdded(item);
            cb.onCountChanged(todayCount);
            cb.onCatDetected(confidence);
        }
        playSound(R.raw.alert_cat_detected);
        // The id is the time modulo 100000, so alerts get distinct ids unless they are an exact
        // multiple of 100 seconds apart, in which case the newer one replaces the older.
        getSystemService(NotificationManager.class).notify((int) (now % 100000), new NotificationCompat.Builder(this, CHANNEL_ALERT)
                .setContentTitle(getString(R.string.cat_detected))
                .setContentText(address)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .build());
        // The upload comes last, once the record is stored locally; a failed upload only moves the
        // sighting to the offline queue.
        upload(item, lat, lng, photo, address);
    }

    /**
     * JPEG at quality 90; returns false when compress reports failure or an exception is thrown,
     * and try-with-resources closes the stream either way.
     */
    private static boolean writeJpeg(Bitmap bitmap, File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            FileLogger.e(TAG, "保存图片失败: " + file, e);
            return false;
        }
    }

    /**
     * Takes the first line of the first geocoder result; with no result, a null line or an
     * exception it falls back to coordinates at five decimals, Locale.US keeping the dot: 31.2304,
     * 121.4737 becomes "31.23040, 121.47370".
     */
    private String resolveAddress(double lat, double lng) {
        try {
            List<Address> list = new Geocoder(this, Locale.CHINA).getFromLocation(lat, lng, 1);
            if (list != null && !list.isEmpty() && list.get(0).getAddressLine(0) != null) {
                return list.get(0).getAddressLine(0);
            }
        } catch (Exception e) {
            FileLogger.w(TAG, "地址解析失败: " + e.getMessage());
        }
        return String.format(Locale.US, "%.5f, %.5f", lat, lng);
    }

    /** 今日计数（本地零点起），跨服务重启保留 */
    private int getTodayCount() {
        // The day key is yyyyMMdd in the device's default time zone; when the stored key is
        // another day or absent the count reads 0, so a new day's first sighting starts at 1
        // without an explicit reset.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        SharedPreferences prefs = getSharedPreferences(PREF, MODE_PRIVATE);
        return today.equals(prefs.getString(KEY_COUNT_DAY, "")) ? prefs.getInt(KEY_COUNT, 0) : 0;
    }

    private int incrementTodayCount() {
        int count = getTodayCount() + 1;
        // Day key and count are written in one edit so they always match; apply writes to disk in
        // the background, but later reads in this process already see the new values.
        getSharedPreferences(PREF, MODE_PRIVATE).edit()
                .putString(KEY_COUNT_DAY, new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()))
                .putInt(KEY_COUNT, count).apply();
        return count;
    }

    private void upload(DetectionItem item, double lat, double lng, File photo, String address) {
        // With no network the request is not attempted and the sighting goes straight to the
        // queue.
        if (!NetworkMonitor.isNetworkAvailable(this)) {
            enqueueOffline(item, lat, lng, photo);
            return;
        }
        status(getString(R.string.uploading));
        MediaType textType = MediaType.parse("text/plain");
        // ANDROID_ID identifies the device to the server; a null id is sent as an empty string.
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Parts are positional and must follow the parameter order of ApiService.uploadRecord; the
        // description text matches what the queue sends for its records.
        ApiClient.getService().uploadRecord(
                RequestBody.create(String.valueOf(lat), textType),
                RequestBody.create(String.valueOf(lng), textType),
                RequestBody.create("车机自动检测", textType),
                RequestBody.create(address, textType),
                RequestBody.create(String.valueOf(item.getTime()), textType),
                RequestBody.create("car_auto", textType),
                RequestBody.create(String.valueOf(item.getConfidence()), textType),
                RequestBody.create("2", textType),
                RequestBody.create(deviceId != null ? deviceId : "", textType),
                MultipartBody.Part.createFormData("image", photo.getName(),
                        RequestBody.create(photo, MediaType.parse("image/jpeg")))
        ).enqueue(new Callback<UploadResponse>() {
            @Override
            public void onResponse(Call<UploadResponse> call, Response<UploadResponse> response) {
                // Runs on the main looper, so the store update is posted to the worker that owns
                // the store; a non-success status, a missing body or a non-zero code all count as
                // failure and queue the sighting.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    item.setUploaded(true);
                    worker.post(() -> store.markUploaded(item.getId()));
                    status(getString(R.string.upload_success));
                } else {
                    enqueueOffline(item, lat, lng, photo);
                }
            }

            @Override
            public void onFailure(Call<UploadResponse> call, Throwable t) {
                FileLogger.w(TAG, "上传失败: " + t.getMessage());
                enqueueOffline(item, lat, lng, photo);
            }
        });
    }

    /** 队列上传成功后会删除其图片，所以入队的是照片副本 */
    private void enqueueOffline(DetectionItem item, double lat, double lng, File photo) {
        // Copying and enqueuing run on the worker, while the status is set at once on the calling
        // thread, which is the worker when offline and the main looper after a failed upload;
        // REPLACE_EXISTING lets a repeat for the same photo overwrite its copy.
        worker.post(() -> {
            try {
                File dir = new File(getFilesDir(), "upload_queue");
                dir.mkdirs();
                File copy = new File(dir, photo.getName());
                Files.copy(photo.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                offlineQueue.enqueue(lat, lng, copy.getAbsolutePath(), item.getConfidence());
            } catch (Exception e) {
                FileLogger.e(TAG, "加入离线队列失败", e);
            }
        });
        status(getString(R.string.upload_failed));
    }

    private void playSound(int resId) {
        try {
            MediaPlayer player = MediaPlayer.create(this, resId);
            if (player != null) {
                // The player releases itself when playback ends; MediaPlayer.create returns null
                // when the resource cannot be prepared, and then nothing plays.
                player.setOnCompletionListener(MediaPlayer::release);
                player.start();
            }
        } catch (Exception e) {
            FileLogger.w(TAG, "播放提示音失败: " + e.getMessage());
        }
    }

    // --------------------- 定位 ---------------------

    private void startLocation() {
        // Shows the no-location status until the first fix. Updates come every 2000 ms with no
        // minimum distance on the main looper; a missing permission or GPS provider is logged and
        // the service runs without location.
        status(getString(R.string.no_location));
        locationManager = getSystemService(LocationManager.class);
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, this, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            FileLogger.e(TAG, "无法开启 GPS 定位", e);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // The fix is published before the listeners run, so a frame processed next already uses
        // it. Speed is m/s × 3.6: 12.5 m/s shows as 45 km/h.
        lastLocation = location;
        nearbyAlertManager.updateLocation(location.getLatitude(), location.getLongitude());
        DetectionCallback cb = callback;
        if (cb != null) cb.onLocationChanged(location.getLatitude(), location.getLongitude(), location.getSpeed() * 3.6f);
    }
}
