/*
 * Checks the boot path through BootReceiver: with auto-start on, a boot-completed broadcast opens
 * StartServiceActivity in a new task ten seconds later, and that activity starts DetectionService
 * and finishes; with auto-start off, or with another action, nothing starts.
 */
package help.miaomiao.car;

import static help.miaomiao.car.TestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootTest {

    /**
     * Pops the next activity intent Robolectric recorded, or null when none was started since the
     * last call.
     */
    private static Intent nextStarted() {
        return shadowOf((Application) context()).getNextStartedActivity();
    }

    @Test
    public void bootWithAutoStartOpensStartServiceActivityTenSecondsLater() {
        DetectionService.setAutoStartEnabled(context(), true);
        new BootReceiver().onReceive(context(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Advancing the main looper 9 s shows no start yet, and one more second releases it,
        // pinning the delay above 9 s and at most 10 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertNull(nextStarted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent started = nextStarted();
        assertEquals(StartServiceActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // setup() runs onCreate, which records the service start and calls finish().
        StartServiceActivity activity = Robolectric.buildActivity(StartServiceActivity.class, started).setup().get();
        assertEquals(DetectionService.class.getName(),
                shadowOf((Application) context()).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bootWithoutAutoStartOrAnotherActionStartsNothing() {
        DetectionService.setAutoStartEnabled(context(), false);
        // QUICKBOOT_POWERON is sent with auto-start off and SCREEN_ON with it on, so each
        // condition alone is shown to prevent a start.
        new BootReceiver().onReceive(context(), new Intent("android.intent.action.QUICKBOOT_POWERON"));
        DetectionService.setAutoStartEnabled(context(), true);
        new BootReceiver().onReceive(context(), new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertNull(nextStarted());
    }
}
