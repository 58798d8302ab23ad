package com.ixralia.asiangamemeraihbintang;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * An {@link android.app.IntentService} that writes the map registered under FILENAME
 * (AudioCacheService.putMap) to that app-private file, then broadcasts SAVED, or ERROR, with the
 * request's extras. AudioCacheService starts it with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {

    private static final String ACTION_BASE = "com.ixralia.asiangamemeraihbintang.AudioCacheSaver";
    public static final String BROADCAST_SAVED = ACTION_BASE + ".broadcast.SAVED";
    public static final String BROADCAST_ERROR = ACTION_BASE + ".broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.ixralia.asiangamemeraihbintang.extra.FILENAME";
    /** Apart from the download notification's id, so stopping one never removes the other. */
    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Every startForegroundService needs its own startForeground, so it is called on each start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String action = BROADCAST_ERROR;
        if (map != null) {
            try {
                map.save(this, filename);
                action = BROADCAST_SAVED;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        reply(this, action, intent);
    }

    static void reply(Context context, String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /** On the channel AudioCacheService creates, since only it starts the saver and updater. */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build();
    }
}
