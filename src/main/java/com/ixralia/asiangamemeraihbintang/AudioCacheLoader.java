package com.ixralia.asiangamemeraihbintang;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for loading the cache of audio data in a background
 * thread. The running load can be cancelled with {@link #ACTION_CANCEL} (which may not complete
 * right away). The following responses are broadcast:<ul>
 *     <li>{@link #BROADCAST_ACTION_LOADED} when the audio cache is loaded</li>
 *     <li>{@link #BROADCAST_ACTION_FILE_NOT_FOUND} if the file wasn't found</li>
 *     <li>{@link #BROADCAST_ACTION_CANCELLED} if the load operation was cancelled</li>
 *     <li>{@link #BROADCAST_ACTION_ERROR} if an error occurs</li></ul>
 */
public class AudioCacheLoader extends IntentService {

    private static final String PACKAGE_NAME = "com.ixralia.asiangamemeraihbintang";
    private static final String ACTION_PREFIX = "AudioCacheLoader";
    private static final String ACTION_BASE = PACKAGE_NAME + "." + ACTION_PREFIX;
    public static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";
    private static final String BROADCAST_ACTION_BASE = ACTION_BASE + ".broadcast";
    public static final String BROADCAST_ACTION_LOADED = BROADCAST_ACTION_BASE + ".LOADED";
    public static final String BROADCAST_ACTION_FILE_NOT_FOUND = BROADCAST_ACTION_BASE + ".FILE_NOT_FOUND";
    public static final String BROADCAST_ACTION_CANCELLED = BROADCAST_ACTION_BASE + ".CANCELLED";
    public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_BASE + ".ERROR";
    /**
     * This key is private and differs from the PlaylistManager filename key, so senders must use
     * this exact string.
     */
    private static final String EXTRA_FILENAME = "com.ixralia.asiangamemeraihbintang.extra.FILENAME";

    private volatile Cancelable cacheTask;
    private LocalBroadcastManager broadcaster;

    /**
     * Creates a new {@link android.app.IntentService} used for loading the audio cache.
     */
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate() {
        super.onCreate();
        // create local broadcast mgr instance
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroy() {
        // Cancels a load still running when the service is torn down.
        if (cacheTask != null) {
            cacheTask.cancel();
            cacheTask = null;
        }
        super.onDestroy();
    }

    /** {@inheritDoc} */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread at once, so the cancel reaches the load in progress;
            // loads queued behind it still run. The CANCEL intent is still queued by super; if
            // handled, it carries no filename unless one was set, and so ends in
            // BROADCAST_ACTION_ERROR.
            if (action != null && action.equals(ACTION_CANCEL)) {
                if (cacheTask != null) {
                    cacheTask.cancel();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /** {@inheritDoc} */
    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.length() > 0) {
            // A new flag per request means a cancel only affects the load that is current when it
            // arrives. The worker keeps its own reference, as onDestroy clears the field.
            Cancelable task = new CancelFlag();
            cacheTask = task;
            try {
                AudioCacheMap cache = new AudioCacheMap(null);
                cache.load(this, filename, task);
                // A cancelled cache is dropped, never stored.
                if (task.isCancelled()) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_CANCELLED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        // Every reply copies the request extras so receivers can match it to their
                        // request.
                        broadcastIntent.putExtras(intent.getExtras());
                    }
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                } else {
                    // The cache is stored before LOADED is sent so that receivers can find it.
                    AudioCacheService.putMap(filename, cache);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        broadcastIntent.putExtras(intent.getExtras());
                    }
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                return;
            } catch (FileNotFoundException ex) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_ACTION_FILE_NOT_FOUND);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException ex) {
                // Other I/O failures, and a missing or empty filename, fall through to the ERROR
                // broadcast.
                ex.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
