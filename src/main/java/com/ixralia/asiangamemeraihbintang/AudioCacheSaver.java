package com.ixralia.asiangamemeraihbintang;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * An {@link android.app.IntentService} that writes the map registered under FILENAME
 * (AudioCacheService.putMap) to that app-private file, then broadcasts SAVED, or CANCELLED when
 * the service is torn down mid-write, or ERROR. It is started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {

    private static final String ACTION_BASE = "com.ixralia.asiangamemeraihbintang.AudioCacheSaver";
    public static final String BROADCAST_SAVED = ACTION_BASE + ".broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = ACTION_BASE + ".broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = ACTION_BASE + ".broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.ixralia.asiangamemeraihbintang.extra.FILENAME";
    private static final String CHANNEL_ID = "audio_cache";
    /** Apart from the download notification's id, so stopping one never removes the other. */
    private static final int NOTIFICATION_ID = 0x5a7e;

    private final CancelFlag cacheTask = new CancelFlag();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Every startForegroundService needs its own startForeground, so it is called here, on each
     * start, not once per request handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cacheTask.cancel();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String action = BROADCAST_ERROR;
        if (map != null) {
            try {
                map.save(this, filename, cacheTask);
                action = cacheTask.isCancelled() ? BROADCAST_CANCELLED : BROADCAST_SAVED;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * The low-importance channel is created when missing, as AudioCacheService does, since either
     * service may be the first to post on it.
     */
    static Notification buildNotification(Context context) {
        NotificationManager manager
                = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            manager.createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(context.getString(R.string.app_name))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
