/*
 * Polls a server every 30 seconds for cat records within 500 meters of the last reported location
 * and alerts once for each record not seen before. start posts a Runnable on the main-thread
 * Handler that reschedules itself while running is true, and updateLocation supplies the
 * coordinates each check uses. Each new record produces a high-priority notification, a sound clip
 * and a call to the optional listener. destroy stops polling and releases the sound player.
 */
package help.miaomiao.car;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NearbyAlertManager {

    private static final String TAG = "MiaoMiao_Nearby";
    private static final String CHANNEL_ALERT = "detection_alert";
    private static final int CHECK_INTERVAL_MS = 30000;
    private static final int RADIUS_METERS = 500;

    public interface NearbyListener {
        void onNearbyAlert(CatRecord record);
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Ids already alerted by this instance; the set is never cleared, so a record alerts at most
     * once per manager.
     */
    private final Set<Integer> alertedIds = new HashSet<>();
    /**
     * Both zero means no location yet, and checkNearby skips until updateLocation provides one.
     */
    private double lastLat = 0, lastLng = 0;
    private boolean running = false;
    private MediaPlayer alertPlayer;
    private NearbyListener listener;

    public NearbyAlertManager(Context context) {
        this.context = context;
    }

    public void setListener(NearbyListener listener) {
        this.listener = listener;
    }

    public void updateLocation(double lat, double lng) {
        this.lastLat = lat;
        this.lastLng = lng;
    }

    /**
     * The running guard keeps a second start from posting a duplicate Runnable, which would double
     * the polling rate.
     */
    public void start() {
        if (running) return;
        running = true;
        handler.post(checkRunnable);
    }

    /**
     * Removing callbacks drops the pending delayed run; a request already in flight still delivers
     * its response.
     */
    public void stop() {
        running = false;
        handler.removeCallbacks(checkRunnable);
    }

    public void destroy() {
        stop();
        if (alertPlayer != null) {
            alertPlayer.release();
            alertPlayer = null;
        }
    }

    private final Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            checkNearby();
            handler.postDelayed(this, CHECK_INTERVAL_MS);
        }
    };

    private void checkNearby() {
        if (lastLat == 0 && lastLng == 0) return;
        if (!NetworkMonitor.isNetworkAvailable(context)) return;

        // Retrofit delivers these callbacks on the Android main thread, the same thread the
        // Handler runs on, so alertedIds and the player are touched from one thread.
        ApiClient.getService().getNearbyRecords(lastLat, lastLng, RADIUS_METERS)
                .enqueue(new Callback<RecordsResponse>() {
                    @Override
                    public void onResponse(Call<RecordsResponse> call, Response<RecordsResponse> response) {
                        // Non-success responses, empty bodies and bodies reporting failure are
                        // ignored; a failed request is logged and the next check simply runs after
                        // the usual interval.
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                            processNearbyRecords(response.body().data);
                        }
                    }

                    @Override
                    public void onFailure(Call<RecordsResponse> call, Throwable t) {
                        Log.w(TAG, "Nearby check failed: " + t.getMessage());
                    }
                });
    }

    private void processNearbyRecords(List<CatRecord> records) {
        if (records == null || records.isEmpty()) return;
        for (CatRecord record : records) {
            if (alertedIds.contains(record.getId())) continue;
            // The id is recorded before the alert, so a later response that repeats it is skipped.
            alertedIds.add(record.getId());

            float[] dist = new float[1];
            // Distance is measured from the latest location, which may have changed since the
            // request was sent, and cast to whole meters, so 123.9 m shows as 123.
            Location.distanceBetween(lastLat, lastLng, record.getLatitude(), record.getLongitude(), dist);

            showNotification("前方" + (int) dist[0] + "米处有猫咪记录");
            playAlert();

            if (listener != null) listener.onNearbyAlert(record);
        }
    }

    private void showNotification(String text) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ALERT)
                .setContentTitle("附近有猫咪!")
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .build();

        // The id is the current milliseconds modulo 100000, a value from 0 to 99999, so successive
        // alerts usually get separate notifications instead of replacing each other.
        nm.notify((int) (System.currentTimeMillis() % 100000), notification);
    }

    private void playAlert() {
        try {
            // Releases any earlier clip so only one player is held; a new alert cuts off a clip
            // still playing.
            if (alertPlayer != null) alertPlayer.release();
            alertPlayer = MediaPlayer.create(context, R.raw.alert_nearby_cat);
            if (alertPlayer != null) {
                alertPlayer.setOnCompletionListener(mp -> mp.release());
                alertPlayer.start();
            }
        } catch (Exception e) {
            Log.w(TAG, "播放语音失败", e);
        }
    }
}
