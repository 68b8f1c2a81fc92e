/*
 * Tests the static FileLogger. It writes into two numbered slot files, each named by slot and
 * timestamp, and switches to the other slot once the current file grows past the size exercised
 * here. On init it resumes the most recently modified slot and deletes surplus files. The logger's
 * state is shared by every test, so tearDown puts it back to enabled and closed.
 */
package help.miaomiao.car;

import static help.miaomiao.car.TestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileLoggerTest {

    @After
    public void tearDown() {
        // Re-enabling before close keeps a test that switched logging off from leaking that state
        // into the next test.
        FileLogger.setEnabled(true);
        FileLogger.close();
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void writesRotatesBetweenTwoFilesAndListsThem() throws Exception {
        FileLogger.init(context());
        FileLogger.i("MiaoMiao_Test", "第一行");
        File[] files = FileLogger.getLogFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("miaomiao_0_\\d{8}_\\d{6}\\.log"));
        assertTrue(read(files[0]).contains("I/MiaoMiao_Test: 第一行"));

        // Ten lines of 1 MiB each push slot 0 past 10 MiB, so the following warning lands in slot
        // 1; getLogFiles then lists the newer slot first.
        char[] big = new char[1024 * 1024];
        Arrays.fill(big, 'x');
        for (int i = 0; i < 10; i++) FileLogger.d("MiaoMiao_Test", new String(big));
        FileLogger.w("MiaoMiao_Test", "轮换之后");
        files = FileLogger.getLogFiles();
        assertEquals(2, files.length);
        assertTrue(files[0].getName().startsWith("miaomiao_1_"));
        assertTrue(read(files[0]).contains("W/MiaoMiao_Test: 轮换之后"));
        // The second entry is the filled slot 0, holding the ten big lines.
        assertTrue(files[1].length() >= 10 * 1024 * 1024);
    }

    @Test
    public void disabledLoggerWritesNothingAndARestartResumesTheNewestSlot() throws Exception {
        // The files are created where the logger looks for them: a logs folder under the app's
        // external files directory.
        File dir = new File(context().getExternalFilesDir(null), "logs");
        dir.mkdirs();
        File older = new File(dir, "miaomiao_0_20260101_000000.log");
        File newer = new File(dir, "miaomiao_1_20260102_000000.log");
        File stale = new File(dir, "miaomiao_1_20251231_000000.log");
        Files.write(older.toPath(), "旧\n".getBytes(StandardCharsets.UTF_8));
        Files.write(newer.toPath(), "新\n".getBytes(StandardCharsets.UTF_8));
        Files.write(stale.toPath(), "更旧\n".getBytes(StandardCharsets.UTF_8));
        // Modification times rank the files: stale shares slot 1 with newer but is older, so init
        // deletes it and resumes newer.
        older.setLastModified(1_000_000L);
        stale.setLastModified(500_000L);
        newer.setLastModified(2_000_000L);

        FileLogger.init(context());
        assertFalse(stale.exists());
        FileLogger.setEnabled(false);
        FileLogger.i("MiaoMiao_Test", "不应写入");
        FileLogger.setEnabled(true);
        FileLogger.i("MiaoMiao_Test", "继续写入");
        String text = read(newer);
        assertTrue(text.startsWith("新\n"));
        assertTrue(text.contains("继续写入"));
        assertFalse(text.contains("不应写入"));
        // New lines are appended after the resumed file's existing content, and the other slot is
        // left untouched.
        assertEquals("旧\n", read(older));
    }
}
