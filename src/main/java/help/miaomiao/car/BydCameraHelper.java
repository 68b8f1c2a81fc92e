/*
 * Wraps the vehicle's AVMCamera and BmmCameraInfo system classes through reflection, so no
 * compile-time dependency on them is needed. The static isAvailable probe runs once per process.
 * It finds the classes either on the classpath or by adding bmmcamera.jar to the app class loader,
 * then caches the Class objects that every other method relies on. An instance holds one opened
 * camera: open must succeed before the fps, callback, preview and enable/disable calls do
 * anything, and close stops the camera and clears the handle. Frames reach the caller through
 * PreviewCallback via a dynamic proxy.
 */
package help.miaomiao.car;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * 比亚迪 BYD AVM Camera 对接封装
 *
 * 通过反射访问 android.hardware.AVMCamera / BmmCameraInfo。
 *
 * 工作流：
 *   1. BmmCameraInfo.getCameraId("front") → 获取摄像头ID
 *   2. AVMCamera.open(id) → 打开摄像头
 *   3. AVMCamera.setCameraFps(fps) → 设置帧率
 *   4. AVMCamera.setPreviewCallback(callback) → 注册帧回调
 *   5. AVMCamera.startPreview() / enablePreviewCallback(0) → 开始取帧
 *
 * 兼容性：
 *   - 运行时检测 BmmCameraInfo 类是否存在，必要时动态加载 bmmcamera.jar
 */
public class BydCameraHelper {

    private static final String TAG = "MiaoMiao_BydCamera";

    /**
     * available holds the probe result. checked makes the probe run only once, so a failed probe
     * is never retried in the same process.
     */
    private static boolean available = false;
    private static boolean checked = false;
    private static boolean jarLoaded = false;

    private static final String BMM_JAR = "/system/framework/bmmcamera.jar";

    public static boolean isAvailable(Context context) {
        // checked is set before probing, so even a probe that fails in an unexpected way counts as
        // done.
        if (checked) return available;
        checked = true;

        // 第一步：直接加载
        try {
            // Success here means the classes are already visible to this loader, so no jar needs
            // loading.
            Class.forName("android.hardware.BmmCameraInfo");
            available = true;
            // loadClasses can still set available to false if AVMCamera or its callback interface
            // is missing, and the returned value reflects that.
            loadClasses();
            FileLogger.i(TAG, "BmmCameraInfo 已在 classpath 中");
            return available;
        } catch (Throwable e) {
            // 继续看 jar
        }

        // 第二步：检查 jar 是否存在
        File jarFile = new File(BMM_JAR);
        if (jarFile.exists()) {
            FileLogger.i(TAG, "发现 " + BMM_JAR + "，尝试动态加载");
            try {
                // 通过 addDexPath 动态加载
                ClassLoader cl = context != null ? context.getClassLoader() : ClassLoader.getSystemClassLoader();
                Method addDexPath = cl.getClass().getMethod("addDexPath", String.class);
                addDexPath.setAccessible(true);
                addDexPath.invoke(cl, BMM_JAR);
                jarLoaded = true;
                // Checks again after loading. If the jar was added but the class still cannot be
                // found, the catch logs the error and availability stays false.
                Class.forName("android.hardware.BmmCameraInfo");
                available = true;
                loadClasses();
                FileLogger.i(TAG, "bmmcamera.jar 动态加载成功");
                return available;
            } catch (Throwable e2) {
                FileLogger.w(TAG, "bmmcamera.jar 加载失败: " + e2.getMessage());
            }
        } else {
            FileLogger.i(TAG, BMM_JAR + " 不存在，非比亚迪车机");
        }

        available = false;
        return available;
    }

    /**
     * These are filled by loadClasses and stay null until a probe succeeds, which is why the
     * static helpers check both available and the class reference.
     */
    private static Class<?> avmCameraClass;
    private static Class<?> bmmCameraInfoClass;
    private static Class<?> previewCallbackClass;

    private static void loadClasses() {
        try {
            avmCameraClass = Class.forName("android.hardware.AVMCamera");
            bmmCameraInfoClass = Class.forName("android.hardware.BmmCameraInfo");
            // The nested interface has to be named by its binary name with '$' for Class.forName.
            previewCallbackClass = Class.forName("android.hardware.AVMCamera$IPreviewCallback");
        } catch (Throwable e) {
            FileLogger.e(TAG, "加载 AVMCamera 类失败", e);
            available = false;
        }
    }

    /**
     * 获取指定视角对应的摄像头 ID
     * @param viewName 视角名，如 "front" / "rear"
     * @return 摄像头ID，失败返回 -1
     */
    public static int getCameraId(String viewName) {
        if (!available || bmmCameraInfoClass == null) return -1;
        try {
            Method m = bmmCameraInfoClass.getMethod("getCameraId", String.class);
            // The method is static, so null is passed as the receiver and the boxed Integer is
            // unboxed by the cast. Any error, including one thrown by the vehicle method itself,
            // yields -1.
            return (int) m.invoke(null, viewName);
        } catch (Throwable e) {
            FileLogger.w(TAG, "getCameraId(\"" + viewName + "\") 失败: " + e.getMessage());
            return -1;
        }
    }

    /**
     * 列出所有可用摄像头 ID
     */
    public static void logAvailableCameras() {
        // Diagnostic only: each name is resolved and logged, with -1 for a view the device cannot
        // map.
        String[] views = {"front", "rear", "pano_h", "pano_l", "apa", "byd_apa"};
        for (String v : views) {
            int id = getCameraId(v);
            FileLogger.i(TAG, "BYD Camera \"" + v + "\" → id=" + id);
        }
    }

    // ======================== 摄像头操作 ========================

    private Object camera;  // AVMCamera 实例

    /**
     * 打开比亚迪相机
     * @param cameraId 摄像头ID（由 getCameraId 获取）
     * @return true 成功
     */
    public boolean open(int cameraId) {
        if (!available || avmCameraClass == null) return false;
        try {
            Method open = avmCameraClass.getMethod("open", int.class);
            // First tries the static factory open(int).
            camera = open.invoke(null, cameraId);
            if (camera != null) {
                FileLogger.i(TAG, "AVMCamera.open(" + cameraId + ") 成功");
                return true;
            } else {
                // 尝试直接构造
                FileLogger.i(TAG, "open() 返回 null，尝试构造函数");
                // If the factory returned null, the code falls back to the declared int
                // constructor, then an optional no-argument open. A missing open is ignored, while
                // any other error goes to the outer catch and returns false.
                Constructor<?> ctor = avmCameraClass.getDeclaredConstructor(int.class);
                ctor.setAccessible(true);
                camera = ctor.newInstance(cameraId);
                // 尝试 open 方法
                try {
                    Method m = avmCameraClass.getDeclaredMethod("open");
                    m.setAccessible(true);
                    m.invoke(camera);
                } catch (NoSuchMethodException ignored) {}
                FileLogger.i(TAG, "AVMCamera 构造函数成功, camera=" + camera);
                // newInstance never returns null, so this path returns true once construction
                // succeeds.
                return camera != null;
            }
        } catch (Throwable e) {
            FileLogger.e(TAG, "AVMCamera.open(" + cameraId + ") 失败", e);
            return false;
        }
    }

    /**
     * 设置帧回调
     * @param callback 回调接口
     * @return true 成功
     */
    public boolean setPreviewCallback(final PreviewCallback callback) {
        // Needs a camera from open and a loaded callback interface.
        if (camera == null || previewCallbackClass == null) return false;
        try {
            // 创建动态代理实现 IPreviewCallback 接口
            Object callbackProxy = Proxy.newProxyInstance(
                    avmCameraClass.getClassLoader(),
                    new Class[]{previewCallbackClass},
                    (proxy, method, args) -> {
                        // args[1]=帧数据, args[2]=宽, args[3]=高, args[7]=时间戳
                        if ("onPreview".equals(method.getName()) && args != null && args.length >= 8) {
                            // The casts unbox the primitives the proxy receives. The callback runs
                            // on whichever thread the vehicle camera uses to call the interface.
                            byte[] data = (byte[]) args[1];
                            int w = (int) args[2];
                            int h = (int) args[3];
                            long ts = (long) args[7];
                            callback.onPreviewFrame(data, w, h, ts);
                        }
                        // Any other interface method, or an onPreview with fewer than eight
                        // arguments, ends here without reaching the callback.
                        return null;
                    }
            );
            // The lookup needs the exact interface type as its parameter. The proxy was built with
            // the AVMCamera loader, so that type resolves from the same loader as the camera
            // class.
            Method sp = avmCameraClass.getMethod("setPreviewCallback", previewCallbackClass);
            sp.invoke(camera, callbackProxy);
            FileLogger.i(TAG, "setPreviewCallback 成功");
            return true;
        } catch (Throwable e) {
            FileLogger.e(TAG, "setPreviewCallback 失败", e);
            return false;
        }
    }

    /**
     * 设置帧率
     * @param fps 帧率
     */
    public void setCameraFps(int fps) {
        // Every instance camera call does nothing before open and after close.
        if (camera == null) return;
        try {
            // A failure to set the frame rate is only logged as a warning, and the caller is not
            // told.
            Method m = avmCameraClass.getMethod("setCameraFps", int.class);
            m.invoke(camera, fps);
            FileLogger.i(TAG, "setCameraFps(" + fps + ") 成功");
        } catch (Throwable e) {
            FileLogger.w(TAG, "setCameraFps 失败: " + e.getMessage());
        }
    }

    /**
     * 开始预览，帧从回调返回
     */
    public void startPreview() {
        if (camera == null) return;
        try {
            // Nothing is returned. An error here is logged, and the caller sees it only as frames
            // never arriving.
            Method m = avmCameraClass.getMethod("startPreview");
            m.invoke(camera);
            FileLogger.i(TAG, "startPreview 成功");
        } catch (Throwable e) {
            FileLogger.e(TAG, "startPreview 失败", e);
        }
    }

    /**
     * 开启预览回调
     */
    public void enablePreviewCallback(int flag) {
        if (camera == null) return;
        try {
            // The flag is passed unchanged to the vehicle method.
            Method m = avmCameraClass.getMethod("enablePreviewCallback", int.class);
            m.invoke(camera, flag);
            FileLogger.i(TAG, "enablePreviewCallback(" + flag + ") 成功");
        } catch (Throwable e) {
            FileLogger.w(TAG, "enablePreviewCallback 失败: " + e.getMessage());
        }
    }

    public void disablePreviewCallback(int flag) {
        if (camera == null) return;
        try {
            // Mirrors enablePreviewCallback, but errors are swallowed without logging.
            Method m = avmCameraClass.getMethod("disablePreviewCallback", int.class);
            m.invoke(camera, flag);
        } catch (Throwable ignored) {}
    }

    /**
     * 关闭摄像头
     */
    public void close() {
        if (camera == null) return;
        try {
            // Preview is stopped first and its errors are ignored. Then close is tried, with
            // release used only when close fails or does not exist.
            Method stopPreview = avmCameraClass.getMethod("stopPreview");
            stopPreview.invoke(camera);
        } catch (Throwable ignored) {}
        try {
            Method close = avmCameraClass.getMethod("close");
            close.invoke(camera);
        } catch (Throwable e) {
            try {
                Method release = avmCameraClass.getMethod("release");
                release.invoke(camera);
            } catch (Throwable ignored) {}
        }
        try {
            FileLogger.i(TAG, "AVMCamera 已关闭");
        } catch (Throwable e) {
            FileLogger.w(TAG, "关闭 AVMCamera 异常: " + e.getMessage());
        } finally {
            // Clearing the handle in finally makes later instance calls no-ops and lets a new open
            // assign a fresh camera.
            camera = null;
        }
    }

    /**
     * 获取默认预览尺寸
     * @return [width, height] 或 null
     */
    public static int[] getDefaultPreviewSize(int cameraId) {
        // Returns null when either dimension is not positive or any reflection call fails, so
        // callers need their own default size.
        if (!available || bmmCameraInfoClass == null) return null;
        try {
            Method wM = bmmCameraInfoClass.getMethod("getDefaultPreviewWidth", int.class);
            Method hM = bmmCameraInfoClass.getMethod("getDefaultPreviewHeight", int.class);
            int w = (int) wM.invoke(null, cameraId);
            int h = (int) hM.invoke(null, cameraId);
            if (w > 0 && h > 0) {
                FileLogger.i(TAG, "默认预览尺寸: " + w + "x" + h);
                return new int[]{w, h};
            }
        } catch (Throwable e) {
            FileLogger.w(TAG, "getDefaultPreviewSize 失败: " + e.getMessage());
        }
        return null;
    }

    // ======================== 帧回调接口 ========================

    /**
     * 预览帧回调
     */
    public interface PreviewCallback {
        /**
         * data, width and height are passed exactly as the vehicle camera delivered them with the
         * frame.
         */
        void onPreviewFrame(byte[] data, int width, int height, long timestamp);
    }
}
