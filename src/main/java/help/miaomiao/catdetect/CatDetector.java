/*
 * Finds cats in Android bitmaps with an ONNX detection model and returns their boxes in the
 * original image's pixel coordinates. A constructor opens a session on the model file and
 * allocates one reusable input buffer. detect letterboxes the bitmap to 640x640 with
 * ImageUtils.resizeWithPadding, fills the buffer in NCHW order, runs the model, and postProcess
 * filters by cat score, maps boxes back through the letterbox and applies non-maximum suppression.
 * Batch mode closes the long-lived session and builds a new one for each inference. After close,
 * isInitialized is false and detect returns empty lists.
 */
package help.miaomiao.catdetect;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CatDetector implements Closeable {

    private static final String TAG = "CatDetector";
    private static final String MODEL_FILE = "cat_detector.onnx";
    /**
     * The cache copy has a different name from the asset; the constructor deletes any file named
     * like the asset in the cache directory and copies into this name instead.
     */
    private static final String CACHE_FILE = "cat_detector_v4.onnx";
    /**
     * Side of the square model input; postProcess also uses it to undo the letterbox scaling and
     * padding.
     */
    private static final int INPUT_SIZE = 640;
    private static final float CONFIDENCE_THRESHOLD = 0.45f;
    private static final float NMS_IOU_THRESHOLD = 0.5f;
    /**
     * Class column index; the cat score is read from output row 4 + 15 = 19, after the four box
     * rows.
     */
    private static final int CAT_CLASS_ID = 15;

    private OrtEnvironment env;
    private String modelPath;
    private OrtSession persistentSession;
    private String inputName;
    private boolean isInitialized = false;
    /**
     * Written by the synchronized mode switches and read inside synchronized detect, which picks
     * the session path from it.
     */
    private volatile boolean perInferenceMode = false;

    /**
     * Shared by every inference, so only one image can be in flight; detect's synchronization
     * keeps concurrent calls from overwriting each other's pixels.
     */
    private float[][][][] inputArray;
    private int[] pixelBuf;

    /**
     * Set by postProcess only after a successful run, so a failed inference leaves the previous
     * image's statistics in place.
     */
    private volatile String lastDiagnostics = "";
    public String getLastDiagnostics() { return lastDiagnostics; }

    /**
     * Any failure (asset copy, session creation) is logged and leaves isInitialized false, so
     * detect then returns empty lists instead of throwing.
     */
    public CatDetector(Context context) {
        try {
            env = OrtEnvironment.getEnvironment();

            File oldCache = new File(context.getCacheDir(), MODEL_FILE);
            if (oldCache.exists()) oldCache.delete();
            File cacheFile = new File(context.getCacheDir(), CACHE_FILE);
            // The asset is copied only when the file is absent. An existing file is not compared
            // with the asset; a failed copy deletes its partial file.
            if (!cacheFile.exists()) copyAssetToFile(context, MODEL_FILE, cacheFile);
            modelPath = cacheFile.getAbsolutePath();

            createPersistentSession();
            initBuffer();

            isInitialized = true;
            Log.i(TAG, "猫咪检测模型加载成功 (ONNX Runtime)");
        } catch (Exception e) {
            Log.e(TAG, "模型加载失败", e);
            isInitialized = false;
        }
    }

    /**
     * Uses the given model file directly, with no asset copy or cache cleanup.
     */
    public CatDetector(String modelPath) {
        try {
            env = OrtEnvironment.getEnvironment();
            this.modelPath = modelPath;
            createPersistentSession();
            initBuffer();
            isInitialized = true;
            Log.i(TAG, "猫咪检测模型加载成功 (文件)");
        } catch (Exception e) {
            Log.e(TAG, "模型加载失败", e);
            isInitialized = false;
        }
    }

    /**
     * The options are closed right after the session is built. The first input name is kept
     * because the model is fed a single image tensor.
     */
    private void createPersistentSession() throws Exception {
        try (OrtSession.SessionOptions opts = new OrtSession.SessionOptions()) {
            opts.setIntraOpNumThreads(2);
            persistentSession = env.createSession(modelPath, opts);
        }
        inputName = persistentSession.getInputNames().iterator().next();
    }

    private void initBuffer() {
        inputArray = new float[1][3][INPUT_SIZE][INPUT_SIZE];
        pixelBuf = new int[INPUT_SIZE * INPUT_SIZE];
    }

    public boolean isInitialized() { return isInitialized; }

    /**
     * Frees the persistent session so the per-inference path can build its own; calls after this
     * pay session creation on every image.
     */
    public synchronized void enableBatchMode() {
        perInferenceMode = true;
        if (persistentSession != null) {
            try { persistentSession.close(); } catch (Exception ignored) {}
            persistentSession = null;
        }
        Log.i(TAG, "已切换到批量扫描模式（每次推理创建新 session）");
    }

    /**
     * If recreating the session fails, the error is only logged: persistentSession stays null and
     * later persistent-mode detect calls end in their catch block and return empty lists.
     */
    public synchronized void disableBatchMode() {
        perInferenceMode = false;
        if (persistentSession == null) {
            try {
                createPersistentSession();
            } catch (Exception e) {
                Log.e(TAG, "恢复持久 session 失败", e);
            }
        }
        Log.i(TAG, "已恢复持久 session 模式");
    }

    /**
     * Returns an empty list for a null bitmap or an uninitialized detector, and inference errors
     * are caught below, so callers never see an exception here.
     */
    public synchronized List<DetectionResult> detect(Bitmap bitmap) {
        List<DetectionResult> results = new ArrayList<>();
        if (!isInitialized || bitmap == null) return results;

        if (perInferenceMode) {
            return detectWithFreshSession(bitmap);
        }
        return detectWithPersistentSession(bitmap);
    }

    // 批量扫描模式：每次创建新 session，跑完立即释放
    private List<DetectionResult> detectWithFreshSession(Bitmap bitmap) {
        List<DetectionResult> results = new ArrayList<>();
        OrtSession freshSession = null;
        OnnxTensor inputTensor = null;
        OrtSession.Result outs = null;

        try {
            int origW = bitmap.getWidth();
            int origH = bitmap.getHeight();

            Bitmap resized = ImageUtils.resizeWithPadding(bitmap, INPUT_SIZE);
            bitmapToNCHWArray(resized, inputArray);
            // The letterboxed bitmap is no longer needed once its pixels are in inputArray.
            resized.recycle();

            try (OrtSession.SessionOptions freshOpts = new OrtSession.SessionOptions()) {
                freshOpts.setIntraOpNumThreads(2);
                freshSession = env.createSession(modelPath, freshOpts);
            }

            String freshInputName = freshSession.getInputNames().iterator().next();
            inputTensor = OnnxTensor.createTensor(env, inputArray);
            outs = freshSession.run(Collections.singletonMap(freshInputName, inputTensor));

            // Output is [1][4 + classes][N]: rows 0-3 hold cx, cy, w, h in 640-pixel input space,
            // and N is the number of candidate boxes.
            float[][][] output = (float[][][]) outs.get(0).getValue();
            int numPredictions = output[0][0].length;
            // Each native resource is closed as soon as it is done and its variable set to null,
            // so the finally block closes only what an exception left open and nothing twice.
            outs.close();
            outs = null;
            inputTensor.close();
            inputTensor = null;
            freshSession.close();
            freshSession = null;

            return postProcess(output, numPredictions, origW, origH);
        } catch (Exception e) {
            Log.e(TAG, "检测失败(batch)", e);
        } finally {
            if (outs != null) try { outs.close(); } catch (Exception ignored) {}
            if (inputTensor != null) try { inputTensor.close(); } catch (Exception ignored) {}
            if (freshSession != null) try { freshSession.close(); } catch (Exception ignored) {}
        }
        return results;
    }

    // 复用持久 session
    private List<DetectionResult> detectWithPersistentSession(Bitmap bitmap) {
        List<DetectionResult> results = new ArrayList<>();
        OnnxTensor inputTensor = null;
        OrtSession.Result outs = null;

        try {
            int origW = bitmap.getWidth();
            int origH = bitmap.getHeight();

            Bitmap resized = ImageUtils.resizeWithPadding(bitmap, INPUT_SIZE);
            bitmapToNCHWArray(resized, inputArray);
            resized.recycle();

            // Same flow as the batch path, but the long-lived session and its cached input name
            // are reused, so nothing session-related is closed here.
            inputTensor = OnnxTensor.createTensor(env, inputArray);
            outs = persistentSession.run(Collections.singletonMap(inputName, inputTensor));

            float[][][] output = (float[][][]) outs.get(0).getValue();
            int numPredictions = output[0][0].length;
            outs.close();
            outs = null;
            inputTensor.close();
            inputTensor = null;

            return postProcess(output, numPredictions, origW, origH);
        } catch (Exception e) {
            Log.e(TAG, "检测失败", e);
        } finally {
            if (outs != null) try { outs.close(); } catch (Exception ignored) {}
            if (inputTensor != null) try { inputTensor.close(); } catch (Exception ignored) {}
        }
        return results;
    }

    private List<DetectionResult> postProcess(float[][][] output, int numPredictions,
                                               int origW, int origH) {
        // Recomputes the letterbox from the original size. For 1280x720: scale = min(0.5, 0.889) =
        // 0.5, the image becomes 640x360, padX = 0 and padY = (640 - 360) / 2 = 140.
        float padX = (INPUT_SIZE - origW * Math.min((float) INPUT_SIZE / origW, (float) INPUT_SIZE / origH)) / 2f;
        float padY = (INPUT_SIZE - origH * Math.min((float) INPUT_SIZE / origW, (float) INPUT_SIZE / origH)) / 2f;
        float scale = Math.min((float) INPUT_SIZE / origW, (float) INPUT_SIZE / origH);

        List<DetectionResult> results = new ArrayList<>();
        float maxCatScore = 0;
        int catAbove01 = 0, catAbove02 = 0, catAbove03 = 0;

        for (int i = 0; i < numPredictions; i++) {
            // Only the cat class score is read; there is no separate objectness term, so this
            // value alone decides whether a box is kept.
            float catScore = output[0][4 + CAT_CLASS_ID][i];
            if (catScore > maxCatScore) maxCatScore = catScore;
            // These counts and the maximum feed only the diagnostics string, and they cover every
            // prediction, including those below the threshold.
            if (catScore > 0.1f) catAbove01++;
            if (catScore > 0.2f) catAbove02++;
            if (catScore > 0.3f) catAbove03++;

            if (catScore < CONFIDENCE_THRESHOLD) continue;

            float cx = output[0][0][i];
            float cy = output[0][1][i];
            float w = output[0][2][i];
            float h = output[0][3][i];

            // Undo padding, then scaling, and clamp to the image. With padY = 140 and scale = 0.5,
            // cy = 300 and h = 100 give top = (250 - 140) / 0.5 = 220 and bottom = (350 - 140) /
            // 0.5 = 420.
            float left = Math.max(0, (cx - w / 2 - padX) / scale);
            float top = Math.max(0, (cy - h / 2 - padY) / scale);
            float right = Math.min(origW, (cx + w / 2 - padX) / scale);
            float bottom = Math.min(origH, (cy + h / 2 - padY) / scale);

            // Drops boxes under 2% of the image in either dimension, e.g. narrower than 25.6 px on
            // a 1280-wide image; boxes clamped to zero or negative size also fall out here.
            if (!((right - left) >= origW * 0.02f && (bottom - top) >= origH * 0.02f)) continue;

            results.add(new DetectionResult(new RectF(left, top, right, bottom), catScore));
        }

        List<DetectionResult> finalResults = nms(results, NMS_IOU_THRESHOLD);
        lastDiagnostics = "catMaxScore=" + String.format("%.4f", maxCatScore)
                + " | >0.1=" + catAbove01 + " >0.2=" + catAbove02 + " >0.3=" + catAbove03;
        Log.d(TAG, "检测到 " + finalResults.size() + " 只猫咪 | " + lastDiagnostics);
        return finalResults;
    }

    /**
     * Runs a full inference; the boxes are discarded.
     */
    public boolean hasCat(Bitmap bitmap) {
        return !detect(bitmap).isEmpty();
    }

    /**
     * Returns 0 when nothing is found; otherwise the value is at least CONFIDENCE_THRESHOLD, since
     * weaker boxes never reach the list.
     */
    public float getMaxConfidence(Bitmap bitmap) {
        List<DetectionResult> detections = detect(bitmap);
        float max = 0;
        for (DetectionResult det : detections) {
            if (det.getConfidence() > max) max = det.getConfidence();
        }
        return max;
    }

    /**
     * Expects the 640x640 bitmap from resizeWithPadding, since pixelBuf and target are sized for
     * it. Alpha is dropped and R, G, B are written to channel planes 0, 1, 2, each scaled to 0..1.
     */
    private void bitmapToNCHWArray(Bitmap bitmap, float[][][][] target) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        bitmap.getPixels(pixelBuf, 0, w, 0, 0, w, h);
        int idx = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int pixel = pixelBuf[idx++];
                target[0][0][y][x] = ((pixel >> 16) & 0xFF) / 255f;
                target[0][1][y][x] = ((pixel >> 8) & 0xFF) / 255f;
                target[0][2][y][x] = (pixel & 0xFF) / 255f;
            }
        }
    }

    /**
     * Greedy suppression over a list sorted in place by descending confidence. Each kept box
     * suppresses any later box overlapping it by more than the threshold. For example, boxes at
     * 0.9 and 0.6 with IoU 0.7 keep only the 0.9 box, while IoU exactly 0.5 keeps both.
     */
    private List<DetectionResult> nms(List<DetectionResult> detections, float iouThreshold) {
        Collections.sort(detections, (a, b) -> Float.compare(b.getConfidence(), a.getConfidence()));
        List<DetectionResult> result = new ArrayList<>();
        boolean[] suppressed = new boolean[detections.size()];
        for (int i = 0; i < detections.size(); i++) {
            if (suppressed[i]) continue;
            result.add(detections.get(i));
            for (int j = i + 1; j < detections.size(); j++) {
                if (suppressed[j]) continue;
                float iou = calculateIoU(detections.get(i).getBoundingBox(), detections.get(j).getBoundingBox());
                if (iou > iouThreshold) suppressed[j] = true;
            }
        }
        return result;
    }

    private float calculateIoU(RectF a, RectF b) {
        float l = Math.max(a.left, b.left);
        float t = Math.max(a.top, b.top);
        float r = Math.min(a.right, b.right);
        float btm = Math.min(a.bottom, b.bottom);
        float inter = Math.max(0, r - l) * Math.max(0, btm - t);
        float areaA = (a.right - a.left) * (a.bottom - a.top);
        float areaB = (b.right - b.left) * (b.bottom - b.top);
        // The small epsilon keeps the division finite when both boxes have zero area.
        return inter / (areaA + areaB - inter + 1e-6f);
    }

    /**
     * Streams the asset in 8 KB chunks. On an IOException the partial file is deleted and the
     * exception rethrown, so the constructor fails and the next launch copies again.
     */
    private void copyAssetToFile(Context context, String assetName, File destFile) throws IOException {
        try (InputStream in = context.getAssets().open(assetName);
             FileOutputStream out = new FileOutputStream(destFile)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) out.write(buf, 0, len);
        } catch (IOException e) {
            destFile.delete();
            throw e;
        }
    }

    @Override
    public void close() {
        try {
            if (persistentSession != null) {
                persistentSession.close();
                persistentSession = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "关闭 persistent session 失败", e);
        }
        inputArray = null;
        pixelBuf = null;
        isInitialized = false;
    }
}
