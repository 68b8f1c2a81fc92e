/*
 * Mirrors every log call to Logcat and, once init has run and while enabled, appends a timestamped
 * line to a file in the app's external files directory under logs. Output rotates between two
 * slots named miaomiao_<slot>_<timestamp>.log: when the current file reaches 10 MB the writer
 * moves to the other slot and deletes that slot's previous file. init must be called before
 * anything reaches a file; the writer and slot state are static and guarded by lock.
 */
package help.miaomiao.car;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class FileLogger {

    private static final String TAG = "FileLogger";
    private static final String LOG_DIR_NAME = "logs";
    private static final long MAX_FILE_SIZE = 10 * 1024 * 1024; // 10MB
    private static final int FILE_COUNT = 2;

    /**
     * Volatile so that a change from any thread is seen by the unsynchronized checks in the
     * logging methods.
     */
    private static volatile boolean enabled = true;
    private static BufferedWriter writer;
    private static File logDir;
    private static int currentIndex;        // 当前写入的文件槽位 (0/1)
    private static File currentFile;
    private static final Object lock = new Object();
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
    private static final SimpleDateFormat dateFmt = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA);
    /**
     * Set only at the end of init; until then the logging methods skip file output, so early
     * messages reach only Logcat.
     */
    private static boolean initialized = false;

    // 每个槽位记录自己的时间戳
    private static final String[] fileTimestamps = new String[FILE_COUNT]; // null 表示无文件

    /**
     * Order matters: the directory must exist before scanning, the slot timestamps and
     * currentIndex must be restored before openWriter builds the file name, and initialized is set
     * last so no line is written before the writer exists. The writer opens in append mode, so a
     * restart continues the newest surviving file.
     */
    public static void init(Context context) {
        synchronized (lock) {
            logDir = new File(context.getExternalFilesDir(null), LOG_DIR_NAME);
            if (!logDir.exists()) {
                logDir.mkdirs();
            }
            cleanLegacyLogs();
            findExistingFiles();
            openWriter(false);
            initialized = true;
            i(TAG, "日志系统初始化完成, enabled=" + enabled + ", dir=" + logDir.getAbsolutePath());
        }
    }

    /**
     * Deletes files named exactly miaomiao_0.log or miaomiao_1.log, which have no timestamp part
     * and so would never be replaced by rotation.
     */
    private static void cleanLegacyLogs() {
        if (logDir == null) return;
        File[] old = logDir.listFiles((dir, name) -> name.equals("miaomiao_0.log") || name.equals("miaomiao_1.log"));
        if (old != null) {
            for (File f : old) f.delete();
        }
    }

    /** 扫描已有文件，恢复每个槽位的时间戳 */
    private static void findExistingFiles() {
        // For each slot only the most recently modified matching file is kept and the rest are
        // deleted, so each slot maps to at most one file.
        for (int i = 0; i < FILE_COUNT; i++) {
            final int expectIdx = i;
            File[] files = logDir.listFiles((dir, name) ->
                    name.startsWith("miaomiao_" + expectIdx + "_") && name.endsWith(".log"));
            if (files != null && files.length > 0) {
                // 取最新修改时间的
                File newest = files[0];
                for (File f : files) {
                    if (f.lastModified() > newest.lastModified()) {
                        newest = f;
                    }
                }
                // 从文件名提取时间戳
                String name = newest.getName();
                String prefix = "miaomiao_" + i + "_";
                // The timestamp is the text between the slot prefix and the four-character .log
                // suffix, so miaomiao_0_<ts>.log yields <ts>, which getFileForIndex rebuilds into
                // the same name.
                String ts = name.substring(prefix.length(), name.length() - 4); // 去掉 .log
                fileTimestamps[i] = ts;
                // 清理该槽位多余文件
                for (File f : files) {
                    if (!f.equals(newest)) f.delete();
                }
            }
        }
        // 选最新修改时间的槽位作为当前
        File f0 = getFileForIndex(0);
        File f1 = getFileForIndex(1);
        boolean has0 = f0 != null && f0.exists();
        boolean has1 = f1 != null && f1.exists();
        // When both slots have a file, the later-modified one is resumed as the file last written;
        // equal times resolve to slot 0.
        if (has0 && has1) {
            currentIndex = f1.lastModified() > f0.lastModified() ? 1 : 0;
        } else if (has0) {
            currentIndex = 0;
        } else if (has1) {
            currentIndex = 1;
        } else {
            currentIndex = 0;
        }
        // 确保当前槽位有时间戳
        if (fileTimestamps[currentIndex] == null) {
            fileTimestamps[currentIndex] = dateFmt.format(new Date());
        }
    }

    private static File getFileForIndex(int index) {
        if (fileTimestamps[index] == null) return null;
        return new File(logDir, "miaomiao_" + index + "_" + fileTimestamps[index] + ".log");
    }

    /**
     * The change is written to the file even when logging is being switched off, because writeLog
     * does not check enabled.
     */
    public static void setEnabled(boolean on) {
        enabled = on;
        if (initialized) {
            writeLog("I", TAG, "日志开关变更: " + on);
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    // ---- 日志API ----

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        if (enabled && initialized) {
            writeLog("I", tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        if (enabled && initialized) {
            writeLog("D", tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
        if (enabled && initialized) {
            writeLog("W", tag, msg);
        }
    }

    /**
     * The file receives the stack trace as text after a newline, while Logcat receives the
     * Throwable itself.
     */
    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
        if (enabled && initialized) {
            writeLog("W", tag, msg + "\n" + getStackTrace(tr));
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        if (enabled && initialized) {
            writeLog("E", tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
        if (enabled && initialized) {
            writeLog("E", tag, msg + "\n" + getStackTrace(tr));
        }
    }

    // ---- 日志列表 ----

    public static File[] getLogFiles() {
        if (logDir == null || !logDir.exists()) return new File[0];
        File[] files = logDir.listFiles((dir, name) -> name.startsWith("miaomiao_") && name.endsWith(".log"));
        if (files == null) return new File[0];
        // Sorted newest first by modification time; any miaomiao_*.log file in the directory is
        // listed, not only the two current slots.
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        return files;
    }

    public static void flush() {
        synchronized (lock) {
            if (writer != null) {
                try { writer.flush(); } catch (IOException ignored) {}
            }
        }
    }

    public static File getLogDir() {
        return logDir;
    }

    public static void close() {
        synchronized (lock) {
            closeWriter();
        }
    }

    // ---- Internal ----

    private static void writeLog(String level, String tag, String msg) {
        synchronized (lock) {
            try {
                if (writer == null) return;
                String time = sdf.format(new Date());
                writer.write(time + " " + level + "/" + tag + ": " + msg + "\n");
                writer.flush();
                // 超过限制则轮换
                if (currentFile != null && currentFile.length() >= MAX_FILE_SIZE) {
                    rotate();
                }
            } catch (IOException e) {
                Log.e(TAG, "写入日志失败", e);
            }
        }
    }

    /**
     * Slot 0 becomes 1 and 1 becomes 0; the target slot's old file is deleted and a fresh
     * timestamp gives the new file its own name. Callers already hold lock.
     */
    private static void rotate() {
        closeWriter();
        // 切换到另一个槽位
        currentIndex = (currentIndex + 1) % FILE_COUNT;
        // 删除该槽位旧文件
        File nextFile = getFileForIndex(currentIndex);
        if (nextFile != null && nextFile.exists()) {
            nextFile.delete();
        }
        // 更新时间戳
        fileTimestamps[currentIndex] = dateFmt.format(new Date());
        openWriter(true);
    }

    private static void openWriter(boolean clean) {
        try {
            currentFile = new File(logDir, "miaomiao_" + currentIndex + "_" + fileTimestamps[currentIndex] + ".log");
            // clean=false appends to an existing file, as init needs; clean=true truncates, as
            // rotate needs. If opening fails, writer stays null and writeLog drops lines until a
            // later open succeeds.
            writer = new BufferedWriter(new FileWriter(currentFile, !clean));
        } catch (IOException e) {
            Log.e(TAG, "打开日志文件失败", e);
            writer = null;
        }
    }

    /**
     * Nulling writer after closing lets writeLog see the closed state and return without writing.
     */
    private static void closeWriter() {
        if (writer != null) {
            try {
                writer.flush();
                writer.close();
            } catch (IOException ignored) {}
            writer = null;
        }
    }

    private static String getStackTrace(Throwable tr) {
        if (tr == null) return "";
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        return sw.toString();
    }
}
