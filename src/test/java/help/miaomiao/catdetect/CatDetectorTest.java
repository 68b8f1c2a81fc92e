/*
 * Checks CatDetector end to end under Robolectric. It covers detecting a drawn orange rectangle
 * with the bundled asset model, loading from a file path and from a missing one, batch mode and
 * close, and boxes for wide and tall pictures. It also checks post-processing against a fixture
 * model and ImageUtils' pixel packing. Tests store their detector in a field so tearDown closes it
 * even after a failed assertion. The cache-copy test changes this JVM's file size limit through
 * the prlimit command, so it needs a host where that command exists.
 */
package help.miaomiao.catdetect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CatDetectorTest {

    /**
     * Holds the detector of the running test so tearDown can close it; tests that never assign it
     * leave it null.
     */
    private CatDetector detector;

    @After
    public void tearDown() {
        if (detector != null) detector.close();
    }

    /** A grey picture with an orange blob (a stand-in cat) at the given rectangle. */
    static Bitmap picture(int w, int h, RectF blob) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // The mid-grey background means only the blob differs in colour; a null blob gives the
        // plain grey picture used as the no-cat case.
        c.drawColor(Color.rgb(128, 128, 128));
        if (blob != null) {
            Paint p = new Paint();
            p.setColor(Color.rgb(255, 150, 0));
            c.drawRect(blob, p);
        }
        return b;
    }

    private static void assertOnBlob(List<DetectionResult> results, RectF blob) {
        // Requires at least one detection, and every one must overlap the blob and score at least
        // 0.45, so a stray box elsewhere fails the test.
        assertFalse(results.isEmpty());
        for (DetectionResult r : results) {
            RectF box = r.getBoundingBox();
            assertTrue(r + " off " + blob, RectF.intersects(box, blob));
            assertTrue(r.getConfidence() >= 0.45f);
        }
    }

    @Test
    public void detectsTheOrangeBlobFromTheAssetModel() {
        // The context constructor loads the model bundled in the app's assets and leaves a copy in
        // the cache directory, which the cache-copy test deletes and checks.
        detector = new CatDetector(RuntimeEnvironment.getApplication());
        assertTrue(detector.isInitialized());
        RectF blob = new RectF(200, 160, 360, 300);
        Bitmap cat = picture(640, 480, blob);

        List<DetectionResult> results = detector.detect(cat);
        assertOnBlob(results, blob);
        assertTrue(detector.hasCat(cat));
        // getMaxConfidence on the same picture must equal the highest score among the detections.
        float max = 0;
        for (DetectionResult r : results) max = Math.max(max, r.getConfidence());
        assertEquals(max, detector.getMaxConfidence(cat), 1e-6f);
        // The diagnostics describe the latest call, and here they must start with a top cat score
        // written as 0.9 followed by more digits. The grey picture's calls below replace them.
        assertTrue(detector.getLastDiagnostics().startsWith("catMaxScore=0.9"));

        Bitmap grey = picture(640, 480, null);
        assertTrue(detector.detect(grey).isEmpty());
        assertFalse(detector.hasCat(grey));
        assertEquals(0f, detector.getMaxConfidence(grey), 0f);
        // For the plain grey picture the diagnostics must report 0 for the >0.1 entry.
        assertTrue(detector.getLastDiagnostics().contains(">0.1=0"));
    }

    /** Sets this JVM's file size limit (soft) with prlimit; returns the limit it had. */
    private static String fileSizeLimit(String soft) throws Exception {
        String pid = String.valueOf(ProcessHandle.current().pid());
        // Reads the soft limit in raw form before changing it, so the caller can restore it; the
        // trailing colon in --fsize=N: sets only the soft part.
        Process get = new ProcessBuilder("prlimit", "--pid", pid, "--fsize", "--raw", "--noheadings", "--output=SOFT").start();
        String before = new String(get.getInputStream().readAllBytes()).trim();
        // A non-zero exit from prlimit fails the test rather than letting it run without the
        // limit.
        assertEquals(0, new ProcessBuilder("prlimit", "--pid", pid, "--fsize=" + soft + ":").start().waitFor());
        return before;
    }

    @Test
    public void aModelCopyThatFailsMidwayIsNotReusedOnTheNextStart() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A first detector writes the cached model copy, and deleting it forces the next
        // constructor to copy the asset again.
        new CatDetector(app).close();
        File cached = new File(app.getCacheDir(), "cat_detector_v4.onnx");
        assertTrue(cached.delete());

        // as on a full storage: the write stops after 4 KiB of the larger model
        String limit = fileSizeLimit("4096");
        try {
            // With file writes capped at 4096 bytes the copy stops partway, and the detector must
            // then report that it is not initialized.
            assertFalse(new CatDetector(app).isInitialized());
        } finally {
            // Restored in finally, so a failed assertion doesn't leave the JVM unable to write
            // larger files for later tests.
            fileSizeLimit(limit);
        }
        // With the limit lifted, a new detector must initialize instead of loading the truncated
        // file left by the failed copy.
        detector = new CatDetector(app);
        assertTrue(detector.isInitialized());
    }

    @Test
    public void loadsFromAFileAndAMissingFileLeavesItEmpty() throws Exception {
        File model = File.createTempFile("model", ".onnx");
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("cat_detector.onnx")) {
            Files.copy(in, model.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        detector = new CatDetector(model.getPath());
        assertTrue(detector.isInitialized());
        // A blob in the top-left corner, touching two edges, must still count as a cat with the
        // model loaded from a file.
        assertTrue(detector.hasCat(picture(640, 480, new RectF(0, 0, 200, 200))));

        // A path to a file that doesn't exist gives an uninitialized detector whose detect returns
        // an empty list instead of throwing.
        CatDetector missing = new CatDetector(new File(model.getParent(), "none.onnx").getPath());
        assertFalse(missing.isInitialized());
        assertTrue(missing.detect(picture(640, 480, new RectF(0, 0, 200, 200))).isEmpty());
    }

    @Test
    public void batchModeGivesTheSameResultsAndCloseUninitializes() {
        detector = new CatDetector(RuntimeEnvironment.getApplication());
        Bitmap cat = picture(640, 480, new RectF(100, 100, 300, 260));
        // The list's toString is compared, so batch mode must give the same boxes, scores and
        // order, on repeated calls as well.
        String before = detector.detect(cat).toString();

        detector.enableBatchMode();
        assertEquals(before, detector.detect(cat).toString());
        assertEquals(before, detector.detect(cat).toString());
        detector.disableBatchMode();
        assertEquals(before, detector.detect(cat).toString());

        // After close the detector reports uninitialized and detect returns an empty list.
        // tearDown closes it again, so close must accept a second call.
        detector.close();
        assertFalse(detector.isInitialized());
        assertTrue(detector.detect(cat).isEmpty());
    }

    @Test
    public void boxesComeBackInThePicturesOwnPixelsForWideAndTallPictures() {
        detector = new CatDetector(RuntimeEnvironment.getApplication());
        // In 1280x720 and 720x1280 pictures, a blob at x 900–1100 or y 1000–1200 is hit only if
        // boxes are mapped back to the picture's own pixels with the right scale for each
        // orientation.
        RectF wideBlob = new RectF(900, 400, 1100, 600);
        assertOnBlob(detector.detect(picture(1280, 720, wideBlob)), wideBlob);
        RectF tallBlob = new RectF(100, 1000, 400, 1200);
        assertOnBlob(detector.detect(picture(720, 1280, tallBlob)), tallBlob);
    }

    @Test
    public void postProcessClampsBoxesAndSuppressesTheLowerOverlappingOne() throws Exception {
        // The fixture model sits on the test classpath and yields three results even for a plain
        // grey picture, so these assertions check post-processing alone.
        File model = new File(getClass().getResource("/nms_model.onnx").toURI());
        detector = new CatDetector(model.getPath());
        List<DetectionResult> results = detector.detect(picture(640, 640, null));

        // Expects three results in falling confidence, 0.9, 0.8 and 0.7, with the lower
        // overlapping box dropped. The second box must be clamped to the picture's corner at 0,0.
        assertEquals(3, results.size());
        assertEquals(0.9f, results.get(0).getConfidence(), 1e-6f);
        assertEquals(new RectF(270, 270, 370, 370), results.get(0).getBoundingBox());
        assertEquals(0.8f, results.get(1).getConfidence(), 1e-6f);
        assertEquals(new RectF(0, 0, 40, 40), results.get(1).getBoundingBox());
        assertEquals(0.7f, results.get(2).getConfidence(), 1e-6f);
    }

    @Test
    public void bitmapToByteBufferGivesInterleavedRgbFloats() {
        // A 2x2 bitmap whose pixels are given row by row: (255,0,51), (0,102,255), black, white.
        Bitmap b = Bitmap.createBitmap(new int[]{Color.rgb(255, 0, 51), Color.rgb(0, 102, 255),
                Color.rgb(0, 0, 0), Color.rgb(255, 255, 255)}, 2, 2, Bitmap.Config.ARGB_8888);
        ByteBuffer buf = ImageUtils.bitmapToByteBuffer(b, 2);
        // Each channel is divided by 255 and written as R, G, B per pixel in row order with no
        // alpha: 51/255 = 0.2 and 102/255 = 0.4, so four pixels give twelve floats. Reading from
        // the start means the buffer must come back positioned at 0.
        float[] expected = {1f, 0f, 0.2f, 0f, 0.4f, 1f, 0f, 0f, 0f, 1f, 1f, 1f};
        for (float e : expected) assertEquals(e, buf.getFloat(), 1e-6f);
        // The input bitmap must stay usable after conversion, so the helper must not recycle it.
        assertFalse(b.isRecycled());
    }
}
