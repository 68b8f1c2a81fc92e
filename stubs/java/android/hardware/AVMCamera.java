/*
 * Stand-in for the BYD AVM camera (a device that cannot be had here): see BmmCameraInfo. After
 * startPreview and enablePreviewCallback it reads its pictures again for every frame, scales each
 * view to 640x480, puts the pano views side by side (rear, left, right, front) and delivers them
 * as NV21 at the set fps on its own thread.
 */
package android.hardware;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class AVMCamera {
    public interface IPreviewCallback {
        void onPreview(int cameraId, byte[] data, int width, int height, int format, int frameIndex,
                       int size, long timestamp);
    }

    static final int WIDTH = 640, HEIGHT = 480;
    private static final String[] PANO_VIEWS = {"rear", "left", "right", "front"};

    private final int cameraId;
    private volatile int fps = 10;
    private volatile IPreviewCallback callback;
    private volatile boolean previewing, callbackEnabled;
    private Thread thread;

    private AVMCamera(int cameraId) {
        this.cameraId = cameraId;
    }

    public static AVMCamera open(int cameraId) {
        return pictures(cameraId) == null ? null : new AVMCamera(cameraId);
    }

    public void setCameraFps(int fps) { this.fps = Math.max(1, fps); }
    public void setPreviewCallback(IPreviewCallback cb) { callback = cb; }
    public void enablePreviewCallback(int flag) { callbackEnabled = true; }
    public void disablePreviewCallback(int flag) { callbackEnabled = false; }

    public synchronized void startPreview() {
        if (previewing) return;
        previewing = true;
        thread = new Thread(this::deliver, "AVMCamera-" + cameraId);
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stopPreview() {
        previewing = false;
        if (thread != null) thread.interrupt();
        thread = null;
    }

    public void close() {
        stopPreview();
        callback = null;
    }

    private void deliver() {
        int index = 0;
        while (previewing) {
            try {
                Thread.sleep(1000 / fps);
            } catch (InterruptedException e) {
                return;
            }
            IPreviewCallback cb = callback;
            File[] files = pictures(cameraId);
            if (!callbackEnabled || cb == null || files == null) continue;
            int w = WIDTH * files.length;
            int[] argb = new int[w * HEIGHT];
            for (int i = 0; i < files.length; i++) {
                Bitmap b = BitmapFactory.decodeFile(files[i].getPath());
                if (b == null) continue;
                Bitmap.createScaledBitmap(b, WIDTH, HEIGHT, true).getPixels(argb, i * WIDTH, w, 0, 0, WIDTH, HEIGHT);
            }
            byte[] nv21 = toNv21(argb, w, HEIGHT);
            cb.onPreview(cameraId, nv21, w, HEIGHT, 17, index++, nv21.length, System.nanoTime());
        }
    }

    /** The camera's pictures, or null when the camera does not exist. */
    static File[] pictures(int cameraId) {
        File dir = BmmCameraInfo.dir();
        if (dir == null || cameraId < 0 || cameraId >= BmmCameraInfo.NAMES.length) return null;
        String[] views = cameraId == 1 ? PANO_VIEWS : new String[]{"front"};
        File folder = cameraId == 1 ? new File(dir, "pano_h") : dir;
        File[] files = new File[views.length];
        for (int i = 0; i < views.length; i++) {
            files[i] = new File(folder, views[i] + ".png");
            if (!files[i].exists()) files[i] = new File(folder, views[i] + ".jpg");
            if (!files[i].exists()) return null;
        }
        return files;
    }

    private static byte[] toNv21(int[] argb, int w, int h) {
        byte[] out = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = argb[y * w + x], r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
                out[y * w + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    int uv = w * h + (y >> 1) * w + x;
                    out[uv] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    out[uv + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return out;
    }
}
