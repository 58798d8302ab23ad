/*
 * Manages a process-wide cache of downloaded audio files for the app, run as an Android service
 * that other components start with action intents or bind to. Cache entries live in an
 * AudioCacheMap, and maps are kept in a static registry keyed by cache file name so helper
 * services can find them. Downloads, saving, loading and background updating are handed to
 * separate services (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater), whose
 * results come back as local broadcasts to four inner receivers. Those receivers update the
 * current map, keep a count of active downloads that holds the service in the foreground, and
 * re-broadcast outcomes under this service's own actions. Each status change stamps a change time,
 * so a save runs only when something changed since the last successful save.
 */
package com.ixralia.asiangamemeraihbintang;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
        implements CacheEventSource {

    public static final String ACTION_SAVE_CACHE = "com.ixralia.asiangamemeraihbintang.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET_ITEM = "com.ixralia.asiangamemeraihbintang.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.ixralia.asiangamemeraihbintang.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.ixralia.asiangamemeraihbintang.AudioCache.action.DELETE";
    public static final String ACTION_LOAD_CACHE = "com.ixralia.asiangamemeraihbintang.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_START = "com.ixralia.asiangamemeraihbintang.AudioCache.action.START";
    public static final String EXTRA_FILENAME = "com.ixralia.asiangamemeraihbintang.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.ixralia.asiangamemeraihbintang.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_STATUS = "com.ixralia.asiangamemeraihbintang.extra.STATUS";
    public static final String EXTRA_ERROR_MESSAGE = "com.ixralia.asiangamemeraihbintang.extra.ERROR_MESSAGE";
    public static final String BROADCAST_STATUS_CHANGE = "com.ixralia.asiangamemeraihbintang.AudioCache.broadcast.STATUS_CHANGE";
    private static final String BROADCAST_DOWNLOADING = "com.ixralia.asiangamemeraihbintang.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.ixralia.asiangamemeraihbintang.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_DELETED = "com.ixralia.asiangamemeraihbintang.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_LOADED = "com.ixralia.asiangamemeraihbintang.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_SAVED = "com.ixralia.asiangamemeraihbintang.AudioCache.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.ixralia.asiangamemeraihbintang.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.ixralia.asiangamemeraihbintang.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.ixralia.asiangamemeraihbintang.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String EXTRA_TO_PATH = "com.ixralia.asiangamemeraihbintang.extra.TO_PATH";
    private static final String EXTRA_PROGRESS_BYTES = "com.ixralia.asiangamemeraihbintang.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.ixralia.asiangamemeraihbintang.extra.TOTAL_BYTES";
    private static final String EXTRA_FILE = "com.ixralia.asiangamemeraihbintang.extra.FILE";
    private static final String CHANNEL_ID = "audio_cache";
    private static final String EXTRA_FROM_URI = "com.ixralia.asiangamemeraihbintang.extra.FROM_URI";
    private static final String EXTRA_OVERWRITE = "com.ixralia.asiangamemeraihbintang.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = "com.ixralia.asiangamemeraihbintang.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.ixralia.asiangamemeraihbintang.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_MERGE_AND_DELETE = "com.ixralia.asiangamemeraihbintang.extra.MERGE_AND_DELETE";
    /**
     * Static registry shared by every instance and by other components through putMap and getMap,
     * keyed by cache file name; it is created on the first non-empty put and is a
     * ConcurrentHashMap, so lookups from other threads see a consistent table.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache file the current map belongs to; downloads tag their intents with it, and
     * receivers compare against it to tell downloads for this file from ones for other files.
     */
    String currentFile = "";
    private String queuedFile = "";
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * changedAt and savedAt are wall-clock milliseconds compared by hasChanged; changedAt moves on
     * every status change and load, savedAt only when the saver reports SAVED.
     */
    private long changedAt;
    private long savedAt;
    private CacheEventSource.StatusListener externalListener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URLs whose download was started or reported as running; created lazily and set back to null
     * when emptied, so a null set means no downloads are pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Count that keeps the service in the foreground: raised once per download call that is not
     * already pending, lowered by finishDownload, and clamped at zero there.
     */
    private int activeDownloads;
    /**
     * Receives the map's delete results and turns them into this service's DELETED or ERROR
     * broadcasts, with a localized message naming the path that could not be deleted.
     */
    private AudioCacheMap.DeleteListener mapCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fromUri, String toPath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri,toPath);
            }
            else {
                broadcastError(fromUri,
                        getString(R.string.unable_to_delete_file,toPath));
            }
        }

    };
    /**
     * Initial map, built with the delete callback so deletions report back here before onCreate
     * attaches the status listener.
     */
    AudioCacheMap currentMap = new AudioCacheMap(mapCallback);
    private AudioCacheSaverReceiver saverReceiver;
    private String savingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    private String loadingFile;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Hooked into every map this service adopts; each status change stamps changedAt, so the next
     * saveIfChanged sees hasChanged as true, then announces the change to local listeners.
     */
    private CacheEventSource.StatusListener statusListener = new CacheEventSource.StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.Status status) {
            changedAt = System.currentTimeMillis();
            Intent statusIntent = new Intent();
            statusIntent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum name, so receivers rebuild it with
            // CacheItem.Status.valueOf.
            statusIntent.putExtra(EXTRA_STATUS, status.name());
            statusIntent.putExtra(EXTRA_FILE, fromUri);
            broadcastManager.sendBroadcast(statusIntent);
            // Forwarded after the broadcast to externalListener when one is set; a null listener
            // just skips this step.
            if (externalListener != null) {
                externalListener.onStatusChanged(fromUri,
                        status);
            }
        }
    };

    public AudioCacheService() {
    }

    /**
     * Registers map under key, or removes the key when map is null; a null or empty key is
     * ignored, so nothing is ever stored under an empty name.
     */
    public static void putMap(String key, AudioCacheMap map) {
        if (key == null || key.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
        }
        if (cacheMaps == null) {
            return;
        }
        if (map != null) {
            cacheMaps.put(key,map);
        }
        else {
            cacheMaps.remove(key);
        }
    }

    /**
     * Returns null for a null or empty key, before the registry exists, or when nothing is stored
     * under the key.
     */
    public static AudioCacheMap getMap(String key) {
        AudioCacheMap value = null;
        if (key != null && key.length() > 0 && cacheMaps != null) {
            value = cacheMaps.get(key);
        }
        return value;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // PrefsHelper gets the service context first, since download and delete later ask it
        // whether storage is available.
        PrefsHelper.setContext(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0 on; the channel is quiet (low
        // importance, hidden on the lock screen, no badge, lights or vibration) because it only
        // carries the download progress notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel
                    = new NotificationChannel(CHANNEL_ID,name,importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // Register the channel with the system
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the map only when it is missing or is the shared EMPTY sentinel, so a real map
        // already held is kept.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(mapCallback);
        }
        currentMap.statusListener = statusListener;

        // Each receiver is registered with the LocalBroadcastManager, which delivers only
        // broadcasts sent inside this process; the null checks mean a second onCreate would not
        // register the same receiver twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixralia.asiangamemeraihbintang.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixralia.asiangamemeraihbintang.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixralia.asiangamemeraihbintang.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixralia.asiangamemeraihbintang.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixralia.asiangamemeraihbintang.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver,filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixralia.asiangamemeraihbintang.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixralia.asiangamemeraihbintang.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixralia.asiangamemeraihbintang.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // savingFile and loadingFile are reset with their receivers, so no save or load is
                // treated as in flight at start.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixralia.asiangamemeraihbintang.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixralia.asiangamemeraihbintang.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixralia.asiangamemeraihbintang.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixralia.asiangamemeraihbintang.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver,filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixralia.asiangamemeraihbintang.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixralia.asiangamemeraihbintang.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixralia.asiangamemeraihbintang.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver,filter);
            }
        }
    }

    /**
     * Dispatches the start actions; START and SET_ITEM do nothing beyond starting the service, and
     * START_NOT_STICKY means the system does not recreate the service after killing it unless new
     * start requests are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no file name in the intent, save and load fall back to the current cache file;
            // if both are empty, startSaver or startLoader receives an empty name and ignores it.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless a status change happened after
            // the last successful save; without it the save always starts.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || hasChanged()) {
                save(filename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            startLoader(filename);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE,false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY,false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(url,overwrite,autoplay,autoplayIntent);
        }
        else if (action.equals(ACTION_DELETE)) {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            delete(url);
        }
        return START_NOT_STICKY;
    }

    /**
     * Saves the current map under the current file name, but only when hasChanged reports unsaved
     * changes.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFile,currentMap);
        }
    }

    final void save(String filename) {
        startSaver(filename,currentMap);
    }

    /**
     * Starts AudioCacheSaver as a foreground service for one file; a request is dropped when the
     * name is empty, the map is null, or a save for the same name is still in flight, which
     * savingFile tracks until the saver's result arrives.
     */
    private void startSaver(String filename,AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
            Intent saverIntent = new Intent(this,AudioCacheSaver.class);
            // The map is published in the static registry under the filename before the saver
            // starts, so it can be reached by that key from the saver.
            putMap(filename,map);
            saverIntent.putExtra(EXTRA_FILENAME,filename);
            savingFile = filename;
            ContextCompat.startForegroundService(this,saverIntent);
        }
    }

    /**
     * Starts AudioCacheLoader for one file unless the name is empty or that same file is already
     * loading; loadingFile stays set until the loader's result is received.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent loaderIntent = new Intent(this,AudioCacheLoader.class);
            loaderIntent.putExtra(EXTRA_FILENAME,filename);
            loadingFile = filename;
            startService(loaderIntent);
            // Clears queuedFile when it names the file now being loaded, so the saver receiver
            // does not load it a second time.
            if (filename.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * Switches the service to another cache file. If no map is registered under filename, a new
     * empty map is registered and loaded from disk; otherwise the registered map is adopted, its
     * listeners pointed at this service, and, when merge is true, the current map's entries merged
     * into it first.
     */
    final void selectFile(String filename, boolean merge) {
        AudioCacheMap audioCacheMap = getMap(filename);
        if (audioCacheMap == null) {
            currentMap = new AudioCacheMap(mapCallback);
            currentMap.statusListener = statusListener;
            putMap(filename,currentMap);
            startLoader(filename);
        }
        else {
            audioCacheMap.deleteListener = mapCallback;
            audioCacheMap.statusListener = statusListener;
            // The identity check keeps a map from being merged into itself when the file is
            // selected again.
            if (merge && currentMap != null && audioCacheMap != currentMap) {
                audioCacheMap.merge(currentMap);
            }
            currentMap = audioCacheMap;
        }
        currentFile = filename;
    }

    /**
     * Example: changedAt 5000 and savedAt 4000 give true; after a SAVED broadcast sets savedAt to
     * 6000 it is false until the next status change.
     */
    private boolean hasChanged() {
        return changedAt > savedAt;
    }

    private void addPending(String fromUrl) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUrl);
    }

    /**
     * False for a null URL and when no downloads are pending, since the set is null in that case.
     */
    final boolean isPending(String fromUrl) {
        return pendingDownloads != null && fromUrl != null && pendingDownloads.contains(fromUrl);
    }

    /**
     * Built once and reused, so progress updates change the same notification; setOnlyAlertOnce
     * keeps repeated updates from alerting again, and setOngoing stops the user from swiping it
     * away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Short form that neither forces a new download nor asks for playback afterwards.
     */
    public final boolean download(String fromUrl) {
        return download(fromUrl,false,false,null);
    }

    /**
     * Returns true when a download is already pending, was started, or the file is already on
     * disk; false when the URL is empty, there is no map, or PrefsHelper reports storage
     * unavailable.
     */
    public final boolean download(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URL already pending returns at once, without raising activeDownloads, so repeated
        // requests neither start a second download nor skew the count.
        if (isPending(fromUrl)) {
            return true;
        }
        // The service enters the foreground before any work, with an empty text that progress
        // broadcasts later fill in with the file name.
        Notification notification = getNotificationBuilder().setContentText("").build();
        ++activeDownloads;
        startForeground(R.id.audio_download_notification,notification);
        boolean result = false;
        if (currentMap != null && fromUrl != null && fromUrl.length() > 0) {
            // Fetches again when overwrite is set, when the map does not mark the URL as
            // downloaded, or when its recorded file no longer exists; otherwise the cached copy is
            // reported as ready.
            if (overwrite || !currentMap.isDownloaded(fromUrl) || !new File(currentMap.getPath(fromUrl)).exists()) {
                if (PrefsHelper.isAvailable()) {
                    // The status is set to QUEUED before the intent is sent, which through
                    // statusListener marks the map as changed.
                    currentMap.setStatus(fromUrl, CacheItem.Status.QUEUED);
                    File folder = new File(currentMap.getDirectory());
                    folder.mkdirs();
                    // The file name is chosen and stored in the map first, so getPath on the next
                    // lines gives the destination path sent to the downloader.
                    String filename = currentMap.makeFileName(fromUrl);
                    currentMap.setFileName(fromUrl,filename);
                    Intent intent = new Intent(this,FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI,fromUrl);
                    intent.putExtra(EXTRA_TO_PATH,currentMap.getPath(fromUrl));
                    intent.putExtra("com.ixralia.asiangamemeraihbintang.extra.ACCEPT_HEADER","audio/*");
                    intent.putExtra(EXTRA_AUTOPLAY,autoplay);
                    // The current cache file name rides along so the receivers can tell whether a
                    // finished download belongs to the map in use when its result arrives.
                    intent.putExtra("com.ixralia.asiangamemeraihbintang.extra.AUDIO_CACHE_FILENAME",currentFile);
                    intent.putExtra("com.ixralia.asiangamemeraihbintang.extra.TIMESTAMP",System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra(EXTRA_AUTOPLAY_INTENT,autoplayIntent);
                    }
                    // The downloader is always told not to overwrite; whether to fetch again was
                    // already decided by the check above.
                    intent.putExtra(EXTRA_OVERWRITE,false);
                    ArrayList<String> mimetypes = new ArrayList<>();
                    mimetypes.add("text/html");
                    intent.putStringArrayListExtra(
                            "com.ixralia.asiangamemeraihbintang.extra.UNACCEPTABLE_MIME_TYPES",mimetypes);
                    startService(intent);
                    // Marked pending only after the downloader has been started, so the
                    // finishDownload check below leaves the count raised for this download.
                    addPending(fromUrl);
                    result = true;
                }
            }
            else {
                // For a file already cached, the status is set to READY and ALREADY_IN_CACHE is
                // broadcast with its local path; since nothing becomes pending, the count is
                // lowered again below.
                currentMap.setStatus(fromUrl, CacheItem.Status.READY);
                Intent cachedIntent = new Intent();
                cachedIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
                cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                cachedIntent.putExtra(EXTRA_FROM_URI, fromUrl);
                cachedIntent.putExtra(EXTRA_TO_PATH, currentMap.getPath(fromUrl));
                broadcastManager.sendBroadcast(cachedIntent);
                result = true;
            }
        }
        // A call that fetches nothing brings the count raised above down again.
        if (!isPending(fromUrl)) {
            finishDownload();
        }
        return result;
    }

    /**
     * Returns true when the map marks the URL as downloaded, before any file deletion has
     * finished; the outcome arrives later as a DELETED or ERROR broadcast. Returns false for an
     * empty URL, a missing map, unavailable storage, or an item not marked as downloaded.
     */
    public final boolean delete(String fromUrl) {
        if (currentMap != null && fromUrl != null && fromUrl.length() > 0) {
            if (PrefsHelper.isAvailable()) {
                if (currentMap.isDownloaded(fromUrl)) {
                    String localPath = currentMap.getPath(fromUrl);
                    if (localPath != null && localPath.length() > 0) {
                        if (new File(localPath).exists()) {
                            // The file is deleted off the main thread by FileDeleteTask; only on
                            // success are the downloaded flag cleared and the status reset to
                            // READY, so a failed delete leaves the entry marked as downloaded.
                            FileDeleteTask task = new FileDeleteTask(
                                new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onFinished(boolean result) {
                                        if (result) {
                                            currentMap.setDownloaded(fromUrl,false);
                                            currentMap.setStatus(fromUrl, CacheItem.Status.READY);
                                            broadcastDeleted(fromUrl,localPath);
                                        }
                                        else {
                                            broadcastError(fromUrl, getString(R.string.unable_to_delete_file,localPath));
                                        }
                                    }
                                }
                            );
                            task.execute(localPath);
                        }
                        else {
                            // When the recorded file is already gone, the entry is reset at once
                            // and no broadcast is sent.
                            currentMap.setDownloaded(fromUrl,false);
                            currentMap.setStatus(fromUrl, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
                return false;

            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    /**
     * Without a map, CacheItem.empty() is returned instead of null.
     */
    public final CacheItem getItem(String fromUrl) {
        if (currentMap != null) {
            return currentMap.getItem(fromUrl);
        }
        else {
            return CacheItem.empty();
        }
    }

    /**
     * These accessors forward to the current map and give false, "" or nothing when there is no
     * map, such as after onDestroy has cleared it.
     */
    public final boolean contains(String fromUrl) {
        if (currentMap != null) {
            return currentMap.contains(fromUrl);
        }
        else {
            return false;
        }
    }

    public final boolean isDownloaded(String fromUrl) {
        if (currentMap != null) {
            return currentMap.isDownloaded(fromUrl);
        }
        else {
            return false;
        }
    }

    public final void setDownloaded(String fromUrl, boolean downloaded) {
        if (currentMap != null) {
            currentMap.setDownloaded(fromUrl,downloaded);
        }
    }

    public final void setDownloadCount(String fromUrl, int downloadCount) {
        if (currentMap != null) {
            currentMap.setDownloadCount(fromUrl,downloadCount);
        }
    }

    public final void setPlaybackPosition(String fromUrl, int position) {
        if (currentMap != null) {
            currentMap.setPlaybackPosition(fromUrl,position);
        }
    }

    public final void setStatus(String fromUrl, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setStatus(fromUrl,status);
        }
    }

    public final String getPath(String fromUrl) {
        if (currentMap != null) {
            return currentMap.getPath(fromUrl);
        }
        else {
            return "";
        }
    }

    /**
     * Unregisters the receivers first, so no result broadcast reaches the service while it is torn
     * down.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Pending changes are saved through the saver service, which runs on its own after this
        // service is gone.
        saveIfChanged();
        // The map can stay in the static registry, so its listeners are cleared to stop it calling
        // back into the destroyed service.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * The broadcast helpers below send on the local broadcast manager only, with the default
     * category added to match the receivers' filters.
     */
    final void broadcastDownloaded(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUrl);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUrl,String filePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI,fromUrl);
        intent.putExtra(EXTRA_TO_PATH,filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error broadcast with no message and an empty file extra, used when a saver, loader or
     * downloader error carries no usable detail.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError(String fromUrl, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, fromUrl);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Records in private preferences that a cache file was not found, keyed as "notfound_" plus
     * the file name; apply writes it in the background, and a null or empty name records nothing.
     */
    private static void markNotFound(Context context, String audioCacheFilename) {
        if (audioCacheFilename != null && audioCacheFilename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + audioCacheFilename,true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag markNotFound wrote, defaulting to false; the name must not be null, and an
     * empty name always gives false.
     */
    static boolean isMarkedNotFound(Context context,String audioCacheFilename) {
        boolean result = false;
        if (audioCacheFilename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + audioCacheFilename,false);
            }
        }
        return result;
    }

    // Merges a loaded cache into the current one, then deletes its file and forgets it.
    private boolean mergeCache(String fileName) {
        // Does nothing and returns false when the name is empty, names the current file, or has no
        // registered map. Otherwise the current map's entries are merged into the loaded map,
        // which then becomes the current map and is registered under currentFile.
        boolean result = false;
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFile)) {
            AudioCacheMap audioCacheMap = getMap(fileName);
            if (audioCacheMap != null) {
                if (audioCacheMap != null) {
                    audioCacheMap.deleteListener = mapCallback;
                    audioCacheMap.statusListener = statusListener;
                    if (audioCacheMap != currentMap && currentMap != null) {
                        audioCacheMap.merge(currentMap);
                    }
                    currentMap = audioCacheMap;
                    putMap(currentFile,currentMap);
                }

                // The merged file lives in the app's private files directory; it is deleted in the
                // background and flagged as not found, and its registry entry is dropped so it is
                // not reused.
                File cacheFile = getFileStreamPath(fileName);
                String cachePath = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onFinished(boolean result) {

                        }
                    });
                    deleteTask.execute(cachePath);
                }
                markNotFound(this,fileName);
                if (fileName != null && fileName.length() > 0) {
                    if (cacheMaps != null) {
                        cacheMaps.remove(fileName);
                    }
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Clears the set back to null once it is empty, which isPending treats the same as no pending
     * downloads.
     */
    private void removePending(String fromUrl) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUrl);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Called once for each download that ends. Example: with two downloads running the count is 2;
     * the first finish leaves 1 and the notification stays, the second reaches 0, saves any
     * changes and removes the foreground notification.
     */
    private void finishDownload() {
        --activeDownloads;
        // Finishes for downloads that were never counted, such as ones reported only through
        // DOWNLOADING broadcasts, could push the count below zero, so it is reset to 0 here.
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Starts AudioCacheUpdater to record a finished download in a cache file other than the
     * current one; it returns without doing anything if the file name, URL or path is null or
     * empty.
     */
    private void startUpdater(String audioCacheFileName,String fromUri,String toPath, Intent downloadedIntent) {
        if (audioCacheFileName == null || audioCacheFileName.isEmpty()) {
            return;
        }
        if (fromUri == null || fromUri.isEmpty()) {
            return;
        }
        if (toPath == null || toPath.isEmpty()) {
            return;
        }
        Intent updaterIntent = new Intent("com.ixralia.asiangamemeraihbintang.AudioCacheUpdater.action.SET_DOWNLOADED",null,
                getApplicationContext(),AudioCacheUpdater.class);
        // All extras of the downloader's result, such as the autoplay flag and PendingIntent, are
        // copied first; the cache name, key and path added after them replace any same-named
        // extras.
        if (downloadedIntent != null) {
            updaterIntent.putExtras(downloadedIntent.getExtras());
        }
        updaterIntent.putExtra("com.ixralia.asiangamemeraihbintang.extra.AUDIO_CACHE_FILENAME",
                audioCacheFileName);
        updaterIntent.putExtra("com.ixralia.asiangamemeraihbintang.extra.KEY",fromUri);
        updaterIntent.putExtra("com.ixralia.asiangamemeraihbintang.extra.PATH",toPath);
        ContextCompat.startForegroundService(this,updaterIntent);
    }

    /**
     * Returns the part after the last slash, or after the last backslash only when there is no
     * slash. Example: "/data/audio/track.mp3" gives "track.mp3", "C:\dir\a.mp3" gives "a.mp3",
     * "song" gives "song", null gives "".
     */
    private static String getFileName(String fullPath) {
        String name = "";
        if (fullPath == null) {
            return name;
        }
        int charNum = fullPath.lastIndexOf('/');
        if (charNum < 0) {
            charNum = fullPath.lastIndexOf('\\');
        }
        if (charNum >= 0) {
            name = fullPath.substring(charNum + 1);
        }
        else {
            name = fullPath;
        }
        return name;
    }

    /**
     * Handles results from AudioCacheSaver. Only results for the file in savingFile count; each
     * clears savingFile so a new save for that file can start, and then loads any queued file.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixralia.asiangamemeraihbintang.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // savedAt moves only on success, so after a cancelled or failed save
                    // hasChanged stays true and the next saveIfChanged tries again.
                    savedAt = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(AudioCacheService.BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.ixralia.asiangamemeraihbintang.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.ixralia.asiangamemeraihbintang.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // The error broadcast carries no file name here, unlike the cancelled one.
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheLoader. A load flagged MERGE_AND_DELETE folds another cache
     * file into the current one; a plain load is applied only if it is for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixralia.asiangamemeraihbintang.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete
                            = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,false);
                    // A merge stamps changedAt so the merged entries get saved, and LOADED is
                    // broadcast only when mergeCache actually merged something; loadingFile is
                    // left as it is on this path.
                    if (mergeAndDelete) {
                        if (mergeCache(filename)) {
                            changedAt = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // A plain load for a file that is no longer current is ignored. For the
                        // current file, selectFile adopts the map registered under its name and
                        // merges the in-memory entries into it.
                        if (filename.equals(currentFile)) {
                            selectFile(filename, true);
                            if (filename.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            changedAt = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            }
            else if ("com.ixralia.asiangamemeraihbintang.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.ixralia.asiangamemeraihbintang.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete
                        = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,false);
                // A merge source that does not exist is flagged in preferences so isMarkedNotFound
                // reports it; a plain missing file gives an error broadcast only if it is the file
                // still loading.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this,filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else if ("com.ixralia.asiangamemeraihbintang.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete
                        = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,false);
                // Errors while loading a merge source are ignored; only an error for the file
                // still loading is broadcast.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. Events are acted on here when the download was started for
     * the current cache file or its URL is in the current map; when a download for another cache
     * file finishes, that file is updated by AudioCacheUpdater instead.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename
                    = intent.getStringExtra("com.ixralia.asiangamemeraihbintang.extra.AUDIO_CACHE_FILENAME");
            // True when the download belongs to the cache file currently in use
            boolean isCurrent = (cacheFilename != null && cacheFilename.equals(currentFile));
            if ("com.ixralia.asiangamemeraihbintang.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUrl != null && fromUrl.length() > 0) {
                    // A download reported as running is added to the pending set, even if it was
                    // started elsewhere, so later result broadcasts lower the active count for it.
                    if (isCurrent || currentMap.contains(fromUrl)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        currentMap.setStatus(fromUrl, CacheItem.Status.DOWNLOADING);
                        addPending(fromUrl);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra(EXTRA_FROM_URI, fromUrl);
                        downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.ixralia.asiangamemeraihbintang.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUrl = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isCurrent || currentMap.contains(fromUrl)) {
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        currentMap.setDownloaded(fromUrl, true);
                        currentMap.setStatus(fromUrl, CacheItem.Status.DOWNLOADED);
                        // Playback is started by sending the PendingIntent given with the request;
                        // a cancelled PendingIntent is ignored and the result is still recorded.
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY,false);
                        if (autoplay) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException cex) {
                                }
                            }
                        }
                        // Read before removePending clears the flag; the count is lowered only for
                        // the current file or a pending URL, so each counted download ends once.
                        boolean updateDownloads = isCurrent || isPending(fromUrl);
                        removePending(fromUrl);
                        broadcastDownloaded(fromUrl,filePath);
                        if (updateDownloads) {
                            finishDownload();
                        }
                    }

                    // Runs even when the URL was also handled above, because the finished file
                    // must also be recorded in the cache file it was requested for.
                    if (!isCurrent) {
                        startUpdater(cacheFilename,fromUrl,intent.getStringExtra(EXTRA_TO_PATH),intent);
                    }
                }
            }
            else if ("com.ixralia.asiangamemeraihbintang.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUrl = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isCurrent || currentMap.contains(fromUrl)) {
                        // Sizes arrive as longs and are cast to int for the progress bar; the
                        // update reuses the foreground notification's id, so it replaces that
                        // notification in place.
                        long bytesTransferred
                                = intent.getLongExtra(EXTRA_PROGRESS_BYTES,0);
                        long totalBytes
                                = intent.getLongExtra(EXTRA_TOTAL_BYTES,0);
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        String displayName = (filePath != null ? getFileName(filePath) : "");
                        Notification notification
                                = getNotificationBuilder().setContentText(displayName).setProgress((int) totalBytes, (int) bytesTransferred, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.ixralia.asiangamemeraihbintang.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUrl != null && fromUrl.length() > 0) {
                    // A cancelled download keeps its entry and gets CANCELLED status; the count is
                    // lowered only for the current file or a pending URL.
                    if (isCurrent || currentMap.contains(fromUrl)) {
                        currentMap.setStatus(fromUrl, CacheItem.Status.CANCELLED);

                        if (isCurrent || isPending(fromUrl)) {
                            removePending(fromUrl);
                            finishDownload();
                        }
                    }
                }
            }
            else if ("com.ixralia.asiangamemeraihbintang.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isCurrent || currentMap.contains(fromUrl)) {
                        currentMap.setStatus(fromUrl, CacheItem.Status.ERROR);
                        String errorMsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // The downloader's message is passed on when present; otherwise the bare
                        // error broadcast is sent.
                        if (errorMsg != null && errorMsg.length() > 0) {
                            broadcastError(fromUrl, errorMsg);
                        }
                        else {
                            broadcastError();
                        }
                        if (isCurrent || isPending(fromUrl)) {
                            removePending(fromUrl);
                            finishDownload();
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded in a cache file other than the
     * current one. A successful update may start playback and always broadcasts DOWNLOADED; any
     * outcome ends the download's count only if the URL is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixralia.asiangamemeraihbintang.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ixralia.asiangamemeraihbintang.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.ixralia.asiangamemeraihbintang.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY,false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // When the downloader receiver already handled this URL for the current map,
                    // it is no longer pending, so only the broadcast is sent and the count is not
                    // lowered twice.
                    if (isPending(key)) {
                        removePending(key);
                        broadcastDownloaded(key,path);
                        finishDownload();
                    }
                    else {
                        broadcastDownloaded(key,path);
                    }
                }
            }
            else if ("com.ixralia.asiangamemeraihbintang.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ixralia.asiangamemeraihbintang.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        finishDownload();
                    }
                }
            }
            else if ("com.ixralia.asiangamemeraihbintang.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ixralia.asiangamemeraihbintang.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Errors are not re-broadcast; the pending mark is dropped and the count
                    // lowered so the foreground notification can end.
                    if (isPending(key)) {
                        removePending(key);
                        finishDownload();
                    }
                }
            }
        }
    }

}
