/*
 * Logs an uncaught exception in three ways: to logcat, to FileLogger with a flush, and to a
 * timestamped file in the external files "crash" folder. It then arms a one-shot alarm that starts
 * DetectionService two seconds later and ends the process. The handler only runs once something
 * installs it as the thread's default uncaught-exception handler.
 */
package help.miaomiao.car;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Global uncaught exception handler with automatic service restart.
 * Writes crash logs to the app's external files directory and schedules
 * a restart of the detection service after a crash.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "MiaoMiao_Crash";
    private final Context context;
    private final Thread.UncaughtExceptionHandler defaultHandler;

    // Restart delay in milliseconds
    private static final long RESTART_DELAY_MS = 2000L;

    public CrashHandler(Context context) {
        // Keeping the application context means the handler never keeps an Activity alive.
        this.context = context.getApplicationContext();
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(TAG, "Uncaught exception in " + thread.getName(), ex);

        // Write crash to FileLogger
        try {
            // The try keeps a failing logger from blocking the crash file and the restart steps.
            FileLogger.e(TAG, "=== UNCAUGHT EXCEPTION in " + thread.getName() + " ===");
            FileLogger.e(TAG, "Exception: " + ex.toString());
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            FileLogger.e(TAG, sw.toString());
            // The flush writes buffered lines out before System.exit ends the process.
            FileLogger.flush();
        } catch (Exception ignored) {
        }

        // Write crash to external storage
        writeCrashLog(ex);

        // Schedule service restart
        scheduleRestart();

        // Exit immediately — AlarmManager restarts the service
        System.exit(1);
    }

    private void writeCrashLog(Throwable ex) {
        try {
            File crashDir = new File(context.getExternalFilesDir(null), "crash");
            // If the folder cannot be created, FileWriter throws and the catch only logs the
            // error.
            if (!crashDir.exists()) crashDir.mkdirs();

            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            File crashFile = new File(crashDir, "crash_" + timestamp + ".txt");

            PrintWriter pw = new PrintWriter(new FileWriter(crashFile));
            pw.println("Time: " + new Date());
            // This is the thread that threw, because the handler runs on that thread.
            pw.println("Thread: " + Thread.currentThread().getName());
            pw.println();
            ex.printStackTrace(pw);
            pw.close();

            Log.i(TAG, "Crash log written to " + crashFile.getAbsolutePath());
        } catch (Exception e) {
            Log.e(TAG, "Failed to write crash log", e);
        }
    }

    /**
     * Schedule the DetectionService to restart after a delay via AlarmManager.
     */
    private void scheduleRestart() {
        try {
            Intent startIntent = new Intent(context, DetectionService.class);
            // FLAG_IMMUTABLE satisfies the mutability flag that PendingIntents must declare on API
            // 31 and up. FLAG_ONE_SHOT lets the intent fire only once.
            PendingIntent pendingIntent = PendingIntent.getService(
                    context, 0, startIntent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The RTC_WAKEUP alarm is set 2000 ms past the current wall-clock time and wakes the
            // device. set() is inexact on API 19 and up, so the actual delay can be longer.
            am.set(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + RESTART_DELAY_MS,
                    pendingIntent);
            Log.i(TAG, "Scheduled service restart in " + RESTART_DELAY_MS + "ms");
        } catch (Exception e) {
            Log.e(TAG, "Failed to schedule restart", e);
        }
    }
}
