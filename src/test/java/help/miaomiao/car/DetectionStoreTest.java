/*
 * Checks DetectionStore against the Robolectric app context. Records go in through insert with a
 * photo path, an optional thumbnail, an address, a timestamp, a confidence, an uploaded flag and a
 * view direction. They come back through loadRecent, or are pruned by deleteOlderThan. Each test
 * opens its own store and closes it at the end.
 */
package help.miaomiao.car;

import static help.miaomiao.car.TestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetectionStoreTest {

    @Test
    public void loadsNewestFirstUpToTheLimitAndMarksUploaded() {
        // The inserts run in the order 1000, 3000, 2000, so the assertions show that loadRecent
        // orders by timestamp rather than by row order.
        DetectionStore store = new DetectionStore(context());
        store.insert("/a.jpg", null, "A", 1000, 0.5f, false, 0);
        long newest = store.insert("/c.jpg", "/c_t.jpg", "C", 3000, 0.9f, false, 2);
        store.insert("/b.jpg", null, "B", 2000, 0.7f, false, 1);
        // insert returns the new row id, which is what markUploaded takes; only C is marked, so B
        // keeps uploaded=false.
        store.markUploaded(newest);

        // With a limit of 2, the oldest record (A at 1000) is left out.
        List<DetectionItem> items = store.loadRecent(2);
        assertEquals(2, items.size());
        assertEquals("C", items.get(0).getAddress());
        assertEquals("/c_t.jpg", items.get(0).getThumbnailPath());
        assertTrue(items.get(0).isUploaded());
        assertEquals(2, items.get(0).getViewDirection());
        assertEquals("B", items.get(1).getAddress());
        assertFalse(items.get(1).isUploaded());
        store.close();
    }

    @Test
    public void deleteOlderThanRemovesOldRecordsAndTheirFiles() throws Exception {
        File dir = context().getFilesDir();
        File oldPhoto = TestSupport.writeFile(new File(dir, "old.jpg"), new byte[]{1});
        File oldThumb = TestSupport.writeFile(new File(dir, "old_t.jpg"), new byte[]{1});
        File newPhoto = TestSupport.writeFile(new File(dir, "new.jpg"), new byte[]{1});
        DetectionStore store = new DetectionStore(context());
        store.insert(oldPhoto.getPath(), oldThumb.getPath(), "old", 1000, 0.5f, true, 3);
        store.insert(newPhoto.getPath(), null, "new", 5000, 0.5f, true, 3);

        // A cut-off of 5000 removes the record at 1000 and keeps the one at exactly 5000, so only
        // strictly older records go, along with their photo and thumbnail files.
        store.deleteOlderThan(5000);
        assertFalse(oldPhoto.exists());
        assertFalse(oldThumb.exists());
        assertTrue(newPhoto.exists());
        List<DetectionItem> items = store.loadRecent(50);
        assertEquals(1, items.size());
        assertEquals("new", items.get(0).getAddress());
        store.close();
    }
}
