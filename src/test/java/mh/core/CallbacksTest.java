/*
 * Covers how work results get back to a screen. Relays stop delivering once their screen is
 * detached, and Job throttles repeated progress while always delivering the result. Cancel ends a
 * job with the shared cancel message, background and ui choose the thread, and Errors turns
 * exceptions into readable text.
 */
package mh.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Relay, Job and Errors: how results reach a screen. */
@RunWith(RobolectricTestRunner.class)
public class CallbacksTest {

    @Test
    public void detachedRelayDropsLaterEvents() {
        TestKit.Events screen = new TestKit.Events(), other = new TestKit.Events();
        // Each relay belongs to one Events screen, so detaching one leaves the other working.
        Relay mine = screen.relay(), theirs = other.relay();
        mine.onProgress(0.5, "a");
        // Progress sent before the detach is kept; onDone sent after it is dropped.
        Relay.detach(screen);
        mine.onDone("late");
        theirs.onDone("kept");
        assertEquals(1, screen.progress.size());
        assertNull(screen.done);
        assertFalse(mine.isAttached());
        assertEquals("kept", other.done);
    }

    @Test
    public void jobThrottlesRepeatedProgressButNeverTheResult() throws Exception {
        TestKit.Events events = new TestKit.Events();
        new Job(events.relay()) {
            @Override protected String work() {
                progress(0.1, "same");
                progress(0.2, "same");
                progress(0.3, "same");
                // Walkthrough: 0.1 "same" is reported, 0.2 and 0.3 repeat the text and are
                // dropped, 0.4 "other" is new, and -1 "other" still gets through. The result is
                // always sent.
                progress(0.4, "other");
                progress(-1, "other");
                return "{\"r\":1}";
            }
        }.start();
        assertEquals(1, TestKit.done(events).getInt("r"));
        assertEquals(java.util.List.of("same", "other", "other"), events.progress);
    }

    @Test
    public void cancelTurnsIntoCancelled() throws Exception {
        TestKit.Events events = new TestKit.Events();
        CountDownLatch running = new CountDownLatch(1);
        Job job = new Job(events.relay()) {
            @Override protected String work() throws Exception {
                running.countDown();
                while (true) {
                    // The meter's check throws once the job is cancelled, which turns into the
                    // "已取消" error and marks the job finished.
                    meter().check();
                    Thread.sleep(2);
                }
            }
        }.start();
        running.await();
        job.cancel();
        assertEquals("已取消", TestKit.error(events));
        assertTrue(job.isCancelled());
        assertTrue(job.isFinished());
    }

    @Test
    public void uiAndBackground() throws Exception {
        CountDownLatch ran = new CountDownLatch(1);
        String[] thread = new String[1];
        Job.background(() -> { thread[0] = Thread.currentThread().getName(); ran.countDown(); });
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertTrue(thread[0].startsWith("mh-job-"));

        boolean[] onMain = new boolean[1];
        // ui only posts the task, even when called from the main thread, so nothing runs until the
        // main looper is idled.
        Job.ui(() -> onMain[0] = Looper.myLooper() == Looper.getMainLooper());
        assertFalse(onMain[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(onMain[0]);
    }

    @Test
    public void errorsDescribe() {
        assertEquals("内存不够了，换一段短一点的音频试试", Errors.describe(new OutOfMemoryError()));
        // Known network exception types map to fixed messages.
        assertEquals("网络不可用，或者域名解析失败", Errors.describe(new UnknownHostException("x")));
        assertEquals("连接超时，网络太慢或服务器没响应", Errors.describe(new SocketTimeoutException()));
        assertEquals("连接被中断", Errors.describe(new InterruptedIOException()));
        assertEquals("文件不存在或无法读取：a.wav", Errors.describe(new FileNotFoundException("a.wav")));
        // The cause chain is searched, so a wrapped FileNotFoundException still gives the file
        // message with its path.
        assertEquals("文件不存在或无法读取：a.wav",
                Errors.describe(new RuntimeException("wrapper", new FileNotFoundException("a.wav"))));
        // A message of the exception's own wins over a known cause type.
        assertEquals("own", Errors.describe(new IllegalStateException("own", new UnknownHostException())));
        // A blank message falls back to the simple class name.
        assertEquals("IllegalStateException", Errors.describe(new IllegalStateException("  ")));
        assertTrue(Errors.stack(new IllegalStateException("boom")).startsWith("java.lang.IllegalStateException: boom\n  at "));
    }
}
