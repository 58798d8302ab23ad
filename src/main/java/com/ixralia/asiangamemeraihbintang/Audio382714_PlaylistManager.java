/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a file through a
 * Playlist.PlaylistLoader and checks its age; on success the result becomes the static current
 * playlist. An expand rebuilds that current playlist from four string-array resources and can then
 * save it. A save writes the current playlist to private app storage. Every status change is kept
 * both in a volatile field and in shared preferences, so the static helpers can query progress
 * from any context, while cancel requests set flags on the main thread that the worker checks
 * after each long step.
 */
package com.ixralia.asiangamemeraihbintang;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling load playlist and save playlist
 * requests in a background thread. Operations can be initiated with the following actions:<ul>
 *     <li>{@link #ACTION_LOAD} for loading the saved playlist (if any)</li>
 *     <li>{@link #ACTION_EXPAND} for expanding the loaded playlist</li>
 *     <li>{@link #ACTION_SAVE} for saving the current playlist</li>
 *     <li>{@link #ACTION_CANCEL} for cancelling the current background operations (which may not
 *         complete right away)</li></ul>
 * These actions broadcast the following responses:<ul>
 *     <li>{@link #BROADCAST_PLAYLIST_LOADED} when the playlist is loaded</li>
 *     <li>{@link #BROADCAST_PLAYLIST_NOT_LOADED} if the playlist not found or can't be loaded</li>
 *     <li>{@link #BROADCAST_PLAYLIST_EXPANDED} when the playlist is expanded</li>
 *     <li>{@link #BROADCAST_PLAYLIST_SAVED} when the playlist is saved</li>
 *     <li>{@link #BROADCAST_ERROR} if an error occurs</li></ul>
 */
public class Audio382714_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts are built from ACTION_BASE and include ".Audio382714.", but the
     * EXTRA_* keys are built from PACKAGE_NAME and MANAGER_NAME and do not. So LOAD is
     * "com.ixralia.asiangamemeraihbintang.Audio382714.PlaylistManager.action.LOAD" while
     * the filename extra is
     * "com.ixralia.asiangamemeraihbintang.PlaylistManager.extra.FILENAME".
     */
    private static final String PACKAGE_NAME = "com.ixralia.asiangamemeraihbintang";
    private static final String MANAGER_NAME = "PlaylistManager";
    private static final String ACTION_BASE = PACKAGE_NAME + ".Audio382714." + MANAGER_NAME;
    public static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";
    public static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";
    public static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";
    public static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";
    private static final String BROADCAST_ACTION_BASE = ACTION_BASE + ".broadcast";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_BASE + ".PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_BASE + ".PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_BASE + ".PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_BASE + ".PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_ACTION_BASE + ".ERROR";

    public static final String EXTRA_FILENAME = PACKAGE_NAME + "." + MANAGER_NAME + ".extra.FILENAME";
    public static final String EXTRA_MAX_AGE = PACKAGE_NAME + "." + MANAGER_NAME + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + "." + MANAGER_NAME + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + "." + MANAGER_NAME + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + "." + MANAGER_NAME + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + "." + MANAGER_NAME + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + "." + MANAGER_NAME + ".extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPAND =
            PACKAGE_NAME + "." + MANAGER_NAME + ".extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = PACKAGE_NAME + "." + MANAGER_NAME + ".extra.STATUS";

    /**
     * The status lives in its own preferences file, named by ACTION_BASE, under the single key
     * STATUS.
     */
    private static final String STATUS_PREFS = ACTION_BASE;
    private static final String STATUS = "STATUS";

    /**
     * Static, so it belongs to the class rather than to one service instance and outlives each
     * instance within the process; load and expand replace it on success, and expand and save read
     * it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The worker assigns these and the main thread reads them in onStartCommand and onDestroy to
     * cancel the running step; volatile makes each new assignment visible across threads.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.Builder expander;
    /**
     * Set by an ACTION_CANCEL request on the main thread; the worker checks it after a load and
     * before starting an expansion.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    /**
     * Creates a new {@link android.app.IntentService} used for loading and saving playlists.
     */
    public Audio382714_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio382714_PlaylistManager");
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist the playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // A later successful load or expand overwrites this value, because the broadcast helpers
        // assign the same field.
        currentPlaylist = playlist;
    }

    /**
     * Get the current playlist.
     *
     * @return the playlist (or null if not set).
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper depends on this field, so they all require that onCreate has run;
        // LocalBroadcastManager delivers only within this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroy() {
        // While saving, the loader field holds the writer built in savePlaylist, so it is left
        // alone. Otherwise a pending or running load is marked CANCELLED by setting its state
        // field directly.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.state == Playlist.PlaylistLoader.LoaderState.PENDING ||
                        loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled through its own cancel method, and only while it is pending or
        // running.
        if (expander != null && (expander.state == Playlist.Builder.State.PENDING ||
                expander.state == Playlist.Builder.State.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /** {@inheritDoc} */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the job already running instead of waiting its turn. The CANCEL intent is still queued
        // by super, but onHandleIntent has no branch for it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /** {@inheritDoc} */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on one worker thread, one intent at a time in arrival order, so
        // load, expand and save never overlap within one service instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the default is 24*60*60*1000 = 86,400,000 ms, one day.
                // createLoadIntent passes 0, which turns off the age check in loadPlaylist.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000);
                // broadcastError leaves out a null filename, so the error broadcast for a missing
                // extra carries only the status.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation arrives only as flags, so it is checked once the blocking load
                // returns. A set flag wins even if a playlist was read, and the expander test also
                // sees an expander left from an earlier request in this instance.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Besides sending, broadcastPlaylistLoaded makes this playlist the current one.
                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // A local snapshot keeps the whole expansion on one playlist even if
                // setCurrentPlaylist is called meanwhile.
                Playlist unexpanded = currentPlaylist;
                if (unexpanded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = unexpanded.id;
                // Each id defaults to 0 when absent. All four must name string-array resources,
                // because getStringArray is called on each.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test. Example: filename null with the save extra
                // true reaches savePlaylist(playlist, null), which rejects it, sets ERROR_SAVING
                // and broadcasts an error.
                boolean save = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpanded.id);
                    return;
                } else if (unexpanded != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder is created from the unexpanded id and description. The other
                        // fields are copied across before the four arrays are passed to build, and
                        // the second build() yields the Playlist.
                        expander = new Playlist.Builder(unexpanded.id, unexpanded.description);
                        if (expander != null) {
                            String[] resFiles = resources.getStringArray(filesResId);
                            String[] resTitles = resources.getStringArray(titlesResId);
                            String[] resDescr = resources.getStringArray(descrResId);
                            String[] resTrackTypes = resources.getStringArray(trackTypesResId);
                            expander.debugInfo = unexpanded.debugInfo;
                            expander.audioTimeInfo = unexpanded.audioTimeInfo;
                            expander.effectTimeInfo = unexpanded.effectTimeInfo;
                            expander.resId = unexpanded.resId;
                            expander.folder = unexpanded.folder;
                            expander.className = unexpanded.className;
                            playlist = expander
                                    .build(resFiles, resTitles, resDescr, resTrackTypes)
                                    .build();
                        }
                    }
                }
                // A cancel from onStartCommand or onDestroy during build is reported as
                // CANCELLED_EXPANDING even when a playlist was produced.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the unexpanded playlist, and then the broadcast
                    // replaces currentPlaylist with the expanded one. Saving comes last, so
                    // receivers see EXPANDED before the status moves on to SAVING and SAVED.
                    AudioService.notifyPlaylistExpanded(unexpanded);
                    broadcastPlaylistExpanded(playlist);
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a missing filename ends in ERROR_SAVING and an error
                // broadcast.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // A fresh loader is stored in the field before load starts, so a cancel arriving during
        // the load can reach it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is now minus the timestamp the loader read. Example: with maxAge 86,400,000
                // and a file stamped two days ago, age is 172,800,000, which is over the limit, so
                // the result is STALE and null is returned. A negative age, meaning a stamp in the
                // future, is also STALE, and a maxAge of 0 or less skips the check.
                long loadTime = System.currentTimeMillis();
                loader.load(Audio382714_PlaylistManager.this, filename);
                if (loader.isCancelled() || loader.state == Playlist.PlaylistLoader.LoaderState.ERROR) {
                    // null means an error; the caller reports a cancelled load as such
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long age = loadTime - loader.loadTime;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // This FRESH branch is the only path that returns a non-null playlist.
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.notifyPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist, so onDestroy (while not
            // SAVING) and cancel requests now see this writer.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.state = Playlist.PlaylistLoader.LoaderState.RUNNING;
                DataOutputStream dataStream = null;
                try {
                    // openFileOutput with MODE_PRIVATE writes to the app's private files directory
                    // and replaces any file of that name.
                    dataStream = new DataOutputStream(
                            new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                    loader.write(dataStream);
                    loader.state = Playlist.PlaylistLoader.LoaderState.DONE;
                } catch (IOException ex) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.ERROR;
                    throw ex;
                } finally {
                    // Close sits in a finally so the stream closes even if flush throws. An
                    // IOException from flush or close still reaches the outer catch, even after
                    // the state was set to DONE.
                    if (dataStream != null) {
                        try {
                            dataStream.flush();
                        } finally {
                            dataStream.close();
                        }
                    }
                }
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                // Returning skips the error report below. Reaching it means invalid arguments or
                // an IOException.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes the preferences synchronously, so getStatus in another component sees the new
     * value once this returns. Every caller runs on the worker thread, so the blocking write stays
     * off the main thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException for a
     * stored name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaved(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.SAVED;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A maxAge of 0 means a saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null,
                context, Audio382714_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE, 0L);
        return loadIntent;
    }

    /**
     * currentPlaylist is assigned before sending, so a receiver that calls getCurrentPlaylist gets
     * the new playlist.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Carries the status current at send time, so receivers can tell a cancel, missing input or
     * failed step apart. A null filename or id is left out rather than sent as null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The prefix matches every action and broadcast string, such as those ending ".action.LOAD" or
     * ".broadcast.ERROR", but none of the EXTRA_* keys.
     */
    public static String getActionPrefix() {
        return ACTION_BASE + ".";
    }
}
