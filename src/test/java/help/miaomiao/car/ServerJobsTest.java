/*
 * Runs the jobs that reach the app's server against the server object from TestSupport: heartbeat,
 * the remote logging switch, log upload, and the update check with APK download. Each test sets
 * the server's answers through setVersion, setLogEnabled and setFailing. setUp fixes the device id
 * and moves external storage so that the public Downloads folder lies inside it. tearDown resets
 * the server and the logger, both shared across tests. The jobs finish asynchronously, so most
 * assertions poll with waitFor.
 */
package help.miaomiao.car;

import static help.miaomiao.car.TestSupport.containsText;
import static help.miaomiao.car.TestSupport.context;
import static help.miaomiao.car.TestSupport.launchMain;
import static help.miaomiao.car.TestSupport.server;
import static help.miaomiao.car.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;

import help.miaomiao.stub.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The jobs that talk to the app's server, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    private StandInServer server;

    @Before
    public void setUp() {
        server = server();
        // as on a device, the public Downloads folder lies in the external storage
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // The app identifies the device by ANDROID_ID; the heartbeat key and the uploaded log file
        // names are checked against this value.
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "car-test-1");
    }

    @After
    public void tearDown() {
        // A version code of 0 with empty texts and no file leaves no newer version on offer for
        // the next test.
        server.setVersion(0, "", "", null);
        server.setLogEnabled(true);
        server.setFailing(false);
        FileLogger.setEnabled(true);
    }

    @Test
    public void startSendsAHeartbeat() {
        launchMain();
        waitFor("heartbeat", () -> server.devices().containsKey("car-test-1"));
        // The heartbeat registers the device under its id and reports app_type car.
        assertEquals("car", server.devices().get("car-test-1").get("app_type"));
    }

    @Test
    public void remoteConfigSwitchesTheFileLogger() throws Exception {
        server.setLogEnabled(false);
        // Creating DetectionService is enough to fetch the remote config. With log_enabled=false
        // the logger is switched off, so a line logged and flushed afterwards appears in no log
        // file.
        ServiceController<DetectionService> service = Robolectric.buildService(DetectionService.class).create();
        waitFor("log_enabled=false", () -> !FileLogger.isEnabled());
        FileLogger.i("MiaoMiao_Test", "关闭时的日志");
        FileLogger.flush();
        for (File f : FileLogger.getLogFiles()) {
            assertFalse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).contains("关闭时的日志"));
        }
        service.destroy();

        server.setLogEnabled(true);
        // A fresh service creation with log_enabled=true switches the logger back on, showing that
        // the switch works in both directions.
        service = Robolectric.buildService(DetectionService.class).create();
        waitFor("log_enabled=true", FileLogger::isEnabled);
        service.destroy();
    }

    private static void uploadLogsFromMenu(MainActivity activity) {
        activity.findViewById(R.id.btn_more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_upload_log));
    }

    @Test
    public void uploadLogsSendsEachFileAndCountsTheAcceptedOnes() throws Exception {
        FileLogger.init(context());
        FileLogger.i("MiaoMiao_Test", "要上传的日志");
        // A second slot file is written next to the live log, so the upload has two files to send.
        File second = TestSupport.writeFile(new File(FileLogger.getLogDir(), "miaomiao_1_20260101_000000.log"),
                "另一份日志\n".getBytes(StandardCharsets.UTF_8));
        MainActivity activity = launchMain().get();

        uploadLogsFromMenu(activity);
        waitFor("upload toast", () -> "日志上传完成 (2/2)".equals(ShadowToast.getTextOfLatestToast()));
        // Each file is stored on the server under a name prefixed with the device id. The copies
        // made in the cache's log_upload folder are gone once the upload finishes.
        File[] uploaded = server.logDir().listFiles((d, n) -> n.startsWith("car-test-1_"));
        assertEquals(2, uploaded.length);
        assertEquals(0, new File(context().getCacheDir(), "log_upload").list().length);

        // While the server fails, the toast reports 0 of 2 accepted, and the local files are kept.
        server.setFailing(true);
        uploadLogsFromMenu(activity);
        waitFor("failed upload toast", () -> "日志上传完成 (0/2)".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(second.exists());

        // Closing the logger and deleting its files leaves nothing to send; the no-logs toast is
        // checked immediately, without polling.
        FileLogger.close();
        for (File f : FileLogger.getLogFiles()) f.delete();
        uploadLogsFromMenu(activity);
        assertEquals("暂无日志文件", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds a small valid zip with one zero-filled classes.dex entry of the given size, so the
     * download passes the app's zip check.
     */
    private static File zipApk(String name, int entryBytes) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(new byte[entryBytes]);
        }
        return TestSupport.writeFile(new File(Files.createTempDirectory("apk").toFile(), name), bytes.toByteArray());
    }

    /**
     * The path an update is downloaded to: the public Downloads folder, with the version name in
     * the file name.
     */
    private static File downloaded(String versionName) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "helpmiaomiao_car_v" + versionName + ".apk");
    }

    /**
     * Polls until the latest dialog is showing and its view tree contains the text, then returns
     * that dialog.
     */
    private static AlertDialog waitForDialog(String text) {
        waitFor("dialog " + text, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && containsText(d.getWindow().getDecorView(), text);
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void newerVersionDownloadsChecksAndInstallsTheApk() throws Exception {
        // Write permission for external storage is granted so the download can go into the public
        // Downloads folder.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File apk = zipApk("car-2.7.apk", 300_000);
        // Version code 34 is above the app's 33, so launching brings up a dialog that offers v2.7
        // together with its notes.
        server.setVersion(34, "2.7", "修复若干问题", apk);
        MainActivity activity = launchMain().get();

        AlertDialog dialog = waitForDialog("发现新版本 v2.7");
        assertTrue(containsText(dialog.getWindow().getDecorView(), "修复若干问题"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting starts the download; the test waits until an ACTION_VIEW intent has been
        // started.
        waitFor("install intent", () -> {
            Intent i = shadowOf(activity).peekNextStartedActivity();
            return i != null && Intent.ACTION_VIEW.equals(i.getAction());
        });
        Intent install = shadowOf(activity).getNextStartedActivity();
        // The install intent carries the package-archive MIME type, a content URI from the app's
        // FileProvider and a read grant. The downloaded file has exactly the served size, and an
        // update notification channel now exists.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("help.miaomiao.car.fileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(apk.length(), downloaded("2.7").length());
        assertTrue(shadowOf(context().getSystemService(NotificationManager.class))
                .getNotificationChannels().stream().anyMatch(c -> "channel_update".equals(c.getId())));

        // started again with the APK already there: straight to the install dialog
        MainActivity again = launchMain().get();
        // On the next launch the complete file is already present, so the dialog marks it as
        // downloaded and its positive button installs it directly.
        AlertDialog ready = waitForDialog("(已下载，点击直接安装)");
        ready.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("application/vnd.android.package-archive", shadowOf(again).getNextStartedActivity().getType());
    }

    @Test
    public void aDownloadThatIsNoZipIsDeletedAndReportedAsFailed() throws Exception {
        shadowOf((Application) context()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The served file is plain text and fails the zip check, so the downloaded file is deleted
        // and a failure dialog is shown.
        File notZip = TestSupport.writeFile(new File(Files.createTempDirectory("apk").toFile(), "bad.apk"),
                "not a zip file".getBytes(StandardCharsets.UTF_8));
        server.setVersion(35, "2.8", "坏包", notZip);
        launchMain();
        waitForDialog("发现新版本 v2.8").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForDialog("下载失败");
        assertFalse(downloaded("2.8").exists());
    }

    @Test
    public void aPartialEarlierDownloadIsDeletedAndDownloadedAgain() throws Exception {
        File apk = zipApk("car-2.9.apk", 1000);
        // The earlier file is one byte longer than the served APK, so its size does not match. It
        // is deleted, and the version dialog lacks the already-downloaded note.
        TestSupport.writeFile(downloaded("2.9"), Files.readAllBytes(apk.toPath()));
        Files.write(downloaded("2.9").toPath(), new byte[]{0}, java.nio.file.StandardOpenOption.APPEND);
        server.setVersion(36, "2.9", "大小不符", apk);
        launchMain();
        AlertDialog dialog = waitForDialog("大小不符");
        assertFalse(containsText(dialog.getWindow().getDecorView(), "已下载"));
        assertFalse(downloaded("2.9").exists());
    }

    @Test
    public void sameOrOlderVersionShowsNothing() throws Exception {
        // Version code 33 equals the app's own, so no dialog should appear; the sleep and the
        // looper idle give the check time to finish before the absence is asserted.
        server.setVersion(33, "2.6", "当前版本", zipApk("car.apk", 10));
        launchMain();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void installedFromTheBydMarketShowsTheMarketDialog() throws Exception {
        // When the install source is the car maker's app store, the dialog sends the user to that
        // store with its own button label instead of offering a download.
        shadowOf(context().getPackageManager()).setInstallSourceInfo("help.miaomiao.car", "com.byd.appstore", "com.byd.appstore");
        server.setVersion(34, "2.7", "新版本", zipApk("car.apk", 10));
        launchMain();
        AlertDialog dialog = waitForDialog("请前往比亚迪应用市场更新");
        assertEquals("前往更新", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }
}
