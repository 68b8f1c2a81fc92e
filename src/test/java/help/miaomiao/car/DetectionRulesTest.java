/*
 * Unit checks for four pieces the service relies on: DedupManager's distance, direction and
 * five-minute window, OfflineQueue's retry limit and sending, the NV21 conversion with the
 * panorama split, and BydCameraHelper driven by a directory of pictures. Robolectric supplies the
 * Android classes, and the queue test sends to the test server from TestSupport.
 */
package help.miaomiao.car;

import static help.miaomiao.car.TestSupport.context;
import static help.miaomiao.car.TestSupport.server;
import static help.miaomiao.car.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import help.miaomiao.stub.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that detection, dedup, the queue and the camera path rest on. */
@RunWith(RobolectricTestRunner.class)
public class DetectionRulesTest {

    @Test
    public void dedupBlocksTheSameSpotAndDirectionForFiveMinutes() throws Exception {
        // About 111 km per degree of latitude: 0.0001° is roughly 11 m and 0.0018° roughly 200 m,
        // so the first step stays inside the window and the last moves outside it.
        DedupManager dedup = new DedupManager();
        assertTrue(dedup.shouldReport(31.2304, 121.4737, 3));
        assertFalse(dedup.shouldReport(31.2305, 121.4737, 3));     // ~11 m, same direction
        assertTrue(dedup.shouldReport(31.2305, 121.4737, 1));      // another direction
        assertFalse(dedup.shouldReport(31.2305, 121.4737));        // -1 matches every direction
        assertTrue(dedup.shouldReport(31.2322, 121.4737, 3));      // ~200 m away

        // five minutes and a second later (the entries are aged, the clock is the real one)
        java.lang.reflect.Field entriesField = DedupManager.class.getDeclaredField("entries");
        entriesField.setAccessible(true);
        for (Object entry : (List<?>) entriesField.get(dedup)) {
            java.lang.reflect.Field time = entry.getClass().getDeclaredField("timestamp");
            time.setAccessible(true);
            time.setLong(entry, time.getLong(entry) - Duration.ofMinutes(5).plusSeconds(1).toMillis());
        }
        // After aging, the spot first blocked for direction 3 reports again.
        assertTrue(dedup.shouldReport(31.2305, 121.4737, 3));
    }

    /**
     * Runs one queue round and waits for the listener call that ends it, so assertions see the
     * state after that round.
     */
    private static void processAndWait(OfflineQueue queue, AtomicInteger rounds) {
        int before = rounds.get();
        queue.processQueue();
        waitFor("queue round", () -> rounds.get() > before);
    }

    @Test
    public void queueRetriesFiveTimesThenMarksFailedAndSendsWhenTheServerAnswers() throws Exception {
        StandInServer server = server();
        DetectionServiceTest.setNetwork(true);
        AtomicInteger rounds = new AtomicInteger();
        AtomicInteger lastCount = new AtomicInteger(-1);
        OfflineQueue queue = new OfflineQueue(context());
        queue.setListener(count -> {
            lastCount.set(count);
            rounds.incrementAndGet();
        });
        File photo = TestSupport.writeFile(new File(context().getFilesDir(), "q.jpg"), new byte[]{1, 2, 3});
        // enqueue calls the listener right away with the new size, so lastCount is already 1 here.
        queue.enqueue(30.5, 114.3, photo.getPath(), 0.8f);
        assertEquals(1, lastCount.get());

        server.setFailing(true);
        // Four failing rounds leave the entry pending and the fifth removes it, so an entry gets
        // five attempts before it leaves the pending count.
        for (int i = 0; i < 4; i++) processAndWait(queue, rounds);
        assertEquals(1, queue.getPendingCount());
        processAndWait(queue, rounds);
        assertEquals(0, queue.getPendingCount());
        server.setFailing(false);

        int before = server.records().size();
        // One real photo and one path to a missing file: the round empties the queue but only one
        // record reaches the server, so the missing-file entry is dropped without sending.
        queue.enqueue(30.5, 114.3, photo.getPath(), 0.8f);
        queue.enqueue(30.5, 114.3, new File(context().getFilesDir(), "missing.jpg").getPath(), 0.8f);
        processAndWait(queue, rounds);
        assertEquals(0, lastCount.get());
        assertEquals(before + 1, server.records().size());
        assertEquals("车机自动检测", server.records().get(before).get("description"));
        // The queue deletes the photo after a successful send, which is why the service enqueues a
        // copy.
        assertFalse(photo.exists());
        queue.close();
    }

    @Test
    public void nv21FramesBecomeArgbBitmapsAndPanoViewsAreCutInFour() {
        // 4x2 NV21: left 2x2 block red (Y 81, U 90, V 240), right block black (Y 16, U V 128)
        byte[] nv21 = {81, 81, 16, 16, 81, 81, 16, 16, (byte) 240, 90, (byte) 128, (byte) 128};
        // In this 4×2 frame both luma rows share the single chroma row at offset 8: columns 0 and
        // 1 read V 240, U 90, and columns 2 and 3 read 128, 128.
        Bitmap b = DetectionService.nv21ToBitmap(nv21, 4, 2);
        assertEquals(4, b.getWidth());
        assertEquals(2, b.getHeight());
        int red = b.getPixel(1, 1);
        assertTrue(Color.red(red) > 250 && Color.green(red) < 5 && Color.blue(red) < 5);
        assertEquals(Color.BLACK, b.getPixel(3, 0));

        int[] views = {Color.BLUE, Color.GREEN, Color.YELLOW, Color.RED};   // rear, left, right, front
        int[] pixels = new int[8 * 2];
        // Column c gets views[c / 2], so each 2-pixel quarter is one solid colour in rear, left,
        // right, front order.
        for (int i = 0; i < pixels.length; i++) pixels[i] = views[(i % 8) / 2];
        Bitmap pano = Bitmap.createBitmap(pixels, 8, 2, Bitmap.Config.ARGB_8888);
        for (int v = 0; v < 4; v++) {
            Bitmap view = DetectionService.cropPanoView(pano, v);
            assertEquals(2, view.getWidth());
            // Two opposite corners of each 2×2 crop show that the cut starts at index × 2 and
            // covers the full height.
            assertEquals(views[v], view.getPixel(0, 1));
            assertEquals(views[v], view.getPixel(1, 0));
        }
    }

    @Test
    public void bydCameraHelperOpensTheStandInAndReceivesFrames() throws Exception {
        // With the property cleared the helper still reports itself available but finds no camera.
        System.clearProperty("miaomiao.camera.dir");
        assertTrue(BydCameraHelper.isAvailable(context()));
        assertEquals(-1, BydCameraHelper.getCameraId("front"));

        // The helper serves pictures from the directory named by miaomiao.camera.dir; a front.png
        // there gives the front camera id 0 while pano_h stays -1.
        File dir = Files.createTempDirectory("camera").toFile();
        DetectionServiceTest.picture(new File(dir, "front.png"), true);
        System.setProperty("miaomiao.camera.dir", dir.getPath());
        try {
            int id = BydCameraHelper.getCameraId("front");
            assertEquals(0, id);
            assertEquals(-1, BydCameraHelper.getCameraId("pano_h"));
            assertArrayEquals(new int[]{640, 480}, BydCameraHelper.getDefaultPreviewSize(id));

            BydCameraHelper camera = new BydCameraHelper();
            // setPreviewCallback reports false before open and true after.
            assertFalse(camera.setPreviewCallback((data, w, h, ts) -> { }));
            assertTrue(camera.open(id));
            int[] size = new int[3];
            AtomicInteger frames = new AtomicInteger();
            assertTrue(camera.setPreviewCallback((data, w, h, ts) -> {
                size[0] = w;
                size[1] = h;
                size[2] = data.length;
                frames.incrementAndGet();
            }));
            camera.setCameraFps(20);
            camera.startPreview();
            Thread.sleep(300);
            assertEquals(0, frames.get());      // no frames before enablePreviewCallback
            camera.enablePreviewCallback(0);
            waitFor("frames", () -> frames.get() >= 2);
            // Frames are 640×480 NV21: 640 × 480 × 3 / 2 = 460800 bytes, full luma plus
            // quarter-size V and U.
            assertArrayEquals(new int[]{640, 480, 640 * 480 * 3 / 2}, size);

            camera.close();
            int after = frames.get();
            Thread.sleep(300);
            // After close, at most one frame that was already underway may still arrive.
            assertTrue(frames.get() <= after + 1);
        } finally {
            // Cleared in finally so the property does not carry over to other tests in the same
            // JVM.
            System.clearProperty("miaomiao.camera.dir");
        }
    }
}
