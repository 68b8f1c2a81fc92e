/*
 * Watches for networks with internet capability and, each time one becomes available, asks the
 * offline queue to process its pending work. start registers the callback and stop unregisters it;
 * the static helper separately reports whether the active network currently offers internet.
 */
package help.miaomiao.car;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

public class NetworkMonitor {

    private static final String TAG = "MiaoMiao_Network";

    private final Context context;
    private final ConnectivityManager connectivityManager;
    private final OfflineQueue offlineQueue;
    private ConnectivityManager.NetworkCallback networkCallback;

    public NetworkMonitor(Context context, OfflineQueue offlineQueue) {
        this.context = context;
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.offlineQueue = offlineQueue;
    }

    public void start() {
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();

        // onAvailable can fire for each matching network and again after every reconnect, so
        // processQueue may be called several times.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Log.i(TAG, "Network available, processing offline queue");
                offlineQueue.processQueue();
            }

            @Override
            public void onLost(Network network) {
                Log.i(TAG, "Network lost");
            }
        };

        connectivityManager.registerNetworkCallback(request, networkCallback);
    }

    /**
     * Does nothing when no callback is registered and clears the field afterwards, so a second
     * call is a no-op; an unregister error is logged instead of thrown.
     */
    public void stop() {
        if (networkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception e) {
                Log.w(TAG, "Failed to unregister network callback", e);
            }
            networkCallback = null;
        }
    }

    /**
     * Checks only the capability the active network declares, not whether traffic actually gets
     * through; returns false when there is no active network or its capabilities are unavailable.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        if (network == null) return false;
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
