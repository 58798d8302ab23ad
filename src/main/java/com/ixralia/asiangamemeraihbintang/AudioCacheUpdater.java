package com.ixralia.asiangamemeraihbintang;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} that records a finished download in a cache file other
 * than the current one: {@link #ACTION_SET_DOWNLOADED} marks KEY downloaded as PATH in the file
 * AUDIO_CACHE_FILENAME and writes it. SAVED, CANCELLED (the service torn down mid-write) or ERROR
 * is broadcast with the request's extras. It is started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_BASE = "com.ixralia.asiangamemeraihbintang.AudioCacheUpdater";
    public static final String ACTION_SET_DOWNLOADED = ACTION_BASE + ".action.SET_DOWNLOADED";
    public static final String BROADCAST_SAVED = ACTION_BASE + ".broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = ACTION_BASE + ".broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = ACTION_BASE + ".broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ixralia.asiangamemeraihbintang.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.ixralia.asiangamemeraihbintang.extra.KEY";
    private static final String EXTRA_PATH = "com.ixralia.asiangamemeraihbintang.extra.PATH";
    /** Apart from the saver's and the download notification's ids. */
    private static final int NOTIFICATION_ID = 0x5a7f;

    private final CancelFlag cacheTask = new CancelFlag();

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cacheTask.cancel();
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * The file's map is the one registered under its name, else the file read afresh, else a new
     * map when there is no file yet. A file that does not read as a cache is left alone (ERROR).
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String action = BROADCAST_ERROR;
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction()) && filename != null && !filename.isEmpty()
                && key != null && path != null) {
            try {
                AudioCacheMap map = AudioCacheService.getMap(filename);
                if (map == null) {
                    map = new AudioCacheMap(null);
                    try {
                        map.load(this, filename, cacheTask);
                    }
                    catch (FileNotFoundException ex) {
                        // There is no file yet, so the new map starts it.
                    }
                }
                map.setDownloaded(key, true);
                map.setFileName(key, new File(path).getName());
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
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
}
