/*
 * Keeps an in-memory list of accepted report positions. Each check first removes entries older
 * than five minutes, then rejects the new point if a remaining, matching entry lies within 100 m,
 * and otherwise stores the point. Both overloads are synchronized on the instance, so the prune,
 * check and add steps happen as one unit across threads.
 */
package help.miaomiao.car;

import android.location.Location;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 坐标去重管理器 — 距离 + 时间双重检查
 *  5 分钟内 100 米范围内不重复上报
 */
public class DedupManager {

    private static final long TIME_THRESHOLD_MS = 5 * 60 * 1000;
    private static final float DISTANCE_THRESHOLD_METERS = 100;

    private final List<DedupEntry> entries = new ArrayList<>();

    /**
     * 检查是否需要上报
     * @return true = 可以上报（距离和时间都超过阈值）
     */
    public synchronized boolean shouldReport(double lat, double lng) {
        return shouldReport(lat, lng, -1);
    }

    /**
     * 检查是否需要上报（带方位角方向判断）
     * @param lat 纬度
     * @param lng 经度
     * @param viewDirection 方位 (0~3), -1 表示不指定
     * @return true = 可以上报（同方位的近期记录中没有距离阈值内的）
     */
    public synchronized boolean shouldReport(double lat, double lng, int viewDirection) {
        long now = System.currentTimeMillis();

        // 清理过期条目
        Iterator<DedupEntry> it = entries.iterator();
        while (it.hasNext()) {
            // An entry exactly 300000 ms old is kept; only strictly older ones are removed.
            if (now - it.next().timestamp > TIME_THRESHOLD_MS) it.remove();
        }

        // 检查距离
        for (DedupEntry entry : entries) {
            // 如果指定了方位，只检查同方位的条目
            if (viewDirection >= 0 && entry.viewDirection >= 0
                    && entry.viewDirection != viewDirection) continue;
            // An entry is skipped only when both directions are set and differ. For example, a new
            // point facing 1 ignores an entry facing 3, while a new point with -1 is compared
            // against every entry.
            float[] results = new float[1];
            Location.distanceBetween(lat, lng, entry.lat, entry.lng, results);
            // A distance strictly under 100 m rejects the point: 99.9 m returns false, while
            // exactly 100 m passes. Rejected points are not stored, so the window stays tied to
            // the last accepted report.
            if (results[0] < DISTANCE_THRESHOLD_METERS) {
                return false;
            }
        }

        // Only accepted points are added, together with their direction and time of acceptance.
        entries.add(new DedupEntry(lat, lng, now, viewDirection));
        return true;
    }

    private static class DedupEntry {
        final double lat, lng;
        final long timestamp;
        final int viewDirection;

        DedupEntry(double lat, double lng, long timestamp, int viewDirection) {
            this.lat = lat;
            this.lng = lng;
            this.timestamp = timestamp;
            this.viewDirection = viewDirection;
        }
    }
}
