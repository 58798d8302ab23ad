package com.ixralia.asiangamemeraihbintang;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} that records a finished download in a cache file other
 * than the current one: it marks KEY downloaded as PATH in the file AUDIO_CACHE_FILENAME, writes
 * it, and broadcasts SAVED, or ERROR, with the request's extras. AudioCacheService starts it with
 * startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_BASE = "com.ixralia.asiangamemeraihbintang.AudioCacheUpdater";
    public static final String BROADCAST_SAVED = ACTION_BASE + ".broadcast.SAVED";
    public static final String BROADCAST_ERROR = ACTION_BASE + ".broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ixralia.asiangamemeraihbintang.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.ixralia.asiangamemeraihbintang.extra.KEY";
    private static final String EXTRA_PATH = "com.ixralia.asiangamemeraihbintang.extra.PATH";
    /** Apart from the saver's and the download notification's ids. */
    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The file's map is the one registered under its name, else the file read afresh (a new map
     * when there is no file yet). A file that cannot be read is left alone (ERROR).
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String action = BROADCAST_ERROR;
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                map = new AudioCacheMap(null);
                try {
                    map.load(this, filename, new CancelFlag());
                }
                catch (FileNotFoundException ex) {
                    // There is no file yet, so the new map starts it.
                }
            }
            map.setDownloaded(key, true);
            map.setFileName(key, new File(intent.getStringExtra(EXTRA_PATH)).getName());
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, filename);
            action = BROADCAST_SAVED;
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        AudioCacheSaver.reply(this, action, intent);
    }
}
