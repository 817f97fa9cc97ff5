/*
 * Base class for background tasks. start acquires a TaskLease when taskLabel is non-null and
 * submits the job to a shared cached pool of daemon threads. run calls work, then posts either
 * onDone or onError to the main thread. progress, called from the worker, passes step names to the
 * lease, throttles repeated messages and posts the rest to onProgress. Cancelling only sets a flag
 * and calls onCancel; work has to poll it through checkCancelled or the Meter.
 */
package mh.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * 后台任务基类：在线程池执行，进度与结果都在主线程回调。
 * <p>
 * 进度节流到 80ms 一条，但完成事件永远不被节流：它承载结果。
 */
public abstract class Job implements Runnable {

    /** 任务被取消时抛出。 */
    public static final class CancelledException extends Exception {
        public CancelledException() { super("已取消"); }
    }

    /**
     * Every Callback call goes through this main-looper handler, so callbacks run on the UI
     * thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Daemon threads do not keep the process alive; their names carry an increasing number.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger seq = new AtomicInteger();
        @Override public Thread newThread(Runnable run) {
            Thread t = new Thread(run, "mh-job-" + seq.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    });

    /** 进度节流：同一任务连续上报不超过这个频率（完成除外）。 */
    private static final long THROTTLE_MS = 80;

    private final Callback callback;
    private volatile boolean cancelled;
    private volatile boolean finished;
    private TaskLease lease;
    /**
     * Both throttle fields are touched only by the worker thread inside progress, so they have no
     * lock.
     */
    private long lastPostAt;
    private String lastMessage;

    protected Job(Callback callback) {
        this.callback = callback;
    }

    /** 投递到线程池执行。 */
    public Job start() {
        // The lease is taken on the calling thread before queuing; run takes it itself if the job
        // is run without start.
        if (taskLabel() != null) lease = TaskLease.acquire(taskLabel(), this);
        POOL.execute(this);
        return this;
    }

    public void cancel() {
        cancelled = true;
        onCancel();
    }

    public boolean isCancelled() { return cancelled; }
    public boolean isFinished() { return finished; }

    protected void checkCancelled() throws CancelledException {
        if (cancelled) throw new CancelledException();
    }

    /** 在后台线程调用；节流后转主线程给 Callback。fraction<0 用 message 报阶段。 */
    protected void progress(final double fraction, final String message) {
        if (lease != null && message != null) {
            String step = message;
            if (message.startsWith("{")) {
                // A JSON message gives its step through field "t"; a missing field or a parse
                // error falls back to the fixed label.
                try { step = new JSONObject(message).optString("t", "音频分离"); }
                catch (Exception ignored) { step = "音频分离"; }
            }
            lease.progress(step);
        }
        long now = System.currentTimeMillis();
        boolean unchanged = message == null ? lastMessage == null : message.equals(lastMessage);
        // A post is skipped only for the same message, a fraction in [0, 1) and less than 80 ms
        // since the last post. So the same message at 0.30 and then 0.31 after 40 ms drops the
        // second. A new message, a negative fraction or 1 is always posted.
        if (unchanged && fraction >= 0 && fraction < 1 && now - lastPostAt < THROTTLE_MS) return;
        lastPostAt = now;
        lastMessage = message;
        if (callback == null) return;
        MAIN.post(new Runnable() {
            @Override public void run() {
                // Progress that reaches the main thread after the result has been delivered is
                // dropped.
                if (!finished) callback.onProgress(fraction, message);
            }
        });
    }

    /** 包给引擎用的 {@link Meter}：转发进度，已取消时抛 CancelledException。 */
    Meter meter() {
        return new Meter() {
            @Override void report(double fraction, String message) throws CancelledException {
                checkCancelled();
                // A negative fraction with a null message only checks for cancellation and posts
                // nothing.
                if (fraction >= 0 || message != null) progress(fraction, message);
            }

            @Override void check() throws CancelledException {
                checkCancelled();
            }
        };
    }

    /** 子类的重活；返回值是任务结果。 */
    protected abstract String work() throws Exception;

    /** 取消时的额外动作，子类可覆盖。 */
    protected void onCancel() {
    }

    /** 任务名；返回 null 表示不获取 {@link TaskLease}。 */
    protected String taskLabel() {
        return null;
    }

    @Override
    public final void run() {
        String body = null;
        String error = null;
        try {
            if (lease == null && taskLabel() != null) lease = TaskLease.acquire(taskLabel(), this);
            checkCancelled();
            body = work();
            // Cancelling while work runs reports a cancellation even if work returned normally.
            if (cancelled) error = "已取消";
        } catch (CancelledException e) {
            error = "已取消";
        } catch (Throwable t) {
            // Any failure after cancel is reported as a cancellation instead of the error's
            // description.
            error = cancelled ? "已取消" : Errors.describe(t);
        }
        if (lease != null) {
            // The lease is closed on the worker before the result is posted.
            lease.close();
            lease = null;
        }
        // A null result is delivered to onDone as an empty string.
        final String doneBody = body == null ? "" : body;
        final String failure = error;
        MAIN.post(new Runnable() {
            @Override public void run() {
                // Set on the main thread before the callback, so that progress posts still queued
                // behind it are ignored.
                finished = true;
                if (callback == null) return;
                if (failure != null) callback.onError(failure);
                else callback.onDone(doneBody);
            }
        });
    }

    /** 在主线程执行。 */
    public static void ui(Runnable r) {
        MAIN.post(r);
    }

    /** 在后台线程池执行。 */
    public static void background(Runnable r) {
        POOL.execute(r);
    }
}
