/*
 * Stand-in for the car's head unit: Robolectric plays the device that hosts the app. Not a test
 * (it asserts nothing and is left out of the test run): `./run STEPS` runs it. It launches
 * MainActivity from the manifest's launcher intent, then runs a step file, one step a line:
 *   tap <view id name> [row]   menu <item id name>   button positive|negative   grant | deny
 *   gps <lat> <lon> <km/h>     network on|off        boot      installer <package>
 *   back                       wait <ms>             shot <file.png>
 * A screen step after the app has exited opens it again from its icon.
 * After each step it runs the main looper, launches what the app started (activities from their
 * intents, services), stops what it stopped, and prints what a user would see: the front
 * screen's visible texts, new toasts, dialogs and notifications, and the app's MiaoMiao_* logs.
 * Server: the one that -Dmiaomiao.server names, else the server stand-in on a free loopback
 * port. Camera frames: the BYD camera stand-in with -Dmiaomiao.camera.dir.
 */
package help.miaomiao.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import help.miaomiao.stub.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class CarHost {

    private Application app;
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<Dialog> dialogsSeen = new HashSet<>();
    private final Set<Notification> notificationsSeen = new HashSet<>();
    private int toastsSeen, logsSeen;
    private String lastScreen = "";
    private ShadowActivity.PermissionsRequest answered;
    private boolean systemScreen;  // another app's screen (permission dialog, settings, browser) is in front

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        if (System.getProperty("miaomiao.server") == null) {
            StandInServer server = new StandInServer(0, new File("target/host-server")).start();
            System.setProperty("miaomiao.server", server.baseUrl());
        }
        device();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        say("启动 " + launch.getComponent().getShortClassName());
        launch(launch);
        settle();
        for (String line : Files.readAllLines(new File(System.getProperty("steps")).toPath())) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            say("> " + line);
            step(line.split("\\s+"));
            settle();
        }
        for (ServiceController<? extends Service> s : services.values()) s.destroy();
    }

    /** What a head unit has: a device id, network, GPS, the permission dialog, settings screens, a browser, an installer. */
    private void device() {
        shadowOf(app).checkActivities(true);
        // The device id is a fixed text here; Android gives each device its own 64-bit number,
        // written in hex.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "car-host");
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        network(true);
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), null, null);
        system("com.android.settings", Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package", null);
        system("com.android.settings", Settings.ACTION_MANAGE_OVERLAY_PERMISSION, "package", null);
        system("com.android.browser", Intent.ACTION_VIEW, "https", null);
        system("com.android.browser", Intent.ACTION_VIEW, "http", null);
        system(app.getPackageManager().getPermissionControllerPackageName(), PackageManager.ACTION_REQUEST_PERMISSIONS, null, null);
        system("com.android.packageinstaller", Intent.ACTION_VIEW, "content", "application/vnd.android.package-archive");
    }

    private void system(String pkg, String action, String scheme, String type) {
        ComponentName c = new ComponentName(pkg, pkg + "." + action.substring(action.lastIndexOf('.') + 1));
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        IntentFilter f = new IntentFilter(action);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) f.addDataScheme(scheme);
        try {
            if (type != null) f.addDataType(type);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalArgumentException(e);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, f);
    }

    private void network(boolean on) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        if (on) {
            for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(cm.getActiveNetwork());
        }
    }

    private Activity front() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    private Dialog topDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private int id(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) throw new IllegalArgumentException("没有这个 id: " + name);
        return id;
    }

    private void step(String[] a) throws Exception {
        if (activities.isEmpty() && Arrays.asList("tap", "menu", "button", "back", "shot").contains(a[0])) {
            say("[系统] 从桌面打开应用");   // the app had exited: the user taps its icon again
            launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            settle();
        }
        switch (a[0]) {
            case "tap": {
                Dialog d = topDialog();
                View v = d != null ? d.findViewById(id(a[1])) : null;
                if (v == null) v = front().findViewById(id(a[1]));
                if (a.length > 2) v = ((RecyclerView) v).getChildAt(Integer.parseInt(a[2]));
                if (v == null) throw new IllegalArgumentException("屏幕上没有: " + String.join(" ", a));
                v.performClick();
                break;
            }
            case "menu": {
                PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
                popup.dismiss();
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id(a[1])));
                break;
            }
            case "button": {
                Dialog d = topDialog();
                int which = a[1].equals("positive") ? android.content.DialogInterface.BUTTON_POSITIVE
                        : android.content.DialogInterface.BUTTON_NEGATIVE;
                Button b = d instanceof androidx.appcompat.app.AlertDialog
                        ? ((androidx.appcompat.app.AlertDialog) d).getButton(which)
                        : ((android.app.AlertDialog) d).getButton(which);
                b.performClick();
                break;
            }
            case "grant":
            case "deny": {
                boolean grant = a[0].equals("grant");
                ShadowActivity.PermissionsRequest r = shadowOf(front()).getLastRequestedPermission();
                // Any grant step also allows drawing over other apps, even with no request
                // pending. On Android that permission comes from its own settings screen, not the
                // runtime permission dialog.
                if (grant) ShadowSettings.setCanDrawOverlays(true);
                if (r == null || r == answered) break;
                answered = r;
                int[] results = new int[r.requestedPermissions.length];
                Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                if (grant) shadowOf(app).grantPermissions(r.requestedPermissions);
                front().onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
                leaveSystemScreen();
                break;
            }
            case "gps": {
                Location l = new Location(LocationManager.GPS_PROVIDER);
                l.setLatitude(Double.parseDouble(a[1]));
                l.setLongitude(Double.parseDouble(a[2]));
                l.setSpeed(Float.parseFloat(a[3]) / 3.6f);
                l.setTime(System.currentTimeMillis());
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
                break;
            }
            case "network":
                network(a[1].equals("on"));
                break;
            case "boot":
                // Sent from the app's own context here; on Android this broadcast is protected and
                // only the system sends it, once booting finishes.
                app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                break;
            case "installer":
                shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), a[1], a[1]);
                system(a[1], Intent.ACTION_VIEW, "market", null);
                break;
            case "back":
                if (systemScreen) leaveSystemScreen();
                else front().onBackPressed();
                break;
            case "wait":
                for (long end = System.currentTimeMillis() + Long.parseLong(a[1]); System.currentTimeMillis() < end; ) {
                    Thread.sleep(20);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                    startWhatTheAppStarted();
                }
                break;
            case "shot":
                shot(new File(a[1]));
                break;
            default:
                throw new IllegalArgumentException("未知步骤: " + a[0]);
        }
    }

    /** Runs the looper, lets background work land, launches and stops what the app asked for. */
    private void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            startWhatTheAppStarted();
            Thread.sleep(30);
        }
        shadowOf(Looper.getMainLooper()).idle();
        report();
    }

    @SuppressWarnings("unchecked")
    private void startWhatTheAppStarted() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) launch(intent);
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (services.containsKey(name)) {
                // Every start, here and for a first start below, passes flags 0 and start id 1. On
                // Android each start request gets a new, higher start id.
                services.get(name).withIntent(intent).startCommand(0, 1);
                continue;
            }
            try {
                say("[服务] 启动 " + intent.getComponent().getShortClassName());
                services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent)
                        .create().startCommand(0, 1));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> s = services.remove(intent.getComponent().getClassName());
            if (s != null) {
                say("[服务] 停止 " + intent.getComponent().getShortClassName());
                s.destroy();
            }
        }
        while (!activities.isEmpty() && front().isFinishing()) {
            ActivityController<? extends Activity> done = activities.remove(activities.size() - 1);
            say("[界面] 关闭 " + done.get().getLocalClassName());
            done.pause().stop().destroy();
            if (!activities.isEmpty()) activities.get(activities.size() - 1).restart().resume();
            else say("[系统] 应用已退出，回到桌面");
        }
    }

    private void leaveSystemScreen() {
        if (systemScreen && !activities.isEmpty()) activities.get(activities.size() - 1).resume();
        systemScreen = false;
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) {
        ComponentName c = intent.getComponent();
        if (c == null || !c.getPackageName().equals(app.getPackageName())) {
            // Screens of other apps are not shown. Only the flag is set and the app's top screen
            // paused, until a grant, deny or back step resumes it.
            say("[系统] 打开 " + intent);
            if (!systemScreen && !activities.isEmpty()) activities.get(activities.size() - 1).pause();
            systemScreen = true;
            return;
        }
        say("[界面] 打开 " + c.getShortClassName());
        if (!activities.isEmpty()) activities.get(activities.size() - 1).pause().stop();
        try {
            activities.add(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(c.getClassName()), intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void report() {
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) say("[提示] " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsSeen)), "text"));
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && dialogsSeen.add(d)) say("[对话框] " + String.join(" | ", texts(d.getWindow().getDecorView())));
        }
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (notificationsSeen.add(n)) {
                say("[通知] " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " - "
                        + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsSeen < logs.size(); logsSeen++) {
            ShadowLog.LogItem item = logs.get(logsSeen);
            if (item.tag.startsWith("MiaoMiao_")) say("[日志] " + "VDIWE".charAt(Math.max(0, item.type - Log.VERBOSE)) + "/" + item.tag + ": " + item.msg);
        }
        if (front() != null) {
            String screen = "[屏幕 " + front().getLocalClassName() + "] " + String.join(" | ", texts(front().getWindow().getDecorView()));
            if (!screen.equals(lastScreen)) say(screen);
            lastScreen = screen;
        }
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString().replace('\n', ' '));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private void shot(File file) throws Exception {
        View decor = front().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog d = topDialog();
        if (d != null) {
            View dv = d.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.translate((decor.getWidth() - dv.getWidth()) / 2f, (decor.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
        }
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("[截图] " + file.getAbsolutePath());
    }

    private static void say(String line) {
        System.out.println(line);
    }
}
