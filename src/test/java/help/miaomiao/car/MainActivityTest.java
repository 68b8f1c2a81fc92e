package help.miaomiao.car;

import static help.miaomiao.car.TestSupport.context;
import static help.miaomiao.car.TestSupport.launchMain;
import static help.miaomiao.car.TestSupport.text;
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
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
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
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(((androidx.recyclerview.widget.RecyclerView) activity.findViewById(R.id.rv_recent)).getAdapter());

        dialog.findViewById(R.id.btn_agree).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(context().getSharedPreferences("privacy_prefs", Context.MODE_PRIVATE)
                .getBoolean("privacy_consent_agreed", false));
        assertNotNull(((androidx.recyclerview.widget.RecyclerView) activity.findViewById(R.id.rv_recent)).getAdapter());
        assertTrue(activity.findViewById(R.id.btn_toggle).hasOnClickListeners());
    }

    @Test
    public void disagreeWarnsThenExitsOrAsksAgain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_disagree).performClick();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());

        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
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
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_view_policy).performClick();
        assertEquals(PrivacyPolicyActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static void grantAll() {
        shadowOf((Application) context()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void toggleStartsAndStopsTheDetectionService() {
        grantAll();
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
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = launchMain().get();
        activity.findViewById(R.id.btn_toggle).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf((Application) context()).getNextStartedService());
    }

    @Test
    public void deniedPermissionShowsToastAndStartsNothing() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = launchMain().get();
        activity.findViewById(R.id.btn_toggle).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        results[0] = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        assertEquals("需要摄像头和定位权限才能运行", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf((Application) context()).getNextStartedService());
    }
}
