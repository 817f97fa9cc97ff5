/*
 * Runs the Files helpers the way screens call them, on files under the app's files directory whose
 * ages are set by TestKit.age. It covers one-level listing with an extension filter, concat,
 * saveOut, uniquePath and copy. It also covers size counting, cleaning by extension and by age,
 * ensureDir's messages, and importStream's progress and cancel. SlowStream controls when
 * importStream's reads finish, so a cancel can land in the middle of a copy.
 */
package mh.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Files jobs as a screen calls them. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    File root;

    @Before
    public void setUp() {
        TestKit.init();
        root = new File(Kernel.context().getFilesDir(), "files");
    }

    File file(String path, String text, double hoursOld) throws IOException {
        File f = new File(root, path);
        Files.writeAll(f, text.getBytes("UTF-8"));
        // Backdates the modified time by this many hours, which sets the newest-first order and
        // the age cleanup.
        TestKit.age(f, hoursOld);
        return f;
    }

    @Test
    public void listAsyncScansOneLevelNewestFirst() throws Exception {
        file("a.wav", "a", 3);
        file("b.MP3", "bb", 1);
        file("c.txt", "c", 0);
        file("sub/d.wav", "ddd", 2);
        file(".hidden/e.wav", "e", 0);
        file("sub/deeper/f.wav", "f", 0);
        TestKit.Events events = new TestKit.Events();
        // The filter is trimmed, split on commas and matched without case: b.MP3 matches, c.txt
        // does not. Empty entries are ignored.
        Files.listAsync(root.getPath(), " .wav, mp3 ,", events.relay());
        TestKit.idleUntil(events::ended);
        JSONArray list = new JSONArray(events.done);

        // Only one folder level is scanned. Hidden folders and sub/deeper are skipped. Result
        // order is by age: b (1 h), d (2 h), a (3 h).
        assertEquals(3, list.length());
        assertEquals("b.MP3", list.getJSONObject(0).getString("name"));
        assertEquals("d.wav", list.getJSONObject(1).getString("name"));
        assertEquals("sub", list.getJSONObject(1).getString("folder"));
        assertEquals(3, list.getJSONObject(1).getLong("size"));
        assertEquals("", list.getJSONObject(2).getString("folder"));

        TestKit.Events missing = new TestKit.Events();
        Files.listAsync(new File(root, "nothing").getPath(), "", missing.relay());
        TestKit.idleUntil(missing::ended);
        // A missing folder gives an empty list, not an error.
        assertEquals("[]", missing.done);
    }

    @Test
    public void concatSaveOutAndUniquePath() throws Exception {
        File a = file("a.bin", "12", 0), b = file("b.bin", "345", 0);
        File joined = new File(root, "out/joined.bin");
        Files.concat(new JSONArray().put(a.getPath()).put(b.getPath()).toString(), joined.getPath());
        assertArrayEquals("12345".getBytes("UTF-8"), Files.readAll(joined));

        File dest = new File(root, "dest");
        // The call with false leaves the source in place, which the second call still reads. The
        // call with true removes it.
        String first = Files.saveOut(joined.getPath(), dest.getPath(), "song.wav", false);
        String second = Files.saveOut(joined.getPath(), dest.getPath(), "song.wav", true);
        assertEquals(new File(dest, "song.wav").getPath(), first);
        // A taken name gets a counter before the extension: song.1.wav.
        assertEquals(new File(dest, "song.1.wav").getPath(), second);
        assertFalse(joined.exists());
        assertArrayEquals("12345".getBytes("UTF-8"), Files.readAll(new File(second)));
        assertEquals(new File(dest, "song.2.wav").getAbsolutePath(), Files.uniquePath(dest.getPath(), "song.wav"));
        // A free name comes back unchanged as an absolute path, even one with only a leading dot.
        assertEquals(new File(dest, ".cfg").getAbsolutePath(), Files.uniquePath(dest.getPath(), ".cfg"));

        Files.copy(a.getPath(), new File(root, "copy/a.bin").getPath());
        assertArrayEquals("12".getBytes("UTF-8"), Files.readAll(new File(root, "copy/a.bin")));
    }

    @Test
    public void cleaningAndSizes() throws Exception {
        file("x.wav", "1", 0);
        file("y.mp3", "22", 0);
        file("z.txt", "333", 0);
        file("sub/w.wav", "4444", 0);
        // Sizes are summed through subfolders: 1 + 2 + 3 + 4 = 10.
        assertEquals(10, Files.treeSize(root.getPath()));
        // Only top-level files with the extension are deleted, so sub/w.wav and y.mp3 stay.
        assertEquals("{\"deleted\":1,\"failed\":0}", Files.clearDir(root.getPath(), "wav"));
        assertTrue(new File(root, "sub/w.wav").exists());
        assertTrue(new File(root, "y.mp3").exists());

        file("old.txt", "o", 49);
        file("sub/old.txt", "o", 49);
        // With 2, only the 49-hour-old top-level file goes. The fresh z.txt and the one in sub
        // stay.
        assertEquals(1, Files.deleteOlderThan(root.getPath(), 2));
        assertTrue(new File(root, "z.txt").exists());
        assertTrue(new File(root, "sub/old.txt").exists());
        assertEquals(0, Files.deleteOlderThan(new File(root, "nothing").getPath(), 1));

        assertTrue(Files.deleteTree(root.getPath()));
        assertFalse(root.exists());
        // A missing path measures 0.
        assertEquals(0, Files.treeSize(root.getPath()));
    }

    @Test
    public void ensureDir() throws Exception {
        // Every answer is JSON with ok and msg. A blank path is refused.
        assertEquals("目录为空", new JSONObject(Files.ensureDir("  ")).getString("msg"));
        JSONObject made = new JSONObject(Files.ensureDir(new File(root, "new/dir").getPath()));
        assertTrue(made.getBoolean("ok"));
        assertEquals("目录已创建", made.getString("msg"));
        assertEquals("目录已存在且可写", new JSONObject(Files.ensureDir(new File(root, "new/dir").getPath())).getString("msg"));
        File blocker = file("plain", "x", 0);
        // A path under an ordinary file can't be created, so ok is false.
        JSONObject blocked = new JSONObject(Files.ensureDir(new File(blocker, "sub").getPath()));
        assertFalse(blocked.getBoolean("ok"));
        assertTrue(blocked.getString("msg").startsWith("无法创建目录"));
    }

    /** Gives 1000 bytes per read, and waits before the third read until released. */
    static final class SlowStream extends InputStream {
        final CountDownLatch gate = new CountDownLatch(1);
        int reads;
        boolean closed;

        /**
         * Unused by importStream here; the array read below carries the data.
         */
        @Override public int read() { return 0; }

        @Override public int read(byte[] b) throws IOException {
            // The third read blocks until the gate opens, which gives the cancel case a moment in
            // mid-copy.
            if (++reads == 3) try { gate.await(); } catch (InterruptedException e) { throw new IOException(e); }
            // Four reads of 1000 bytes, then end of stream: 4000 bytes in total. The bytes
            // themselves are left as they are in the buffer.
            if (reads > 4) return -1;
            return 1000;
        }

        @Override public void close() { closed = true; }
    }

    @Test
    public void importStreamReportsProgressAndCancelDeletesThePart() throws Exception {
        SlowStream whole = new SlowStream();
        // With the gate open in advance, the copy never waits.
        whole.gate.countDown();
        File dst = new File(root, "import/a.bin");
        TestKit.Events events = new TestKit.Events();
        Files.importStream(whole, dst.getPath(), 4000, events.relay());
        JSONObject result = TestKit.done(events);
        assertEquals(4000, result.getLong("bytes"));
        assertEquals(4000, dst.length());
        // With a total of 4000, the first 1000 bytes report 0.25.
        assertTrue(events.fractions.contains(0.25));
        assertTrue(whole.closed);

        SlowStream slow = new SlowStream();
        File part = new File(root, "import/b.bin");
        TestKit.Events cancelled = new TestKit.Events();
        // A total of 0 means the size is not given.
        Job job = Files.importStream(slow, part.getPath(), 0, cancelled.relay());
        while (slow.reads < 3) Thread.sleep(5);
        job.cancel();
        // Releasing the gate lets the read return so the job notices the cancel. The partial file
        // is deleted and the stream closed.
        slow.gate.countDown();
        assertEquals("已取消", TestKit.error(cancelled));
        assertFalse(part.exists());
        assertTrue(slow.closed);
    }
}
