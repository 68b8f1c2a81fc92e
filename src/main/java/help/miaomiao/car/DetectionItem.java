/*
 * Holds one detection for the list and its upload state: a thumbnail bitmap or path, the original
 * image path, address, time, confidence, an uploaded flag and the view direction. The full
 * constructor builds stored records with an id and image path. The short one leaves the id at 0,
 * both paths null and the direction at front. getDirectionName turns a direction code into its
 * label.
 */
package help.miaomiao.car;

import android.graphics.Bitmap;

public class DetectionItem {

    /**
     * Indexed by the viewDirection code, so reordering this array relabels every stored direction.
     */
    private static final String[] DIRECTION_NAMES = {"后", "左", "右", "前"};

    private long id;
    private Bitmap thumbnail;
    /**
     * Neither constructor sets thumbnailPath; only setThumbnailPath does.
     */
    private String thumbnailPath;   // 缩略图路径
    private String imagePath;       // 原图路径
    private String address;
    private long time;
    private float confidence;
    private boolean uploaded;
    private int viewDirection;  // 0=后, 1=左, 2=右, 3=前

    // 带 ID 的记录
    public DetectionItem(long id, Bitmap thumbnail, String imagePath,
                         String address, long time, float confidence, boolean uploaded, int viewDirection) {
        this.id = id;
        this.thumbnail = thumbnail;
        this.imagePath = imagePath;
        this.address = address;
        this.time = time;
        this.confidence = confidence;
        this.uploaded = uploaded;
        this.viewDirection = viewDirection;
    }

    // 无 ID 的记录
    public DetectionItem(Bitmap thumbnail, String address, long time,
                         float confidence, boolean uploaded) {
        // On this path the id stays 0 and both paths stay null until the setters are called.
        this.thumbnail = thumbnail;
        this.address = address;
        this.time = time;
        this.confidence = confidence;
        this.uploaded = uploaded;
        this.viewDirection = 3;  // 默认前方
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public Bitmap getThumbnail() { return thumbnail; }
    public void setThumbnail(Bitmap t) { this.thumbnail = t; }
    public String getThumbnailPath() { return thumbnailPath; }
    public void setThumbnailPath(String p) { this.thumbnailPath = p; }
    public String getImagePath() { return imagePath; }
    public void setImagePath(String p) { this.imagePath = p; }
    public String getAddress() { return address; }
    public long getTime() { return time; }
    public float getConfidence() { return confidence; }
    public boolean isUploaded() { return uploaded; }
    public int getViewDirection() { return viewDirection; }
    public void setViewDirection(int v) { this.viewDirection = v; }
    public void setUploaded(boolean u) { this.uploaded = u; }

    /** 获取方位汉字 */
    public static String getDirectionName(int direction) {
        // For example, 2 gives 右, while -1 (DedupManager's unspecified direction) or 4 gives 未知.
        if (direction >= 0 && direction < DIRECTION_NAMES.length) {
            return DIRECTION_NAMES[direction];
        }
        return "未知";
    }
}
