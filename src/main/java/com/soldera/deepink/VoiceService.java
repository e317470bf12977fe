/*
 * Runs as a foreground service with an ongoing, silent, call-category notification so call audio
 * can continue while the app is in the background. Each start command creates the low-importance
 * channel if it is missing and posts a notification that reopens MainActivity. It then enters the
 * foreground, with the microphone type from Android 11 (R), and calls VoiceAudio.begin. onDestroy
 * calls VoiceAudio.end, so the audio mode follows the service's lifetime.
 */
package com.soldera.deepink;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

/** Foreground service that keeps voice audio active in the background. */
public class VoiceService extends Service {
    /**
     * Intent extra for the notification title; a missing or empty value falls back to the default
     * title.
     */
    static final String EXTRA_TITLE = "title";
    private static final String CHANNEL_ID = "voice";
    private static final int NOTIFICATION_ID = 7001;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String title = intent == null ? null : intent.getStringExtra(EXTRA_TITLE);
        NotificationManager manager = getSystemService(NotificationManager.class);
        // The channel is created only when absent, so repeated start commands reuse the existing
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && manager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "Sesli sohbet", NotificationManager.IMPORTANCE_LOW);
            // Silent channel: no vibration or sound.
            channel.enableVibration(false);
            channel.setVibrationPattern(null);
            channel.setSound(null, null);
            manager.createNotificationChannel(channel);
        }
        // SINGLE_TOP reuses a MainActivity already on top instead of stacking a new one;
        // FLAG_IMMUTABLE keeps the intent from being altered by the receiver.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title == null || title.isEmpty() ? "Sesli kanala bağlısın" : title)
                .setContentText("Deep Ink arka planda sesini açık tutuyor.")
                .setContentIntent(open)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .build();
        try {
            // The microphone type is passed only from R; below it the value 0 is passed.
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                            ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0);
        } catch (RuntimeException failure) {
            // Stop if the system refuses to start in the foreground.
            stopSelf();
        }
        // Runs on every start command; while audio is already active, begin's guard leaves the
        // state unchanged.
        VoiceAudio.begin(this);
        // If the process is killed, the system does not recreate the service, so the call audio
        // stays off until a new start.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Restores the earlier audio mode and routing whenever the service is destroyed, including
        // after stopSelf.
        VoiceAudio.end(this);
        super.onDestroy();
    }
}
