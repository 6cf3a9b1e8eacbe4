package eu.velroren.velox;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

/**
 * A lightweight "a recording is in progress" service. It keeps a route being recorded
 * with the screen off and shows a notification while it does. It is started and
 * stopped as the in-app recording begins and ends.
 */
public class RecordingService extends Service {
    private static final String CHANNEL = "recording";
    private static final int ID = 1;

    /** Start the service on begin/resume, stop it at idle — so it only runs while recording. */
    static void update(Context context, String state) {
        Intent intent = new Intent(context, RecordingService.class).putExtra("state", state);
        if ("idle".equals(state)) {
            context.stopService(intent);
            return;
        }
        try {
            ContextCompat.startForegroundService(context, intent);
        } catch (RuntimeException ignored) {
            // The start may be refused; the app still works, just without
            // the foreground notification.
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as recording, not paused. Any state other than "paused" shows the
        // recording text.
        boolean paused = intent != null && "paused".equals(intent.getStringExtra("state"));
        NotificationManager nm = getSystemService(NotificationManager.class);
        // The channel is created only once. Later starts reuse it, so any importance the user has
        // changed is kept.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "Recording", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Shown while Velox records a route");
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        // UPDATE_CURRENT reuses one PendingIntent across restarts. SINGLE_TOP avoids stacking a
        // second MainActivity when it is already on top.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_velox)
                .setContentTitle(paused ? "Recording paused" : "Velox is recording")
                .setContentText(paused
                        ? "Tap to resume or finish your route"
                        : "Your route is recorded with the screen off. Tap to open Velox.")
                .setContentIntent(open)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_NAVIGATION);
        // From API 31 the system may delay a foreground notification by a few seconds. IMMEDIATE
        // shows it at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        Notification notification = b.build();
        // The type argument is only used from API 29; earlier versions get 0.
        int type = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION : 0;
        try {
            // Every non-idle update calls startForeground again with the same ID, so the
            // notification switches between recording and paused in place.
            ServiceCompat.startForeground(this, ID, notification, type);
        } catch (RuntimeException e) {
            // The foreground promotion can be refused. Don't crash; stop the service
            // and keep recording without it.
            stopSelf();
        }
        // Not restarted by the system after it is killed.
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onTaskRemoved(Intent rootIntent) {
        // The user swiped the app away mid-record. LocationTracker is process-scoped,
        // so stop it here rather than leaving a recording nobody can finish.
        LocationTracker.INSTANCE.recording = false;
        LocationTracker.INSTANCE.stop();
        stopSelf();
    }

    @Override public void onDestroy() {
        // This removes the notification on every stop path, including stopSelf.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
