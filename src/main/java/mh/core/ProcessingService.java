/*
 * Runs as a foreground service that keeps the process alive while TaskLease reports work,
 * mirroring TaskLease.text() in an ongoing notification. onStartCommand sets up the channel and
 * enters the foreground. A main-thread tick then refreshes the notification every two seconds and
 * stops the service once the text is empty. Start, failure, timeout and stop are each reported
 * back to TaskLease.
 */
package mh.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public final class ProcessingService extends Service {
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Runs on the main looper; notify with the same id 8810 that startForeground uses replaces the
   * foreground notification in place.
   */
  private final Runnable tick = new Runnable() {
    @Override public void run() {
      final String text = TaskLease.text();
      if (text.isEmpty()) { stopSelf(); return; }
      try {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(8810, notification(text));
      } catch (RuntimeException e) {
        TaskLease.serviceFailed("通知更新失败：" + e.getClass().getSimpleName());
      }
      handler.postDelayed(this, 2000L);
    }
  };

  private Notification notification(String text) {
    final Notification.Builder builder = Build.VERSION.SDK_INT >= 26
        ? new Notification.Builder(this, "mh_audio_jobs") : new Notification.Builder(this);
    builder.setSmallIcon(android.R.drawable.ic_media_play)
        .setContentTitle("梦幻语音 · 音频处理中").setContentText(text)
        .setOngoing(true).setOnlyAlertOnce(true);
    final Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
    // Tapping opens the app's launch activity; FLAG_IMMUTABLE is required for PendingIntents on
    // API 31 and above.
    if (open != null) builder.setContentIntent(PendingIntent.getActivity(this, 8810, open,
        PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0)));
    return builder.build();
  }

  @Override public int onStartCommand(Intent intent, int flags, int id) {
    // A channel must exist on API 26+ before the notification can be shown; creating it again with
    // the same id does not duplicate it.
    if (Build.VERSION.SDK_INT >= 26) {
      final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      manager.createNotificationChannel(new NotificationChannel("mh_audio_jobs",
          "音频处理任务", NotificationManager.IMPORTANCE_LOW));
    }
    try {
      // From API 29 a foreground type is passed: media processing on API 35+ while audio work is
      // active, otherwise data sync.
      if (Build.VERSION.SDK_INT >= 29) startForeground(8810, notification(TaskLease.text()),
          Build.VERSION.SDK_INT >= 35 && TaskLease.audioActive()
              ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING
              : ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
      else startForeground(8810, notification(TaskLease.text()));
    } catch (RuntimeException e) {
      TaskLease.serviceFailed(e.getClass().getSimpleName());
      // START_NOT_STICKY keeps the system from recreating the service after this failed start.
      stopSelf(); return START_NOT_STICKY;
    }
    TaskLease.serviceStarted();
    // Removing the tick before posting it stops repeated start commands from running two tick
    // loops.
    handler.removeCallbacks(tick); handler.post(tick);
    return START_NOT_STICKY;
  }

  /**
   * Called by the system when the foreground type's time limit expires; all tasks are cancelled
   * before the service stops.
   */
  @Override public void onTimeout(int startId, int fgsType) {
    TaskLease.serviceFailed("系统前台处理时限已到");
    TaskLease.cancelAll();
    stopSelf();
  }

  @Override public void onDestroy() {
    handler.removeCallbacks(tick);
    stopForeground(true); TaskLease.serviceStopped(); super.onDestroy();
  }

  @Override public IBinder onBind(Intent intent) { return null; }
}
