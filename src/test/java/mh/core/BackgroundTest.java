/*
 * Checks that a running job's lease starts the foreground ProcessingService, shows the job's
 * progress text in the notification, and stops the service on cancel. It also checks that
 * cancelAudio reaches only separation jobs. Holding jobs post one progress update and then spin
 * until cancelled, so each test fully controls when a lease ends.
 */
package mh.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** TaskLease with the foreground ProcessingService, as jobs take and close leases. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    Application app;

    @Before
    public void setUp() {
        app = (Application) TestKit.init();
    }

    @After
    public void tearDown() {
        // Releases any lease a failed test left behind, so the next test starts with the service
        // idle.
        TaskLease.cancelAll();
    }

    /** A job that holds its lease until cancelled. */
    static final class Holding extends Job {
        final String label;
        final CountDownLatch started = new CountDownLatch(1);

        Holding(String label, Callback callback) {
            super(callback);
            this.label = label;
        }

        @Override protected String work() throws Exception {
            // The "t" value of this JSON is the text that later shows up as TaskLease.audioText
            // and as the notification text.
            progress(0.3, "{\"t\":\"AI 分离中 1/3 段\"}");
            started.countDown();
            while (true) {
                // The only exit from the loop: on cancel this throws, and the job ends with the
                // cancel message.
                checkCancelled();
                Thread.sleep(5);
            }
        }

        /**
         * The label decides the kind of lease. Here "音频分离" counts as audio, while "准备分离模型" does
         * not.
         */
        @Override protected String taskLabel() { return label; }
    }

    @Test
    public void separationLeaseRunsTheForegroundService() throws Exception {
        assertTrue(TaskLease.serviceAvailable());
        TestKit.Events events = new TestKit.Events();
        Holding job = new Holding("音频分离", events.relay());
        job.start();
        job.started.await();

        // The lease must have started the service by the time the job's first progress is seen, so
        // the intent is already queued.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ProcessingService.class.getName(), started.getComponent().getClassName());
        assertTrue(TaskLease.audioActive());
        assertEquals("AI 分离中 1/3 段", TaskLease.audioText());

        ServiceController<ProcessingService> controller = Robolectric.buildService(ProcessingService.class, started);
        // The service is created from the very intent the lease sent, so it reads the same lease
        // text.
        ProcessingService service = controller.create().startCommand(0, 1).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("AI 分离中 1/3 段", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("前台处理服务运行中", TaskLease.status());

        job.cancel();
        assertEquals("已取消", TestKit.error(events));
        assertEquals(ProcessingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("空闲", TaskLease.status());
        assertFalse(TaskLease.audioActive());
        assertEquals("", TaskLease.audioText());
        // The service's self-stop is seen only after the main looper has run two seconds of posted
        // work.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void cancelAudioCancelsSeparationsOnly() throws Exception {
        TestKit.Events separation = new TestKit.Events(), install = new TestKit.Events();
        Holding audio = new Holding("音频分离", separation.relay());
        Holding model = new Holding("准备分离模型", install.relay());
        audio.start();
        model.start();
        audio.started.await();
        model.started.await();

        // Only the audio-labelled job is cancelled. The model job keeps running with no error
        // until it is cancelled directly.
        TaskLease.cancelAudio();
        assertEquals("已取消", TestKit.error(separation));
        assertFalse(model.isCancelled());
        assertNull(install.error);
        assertFalse(TaskLease.audioActive());
        model.cancel();
        TestKit.error(install);
    }
}
