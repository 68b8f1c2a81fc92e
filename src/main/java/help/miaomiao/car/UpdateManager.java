/*
 * Checks a server for a newer app version and, depending on which installer put the app on the
 * device, either sends the user to one of the listed app markets or downloads and installs the APK
 * itself. checkUpdate is the entry point; its callback compares version codes and branches to
 * openBydMarketForUpdate or showUpdateDialog, and the market path can fall back to the self-update
 * dialog. Self-update reuses a valid APK already in the public Downloads folder, else downloads it
 * on a background thread with notification progress, checks size and ZIP header, and hands it to
 * the system installer through a FileProvider URI. Each dialog step first checks that the activity
 * is still alive.
 */
package help.miaomiao.car;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UpdateManager {

    private static final String TAG = "MiaoMiao_Update";
    private static final String CHANNEL_UPDATE = "channel_update";
    /**
     * APK files are named prefix + versionName + ".apk", and cleanOldApks treats every Downloads
     * file starting with this prefix as its own.
     */
    private static final String APK_NAME_PREFIX = "helpmiaomiao_car_v";

    // 比亚迪应用市场包名
    private static final String[] BYD_MARKET_PACKAGES = {
            "com.byd.appstore",
            "com.byd.market",
            "com.byd.store"
    };

    /**
     * Starts an asynchronous request and returns at once; any dialog appears later from the
     * callback, which Retrofit runs on the main thread on Android.
     */
    public static void checkUpdate(Activity activity) {
        ApiClient.getService().checkCarVersion().enqueue(new Callback<VersionResponse>() {
            @Override
            public void onResponse(Call<VersionResponse> call,
                                   Response<VersionResponse> response) {
                // A failed HTTP status, an empty body or a missing data object ends the check
                // silently, the same as when there is no update.
                if (!response.isSuccessful() || response.body() == null
                        || response.body().data == null) {
                    return;
                }

                VersionResponse.VersionData data = response.body().data;
                int localVersionCode = 33;

                Log.d(TAG, "Server version: " + data.versionCode
                        + ", local: " + localVersionCode);

                // With the local value 33, a server versionCode of 34 goes on to a prompt, while
                // 33 or lower ends here.
                if (data.versionCode <= localVersionCode) {
                    return;
                }

                // ---- 判断安装来源，比亚迪引导到应用市场 ----
                if (isInstalledFromBydMarket(activity)) {
                    // Installs from a listed market are pointed back to that market; self-update
                    // is reached from there only if opening a market throws.
                    openBydMarketForUpdate(activity, data);
                    return;
                }

                // ---- 非比亚迪渠道，走自更新逻辑 ----
                showUpdateDialog(activity, data);
            }

            @Override
            public void onFailure(Call<VersionResponse> call, Throwable t) {
                // Network and parse failures are only logged, so the user sees nothing.
                Log.w(TAG, "Version check failed: " + t.getMessage());
            }
        });
    }

    /**
     * 检测当前 APP 是否从比亚迪应用市场安装的
     */
    private static boolean isInstalledFromBydMarket(Context context) {
        // Any exception during the installer lookup is logged and counts as not installed from a
        // listed market, which sends checkUpdate down the self-update path.
        try {
            String installer;
            // getInstallSourceInfo exists from API 30; older releases use getInstallerPackageName
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                installer = context.getPackageManager()
                        .getInstallSourceInfo(context.getPackageName())
                        .getInstallingPackageName();
            } else {
                installer = context.getPackageManager()
                        .getInstallerPackageName(context.getPackageName());
            }

            // A null installer, meaning none is recorded, also yields false.
            if (installer != null) {
                for (String pkg : BYD_MARKET_PACKAGES) {
                    if (installer.equals(pkg)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to check installer: " + e.getMessage());
        }
        return false;
    }

    /**
     * 引导用户到比亚迪应用市场更新
     * dataScheme 格式：market://details?id=<当前包名>
     */
    private static void openBydMarketForUpdate(Activity activity,
                                               VersionResponse.VersionData data) {
        // The response can arrive after the user has left the screen, so no dialog is built on a
        // finishing or destroyed activity.
        if (activity.isFinishing() || activity.isDestroyed()) return;

        new AlertDialog.Builder(activity)
                .setTitle("发现新版本 v" + data.versionName)
                .setMessage(data.description
                        + "\n\n请前往比亚迪应用市场更新")
                .setPositiveButton("前往更新", (d, w) -> {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(
                                "market://details?id=" + activity.getPackageName()));
                        // 优先尝试比亚迪应用市场包名
                        for (String pkg : BYD_MARKET_PACKAGES) {
                            // Each listed package is pinned in turn and used only if it resolves
                            // an activity for the market URI, so the first installed one wins.
                            intent.setPackage(pkg);
                            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                                activity.startActivity(intent);
                                return;
                            }
                        }
                        // 尝试任意应用市场
                        intent.setPackage(null);
                        // With no listed market resolving, the package is cleared so any handler
                        // of market URIs may open it; if none exists, startActivity throws and the
                        // catch falls back to the self-update dialog.
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        Log.w(TAG, "Cannot open BYD market, falling back to self-update", e);
                        // 应用市场未安装时降级到自更新
                        showUpdateDialog(activity, data);
                    }
                })
                .setNegativeButton("稍后", null)
                .setCancelable(true)
                .show();
    }

    /**
     * 自更新对话框（非比亚迪渠道使用）
     */
    private static void showUpdateDialog(Activity activity, VersionResponse.VersionData data) {
        // Same liveness guard as the market prompt; this method is also reached from that prompt's
        // failure branch.
        if (activity.isFinishing() || activity.isDestroyed()) return;

        // 检查是否已下载最新版 APK（按版本号命名，避免错装旧包）
        File existingApk = getApkFile(data.versionName);
        // A file for this versionName is offered only if it passes isApkValid, so a leftover with
        // the right name but the wrong size or header is not installed.
        if (existingApk.exists() && isApkValid(existingApk, data.fileSize)) {
            new AlertDialog.Builder(activity)
                    .setTitle("发现新版本 v" + data.versionName)
                    .setMessage(data.description + "\n\n(已下载，点击直接安装)")
                    .setPositiveButton("立即安装", (d, w) ->
                            installApk(activity, existingApk))
                    .setNegativeButton("稍后", null)
                    .setCancelable(true)
                    .show();
            return;
        }

        // 文件不存在或不完整，删除残留再下载
        if (existingApk.exists()) {
            Log.w(TAG, "APK 文件不完整，删除重新下载: size=" + existingApk.length()
                    + ", expected=" + data.fileSize);
            // The stale file is removed so the later download starts from an empty path.
            existingApk.delete();
        }

        new AlertDialog.Builder(activity)
                .setTitle("发现新版本 v" + data.versionName)
                .setMessage(data.description)
                .setPositiveButton("立即更新", (d, w) -> downloadAndInstall(activity, data))
                .setNegativeButton("稍后", null)
                .setCancelable(true)
                .show();
    }

    /**
     * 获取指定版本的 APK 文件路径
     */
    private static File getApkFile(String versionName) {
        // Files live in the shared Downloads folder keyed by versionName: versionName "2.1" gives
        // helpmiaomiao_car_v2.1.apk, and two server versions with the same versionName map to one
        // file.
        File downloadDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);
        if (!downloadDir.exists()) {
            // The mkdirs result is ignored; a failure shows up later when the file cannot be
            // opened for writing.
            downloadDir.mkdirs();
        }
        return new File(downloadDir, APK_NAME_PREFIX + versionName + ".apk");
    }

    private static void downloadAndInstall(Activity activity,
                                            VersionResponse.VersionData data) {
        // Without the storage permission this call only requests it and returns, so the download
        // starts only when a later tap finds the permission granted.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
            return;
        }

        // The channel must exist before notifying on its id; creating a channel again with the
        // same id does not add a second one.
        createUpdateChannel(activity);

        // The fixed id lets the worker thread update and later cancel the same notification.
        int notifyId = 1002;
        NotificationManager notificationManager =
                activity.getSystemService(NotificationManager.class);

        // 构建下载通知
        NotificationCompat.Builder builder = new NotificationCompat.Builder(activity, CHANNEL_UPDATE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("正在下载车机端更新")
                .setProgress(100, 0, false)
                .setOngoing(true);
        // The builder is shared with the worker thread below, which changes it to post progress.
        notificationManager.notify(notifyId, builder.build());

        // 相对路径补全为服务器的 HTTPS 地址
        String downloadUrl = data.downloadUrl.startsWith("http")
                ? data.downloadUrl
                : "https://203.0.113.10" + data.downloadUrl;

        // Network and file work run on a new thread, while the failure dialog and installer launch
        // are posted back to the main looper; a downloadUrl not starting with "http" has already
        // been prefixed with the fixed server origin.
        new Thread(() -> {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            File targetFile = getApkFile(data.versionName);
            try {
                OkHttpClient client = new OkHttpClient();
                okhttp3.Request req = new okhttp3.Request.Builder()
                        .url(downloadUrl).build();
                okhttp3.Response dlResponse = client.newCall(req).execute();

                if (!dlResponse.isSuccessful() || dlResponse.body() == null) {
                    dlResponse.close();
                    mainHandler.post(() -> onDownloadFailed(activity, notificationManager, notifyId));
                    return;
                }

                // contentLength is -1 when the server sends no length; pct then stays 0 and no
                // progress update is posted.
                long totalBytes = dlResponse.body().contentLength();

                // 清理其他版本的旧 APK（只保留当前版本）
                cleanOldApks(data.versionName);

                // Old APKs are deleted only after a successful response, so a failed request
                // leaves earlier downloads in place.
                InputStream is = dlResponse.body().byteStream();

                // FileOutputStream truncates any existing targetFile, so bytes from an earlier
                // partial download are not kept.
                try (FileOutputStream fos = new FileOutputStream(targetFile)) {
                    byte[] buffer = new byte[8192];
                    long downloaded = 0;
                    int read;
                    int lastPct = 0;
                    while ((read = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, read);
                        downloaded += read;

                        // The product is computed in long to avoid int overflow: totalBytes
                        // 2,000,000 and downloaded 1,060,000 give 53; with lastPct 50 the gap is
                        // 3, so nothing is posted until pct reaches 55.
                        int pct = totalBytes > 0 ? (int) (downloaded * 100 / totalBytes) : 0;
                        if (pct - lastPct >= 5) {
                            lastPct = pct;
                            builder.setProgress(100, pct, false)
                                    .setContentText(pct + "%");
                            notificationManager.notify(notifyId, builder.build());
                        }
                    }
                } finally {
                    // Closes the body stream after writing, even when a write throws.
                    is.close();
                }

                // 下载完整性校验：文件大小与文件头是否匹配
                if (!isApkValid(targetFile, data.fileSize)) {
                    // On a size mismatch or a missing ZIP header the file is deleted, so
                    // showUpdateDialog never offers it later.
                    Log.e(TAG, "APK 完整性校验失败: size=" + targetFile.length()
                            + ", expected=" + data.fileSize);
                    targetFile.delete();
                    mainHandler.post(() -> onDownloadFailed(activity, notificationManager, notifyId));
                    return;
                }

                notificationManager.cancel(notifyId);

                mainHandler.post(() -> installApk(activity, targetFile));

            } catch (Exception e) {
                Log.e(TAG, "Download failed", e);
                // Any exception deletes the partial file, so a later check cannot find a truncated
                // APK.
                if (targetFile.exists()) targetFile.delete();
                mainHandler.post(() -> onDownloadFailed(activity, notificationManager, notifyId));
            }
        }).start();
    }

    /**
     * 校验 APK 文件完整性：基本存在检查 + 大小对比 + 文件头魔数
     */
    private static boolean isApkValid(File file, long expectedSize) {
        if (!file.exists() || file.length() == 0) return false;
        // An expectedSize of zero or less, for example fileSize absent from the JSON so Gson
        // leaves it at 0, skips the size check and leaves only the header test.
        if (expectedSize > 0 && file.length() != expectedSize) return false;
        // APK 本质是 ZIP，前四个字节应为 "PK\x03\x04"
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] magic = new byte[4];
            // A file shorter than four bytes, or a short read, fails.
            if (fis.read(magic) != 4) return false;
            return magic[0] == 'P' && magic[1] == 'K'
                    && magic[2] == 0x03 && magic[3] == 0x04;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 清理下载目录下的旧版本 APK，只保留当前版本
     */
    private static void cleanOldApks(String currentVersionName) {
        try {
            File downloadDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS);
            // listFiles returns null when the directory is missing or unreadable.
            File[] files = downloadDir.listFiles();
            if (files == null) return;
            String currentApkName = APK_NAME_PREFIX + currentVersionName + ".apk";
            for (File f : files) {
                // Matching is by prefix, so any file starting with it is deleted whatever its
                // extension, except the exact current name.
                if (f.getName().startsWith(APK_NAME_PREFIX)
                        && !f.getName().equals(currentApkName)) {
                    f.delete();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "清理旧 APK 失败", e);
        }
    }

    private static void onDownloadFailed(Activity activity,
                                         NotificationManager notificationManager, int notifyId) {
        // The notification is cancelled even if the activity is gone; only the dialog needs a live
        // activity.
        notificationManager.cancel(notifyId);
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            new AlertDialog.Builder(activity)
                    .setTitle("下载失败")
                    .setMessage("请检查网络后重试")
                    .setPositiveButton("确定", null)
                    .show();
        }
    }

    private static void installApk(Activity activity, File apkFile) {
        if (activity.isFinishing() || activity.isDestroyed()) return;

        Log.i(TAG, "安装 APK: " + apkFile.getAbsolutePath()
                + ", size=" + apkFile.length());

        try {
            // The authority must match a FileProvider declared with a path covering Downloads;
            // otherwise getUriForFile throws and the catch shows the manual-install dialog.
            Uri apkUri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider",
                    apkFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // setFlags replaces all flags, then addFlags adds the read grant so the installer can
            // open the content URI.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            activity.startActivity(intent);
            Log.i(TAG, "安装 Intent 已启动, uri=" + apkUri);
        } catch (Exception e) {
            Log.e(TAG, "安装失败", e);
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                new AlertDialog.Builder(activity)
                        .setTitle("安装失败")
                        .setMessage("APK 已下载到:\n" + apkFile.getAbsolutePath()
                                + "\n\n请在文件管理器中手动安装")
                        .setPositiveButton("确定", null)
                        .show();
            }
        }
    }

    private static void createUpdateChannel(Context context) {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_UPDATE, "应用更新", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("下载更新进度通知");
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);
    }
}
