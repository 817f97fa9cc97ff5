/*
 * Keeps the device working while long tasks run. Each acquire registers a lease in a shared
 * insertion-ordered map and takes a partial wake lock capped at six hours. When the processing
 * service is declared and its class loads, acquire also requests that service to start. A lease
 * carries a category, an optional Job used for cancellation, and its latest progress text for
 * audioActive, audioText and text. close releases the wake lock, and when the last lease goes it
 * stops the service and resets the status.
 */
package mh.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import java.io.Closeable;
import java.util.LinkedHashMap;

/**
 * Holds a wake lock and the foreground processing service while tasks run,
 * and tracks each task's progress text.
 */
public final class TaskLease implements Closeable {
    /**
     * Maps each lease to its latest progress text, initially its category. It is guarded by the
     * class lock, and insertion order decides which lease text() and audioText() report.
     */
    private static final LinkedHashMap<TaskLease, String> ACTIVE = new LinkedHashMap<>();
    /**
     * Volatile, so status() can read the latest outcome of acquire and of the service callbacks
     * without taking the class lock.
     */
    private static volatile String status = "空闲";
    private String category;
    private Job owner;
    private PowerManager.WakeLock wake;
    private boolean closed;

    /**
     * Like acquire(category), but also stores the Job so that cancelTasks can reach it; leases
     * without an owner are skipped on cancel.
     */
    static synchronized TaskLease acquire(String category, Job owner) {
        TaskLease lease = TaskLease.acquire(category);
        lease.owner = owner;
        return lease;
    }

    /** Cancels only audio-separation tasks. */
    public static void cancelAudio() { cancelTasks(false); }

    static void cancelAll() { cancelTasks(true); }

    private static void cancelTasks(boolean every) {
        TaskLease[] active;
        // Copies the leases under the class lock, then cancels them with the lock released, so
        // Job.cancel runs without holding it.
        synchronized (TaskLease.class) { active = ACTIVE.keySet().toArray(new TaskLease[0]); }
        for (TaskLease lease : active)
            if ((every || "音频分离".equals(lease.category)) && lease.owner != null) lease.owner.cancel();
    }

    public static synchronized boolean audioActive() {
        for (TaskLease lease : ACTIVE.keySet()) if ("音频分离".equals(lease.category)) return true;
        return false;
    }

    public static synchronized String audioText() {
        for (TaskLease lease : ACTIVE.keySet()) if ("音频分离".equals(lease.category)) return ACTIVE.get(lease);
        return "";
    }

    /**
     * Returns true only if the manifest declares the service and its class loads; any failure,
     * including one from obtaining the context, returns false.
     */
    public static boolean serviceAvailable() {
        try {
            Context context = Kernel.context();
            context.getPackageManager().getServiceInfo(new ComponentName(context, "mh.core.ProcessingService"), 0);
            context.getClassLoader().loadClass("mh.core.ProcessingService");
            return true;
        } catch (Throwable error) {
            return false;
        }
    }

    public static String status() { return status; }

    /**
     * Progress text of the earliest-registered active lease, or an empty string when no lease is
     * active.
     */
    static synchronized String text() { return ACTIVE.isEmpty() ? "" : ACTIVE.values().iterator().next(); }

    public static synchronized TaskLease acquire(String category) {
        TaskLease lease = new TaskLease();
        lease.category = category;
        // The lease is registered before the wake lock is tried, so it counts as active even when
        // the wake lock fails.
        ACTIVE.put(lease, category);
        try {
            PowerManager power = (PowerManager) Kernel.context().getSystemService(Context.POWER_SERVICE);
            lease.wake = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mhyy:audio");
            // The timeout releases the wake lock after six hours even if close is never called.
            lease.wake.acquire(6 * 60 * 60 * 1000L);
            status = "CPU 唤醒锁已持有；当前安装包不支持前台处理服务";
        } catch (Throwable error) {
            status = "后台保护不可用：" + error.getClass().getSimpleName();
        }
        // When the service is present, the result of starting it replaces the wake-lock status. On
        // API 26 and later, startForegroundService is used to start it.
        if (serviceAvailable()) {
            try {
                Context context = Kernel.context();
                Intent intent = new Intent().setComponent(new ComponentName(
                        context, "mh.core.ProcessingService"));
                if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent);
                else context.startService(intent);
                status = "前台处理服务启动请求已发送";
            } catch (Throwable error) {
                status = "前台服务启动失败：" + error.getClass().getSimpleName();
            }
        }
        return lease;
    }

    static void serviceFailed(String reason) { status = "前台服务不可用：" + reason; }

    static void serviceStopped() {
        // Changes the status only while some lease is still active.
        if (!text().isEmpty()) status = "前台服务已停止；仍运行的任务可能受系统后台限制";
    }

    static void serviceStarted() { status = "前台处理服务运行中"; }

    /**
     * Ignored after close, so a late progress call cannot put a closed lease back into ACTIVE.
     */
    public synchronized void progress(String text) {
        synchronized (TaskLease.class) { if (!closed) ACTIVE.put(this, text); }
    }

    @Override
    public synchronized void close() {
        // The closed flag makes repeated close calls do nothing, so the wake lock is released and
        // the lease removed only once.
        if (closed) return;
        closed = true;
        try {
            if (wake != null && wake.isHeld()) wake.release();
        } catch (Throwable ignored) {}
        synchronized (TaskLease.class) {
            ACTIVE.remove(this);
            // The service is stopped and the status reset only when no lease remains.
            if (ACTIVE.isEmpty()) {
                try {
                    Kernel.context().stopService(new Intent().setComponent(new ComponentName(
                            Kernel.context(), "mh.core.ProcessingService")));
                } catch (Throwable ignored) {}
                status = "空闲";
            }
        }
    }
}
