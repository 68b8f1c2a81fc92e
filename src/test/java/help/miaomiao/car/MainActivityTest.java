/*
 * Drives MainActivity and its neighbouring screens under Robolectric. Covered are the first-start
 * consent dialog, the start/stop button with its permission and overlay checks, the overflow menu,
 * the recent-detections list with the photo viewer, and the swap between map and detection frame.
 * setUp obtains the shared server from TestSupport before each test. The consent tests build the
 * activity directly and find the dialog pending; the others use launchMain.
 */
package help.miaomiao.car;

import static help.miaomiao.car.TestSupport.context;
import static help.miaomiao.car.TestSupport.launchMain;
import static help.miaomiao.car.TestSupport.text;
import static help.miaomiao.car.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        TestSupport.server();
    }

    @Test
    public void firstStartAsksForConsentAndAgreeSetsUpTheMainScreen() {
        // Without stored consent, the dialog shows as soon as the activity is set up, and the
        // recent list still has no adapter.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(((RecyclerView) activity.findViewById(R.id.rv_recent)).getAdapter());

        // Agreeing closes the dialog and stores privacy_consent_agreed in the privacy_prefs
        // preferences. Only after this are the list adapter and the toggle listener present.
        dialog.findViewById(R.id.btn_agree).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(context().getSharedPreferences("privacy_prefs", Context.MODE_PRIVATE)
                .getBoolean("privacy_consent_agreed", false));
        assertNotNull(((RecyclerView) activity.findViewById(R.id.rv_recent)).getAdapter());
        assertTrue(activity.findViewById(R.id.btn_toggle).hasOnClickListeners());
    }

    @Test
    public void disagreeWarnsThenExitsOrAsksAgain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Disagreeing replaces the consent dialog with a warning AlertDialog whose two buttons
        // lead to different outcomes.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_disagree).performClick();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());

        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The main looper is idled so queued work can run before the latest dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        assertNotNull(again.findViewById(R.id.btn_agree));

        again.findViewById(R.id.btn_disagree).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void viewPolicyOpensThePolicyScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The policy link inside the consent dialog starts PrivacyPolicyActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_view_policy).performClick();
        assertEquals(PrivacyPolicyActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Grants camera, both location permissions and notifications up front, so a toggle click is
     * not stopped by a permission request.
     */
    private static void grantAll() {
        shadowOf((Application) context()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void toggleStartsAndStopsTheDetectionService() {
        grantAll();
        // With overlay permission, the first click starts DetectionService, switches the button
        // and status texts to their running state and turns auto-start on. The second click stops
        // the service and reverses all three.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = launchMain().get();
        View root = activity.findViewById(android.R.id.content);

        activity.findViewById(R.id.btn_toggle).performClick();
        Intent started = shadowOf((Application) context()).getNextStartedService();
        assertEquals(DetectionService.class.getName(), started.getComponent().getClassName());
        assertEquals("停止检测", text(root, R.id.btn_toggle));
        assertEquals("检测运行中", text(root, R.id.tv_status));
        assertTrue(DetectionService.isAutoStartEnabled(activity));

        activity.findViewById(R.id.btn_toggle).performClick();
        assertEquals(DetectionService.class.getName(),
                shadowOf((Application) context()).getNextStoppedService().getComponent().getClassName());
        assertEquals("开始检测", text(root, R.id.btn_toggle));
        assertEquals("检测已停止", text(root, R.id.tv_status));
        assertFalse(DetectionService.isAutoStartEnabled(activity));
    }

    @Test
    public void withoutOverlayPermissionTheSettingsScreenOpensAndNothingStarts() {
        grantAll();
        // Without the draw-over-apps permission, the click opens the system overlay settings
        // screen, and no service is started.
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = launchMain().get();
        activity.findViewById(R.id.btn_toggle).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf((Application) context()).getNextStartedService());
    }

    @Test
    public void deniedPermissionShowsToastAndStartsNothing() {
        // No runtime permission is granted in this test, so the click ends in a permission request
        // that is answered by hand below.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = launchMain().get();
        activity.findViewById(R.id.btn_toggle).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only results[0] is set to denied; the other entries stay 0, which equals
        // PERMISSION_GRANTED. A single denial is therefore enough to show the camera-and-location
        // toast and start nothing.
        int[] results = new int[request.requestedPermissions.length];
        results[0] = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        assertEquals("需要摄像头和定位权限才能运行", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf((Application) context()).getNextStartedService());
    }

    /**
     * Registers an activity under the given package for the action, the default category and an
     * optional data scheme. This lets the matching intent resolve while checkActivities is on.
     */
    private static void registerActivity(String pkg, String action, String scheme) {
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) filter.addDataScheme(scheme);
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * Opens the overflow popup, then invokes its click listener directly with the item looked up
     * by id.
     */
    private static void chooseFromMoreMenu(MainActivity activity, int itemId) {
        activity.findViewById(R.id.btn_more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    @Test
    public void moreMenuOpensPolicyAboutAndAutoStartSettings() {
        // checkActivities(true) makes starts of unresolvable intents fail. The app-details screen
        // is the only settings target registered, so the auto-start item must fall back to it.
        shadowOf((Application) context()).checkActivities(true);
        registerActivity("com.android.settings", Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package");
        MainActivity activity = launchMain().get();

        chooseFromMoreMenu(activity, R.id.action_privacy_policy);
        assertEquals(PrivacyPolicyActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        chooseFromMoreMenu(activity, R.id.action_about);
        assertEquals(AboutActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // the BYD auto-start screen does not resolve here: the app-details screen opens instead
        chooseFromMoreMenu(activity, R.id.action_autostart_settings);
        // The fallback opens this app's own details page through a package: URI, and a toast tells
        // the user where to enable auto-start.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:help.miaomiao.car", settings.getDataString());
        assertEquals("请在权限管理中开启「自启动」权限", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsTheVersionAndThePendingIcpToast() {
        // AboutActivity shows the version text. Its registration link only toasts that the number
        // is pending, the privacy link opens the policy screen, and back finishes the activity.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        View root = about.findViewById(android.R.id.content);
        assertEquals("版本 2.6 (33)", text(root, R.id.tv_version));
        about.findViewById(R.id.tv_icp).performClick();
        assertEquals("ICP备案申请中", ShadowToast.getTextOfLatestToast());
        about.findViewById(R.id.tv_privacy_link).performClick();
        assertEquals(PrivacyPolicyActivity.class.getName(),
                shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        about.findViewById(R.id.btn_back).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void recentListShowsStoredRecordsAndOpensThePhoto() throws Exception {
        File photo = new File(context().getFilesDir(), "cat.jpg");
        // A real 64x48 JPEG is written so that both the row thumbnail and the full-screen viewer
        // decode an actual image; the width is checked at the end.
        Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.rgb(255, 150, 0));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        DetectionStore store = new DetectionStore(context());
        long time = System.currentTimeMillis();
        // The first record has an address, a thumbnail and uploaded=true. The second is a minute
        // older and has an empty address, no thumbnail and uploaded=false, so both row variants
        // are covered and the newer one comes first.
        store.insert(photo.getPath(), photo.getPath(), "人民路 1 号", time, 0.87f, true, 3);
        store.insert(photo.getPath(), null, "", time - 60_000, 0.5f, false, 1);
        store.close();

        MainActivity activity = launchMain().get();
        RecyclerView list = activity.findViewById(R.id.rv_recent);
        // The rows appear asynchronously, so the test polls until both children exist rather than
        // checking at once.
        waitFor("the stored records", () -> list.getChildCount() == 2);
        View first = list.getChildAt(0);
        assertEquals("人民路 1 号", text(first, R.id.tv_address));
        // The time column shows only hours, minutes and seconds in the default locale.
        assertEquals(new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date(time)), text(first, R.id.tv_time));
        // A confidence of 0.87 is shown as the whole percentage 87%.
        assertEquals("87%", text(first, R.id.tv_confidence));
        // An uploaded record shows the system upload icon; a record that is only stored shows the
        // save icon.
        assertEquals(android.R.drawable.ic_menu_upload,
                shadowOf(((ImageView) first.findViewById(R.id.iv_status)).getDrawable()).getCreatedFromResId());
        // An empty address is shown as the placeholder text for a location still being resolved.
        assertEquals("位置获取中...", text(list.getChildAt(1), R.id.tv_address));
        assertEquals(android.R.drawable.ic_menu_save,
                shadowOf(((ImageView) list.getChildAt(1).findViewById(R.id.iv_status)).getDrawable()).getCreatedFromResId());

        // Tapping a row starts the viewer with the record's photo path in the image_path extra.
        // Building ImageViewerActivity from that same intent shows that the viewer loads the
        // 64-pixel-wide image.
        first.performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(photo.getPath(), viewer.getStringExtra("image_path"));
        ImageViewerActivity shown = Robolectric.buildActivity(ImageViewerActivity.class, viewer).setup().get();
        assertEquals(64, ((ImageView) shown.findViewById(R.id.iv_fullscreen)).getDrawable().getIntrinsicWidth());
    }

    @Test
    public void pipSwapsMapAndDetectionFrameAndBack() {
        MainActivity activity = launchMain().get();
        // The first tap on the detection overlay hides the map and shows the detection preview
        // full size. A map snapshot takes the small window, and the small detection frame is
        // hidden.
        activity.findViewById(R.id.detect_overlay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.map_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_main_preview).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_pip_map_snapshot).getVisibility());
        assertNotNull(((ImageView) activity.findViewById(R.id.iv_pip_map_snapshot)).getDrawable());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_detect_frame).getVisibility());

        // A second tap restores every view to its original state, so the overlay works as a
        // toggle.
        activity.findViewById(R.id.detect_overlay).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.map_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_main_preview).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_pip_map_snapshot).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_detect_frame).getVisibility());
    }
}
