/*
 * Drives DetectionService end to end with MainActivity on screen: pictures written into a
 * temporary directory act as the camera, GPS fixes are simulated through Robolectric's
 * LocationManager shadow, and a test server receives uploads. Each test checks what appears on
 * screen, the local store, notifications and server records. setUp points the camera property at a
 * fresh directory, grants permissions and turns the network on; tearDown destroys the service and
 * waits for its threads so the next test starts without them.
 */
package help.miaomiao.car;

import static help.miaomiao.car.TestSupport.context;
import static help.miaomiao.car.TestSupport.launchMain;
import static help.miaomiao.car.TestSupport.server;
import static help.miaomiao.car.TestSupport.text;
import static help.miaomiao.car.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Marker;

import help.miaomiao.stub.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/** DetectionService's work as the app joins it: camera stand-in frames, GPS fixes, the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DetectionServiceTest {

    private StandInServer server;
    private File cameraDir;
    private ActivityController<MainActivity> main;
    private ServiceController<DetectionService> service;

    @Before
    public void setUp() throws Exception {
        server = server();
        cameraDir = Files.createTempDirectory("camera").toFile();
        System.setProperty("miaomiao.camera.dir", cameraDir.getPath());
        shadowOf((Application) context()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        setNetwork(true);
    }

    @After
    public void tearDown() throws InterruptedException {
        // Joining the worker and the camera threads makes sure none of them still touches the
        // store or camera files when the next test begins.
        if (service != null) service.destroy();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("MiaoMiao_Detect") || t.getName().startsWith("AVMCamera-")) t.join();
        }
        System.clearProperty("miaomiao.camera.dir");
        server.setFailing(false);
        // The pano index is static on DetectionService and survives between tests, so it is set
        // back to front (3).
        DetectionService.setPanoViewIndex(3);
    }

    /**
     * Sets the active network's capabilities with or without internet; switching on also calls
     * onAvailable on each registered callback so NetworkMonitor reacts as on a reconnect, while
     * switching off sends no callback.
     */
    static void setNetwork(boolean on) {
        ConnectivityManager cm = context().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        if (on) {
            for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(cm.getActiveNetwork());
        }
    }

    /** A grey view with an orange blob (what the placeholder model scores as a cat) or none. */
    static void picture(File file, boolean cat) throws Exception {
        // A 320×240 grey image; the orange block covers 120×120 pixels from (100, 60) to (220,
        // 180).
        Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(128, 128, 128));
        if (cat) {
            Paint p = new Paint();
            p.setColor(Color.rgb(255, 150, 0));
            new Canvas(b).drawRect(100, 60, 220, 180, p);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void gps(double lat, double lon, float kmh) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // Speed is stored in m/s, so 40 km/h becomes about 11.1 m/s and the service's × 3.6 turns
        // it back into 40.
        l.setSpeed(kmh / 3.6f);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(context().getSystemService(LocationManager.class)).simulateLocation(l);
    }

    /**
     * MainActivity is up before the service is created, so the screen exists when the first
     * reports arrive.
     */
    private View start() {
        main = launchMain();
        service = Robolectric.buildService(DetectionService.class).create().startCommand(0, 1);
        return main.get().findViewById(android.R.id.content);
    }

    /**
     * Opens a separate store on the same data and counts up to 50 recent rows.
     */
    private static int storedCount() {
        DetectionStore store = new DetectionStore(context());
        int n = store.loadRecent(50).size();
        store.close();
        return n;
    }

    @Test
    public void aCatInFrontIsShownStoredAndUploaded() throws Exception {
        picture(new File(cameraDir, "front.png"), true);
        int before = server.records().size();
        View root = start();
        gps(31.2304, 121.4737, 40);

        // Detection and upload run on background threads, so the test polls with waitFor instead
        // of only idling the looper.
        waitFor("upload", () -> server.records().size() == before + 1);
        waitFor("list row", () -> ((RecyclerView) root.findViewById(R.id.rv_recent)).getAdapter().getItemCount() == 1);
        assertTrue(text(root, R.id.tv_detect_result).startsWith("发现猫咪!"));
        assertNotNull(((ImageView) root.findViewById(R.id.iv_detect_frame)).getDrawable());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("检测到猫咪! 置信度:"));
        assertEquals("今日: 1", text(root, R.id.tv_count));
        Map<String, Object> record = server.records().get(before);
        assertEquals(31.2304, (Double) record.get("latitude"), 1e-9);
        assertEquals("car_auto", record.get("source"));

        // The uploaded flag is set through the worker after the server reply, so it is polled; the
        // image file must remain because a direct upload keeps the photo.
        waitFor("marked uploaded", () -> {
            DetectionStore store = new DetectionStore(context());
            List<DetectionItem> items = store.loadRecent(50);
            store.close();
            return items.size() == 1 && items.get(0).isUploaded() && new File(items.get(0).getImagePath()).exists();
        });
        assertTrue(shadowOf(context().getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .anyMatch(n -> "发现猫咪！已记录位置".equals(n.extras.getString(Notification.EXTRA_TITLE))));

        // the same spot and direction again within 5 minutes: nothing new; 200 m on: a new find
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, storedCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));  // the next GPS update
        // 0.0018° north of the first fix is about 200 m, outside the dedup radius, so a second
        // record follows.
        gps(31.2322, 121.4737, 40);
        waitFor("second find", () -> storedCount() == 2);

        // today's count is kept across a service restart
        service.destroy();
        ((TextView) root.findViewById(R.id.tv_count)).setText("");
        service = Robolectric.buildService(DetectionService.class).create();
        waitFor("count after restart", () -> "今日: 2".equals(text(root, R.id.tv_count)));
    }

    @Test
    public void aPictureWithoutACatStoresNothing() throws Exception {
        picture(new File(cameraDir, "front.png"), false);
        View root = start();
        gps(31.2304, 121.4737, 0);
        waitFor("a detected frame", () -> ((ImageView) root.findViewById(R.id.iv_detect_frame)).getDrawable() != null);
        // The extra half second lets more frames through to show that none of them stores a
        // record.
        Thread.sleep(500);
        assertEquals("未发现猫咪", text(root, R.id.tv_detect_result));
        assertEquals(0, storedCount());
    }

    @Test
    public void offlineFindsAreQueuedAndSentWhenTheNetworkReturns() throws Exception {
        // The network is off before start, so upload sees no network and the find goes to the
        // offline queue without any request.
        setNetwork(false);
        picture(new File(cameraDir, "front.png"), true);
        int before = server.records().size();
        View root = start();
        gps(31.2304, 121.4737, 20);
        waitFor("queued", () -> "队列: 1".equals(text(root, R.id.tv_queue)));
        assertEquals(before, server.records().size());

        // Turning the network on fires onAvailable, after which the queue sends the waiting find.
        setNetwork(true);
        waitFor("queue sent", () -> "队列: 0".equals(text(root, R.id.tv_queue)) && server.records().size() == before + 1);
    }

    @Test
    public void aFixUpdatesTheTextsAndMovesTheMap() {
        View root = start();
        // The camera directory is empty, so no camera id is found and the service reports the
        // no-camera status.
        assertEquals("未检测到比亚迪摄像头", text(root, R.id.tv_status));
        gps(31.2304, 121.4737, 45.3f);
        // Location updates arrive on the main looper, so idling it carries the fix to the screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GPS: 31.23040, 121.47370", text(root, R.id.tv_gps));
        assertEquals("45 km/h", text(root, R.id.tv_speed));
        assertEquals("31.2304, 121.4737", text(root, R.id.tv_location));
        assertEquals("中速 45km/h", text(root, R.id.tv_speed_bar));
        MapView map = root.findViewById(R.id.map_view);
        assertEquals(31.2304, map.getMap().getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void aRecordNearbyAlertsOnceWithNotificationAndMarker() {
        // The record lies 0.0026° north, about 289 m, which the alert text shows as a distance in
        // the 280s.
        server.addRecord(30.0026, 120.0, "附近的猫");
        View root = start();
        gps(30.0, 120.0, 30);
        // Idling 30 s of main-looper time lets the nearby check run; the second 30 s below must
        // not add another marker.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        MapView map = root.findViewById(R.id.map_view);
        waitFor("nearby marker", () -> map.getMap().getMapScreenMarkers().size() == 1);
        Marker marker = map.getMap().getMapScreenMarkers().get(0);
        assertEquals(BitmapDescriptorFactory.HUE_ORANGE, marker.hue, 0f);
        assertEquals("附近的猫", marker.getSnippet());
        NotificationManager nm = context().getSystemService(NotificationManager.class);
        assertTrue(shadowOf(nm).getAllNotifications().stream()
                .anyMatch(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).matches("前方28\\d米处有猫咪记录")));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // An always-true waitFor gives background work a moment to finish before the marker count
        // is checked.
        waitFor("second check", () -> true);
        assertEquals(1, map.getMap().getMapScreenMarkers().size());
    }

    @Test
    public void panoViewButtonsSelectTheViewThatIsDetected() throws Exception {
        // A pano_h subdirectory with one picture per view makes the helper report a panorama
        // camera; only the left view holds a cat.
        File pano = new File(cameraDir, "pano_h");
        picture(new File(pano, "rear.png"), false);
        picture(new File(pano, "left.png"), true);
        picture(new File(pano, "right.png"), false);
        picture(new File(pano, "front.png"), false);
        View root = start();
        assertTrue(DetectionService.isPanoCameraActive());
        // After a pause and resume the pano buttons are expected to be visible.
        main.pause().resume();
        assertEquals(View.VISIBLE, root.findViewById(R.id.pano_buttons).getVisibility());
        gps(31.2304, 121.4737, 10);
        // The default view is front (3), whose picture has no cat, so nothing is stored yet.
        waitFor("front view detected", () -> "未发现猫咪".equals(text(root, R.id.tv_detect_result))
                && ((ImageView) root.findViewById(R.id.iv_detect_frame)).getDrawable() != null);

        // The left button sets index 1; later frames crop the left quarter, find the cat and store
        // it with direction 1.
        root.findViewById(R.id.btn_pano_left).performClick();
        assertEquals(1, DetectionService.getPanoViewIndex());
        waitFor("left view find", () -> storedCount() == 1);
        DetectionStore store = new DetectionStore(context());
        assertEquals(1, store.loadRecent(1).get(0).getViewDirection());
        store.close();
    }

    @Test
    public void startRemovesOldRecordsInstallsTheCrashHandlerAndStopReleasesIt() throws Exception {
        File oldPhoto = TestSupport.writeFile(new File(context().getFilesDir(), "old.jpg"), new byte[]{1});
        DetectionStore store = new DetectionStore(context());
        // Thirty-one days is past the 30-day retention and 29 days within it; the old row's photo
        // file must be deleted with it.
        store.insert(oldPhoto.getPath(), null, "旧记录", System.currentTimeMillis() - Duration.ofDays(31).toMillis(), 0.9f, true, 3);
        store.insert(oldPhoto.getPath() + ".keep", null, "新记录", System.currentTimeMillis() - Duration.ofDays(29).toMillis(), 0.9f, true, 3);
        store.close();
        // The handler in place before start must be back after destroy.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        start();
        waitFor("records older than 30 days removed", () -> storedCount() == 1 && !oldPhoto.exists());
        assertTrue(DetectionService.isRunning());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertNotNull(context().getSystemService(NotificationManager.class).getNotificationChannel("detection_alert"));
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        service.destroy();
        service = null;
        assertFalse(DetectionService.isRunning());
        assertEquals(before, Thread.getDefaultUncaughtExceptionHandler());
    }
}
