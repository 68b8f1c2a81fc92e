/*
 * Stand-in for the BYD AVM camera (a device that cannot be had here): the members BydCameraHelper
 * reaches by reflection. The cameras are picture files in the folder that the system property
 * "miaomiao.camera.dir" names: <dir>/front.(png|jpg) is the "front" camera, and
 * <dir>/pano_h/{rear,left,right,front}.(png|jpg) the "pano_h" panorama. Without the property
 * every name answers -1.
 */
package android.hardware;

import java.io.File;

public class BmmCameraInfo {
    static final String[] NAMES = {"front", "pano_h"};

    public static int getCameraId(String name) {
        for (int id = 0; id < NAMES.length; id++) {
            if (NAMES[id].equals(name) && AVMCamera.pictures(id) != null) return id;
        }
        return -1;
    }

    public static int getDefaultPreviewWidth(int cameraId) {
        return AVMCamera.WIDTH * (cameraId == 1 ? 4 : 1);
    }

    public static int getDefaultPreviewHeight(int cameraId) {
        return AVMCamera.HEIGHT;
    }

    static File dir() {
        String dir = System.getProperty("miaomiao.camera.dir");
        return dir == null ? null : new File(dir);
    }
}
