/*
 * Starts detection after boot when the user has enabled auto-start. It reacts to the standard boot
 * broadcast and to QUICKBOOT_POWERON. FileLogger is initialized first so that the later steps are
 * logged. The flag is read from DetectionService, and after a 10-second main-thread delay the
 * service is started in a way that depends on the Android version.
 */
package help.miaomiao.car;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = "MiaoMiao_Boot";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any other action returns at once, before logging is even initialized.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)
                && !"android.intent.action.QUICKBOOT_POWERON".equals(action)) {
            return;
        }

        FileLogger.init(context);

        boolean autoStart = DetectionService.isAutoStartEnabled(context);
        FileLogger.i(TAG, "开机自启触发, action=" + action
                + ", auto_start_enabled=" + autoStart
                + ", SDK_INT=" + Build.VERSION.SDK_INT);

        if (!autoStart) {
            FileLogger.i(TAG, "检测未启用，跳过自动启动");
            return;
        }

        FileLogger.i(TAG, "检测已启用，延迟 10 秒后自动启动服务");

        // 延迟 10 秒启动服务
        Handler handler = new Handler(Looper.getMainLooper());
        // The delayed task runs on the main looper after onReceive has already returned.
        handler.postDelayed(() -> {
            FileLogger.i(TAG, "延迟结束，正式启动服务");
            // On API 30 and up, the start goes through StartServiceActivity, launched as a new
            // task because the context is not an activity. On API 26–29 startForegroundService is
            // used, which requires the service to call startForeground promptly. Older versions
            // use plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Intent serviceIntent = new Intent(context, StartServiceActivity.class);
                serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(serviceIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, DetectionService.class));
            } else {
                context.startService(new Intent(context, DetectionService.class));
            }
        }, 10000);
    }
}
