/*
 * Runs a foreground service that keeps the process alive with an ongoing workout notification and
 * a partial wake lock while GPS recording is active. Callers use the static start and stop
 * helpers, which track a process-wide running flag and send ACTION_START or ACTION_STOP intents.
 * onStartCommand routes stop intents to stopForegroundService and treats everything else as a
 * start, including a null intent from a sticky restart. Each start re-posts the notification and
 * reacquires the wake lock. Stopping releases the lock, removes the notification and stops the
 * service, and onDestroy clears the flag so start works again.
 */
package ru.lanvolio.app;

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
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class LanvolioGpsService extends Service {
    private static final String TAG = "LanvolioGpsService";
    private static final String CHANNEL_ID = "lanvolio_gps_channel";
    private static final int NOTIFICATION_ID = 202611;
    public static final String ACTION_START = "ru.lanvolio.app.action.START_GPS";
    public static final String ACTION_STOP = "ru.lanvolio.app.action.STOP_GPS";

    private boolean isForegroundActive = false;
    private PowerManager.WakeLock wakeLock;
    /**
     * Shared by the static helpers and onDestroy. It is volatile so a write on one thread is seen
     * by others, while the synchronized helpers keep each check and set together.
     */
    private static volatile boolean isServiceRunning = false;

    /**
     * Does nothing if a start was already sent. On Android 8 and later, startForegroundService
     * obliges the service to call startForeground promptly, which onCreate does.
     */
    public static synchronized void start(Context context) {
        if (isServiceRunning) return;
        try {
            Intent intent = new Intent(context, LanvolioGpsService.class);
            intent.setAction(ACTION_START);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            // Set only after the intent was sent without an exception, so a failed start can be
            // tried again.
            isServiceRunning = true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to start LanvolioGpsService", e);
        }
    }

    /**
     * Sends ACTION_STOP through startService rather than stopService, so the running service
     * itself releases the wake lock and removes the notification before stopping.
     */
    public static synchronized void stop(Context context) {
        if (!isServiceRunning) return;
        isServiceRunning = false;
        try {
            Intent intent = new Intent(context, LanvolioGpsService.class);
            intent.setAction(ACTION_STOP);
            context.startService(intent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to stop LanvolioGpsService", e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // On Android 8 and later the channel has to exist before the first notification is posted
        // to it.
        createNotificationChannel();
        startForegroundServiceWithNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopForegroundService(startId);
            return START_NOT_STICKY;
        }
        // Also reached on a sticky restart with a null intent. START_STICKY asks the system to
        // recreate the service after it is killed, while a stop returns START_NOT_STICKY so the
        // service stays down.
        startForegroundServiceWithNotification();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called from onCreate and again on each start command. Reusing NOTIFICATION_ID makes the
     * repeat call update the same notification instead of adding another.
     */
    private synchronized void startForegroundServiceWithNotification() {
        acquireWakeLock();

        try {
            // PendingIntent to open MainActivity when notification is clicked
            Intent notificationIntent = new Intent(this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity instead of stacking a
            // new one. FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, pendingFlags);

            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("Lanvolio · Запись тренировки")
                    .setContentText("Идёт непрерывная запись GPS-трека")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setOngoing(true)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setCategory(NotificationCompat.CATEGORY_WORKOUT)
                    .setContentIntent(pendingIntent)
                    .build();

            // Start foreground with location type on Android 10+ where supported
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }

            // Lets stopForegroundService skip stopForeground when foreground was never reached.
            isForegroundActive = true;
        } catch (Exception e) {
            Log.e(TAG, "Error starting foreground notification", e);
            // Without foreground the service must not run on holding the wake lock; onDestroy
            // clears the start flag so a later start is sent again.
            releaseWakeLock();
            stopSelf();
        }
    }

    private synchronized void stopForegroundService(int startId) {
        releaseWakeLock();
        try {
            if (isForegroundActive) {
                stopForeground(STOP_FOREGROUND_REMOVE);
                isForegroundActive = false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error stopping foreground", e);
        }
        // Stops only if no start came after this stop; a newer start takes foreground again.
        stopSelf(startId);
    }

    private void acquireWakeLock() {
        // The lock is created once and then reused. Because it is not reference-counted, a single
        // release frees it however many times acquire ran.
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager == null) return;
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lanvolio:gps_service_wakelock");
            wakeLock.setReferenceCounted(false);
        }
        // Skipping acquire while the lock is held means the timeout runs from the first acquire,
        // not from later starts.
        if (wakeLock != null && !wakeLock.isHeld()) {
            try {
                // 12-hour timeout; released explicitly when the service stops
                wakeLock.acquire(12 * 60 * 60 * 1000L);
            } catch (Exception ignored) {}
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
            } catch (Exception ignored) {}
        }
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Lanvolio GPS Tracking",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Уведомление активной записи тренировки Lanvolio");
            channel.setShowBadge(false);
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cleared however the service ends: a stop request, stopSelf after a failed
        // startForeground, or the system.
        isServiceRunning = false;
        releaseWakeLock();
        super.onDestroy();
    }
}
