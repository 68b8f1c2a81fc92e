package help.miaomiao.car;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;



import help.miaomiao.stub.StandInServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Shared by the tests: the server stand-in on loopback (the app's server setting points at it). */
final class TestSupport {

    /**
     * Created on the first call to server() and then kept, so every test in the JVM shares one
     * server and its temp directory.
     */
    private static StandInServer server;

    private TestSupport() {}

    static synchronized StandInServer server() {
        if (server == null) {
            try {
                server = new StandInServer(0, Files.createTempDirectory("server").toFile()).start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // Set only after start() has returned, so the URL is read from a running server before
            // the app's server setting is pointed at it.
            System.setProperty("miaomiao.server", server.baseUrl());
        }
        return server;
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper and real time together until the condition holds (10 s at most). */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            // Idling runs every task already queued on the paused main looper, and the 20 ms sleep
            // gives background threads real time to post more work.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // Reached only when the condition never held within 10 s; fail throws an AssertionError
        // naming what was awaited.
        fail("timed out waiting for " + what);
    }

    /** MainActivity after consent, as the launcher starts it. */
    static ActivityController<MainActivity> launchMain() {
        // Called first so the server property is set before MainActivity reads it.
        server();
        // apply() updates the in-memory preferences at once, so the consent flag is already
        // visible when setup() runs the activity.
        context().getSharedPreferences("privacy_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("privacy_consent_agreed", true).apply();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Searches the tree depth first and returns true at the first TextView whose text contains the
     * string. It returns false when no view matches.
     */
    static boolean containsText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (containsText(g.getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    static File writeFile(File file, byte[] data) throws IOException {
        // Creates any missing parent directories first. Files.write creates the file or truncates
        // an existing one.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }
}
