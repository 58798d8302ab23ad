/*
 * Shows one audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * while a bound AudioCacheService tracks downloaded copies of the tracks. The playlist is either
 * built in onCreate from four parallel string arrays or obtained from Audio382714_PlaylistManager.
 * PlaylistManagerReceiver turns the manager's local broadcasts into a new playlist and hands it on
 * to the service. AudioServiceReceiver and a once-a-second progressRunnable keep the seek bar,
 * times and play/pause buttons in step with the service, but only while the service plays this
 * same playlist. Shuffle and repeat choices are kept in shared preferences and pushed to both
 * playlists, and binding and receiver registration happen in onStart and are undone in onStop.
 */
package com.ixralia.asiangamemeraihbintang;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Besides being the activity, it is the click listener for the transport buttons and the mode
 * indicators. It also receives row taps and context-menu creation from PlaylistAdapter. The menu
 * choices come back through onContextItemSelected, where the item id is the track index and the
 * group id picks the action.
 */
public class Audio382714 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener,
        PlaylistAdapter.OnContextMenuListener {

    /**
     * Registered with the LocalBroadcastManager in onStart for the audio service's state,
     * position, now-playing text, track-changed and error actions, and unregistered in onStop, so
     * it only updates views while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            do {
                action = intent.getAction();

                // Checked before any action is examined. When no service is bound, or the service
                // plays a playlist other than the one shown, every broadcast is dropped, so
                // playback of another playlist never moves these controls.
                if (!isPlayingThisPlaylist()) {
                    return;
                }

                if ("com.ixralia.asiangamemeraihbintang.broadcast.STATE_CHANGED".equals(action)) {
                    // The state travels as the enum constant's name, so ServiceState.valueOf must
                    // see exactly one of its names; a missing extra makes valueOf throw a
                    // NullPointerException.
                    String stateString = intent.getStringExtra("com.ixralia.asiangamemeraihbintang.extra.STATE");
                    intent.getIntExtra("com.ixralia.asiangamemeraihbintang.extra.PLAYER_TYPE", 0);

                    switch (AudioService.ServiceState.valueOf(stateString)) {
                        // Playing: reread duration, position and title from the service, show the
                        // pause button, and end any paused-state blinking so the time label stays
                        // visible.
                        case Playing:
                            updatePlayerControls();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        // Preparing means a new track is being opened. The title comes straight
                        // from the service, and the seek bar and elapsed time go back to zero
                        // before the first position broadcast arrives; the pause button is already
                        // shown.
                        case Preparing:
                            if (audioService != null) {
                                setStatusText(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        // Paused: show the play button and start the blinker, which toggles the
                        // elapsed-time label until stopBlinking runs.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        case Stopped:
                            // seekBar is null until updatePlayerControls has run and again after
                            // onStop, so it is looked up here before being reset.
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // A real title is blanked when playback stops, but the no-track
                            // message is left in place.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setStatusText("");
                            }
                            break;

                        default:
                            break;
                    }

                    // Every state change re-binds all rows so the list reflects the service's new
                    // state; recyclerView is assigned in onCreate and assumed present here.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    return;
                }

                if ("com.ixralia.asiangamemeraihbintang.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra serves both as seek bar progress and as the value
                        // TimeFormat formats, so it must use the same unit as the seek bar
                        // maximum, which updatePlayerControls sets from getDuration. A missing
                        // extra means 0.
                        int seek_position = intent.getIntExtra("com.ixralia.asiangamemeraihbintang.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seek_position);
                        setCurrentTime(TimeFormat.format(seek_position));
                    }

                    return;
                }

                if ("com.ixralia.asiangamemeraihbintang.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.ixralia.asiangamemeraihbintang.extra.NOW_PLAYING_TEXT");

                    // Empty or missing text becomes the no-track message. Otherwise the text is
                    // blanked when the service is stopped and the line currently shows something
                    // other than the no-track message.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.ServiceState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }

                    setStatusText(text);
                    return;
                }

                // An error message replaces the title line; a broadcast without a message leaves
                // the line unchanged.
                if ("com.ixralia.asiangamemeraihbintang.broadcast.ERROR".equals(action)) {
                    String error_msg = intent.getStringExtra("com.ixralia.asiangamemeraihbintang.extra.ERROR_MESSAGE");

                    if (error_msg != null) {
                        setStatusText(error_msg);
                    }
                }
                return;
            } while (false);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the outcome of LOAD, EXPAND and SAVE requests sent to Audio382714_PlaylistManager.
     * A loaded or expanded playlist is fetched with getCurrentPlaylist rather than from the
     * intent, and then replaces the shown playlist and is handed to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixralia.asiangamemeraihbintang.Audio382714.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is reassigned, so it compares against the outgoing
                // playlist. It is true when the service has no playlist yet or holds the same one,
                // meaning the service should switch to the new object below.
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read from preferences first and written over whatever the loaded file
                // held, so the user's last shuffle and repeat choice survives a reload.
                Playlist.RepeatMode repeat_mode = getRepeatMode();
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();
                Playlist loaded_playlist = Audio382714_PlaylistManager.getCurrentPlaylist();

                if (loaded_playlist != null) {
                    playlist = loaded_playlist;

                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;

                    // syncServicePlaylist runs before the list is redrawn, so the loaded
                    // playlist's current index already points at the track the service is playing.
                    syncServicePlaylist(playlist);

                    updatePlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the adopted playlist straight back to the same file so the preference
                    // modes are stored with it. The EXPANDED branch has no such call; its expand
                    // request carries SAVE_AFTER_EXPANDING instead.
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlayerControls();

                    // updatePlayerControls never starts the blinker, so a service that is paused
                    // on this playlist needs it restarted after the reload.
                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.ServiceState.Paused) {
                        startBlinking();
                    }
                }

                return;
            }

            if ("com.ixralia.asiangamemeraihbintang.Audio382714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager could not supply a saved playlist, so one is expanded from the track
                // resources instead. expandPlaylist also starts the refresh indicator, which the
                // EXPANDED or ERROR broadcast later stops.
                expandPlaylist();

                return;
            }

            if ("com.ixralia.asiangamemeraihbintang.Audio382714.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as a load, except that there is no save and no blink
                // restart. The refresh progress is stopped even when the manager returned no
                // playlist, so the indicator cannot stay running.
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeat_mode = getRepeatMode();
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();
                Playlist expanded_playlist = Audio382714_PlaylistManager.getCurrentPlaylist();

                if (expanded_playlist != null) {
                    playlist = expanded_playlist;

                    playlist.repeatMode =
                            repeat_mode;
                    playlist.shuffleMode =
                            shuffle_mode;

                    syncServicePlaylist(playlist);

                    updatePlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                stopRefreshProgress();

                return;
            }

            // A SAVED broadcast needs no work. For ERROR, the status extra must be a
            // PlaylistStatus constant name; only ERROR_EXPANDING has an effect, collapsing the
            // progress indicator that expandPlaylist started.
            if ("com.ixralia.asiangamemeraihbintang.Audio382714.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixralia.asiangamemeraihbintang.Audio382714.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status_string = intent.getStringExtra("com.ixralia.asiangamemeraihbintang.PlaylistManager.extra.STATUS");

                if (status_string != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(status_string);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }

            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixralia.asiangamemeraihbintang.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.ixralia.asiangamemeraihbintang.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * The trackInfo fields hold what the track info dialog (id 2) displays. They are filled by
     * fillTrackInfo or the track info callback, written into the saved state and restored in
     * onCreate, so the dialog can be refilled after recreation. trackInfoScrollY is the dialog's
     * scroll offset, reset to 0 whenever new info arrives.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info the progress dialog (id 3) is fetching. It is set when info is
     * requested and cleared when the fetch completes, fails or is cancelled, and it is saved as a
     * parcel so a recreated activity treats track info as still showing.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch; it is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by each completion path.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewStreamUri to decide whether a stream's info must be fetched; carried
     * through the saved state under the key used in onSaveInstanceState.
     */
    volatile String lastStreamUri;

    /**
     * Index passed to AppInfo.getTitle for the fallback share text; it is -1 until onCreate
     * replaces it with AppInfo.getDefaultIndex.
     */
    int titleIndex = -1;
    /**
     * True when the playlist comes from the manager by load or expand rather than being built from
     * resources in onCreate. It also decides whether onStop saves and onRestart re-syncs.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the service and the playlist are ready; it is
     * cleared by whichever of onServiceConnected or updatePlaylistView acts on it.
     */
    private boolean pendingAutoPlay;
    private String statusText;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean activityRecreating;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, null until onCreateOptionsMenu runs or when the refresh action was
     * removed. refreshPending records a progress request made while it was null so the menu can
     * replay it.
     */
    private MenuItem refreshItem;
    private boolean refreshPending;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needsRefresh;
    /**
     * True while the track info dialog is shown; cleared by its OK button and by cancelling.
     */
    boolean showingTrackInfo;

    /**
     * The playlist shown in the list. After onServiceConnected it can be the very object the
     * service holds, so changes to its index or modes are seen by both.
     */
    private Playlist playlist;
    private PlaybackController playbackController;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cache reconciliation started on every cache service connection and cancelled in onStop.
     */
    private Audio382714.CacheSyncTask cacheSyncTask;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * audioServiceBound is set by onServiceConnected. bindRequested marks a bind in flight, so
     * onStart does not bind a second time before the connection arrives. onStop leaves both false.
     */
    private boolean audioServiceBound;
    private boolean bindRequested;
    private boolean showShareAction;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Sound target and track index held across a permission dialog, a system permission request or
     * the write-settings screen. The target is 1 for ringtone, 2 for notification and 3 for alarm,
     * matching the context menu groups and the permission request codes. Both are -1 when nothing
     * is pending.
     */
    private int pendingSoundType;
    private int pendingSoundIndex;
    /**
     * Each flag gates both adding its context menu entry and acting on it; the constructor sets
     * all four to true.
     */
    private boolean canSetRingtone;
    private boolean canSetNotification;
    private boolean canSetAlarm;
    private boolean canSetShare;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackMode;
    /**
     * Created on first use by showToast and reused for every later message.
     */
    private Toast toast;

    private LocalBroadcastManager broadcastManager;
    /**
     * Tints for the main controls and for the idle shuffle and repeat indicators.
     * applyControlColors replaces the constructor values, using the toolbar theme or the supplied
     * swatch.
     */
    private int primaryColor;
    private int secondaryColor;
    /**
     * Background colour of the music controls bar, taken from onToolbarSwatchReady.
     */
    private int toolbarSwatch;
    private final static String ACTIVITY_TYPE = "Audio";

    private static boolean defaultEnabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Visibility the blinker gives the time label on its next run; it is flipped after each run.
     */
    private boolean blinkOn;
    /**
     * Created with the activity, so posts through it run on the main thread; the info fetch
     * callbacks post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    private Blinker blinker;
    /**
     * Set in onServiceConnected and cleared only in onDestroy; onServiceDisconnected clears
     * audioServiceBound but keeps this reference.
     */
    private AudioService audioService;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation;
    /**
     * Track to play automatically, taken from the launching intent's AutoPlayTrack extra; -1 means
     * none. It is consumed once, by onServiceConnected or updatePlaylistView, whichever first sees
     * both a service and a playlist.
     */
    private int autoPlayIndex;

    /**
     * Reachability is decided by the shared static checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String [] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Title and type strings reported to the base class for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio382714_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets the -1 "none" markers and the default flags. The two service connections and the
     * blinker are created here, before onCreate, because they capture this instance and onStart
     * needs the connections when it binds.
     */
    public Audio382714() {
        super();

        canSetRingtone = true;
        canSetNotification = true;
        canSetAlarm = true;
        canSetShare = true;
        blinkOn = false;
        autoPlayIndex = -1;
        lastRotation = -1;
        pendingSoundType = -1;
        pendingSoundIndex = -1;
        playbackMode = PlaybackMode.STREAM;
        toast = null;
        primaryColor = -536870913;
        secondaryColor = -536870913;

        audioService = null;
        audioServiceBound = false;
        bindRequested = false;
        showShareAction = true;

        // Connection for AudioService. On connect it refreshes the controls, reconciles the shown
        // playlist with the service's, then performs any pending auto-play. It relies on onCreate
        // having set recyclerView.
        audioServiceConnection =
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName className, IBinder service) {
                        // The binder carries a reference to the running service object, which is
                        // unwrapped once and then called directly.
                        audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                        audioServiceBound = true;

                        // Controls are refreshed before the playlists are reconciled, so a service
                        // already paused on this playlist gets its blink restored straight away.
                        updatePlayerControls();
                        if (audioService != null && isPlayingThisPlaylist()
                                && audioService.getState() == AudioService.ServiceState.Paused) {
                            startBlinking();
                        }

                        // A service with a non-empty playlist keeps it, and the screen adopts the
                        // service's object only when it is the same playlist. A service with no
                        // playlist or an empty one is given the shown playlist. In both of these
                        // cases the resume position and resume playback are reset.
                        if (playlist != null
                                && audioService != null) {
                            Playlist service_playlist = audioService.getPlaylist();

                            if (service_playlist != null &&
                                    service_playlist.size() != 0) {
                                if (playlist.isSamePlaylist(service_playlist)) {
                                    // Keep the service's copy of the same playlist.
                                    playlist = service_playlist;
                                    audioService.resumePosition = 0;
                                    audioService.setResumePlayback(false);

                                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.setPlaylist(service_playlist);
                                    }
                                }
                            } else {
                                audioService.setPlaylist(playlist);
                                audioService.resumePosition = 0;
                                audioService.setResumePlayback(false);
                            }

                            // Auto-play comes after reconciliation so playTrack sends the agreed
                            // playlist. An explicit autoPlayIndex wins over pendingAutoPlay, and
                            // both markers are cleared so a reconnect after a later onStart does
                            // not replay.
                            if (autoPlayIndex >= 0) {
                                playTrack(autoPlayIndex);
                                autoPlayIndex = -1;
                                pendingAutoPlay = false;
                            } else {
                                if (pendingAutoPlay) {
                                    playTrack(0);
                                    pendingAutoPlay = false;
                                }
                            }
                        }

                        // Indicators are redrawn from the stored preferences, whether or not a
                        // playlist was reconciled.
                        updateShuffleIndicator(getShuffleMode());
                        updateRepeatIndicator(getRepeatMode());
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName className) {
                        // Only the bound flag is cleared; audioService keeps its reference until
                        // onDestroy.
                        audioServiceBound = false;
                    }
                };

        // Connection for AudioCacheService. On connect it makes the service's active cache file
        // the shared audio_cache.dat, saving any other named file it had open first. It then
        // merges this activity's own cache file into it through AudioCacheLoader and starts a
        // CacheSyncTask to reconcile the list with storage.
        cacheServiceConnection =
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName className, IBinder service) {
                        cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                        cacheBound = true;

                        AudioCacheService cache_service = cacheService;
                        if ("audio_cache.dat".length() > 0) {
                            if (cache_service.currentMap != null) {
                                // With a map loaded under another name, an unnamed map is taken
                                // over by selectFile with true, while a named one is first saved
                                // to its own file and then selectFile is called with false.
                                // Without any map the file is simply selected.
                                if ("audio_cache.dat".equals(cache_service.currentFile) == false) {
                                    if (cache_service.currentFile == null || cache_service.currentFile.length() <= 0) {
                                        cache_service.selectFile("audio_cache.dat", true);
                                    } else {
                                        cache_service.save(cache_service.currentFile);
                                        cache_service.selectFile("audio_cache.dat", false);
                                    }
                                }
                            } else {
                                cache_service.selectFile("audio_cache.dat", false);
                            }
                        }

                        // The per-activity cache file is handed to AudioCacheLoader only when the
                        // service has not marked it not found and is not already using it as its
                        // current file.
                        if ("Audio382714_cache.dat".length() > 0) {
                            if (AudioCacheService.isMarkedNotFound(cache_service, "Audio382714_cache.dat") == false &&
                                    ("Audio382714_cache.dat".equals(cache_service.currentFile) == false)) {
                                Intent intent;

                                intent = new Intent(cache_service, AudioCacheLoader.class);
                                intent.putExtra("com.ixralia.asiangamemeraihbintang.extra.FILENAME", "Audio382714_cache.dat");
                                intent.putExtra("com.ixralia.asiangamemeraihbintang.extra.MERGE_AND_DELETE", true);
                                cache_service.startService(intent);
                            }
                        }

                        // The task reads the activity through its activity field, which must be
                        // set before execute.
                        cacheSyncTask = new CacheSyncTask();
                        cacheSyncTask.activity = Audio382714.this;
                        cacheSyncTask.execute();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName className) {
                        cacheBound = false;
                        playbackController = null;
                    }
                };

        // Each run flips the elapsed-time label between visible and invisible. startBlinking posts
        // it through the Blinker's handler after the Blinker's interval, and stopBlinking removes
        // it and leaves the label visible.
        blinker =
                new Blinker(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (currentTimeView != null)
                                {
                                    if (blinkOn)
                                    {
                                        currentTimeView.setVisibility(View.VISIBLE);
                                    }
                                    else
                                    {
                                        currentTimeView.setVisibility(View.INVISIBLE);
                                    }
                                    blinkOn = !blinkOn;
                                }
                            }
                        }
                );
    }


    /**
     * Background pass that reconciles the cache service's records for every track of the shown
     * playlist with the files on external storage and with what the service is playing.
     * doInBackground returns whether any record changed, and onPostExecute then re-binds the list
     * rows on the main thread.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio382714 activity;

        public CacheSyncTask() {
            super();
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean b_update) {
            // A cancelled task (onStop cancels it) skips the redraw. doInBackground returns a
            // non-null Boolean on every path, so the unboxing never sees null.
            if (this.isCancelled() == false) {
                if (b_update.booleanValue() == true) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }

            return;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Activity state is read from the background thread. With no playlist or no cache
            // service the pass changes nothing and returns false.
            Playlist playlist = activity.playlist;
            boolean b_update = false;

            if (playlist != null && activity.cacheService != null) {
                String media_state = "";
                boolean b_media_mounted;

                // A read-only mount also counts as mounted here. When storage is absent, every
                // downloaded record fails the file check below.
                media_state = Environment.getExternalStorageState();

                b_media_mounted = android.os.Environment.MEDIA_MOUNTED.equals(media_state);
                if (b_media_mounted == false) {
                    b_media_mounted = android.os.Environment.MEDIA_MOUNTED_READ_ONLY.equals(media_state);
                }

                boolean auto_cache_enabled = PrefsHelper.isAutoCacheEnabled();

                // With a bound service the pass also sets playing statuses; without one, the
                // second loop only runs the downloaded-file checks.
                if (activity.audioService != null) {
                    boolean is_playing_current;
                    AudioItem current_playing_audio_item;

                    // When the service plays another playlist, is_playing_current is false, which
                    // rules out the current-track status block at the end of the loop.
                    is_playing_current = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    current_playing_audio_item = is_playing_current ? activity.audioService.getCurrentTrack() :
                            AudioItem.empty();

                    for (int track = 0, n = activity.playlist.size(); (track < n) && isCancelled() == false; ++track) {
                        AudioItem audio_item = activity.playlist.getTrack(track);
                        String uri = null;
                        boolean same_track = false;

                        if (audio_item == null) {
                            continue;
                        }

                        uri = audio_item.uri;
                        // Tracks match when both URIs are present and equal after normalizeUri,
                        // ignoring case; two spellings of one URI that differ only in letter case
                        // count as the same track.
                        same_track = (current_playing_audio_item != null &&
                                audio_item.uri != null &&
                                current_playing_audio_item.uri != null &&
                                AudioItem.normalizeUri(
                                        audio_item.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(current_playing_audio_item.uri)));

                        if (activity.cacheService.contains(uri)) {
                            CacheItem cache_item;

                            cache_item = activity.cacheService.getItem(uri);
                            // A record marked downloaded is demoted when storage is unmounted, its
                            // file name is empty or its file no longer exists at getPath; for
                            // example, a cached file removed from storage gets downloaded set to
                            // false and the list is redrawn.
                            if (cache_item.downloaded) {
                                if (b_media_mounted == false ||
                                        activity.cacheService == null ||
                                        cache_item.fileName == null ||
                                        cache_item.fileName.length() <= 0 ||
                                        (new File(activity.cacheService.getPath(uri)).exists() == false)) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    b_update = true;
                                }
                            } else {
                                // The reverse case: a DOWNLOADED status without the downloaded
                                // flag is settled either way. The flag is set when the file
                                // exists, and the status is reset to NONE when it does not.
                                if (cache_item.status == CacheItem.Status.DOWNLOADED) {
                                    if (b_media_mounted &&
                                            activity.cacheService != null &&
                                            cache_item.fileName != null &&
                                            cache_item.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getPath(uri)).exists() == true)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    b_update = true;
                                }
                            }

                            CacheItem.Status status = cache_item.status;
                            boolean b_streamable;

                            // With auto caching on, a QUEUED remote track that is not a live
                            // stream is handed to download; live streams are skipped.
                            if (auto_cache_enabled && (status == CacheItem.Status.QUEUED)) {
                                b_streamable = audio_item.isRemote() &&
                                        (audio_item.type.isStream() == false);
                                if (b_streamable == true) {
                                    activity.cacheService.download(audio_item.uri);
                                }
                            } else if ((status == CacheItem.Status.PLAYING) ||
                                    (status == CacheItem.Status.STREAMING)) {
                                // A PLAYING or STREAMING status left on a track the service is not
                                // currently playing is turned into STOPPED.
                                if (is_playing_current == false || same_track == false) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    b_update = true;
                                }
                            }
                        }

                        // The current track's status mirrors the service: STREAMING or PLAYING
                        // while playing, and PAUSED while paused. This runs even when the cache
                        // service has no record for the URI.
                        if (is_playing_current && same_track) {
                            if (activity.audioService.isPlaying() == true) {
                                if (activity.audioService.isStreaming() == true) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                }
                                b_update = true;
                            } else if (activity.audioService.isPaused() == true) {
                                activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                b_update = true;
                            }
                        }
                    }
                } else {
                    // Same file checks as above, without any playing-status handling.
                    for (int track = 0, n = activity.playlist.size(); (track < n) && isCancelled() == false; ++track) {
                        AudioItem audio_item = activity.playlist.getTrack(track);
                        String uri = null;

                        if (audio_item == null) {
                            continue;
                        }

                        uri = audio_item.uri;

                        if (activity.cacheService.contains(uri)) {
                            CacheItem cache_item;

                            cache_item = activity.cacheService.getItem(uri);
                            if (cache_item.downloaded) {
                                if (b_media_mounted == false ||
                                        activity.cacheService == null ||
                                        cache_item.fileName == null ||
                                        cache_item.fileName.length() <= 0 ||
                                        (new File(activity.cacheService.getPath(uri)).exists() == false)) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    b_update = true;
                                }
                            } else {
                                if (cache_item.status == CacheItem.Status.DOWNLOADED) {
                                    if (b_media_mounted &&
                                            activity.cacheService != null &&
                                            cache_item.fileName != null &&
                                            cache_item.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getPath(uri)).exists() == true)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    b_update = true;
                                }
                            }
                        }
                    }
                }
            }

            return b_update;
        }
    }

    /**
     * Wires the controls, restores saved state, then obtains the playlist along one of three
     * routes. Binding to the services waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean was_showing_track_info = false;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio382714_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With no inflated id, the inflated root keeps the id from its layout, which
            // onToolbarSwatchReady looks up as R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each transport button and indicator sends its clicks to onClick, which tells them apart
        // by view id; a missing view is skipped.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton;

        imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        ImageButton indicator;

        indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        // recyclerView is used without null checks throughout, so the audio_main layout must
        // contain R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A new instance always starts at -1, so the default title index is read on every
        // creation.
        if (titleIndex == -1) {
            titleIndex = AppInfo.getDefaultIndex(this);
        }

        // Restored values mirror onSaveInstanceState key for key. A saved pendingTrack means an
        // info fetch was interrupted, which also counts as track info showing for the max age
        // choice below.
        if (savedInstanceState != null) {
            was_showing_track_info =
                    showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                was_showing_track_info = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // statusText is shown again at once, so the title line survives rotation before the
            // service reconnects.
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setStatusText(statusText);
            }

            // refreshPending is replayed by onCreateOptionsMenu once the refresh item exists.
            refreshPending =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the intent has no AutoPlayTrack extra.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of the first track is off on every creation path.
        pendingAutoPlay = false;

        // There are three routes. An expandable playlist is loaded from its file. A fixed
        // playlist is built here from resources. While the manager loads or expands, the flags
        // are refreshed and the manager's playlist is shown.
        if (Audio382714_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needsRefresh = true;

                // A day's maximum age, or 0 when track info was showing or pending before
                // recreation.
                long max_age_millisecs =
                        (showingTrackInfo == false && was_showing_track_info == false) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(max_age_millisecs);
            } else {
                // Build the playlist from the bundled track resources.
                Playlist.Builder builder = new Playlist.Builder(this);
                // This folder is later prefixed to asset URIs when reading track info, and it is
                // passed to SetRingtoneService.
                builder.folder = "Audio382714/playlist_845426_450419_382714";
                builder.state = Playlist.Builder.State.RUNNING;

                Resources resources = getResources();
                // The four arrays are parallel: index i of each describes track i. With any array
                // missing or the lengths unequal, builder.tracks stays null. Each types entry must
                // be an AudioItem.Type constant name, or valueOf throws.
                String[] files = resources.getStringArray(R.array.Audio382714_track_files);
                String[] titles = resources.getStringArray(R.array.Audio382714_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio382714_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio382714_track_types);

                builder.tracks = null;
                builder.state = Playlist.Builder.State.RUNNING;
                build_tracks:
                {
                    if (files != null && titles != null && descriptions != null && types != null
                            && files.length == titles.length && files.length == descriptions.length
                            && files.length == types.length) {
                        builder.tracks = new ArrayList<>(files.length);
                        for (int track = 0; track < files.length; track++) {
                            if (builder.state == Playlist.Builder.State.CANCELLED) {
                                break build_tracks;
                            }
                            String file = files[track];
                            AudioItem.Type type = AudioItem.Type.valueOf(types[track]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = file;
                            itemBuilder.title = titles[track];
                            itemBuilder.description = descriptions[track];
                            itemBuilder.type = type;
                            builder.tracks.add(itemBuilder.build());
                        }
                    }
                    // The timestamp and the DONE state are set even when no tracks were built.
                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.Builder.State.DONE;
                }

                // Modes come from preferences, so the fresh playlist starts in the user's last
                // shuffle and repeat mode.
                builder.source = Playlist.Source.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                updatePlaylistView();
            }
        } else {
            // While the manager is busy, a recreated activity keeps its restored flags; only a
            // fresh start asks Playlist.isExpandable.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needsRefresh = playlistExpandable;
            }

            // An expansion in progress shows the refresh indicator; if the menu is not built yet,
            // startRefreshProgress only records the request.
            if (Audio382714_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }

            // The manager's playlist shows until the running load or expansion replaces it.
            playlist = Audio382714_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                updatePlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 tells applyControlColors to derive the colours from the toolbar theme.
        applyControlColors(-1);
    }

    /**
     * Sets primaryColor and secondaryColor, then tints the controls. Play, pause, previous, next
     * and the time and title texts use primaryColor, and the shuffle and repeat indicators use
     * secondaryColor. A primary of -1 takes the colour from the toolbar theme, and when that theme
     * attribute is missing the previous primaryColor is kept. secondaryColor equals primaryColor
     * unless the toolbar theme supplies one derived from it.
     */
    private void applyControlColors(int primary) {
        if (primary == -1) {
            int toolbar_theme_id =
                    ThemeUtils.getResourceId(this, R.attr.toolbar_theme);

            if (toolbar_theme_id != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, toolbar_theme_id));
            }
        } else {
            primaryColor = primary;
        }

        secondaryColor = primaryColor;

        int toolbar_theme_id =
                ThemeUtils.getResourceId(this, R.attr.toolbar_theme);

        if (toolbar_theme_id != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, toolbar_theme_id), primaryColor);
        }

        ImageView imageView;

        imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * The base activity supplies the toolbar colours. An inverse_primary of -1 leaves the controls
     * bar background untouched, and primary is passed on as is, so -1 again means "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int inverse_primary, int primary) {
        if (inverse_primary != -1) {
            toolbarSwatch = inverse_primary;

            LinearLayout linearLayout;

            linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarSwatch);
            }
        }

        applyControlColors(primary);
    }

    /**
     * Lower-cases ACTIVITY_TYPE and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Binds both services and registers the three local receivers, each receiver only if the
     * previous onStop released it, so repeated start/stop cycles never register a receiver twice.
     * The audio bind uses the START action with player type 0, and the controls are refreshed at
     * the end.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlaybackMode(this);

        if (audioServiceBound == false && bindRequested == false) {
            bindRequested = true;
            Intent intent = new Intent("com.ixralia.asiangamemeraihbintang.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ixralia.asiangamemeraihbintang.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; onStop unbinds it unconditionally, which
        // keeps the calls paired.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixralia.asiangamemeraihbintang.broadcast.STATE_CHANGED");

            filter.addAction("com.ixralia.asiangamemeraihbintang.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixralia.asiangamemeraihbintang.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixralia.asiangamemeraihbintang.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixralia.asiangamemeraihbintang.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixralia.asiangamemeraihbintang.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.ixralia.asiangamemeraihbintang.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixralia.asiangamemeraihbintang.Audio382714.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.ixralia.asiangamemeraihbintang.Audio382714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixralia.asiangamemeraihbintang.Audio382714.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixralia.asiangamemeraihbintang.Audio382714.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixralia.asiangamemeraihbintang.Audio382714.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlayerControls();

        return;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return the screen re-syncs with the playlist manager. An EXPANDED playlist is
        // expanded again, and a SAVED one is reloaded with a day's maximum age.
        if (playlistExpandable) {
            AdManager.refresh();

            // Statuses other than EXPANDED and SAVED trigger neither request, and a fixed playlist
            // built in onCreate is never re-synced here.
            PlaylistStatus playlist_status = Audio382714_PlaylistManager.getStatus(this);
            if (playlist_status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlist_status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Storing the first visible row lets updatePlaylistView scroll back there.
        saveListPosition();

        activityRecreating = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)
                findViewById(R.id.contentAdLayout);
        AdManager.attach(this, adLayout);
    }

    /**
     * Releases everything onStart acquired. A manager playlist not yet saved is saved, the cache
     * task is cancelled, both services are unbound, and the receivers are unregistered and nulled
     * so onStart registers them again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable == true && Audio382714_PlaylistManager.isSaved(this) == false) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested is reset too, so the next onStart binds again. A bind still pending, or
        // one whose service disconnected, is unbound as well.
        if (audioServiceBound || bindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
        }
        unbindService(cacheServiceConnection);
        cacheBound = false;

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the view references makes the next setStatusText and updatePlayerControls look
        // them up again; progressRunnable also stops rescheduling once seekBar is null.
        trackTitleView = null;
        seekBar = null;

        // The indicator is collapsed and refreshPending cleared, so a later menu build does not
        // restart it.
        stopRefreshProgress();
    }

    /**
     * Cancelling the info fetch before the activity goes keeps its callback from posting dialogs;
     * pendingTrack is cleared too.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change recreation; onPause clears the flag again.
        activityRecreating = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here must match those read in onCreate. The dialog scroll offset is captured only while
     * track info is showing and its view exists; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastStreamUri);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo == true) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needsRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Requests a fresh expansion from the track resources. The manager's current playlist is first
     * set to a playlist built with only folder, source, modes and class name. The intent supplies
     * the four array resource ids, the playlist file name and the save-after-expanding flag. The
     * refresh indicator runs until an EXPANDED or ERROR_EXPANDING broadcast, or until onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.ixralia.asiangamemeraihbintang.Audio382714.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio382714_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.folder = "Audio382714/playlist_845426_450419_382714";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = this.getClass().getName();

        Audio382714_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.ixralia.asiangamemeraihbintang.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio382714_track_files);
        intent.putExtra("com.ixralia.asiangamemeraihbintang.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio382714_track_titles);
        intent.putExtra("com.ixralia.asiangamemeraihbintang.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio382714_track_descriptions);
        intent.putExtra("com.ixralia.asiangamemeraihbintang.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio382714_track_types);
        intent.putExtra("com.ixralia.asiangamemeraihbintang.PlaylistManager.extra.FILENAME",
                "Audio382714_playlist.json");
        intent.putExtra("com.ixralia.asiangamemeraihbintang.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Binds the playlist to the list: the adapter is created once and afterwards only given the
     * new playlist. The list then scrolls to the row saved by saveListPosition, and a bound
     * service may be told to auto-play.
     */
    private void updatePlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        int scrollIndex = 0;

        // Scroll back to the last position.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        // getPreferences is the activity's private store, the same one saveListPosition writes
        // "listIndex" to.
        if (settings != null) {
            scrollIndex = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }

        // Auto-play needs both a playlist and a service. It happens only when the service is
        // stopped, or paused on a different playlist; a service that is playing, or paused on this
        // same playlist, is left alone. For example, autoPlayIndex 3 with a stopped service plays
        // track 3, and the marker returns to -1 either way. With no marker set, the method returns
        // early.
        if (this.playlist != null) {
            if (this.audioService != null) {
                boolean same_playlist;

                if (autoPlayIndex >= 0) {
                    same_playlist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() == true || (audioService.isPaused() == true && same_playlist == false)) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                } else if (pendingAutoPlay) {
                    same_playlist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() == true || (audioService.isPaused() == true && same_playlist == false)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Row taps land here; negative positions such as RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the shown playlist's current index. Then, if a service is bound and the adapter can
     * supply the track, it hands the playlist to the service and sends the service's play action
     * with the index through startService. Without a service only the index moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem audio_item;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        // The track is checked through the adapter's playlist, which updatePlaylistView keeps
        // pointing at the shown one; a missing adapter or index yields null, and nothing is sent.
        audio_item = adapter == null ? null :
                adapter.playlist == null ? null : adapter.playlist.getTrack(index);

        if (audio_item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setResumePlayback(false);

                Intent playTrackIntent =
                        new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());

                playTrackIntent.putExtra("com.ixralia.asiangamemeraihbintang.extra.TRACK_INDEX", index);

                startService(playTrackIntent);
                // Clearing trackTitleView makes the next status update find the title view again.
                trackTitleView = null;

                // If the bound connection was lost, the same intent is used to bind again and
                // onServiceConnected then refreshes the controls; otherwise they are refreshed
                // now.
                if (!audioServiceBound) {
                    bindRequested = true;
                    bindService(playTrackIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerControls();
                }
            }
        }
    }

    /**
     * A named preference file holding REPEAT_MODE and PLAYLIST_MODE. Any code that opens the same
     * name shares it, unlike the activity-private getPreferences store used for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.ixralia.asiangamemeraihbintang.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins and defaults to OFF when the key is missing. The playlist,
     * service and OFF fallbacks apply only when no preferences are available. A stored string that
     * is not a RepeatMode name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat_mode = null;

        // Restore preferences
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            repeat_mode = Playlist.RepeatMode.valueOf(
                    settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeat_mode == null) {
            if (playlist != null) {
                repeat_mode = playlist.repeatMode;
            } else if (audioService != null) {
                repeat_mode = audioService.getRepeatMode();
            } else {
                repeat_mode = Playlist.RepeatMode.OFF;
            }
        }

        return repeat_mode;
    }

    /**
     * Same lookup as getRepeatMode, for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle_mode = null;

        // Restore preferences
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            shuffle_mode = Playlist.ShuffleMode.valueOf(
                    settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffle_mode == null) {
            if (playlist != null) {
                shuffle_mode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle_mode = audioService.getShuffleMode();
            } else {
                shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle_mode;
    }

    /**
     * Applies the mode to the service, the shown playlist and the indicator, then commits it
     * synchronously so getRepeatMode reads the new value immediately. Menu choices pass a null
     * message and so show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }

        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        updateRepeatIndicator(repeat);

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Choosing SHUFFLE reshuffles the shown playlist every time, even if it was already shuffled.
     * The service's playlist then receives the same mode and, for SHUFFLE, a copy of the shown
     * shuffle steps when their count matches its track count.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastMessage) {
        Playlist service_playlist;

        if (playlist != null) {
            playlist.shuffleMode = shuffle;

            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        service_playlist = audioService != null ? audioService.getPlaylist() : null;
        if (service_playlist != null) {
            service_playlist.shuffleMode = shuffle;

            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                boolean b_steps_loaded = false;

                // Reuse this playlist's shuffle order when it fits the service playlist.
                if (this.playlist != null &&
                        this.playlist.shuffleSteps != null &&
                        (service_playlist.tracks == null || service_playlist.tracks.size() == 0 || this.playlist.shuffleSteps.size() == service_playlist.tracks.size())) {
                    service_playlist.shuffleSteps = new ArrayList<>(this.playlist.shuffleSteps);
                    b_steps_loaded = true;
                }

                // For example, 10 shuffle steps against 10 service tracks are copied, while
                // against 12 service tracks the service playlist shuffles on its own instead.
                if (b_steps_loaded == false) {
                    service_playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffle);

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, in the activity's private
     * preferences, together with the playlist's player state and current index. updatePlaylistView
     * reads listIndex back.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int topItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (topItemIndex == RecyclerView.NO_POSITION) {
                topItemIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", topItemIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the menu from audio_list_options_menu. The share item is forced onto the toolbar when
     * showShareAction is set and removed otherwise. The refresh item is kept only when
     * needsRefresh is set, and a progress request made before the menu existed is replayed through
     * startRefreshProgress.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(
                        R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Radio items are re-checked from preferences each time the menu opens, so they follow changes
     * made through the indicator buttons. Any shuffle mode other than SEQUENTIAL checks the "on"
     * item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu shuffleModeSubMenu;

        if (shuffleMenuItem != null) {
            shuffleModeSubMenu = shuffleMenuItem.getSubMenu();

            if (shuffleModeSubMenu != null) {
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();

                MenuItem radioButton = shuffleModeSubMenu.findItem(
                        shuffle_mode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);

                if (radioButton != null) {
                    radioButton.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        SubMenu repeatModeSubMenu;

        if (repeatMenuItem != null) {
            repeatModeSubMenu = repeatMenuItem.getSubMenu();

            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeat_mode = getRepeatMode();

                // Starts at the off item, which also stands for any unlisted mode.
                int menu_item_id = R.id.repeat_mode_off;
                switch (repeat_mode) {
                    case OFF:
                        menu_item_id = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        menu_item_id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menu_item_id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem radioButton = repeatModeSubMenu.findItem(
                        menu_item_id);

                if (radioButton != null) {
                    radioButton.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handle item selection
        boolean handled = false;
        // Shuffle choices leave handled false, so the base class also sees them; repeat choices
        // count as handled only when a playlist is present.
        switch (menuItem.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share: {
                // The share text is chosen in order. First comes the active service's now-playing
                // text, followed by the current track URI when that track allows sharing. Failing
                // that, getShareText is used on the shown playlist's current track, and failing
                // that, the app title. For example, now-playing "Song" with a shareable URI gives
                // the listening_to text for "Song", a space, then the URI.
                String text = "";

                // Stream from service first.
                if (audioService != null && audioService.isActive()) {
                    String now_playing_text = audioService.getNowPlayingText();
                    if (now_playing_text != null &&
                            now_playing_text.length() > 0 &&
                            now_playing_text.equals(getString(R.string.no_track)) == false) {
                        text = getString(R.string.listening_to, now_playing_text);
                    }

                    AudioItem current_track = audioService.getCurrentTrack();
                    if (current_track != null) {
                        if (current_track.hasShareUri()) {
                            if (text.length() > 0) {
                                text += " ";
                            }

                            text += current_track.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getShareText(playlist.getCurrentTrack());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppInfo.getTitle(this, titleIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.refresh: {
                // The list position is stored before expanding, so the rebuilt list scrolls back
                // to the same row.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop:
                // Stop is sent as the service's stop action; with no service bound, the item is
                // still reported as handled.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * True only when a service is bound, a playlist is shown and the service holds the same
     * playlist by isSamePlaylist. The receivers and the control updates are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the per-track menu for a valid index. Each entry's item id is the track index and its
     * group id the action that onContextItemSelected switches on: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. Info is offered only when the track exists, and ringtone
     * only when hasTelephony is true.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem audio_item = playlist.getTrack(index);

                if (audio_item != null) {
                    menu.setHeaderTitle(audio_item.title);
                    menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (canSetRingtone) {
                    if (hasTelephony() == true) {
                        menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
                    }
                }
                if (canSetNotification) {
                    menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (canSetAlarm) {
                    menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }

                if (canSetShare) {
                    menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index and the group id selects the action; an id of -1
        // goes straight to the base class, as do unknown groups.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Sound groups 1 to 3 first need permission to write system settings. Without it,
                // requestWriteSettings stores the request and offers the system screen, and
                // onActivityResult resumes it.
                case 1:
                    if (canSetRingtone) {
                        if (canWriteSettings() == true) {
                            setSoundWithPermission(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;

                case 2:
                    if (canSetNotification) {
                        if (canWriteSettings() == true) {
                            setSoundWithPermission(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;

                case 3:
                    if (canSetAlarm) {
                        if (canWriteSettings() == true) {
                            setSoundWithPermission(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;

                case 4:
                    String text;
                    Intent shareIntent;

                    // Shares the chosen track's text from getShareText, falling back to the app
                    // title. A missing playlist or track gives an error toast and no share.
                    if (canSetShare) {
                        shareIntent = null;
                        if (playlist != null) {
                            AudioItem audio_item = playlist.getTrack(index);
                            if (audio_item != null) {
                                text = getShareText(audio_item);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppInfo.getTitle(this, titleIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6:
                    // Stores the track and opens the progress dialog (id 3); onPrepareDialog
                    // starts the actual info fetch from pendingTrack.
                    if (playlist != null) {
                        AudioItem audio_item = playlist.getTrack(index);

                        if (audio_item != null) {
                            audio_item.type.isStream();
                            pendingTrack = audio_item;

                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    // Download then play, for remote tracks that are not live streams. A play
                    // intent for AudioService carries the index, player type, playlist id, manager
                    // prefix, title and a pending LOAD intent for the playlist file. Wrapped in a
                    // pending intent, it goes to the cache service's download, or inside a
                    // DOWNLOAD intent when no cache service is bound.
                    if (playlist != null) {
                        AudioItem audio_item = playlist.getTrack(index);

                        if (audio_item != null && audio_item.isRemote() == true &&
                                audio_item.type.isStream() == false) {
                            PendingIntent download_and_play_intent =
                                    null;
                            // Each pending intent takes its own RequestCodes.next value, because
                            // the system treats pending intents that differ only in extras as the
                            // same one.
                            int requestCode = RequestCodes.next();

                            String title = audio_item.title;
                            Intent service_intent =
                                    new Intent("com.ixralia.asiangamemeraihbintang.audio.action.PLAY",
                                            null,
                                            this, AudioService.class);

                            service_intent.putExtra("com.ixralia.asiangamemeraihbintang.extra.TRACK_INDEX", index);
                            service_intent.putExtra("com.ixralia.asiangamemeraihbintang.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                service_intent.putExtra(
                                        "com.ixralia.asiangamemeraihbintang.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            service_intent.putExtra("com.ixralia.asiangamemeraihbintang.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio382714_PlaylistManager.getActionPrefix());

                            if (title != null && (title.isEmpty() == false)) {
                                service_intent.putExtra(
                                        "com.ixralia.asiangamemeraihbintang.extra.TITLE",
                                        title);
                            }

                            Intent load_intent =
                                    Audio382714_PlaylistManager.createLoadIntent(this, "Audio382714_playlist.json");

                            service_intent.putExtra(
                                    "com.ixralia.asiangamemeraihbintang.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            RequestCodes.next(),
                                            load_intent, 0));

                            download_and_play_intent =
                                    PendingIntent.getService(this,
                                            requestCode,
                                            service_intent, 0);

                            if (download_and_play_intent != null) {
                                if (cacheService != null) {
                                    cacheService.download(audio_item.uri, false, true,
                                            download_and_play_intent);
                                } else {
                                    Intent intent = new Intent("com.ixralia.asiangamemeraihbintang.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixralia.asiangamemeraihbintang.extra.FROM_URI",
                                            audio_item.uri);
                                    intent.putExtra("com.ixralia.asiangamemeraihbintang.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ixralia.asiangamemeraihbintang.extra.AUTOPLAY_INTENT",
                                            download_and_play_intent);

                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    // Download only, with the same remote, non-stream restriction and the same
                    // fallback intent, but with AUTOPLAY false.
                    if (playlist != null) {
                        AudioItem audio_item = playlist.getTrack(index);

                        if (audio_item != null && audio_item.isRemote() == true &&
                                audio_item.type.isStream() == false) {
                            if (cacheService != null) {
                                cacheService.download(audio_item.uri);
                            } else {
                                Intent intent = new Intent("com.ixralia.asiangamemeraihbintang.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixralia.asiangamemeraihbintang.extra.FROM_URI",
                                        audio_item.uri);
                                intent.putExtra("com.ixralia.asiangamemeraihbintang.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel a queued or running download.
                    if (playlist != null && cacheService != null) {
                        AudioItem audio_item = playlist.getTrack(index);

                        if (audio_item != null) {
                            AudioCacheService cache_service = cacheService;
                            String uri = audio_item.uri;

                            if (cache_service.currentMap != null && uri != null && uri.length() > 0) {
                                CacheItem.Status status = cache_service.currentMap.getStatus(uri);

                                // Only a QUEUED or DOWNLOADING track has a download to cancel; the
                                // request names the URI, the current time and the active cache
                                // file.
                                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                    Intent intent = new Intent("com.ixralia.asiangamemeraihbintang.FileDownloader.action.CANCEL",
                                            null, cache_service.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.ixralia.asiangamemeraihbintang.extra.FROM_URI",
                                            uri);
                                    intent.putExtra("com.ixralia.asiangamemeraihbintang.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    intent.putExtra("com.ixralia.asiangamemeraihbintang.extra.AUDIO_CACHE_FILENAME",
                                            cache_service.currentFile);
                                    cache_service.startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case 14:
                    // Groups 14 and 15 both simply play the track.
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause and stop (groups 16 and 17) act only when the chosen row is the
                    // current track of the playlist the service is playing; resume position and
                    // resume playback are reset first.
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                    break;

                case 18:
                    boolean b_update = false;
                    if (audioService != null && playlist != null) {
                        // If current, set the position to the beginning.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.resumePosition = 0;
                            audioService.setResumePlayback(false);

                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getTrackUri(index), 0);
                            }

                            b_update = true;
                        } else if (cacheService != null) {
                            // A track that is not current has only its stored cache position
                            // reset; without a cache service nothing changes and the list is not
                            // redrawn.
                            cacheService.setPlaybackPosition(playlist.getTrackUri(index), 0);
                            b_update = true;
                        }

                        if (b_update == true) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                case 19:
                    // Deletes the cached copy through the bound cache service, or through a DELETE
                    // intent when it is not bound.
                    if (playlist != null) {
                        AudioItem audio_item = playlist.getTrack(index);

                        if (audio_item != null) {
                            if (cacheService != null) {
                                cacheService.delete(audio_item.uri);
                            } else {
                                Intent intent = new Intent("com.ixralia.asiangamemeraihbintang.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixralia.asiangamemeraihbintang.extra.FROM_URI",
                                        audio_item.uri);

                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Records the target, then checks that external storage may be written. Without that
     * permission it is requested, after a rationale dialog when the system asks for one, and the
     * sound type itself serves as the request code so onRequestPermissionsResult can map it back.
     * With the permission, the sound is set at once and the pending values are cleared.
     */
    private void setSoundWithPermission(int soundType, int index) {
        pendingSoundType = soundType;
        pendingSoundIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Any button other than OK drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio382714.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                        break;

                                    default:
                                        pendingSoundType = -1;
                                        pendingSoundIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingSoundIndex = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            switch (soundType) {
                case 1: {
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }

            pendingSoundType = -1;
            pendingSoundIndex = -1;
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by which; back or an outside
     * tap reaches cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Request codes 1 to 3 are the sound types passed by setSoundWithPermission, and the track
     * index comes from the pendingSoundIndex stored earlier. The pending values are cleared after
     * every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingSoundType = -1;
        pendingSoundIndex = -1;
    }

    /**
     * Stores the target and asks, through a dialog, to open the system screen for changing system
     * settings for this package. The screen is opened with request code 50, which onActivityResult
     * matches.
     */
    private void requestWriteSettings(int soundType, int index) {
        pendingSoundType = soundType;
        pendingSoundIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent;

                                intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI points the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.ixralia.asiangamemeraihbintang"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingSoundType = -1;
                                pendingSoundIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingSoundIndex = -1;
                    }
                });
    }

    /**
     * Before Android M the permission is granted at install, so true is returned; from M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean can_write = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can_write = Settings.System.canWrite(this);
        }

        return can_write;
    }

    /**
     * Completion of a stream info fetch. The task fields are cleared at once, and the dialog swap
     * is posted to the handler: remove the progress dialog, fill the fields, reset the scroll and
     * show the info dialog.
     */
    private void showStreamInfo(final AudioItem item, final StreamInfo stats) {
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    fillTrackInfo(item, stats);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewStreamUri(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a stream. Real stats, meaning not the shared StreamInfo.empty()
     * instance compared by identity, add the song title after two line breaks plus five status
     * lines. For example, title "Radio" with song "Tune" gives "Radio", an empty line, then
     * "Tune". A non-zero status reads as online. Artist, album and year are always cleared.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo stats) {
        if (stats != null && stats != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");

            if (stats.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + stats.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            trackInfoShoutcast =
                    getString(stats.status != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline) + separator +
                            getString(R.string.metadata_current_listeners,
                                    stats.currentListeners, stats.uniqueListeners) + separator +
                            getString(R.string.metadata_peak_listeners, stats.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners, stats.maxListeners) + separator +
                            getString(R.string.metadata_bitrate, stats.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * A null input is never new. With no lastStreamUri, any non-null value is new; otherwise new means
     * different from lastStreamUri.
     */
    private boolean isNewStreamUri(String uri) {
        return (uri == null ? false :
                        lastStreamUri == null ? true :
                                uri.equals(lastStreamUri) == false);
    }

    /**
     * Creates the managed dialogs. Id 2 is the info dialog around an inflated audio_track_info
     * view, kept in trackInfoView for onPrepareDialog and for saving the scroll offset. Id 3 is an
     * indeterminate progress dialog. Both OK and cancel on the info dialog clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                trackInfoView =
                        LayoutInflater.from(this).inflate(
                                R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            }

            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                // Cancelling the progress dialog aborts a running fetch, forgets the pending track
                // and removes the dialog; without a running task nothing more happens.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For id 2 it copies the trackInfo fields into the
     * views; for id 3 it starts fetching info for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    View artistHeading;
                    View artistLine;
                    View albumHeading;
                    View albumLine;
                    View yearHeading;
                    View yearLine;
                    View shoutcastHeading;
                    View shoutcastLine;
                    View descriptionHeading;
                    View descriptionLine;

                    // Artist, album, year, trackInfoShoutcast and description each have a heading,
                    // a divider line and a text. All three are shown when the value is non-empty
                    // and hidden with GONE otherwise.
                    artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    artistLine = trackInfoView.findViewById(R.id.artist_line);
                    albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    albumLine = trackInfoView.findViewById(R.id.album_line);
                    yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    yearLine = trackInfoView.findViewById(R.id.year_line);
                    shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

                    descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    descriptionLine = trackInfoView.findViewById(R.id.description_line);

                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title falls back to the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a post, after the text has
                            // been laid out, so the scroll range is known.
                            final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                    return;        // dialog already shown. This just updates the views.
                }
                break;

            case 3:
                // Starts the fetch for pendingTrack. Streams use StreamInfoTask, assets use
                // AssetInfoTask on a file descriptor, and other tracks use RemoteInfoTask. Each
                // completion removes this dialog and shows the info dialog.
                final AudioItem audio_item = pendingTrack;

                if (audio_item != null) {
                    if (audio_item.type.isStream()) {
                        // A stream URI is fetched only when it differs from lastStreamUri; otherwise
                        // the dialog opens with empty stream info.
                        if (isNewStreamUri(audio_item.uri)) {

                            StreamInfoTask streamInfoTask = new StreamInfoTask(new GetStreamInfoCallback() {
                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    showStreamInfo(audio_item, info);
                                }
                            });
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(audio_item.uri);
                        } else {
                            showStreamInfo(audio_item, StreamInfo.empty());
                        }

                        return;
                    } else {
                        GetTrackInfoCallback callback;

                        // Shared by the asset and remote fetches. It clears the task fields at
                        // once and posts the dialog swap; an empty title falls back to the item's
                        // own title, and trackInfoShoutcast is emptied.
                        callback = new GetTrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final String title, final String album, final String artist,
                                                    final String year) {
                                trackInfoTask = null;
                                pendingTrack = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);

                                            trackInfoTitle = title != null && title.length() > 0 ? title : audio_item.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audio_item.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                        // Asset URIs are relative to the playlist folder: folder "music" and URI
                        // "a.mp3" open "music/a.mp3", while a null or empty folder opens the URI
                        // as is.
                        if (audio_item.isAsset()) {
                            String path_str = null;
                            String files_location = null;

                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;

                            try {
                                path_str = audio_item.uri;
                                files_location = playlist.folder;
                                path_str = files_location == null || "".equals(files_location) ?
                                        path_str :
                                        files_location + "/" + path_str;

                                AssetFileDescriptor fd = getAssets().openFd(path_str);

                                assetInfoTask.execute(fd);
                            } catch (IOException ioe) {
                                // A missing asset still ends with the info dialog, filled from the
                                // item alone by fillTrackInfo with no stats.
                                ioe.printStackTrace();

                                trackInfoTask = null;
                                pendingTrack = null;

                                // Could not get the asset.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);

                                            fillTrackInfo(audio_item, null);
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                                return;
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(audio_item.uri);
                        }

                        return;
                    }
                }

                // With no pending track there is nothing to fetch, so the progress dialog is
                // removed again.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettings. If the permission
     * was given and a request is pending, it resumes through setSoundWithPermission, which may
     * still need the storage permission; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingSoundType == -1 || pendingSoundIndex == -1) {
                        // Do nothing.
                    } else {
                        setSoundWithPermission(pendingSoundType, pendingSoundIndex);
                    }
                } else {
                    pendingSoundType = -1;
                    pendingSoundIndex = -1;
                }
                break;
            }

            default: {
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports a
     * device without it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null ||
                        telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Runs its checks in order, each with its own toast. External storage must be mounted with
     * write access, since a read-only mount fails. There must be a playlist and a valid track that
     * is not a live stream, and the ringtone type also needs telephony. SetRingtoneService then
     * receives the item, the playlist folder and the ringtone type.
     */
    private void setAsSound(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audio_item = playlist.isValidIndex(index)
                    ? playlist.getTrack(index)
                    : null;
            if (audio_item != null) {
                if (audio_item.type.isStream() == true) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }

            if (hasTelephony() == false) {
                if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
            }

            Intent ringtoneIntent =
                    new Intent(this, SetRingtoneService.class);

            ringtoneIntent.putExtra("com.ixralia.asiangamemeraihbintang.SetRingtoneService.AUDIO_ITEM", audio_item);
            ringtoneIntent.putExtra("com.ixralia.asiangamemeraihbintang.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder);
            ringtoneIntent.putExtra("com.ixralia.asiangamemeraihbintang.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(ringtoneIntent);
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by this class have labels; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int ringtoneType) {
        String label = "";

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                label = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                label = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                label = getString(R.string.alarm_sound);
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return label;
    }

    /**
     * Builds the listening_to text for a track. A title gets album, artist and year appended in
     * parentheses, comma separated and skipping empty ones, plus the URI after a space when the
     * track allows sharing. For example, title "Song" with album "A" and year "1999" gives "Song
     * (A, 1999)", and with only artist "B" gives "Song (B)". Without a title the URI is used, and
     * a null item gives an empty name.
     */
    private String getShareText(AudioItem item) {
        String name = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean b_has_album = album != null && album.length() > 0;
                boolean b_has_artist = artist != null && artist.length() > 0;
                boolean b_has_year = year != null && year.length() > 0;

                if (b_has_album || b_has_artist || b_has_year) {
                    title += " (";
                    if (b_has_album) {
                        title += album;

                        if (b_has_artist) {
                            title += ", " + artist;
                        }

                        if (b_has_year) {
                            title += ", " + year;
                        }
                    } else if (b_has_artist) {
                        title += artist;
                        if (b_has_year) {
                            title += ", " + year;
                        }
                    } else if (b_has_year) {
                        title += year;
                    }

                    title += ")";
                }

                name = title;
                if (item.hasShareUri()) {
                    if (name.length() > 0) {
                        name += " ";
                    }

                    name += item.uri;
                }
            } else {
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    name = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, name);
    }

    /**
     * Dispatches the transport and indicator clicks by view id.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();

        if (id == R.id.play) {
            // Play always hands this playlist to the service first, so it can switch playback away
            // from another playlist. It asks for the shown playlist's current index, or 0 with no
            // playlist.
            if (audioService != null) {
                audioService.setPlaylist(this.playlist);
                audioService.resumePosition = 0;

                Intent playTrackIntent =
                        new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());

                int track = playlist != null ? playlist.getCurrentIndex() :
                        0;
                playTrackIntent.putExtra("com.ixralia.asiangamemeraihbintang.extra.TRACK_INDEX", track);

                playTrackIntent.putExtra("com.ixralia.asiangamemeraihbintang.extra.PLAYER_TYPE", 0);

                startService(playTrackIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }

            return;
        }

        if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }

            return;
        }

        if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }

            return;
        }

        // Previous and next are forwarded to the service only when it plays this playlist.
        // Otherwise they just move the shown playlist's current index and redraw the rows, without
        // starting playback.
        if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }

            return;
        }

        if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceTrigger.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }

            return;
        }

        // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and announces the result in
        // a toast.
        if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }

            return;
        }

        // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each
        // step.
        if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode =
                    getRepeatMode();

            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view as the progress display. When the menu is not built
     * yet it sets refreshPending instead, which onCreateOptionsMenu replays and which survives
     * recreation in the saved state.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Collapses the action view if present and always clears refreshPending, so no later menu
     * build restarts it.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Syncs the seek bar, times, title, buttons and blink with the service. When the service is
     * missing or plays another playlist, everything resets to zero and the no-track message.
     * Otherwise the bar is enabled and read from an active service, and polling starts while the
     * service plays.
     */
    private void updatePlayerControls() {
        // Looked up on every call, since onStop drops the reference.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null ||
                    isPlayingThisPlaylist() == false) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setStatusText(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.isActive()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view has not been found yet or the
                    // status is unset or still reads no-track, so an error message shown by the
                    // receiver is not overwritten by each refresh.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    // -1 means the service has no position or duration yet, shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    position = audioService.getDuration();

                    if (position != -1) {
                        setTotalTime(TimeFormat.format(position));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progressRunnable, which keeps rescheduling
                        // itself while the service plays.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on every refresh. User drags seek the service only
                // while it plays this playlist, but the elapsed time follows the drag whenever a
                // service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The playing flag from the service is further narrowed by updatePlayPauseButtons
                // to this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Polls the service once a second, updating progress and elapsed time. It reposts itself only
     * while the service plays and seekBar is set, so it stops after pause, stop or onStop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    // Hands the loaded playlist to the service, keeping the service's current track when it is the same playlist.
    private void syncServicePlaylist(Playlist loaded_playlist) {
        if (audioService != null &&
                loaded_playlist != null) {
            Playlist service_playlist = audioService.getPlaylist();

            if (service_playlist != null) {
                Playlist.refreshState();
                // When the service's playlist equals the shown playlist, its index is trusted as
                // is. Otherwise an unrelated service playlist returns early, and the service keeps
                // it.
                if (service_playlist.equals(playlist) == false) {
                    if (service_playlist.isSamePlaylist(loaded_playlist) == false) {
                        return;
                    }

                    // The service playlist's index is kept when its track there is the one the
                    // service is playing. Otherwise the loaded tracks are searched, first by
                    // AudioItem.equals, then by URI ignoring case; for example, a service track
                    // "A.mp3" matches loaded track 2 "a.mp3", giving index 2. With no match the
                    // index is -1, and the loaded playlist keeps its own index.
                    int new_playlist_index = service_playlist.getCurrentIndex();

                    if ((new_playlist_index == -1) ||
                            (AudioItem.same(service_playlist.getTrack(new_playlist_index), audioService.getCurrentTrack()) == false)) {
                        AudioItem current_audio_service_track = audioService.getCurrentTrack();

                        new_playlist_index = -1;
                        if (current_audio_service_track != null) {
                            if (loaded_playlist.tracks != null) {
                                for (int track = 0, n = loaded_playlist.tracks.size(); track < n; track++) {
                                    if (current_audio_service_track.equals(loaded_playlist.tracks.get(track))) {
                                        new_playlist_index = track;
                                        break;
                                    }
                                }
                            }

                            if (new_playlist_index == -1) {
                                String uri = current_audio_service_track.uri;
                                if (loaded_playlist.tracks != null && uri != null) {
                                    for (int track = 0, n = loaded_playlist.tracks.size(); track < n; track++) {
                                        if (uri.equalsIgnoreCase(loaded_playlist.tracks.get(track).uri)) {
                                            new_playlist_index = track;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (loaded_playlist.isValidIndex(new_playlist_index)) {
                        loaded_playlist.setCurrentIndex(new_playlist_index);
                    }
                }

                // The player state is copied from the service whenever the service has a playlist.
                loaded_playlist.playerState = audioService.getState();
            }

            // The service takes the loaded playlist here in every case that reaches this line,
            // including when it had none, and its resume position is reset.
            audioService.setPlaylist(loaded_playlist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Asks the manager to load the playlist file, passing max_age_millisecs as the
     * MAX_AGE_MILLISECS extra; onCreate passes 0 when track info was showing. The answer arrives
     * as a LOADED, NOT_LOADED or ERROR broadcast.
     */
    private void loadPlaylist(long max_age_millisecs) {
        Intent intent = new Intent(
                "com.ixralia.asiangamemeraihbintang.Audio382714.PlaylistManager.action.LOAD", null, this,
                Audio382714_PlaylistManager.class);

        intent.putExtra("com.ixralia.asiangamemeraihbintang.PlaylistManager.extra.FILENAME", "Audio382714_playlist.json");
        intent.putExtra("com.ixralia.asiangamemeraihbintang.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_millisecs);

        startService(intent);
    }

    /**
     * The playlist is handed over through setCurrentPlaylist just before the SAVE intent is sent;
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent =
                new Intent("com.ixralia.asiangamemeraihbintang.Audio382714.PlaylistManager.action.SAVE", null, this,
                        Audio382714_PlaylistManager.class);

        intent.putExtra("com.ixralia.asiangamemeraihbintang.PlaylistManager.extra.FILENAME", "Audio382714_playlist.json");

        Audio382714_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * A true argument is honoured only when the service plays this playlist. Exactly one of play
     * and pause is visible; for example, pause is visible while this playlist plays.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing) {
            playing = isPlayingThisPlaylist();
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon but tints it primaryColor; SEQUENTIAL and any other mode
     * reset the shuffle icon and tint it secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle_icon = findViewById(R.id.indicator_shuffle);

        if (shuffle_icon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle_icon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle_icon.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffle_icon.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle_icon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle_icon.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS uses the same plain repeat icon as OFF
     * but tinted primaryColor, so only the tint tells it apart from OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat_icon = findViewById(R.id.indicator_repeat);

        if (repeat_icon != null) {
            switch (repeatMode) {
                case OFF:
                    repeat_icon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat_icon.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeat_icon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat_icon.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat_icon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat_icon.setColorFilter(
                            ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeat_icon.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat_icon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat_icon.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reuses one Toast, so each new message replaces the text of the previous one instead of
     * queueing another toast; empty messages are ignored.
     */
    private void showToast(String toastMessage) {
        if (toastMessage == null || toastMessage.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(toastMessage);
            toast.show();
        }
    }

    /**
     * The time labels are looked up once and cached.
     */
    private void setTotalTime(String totalTimeString) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeString);
        }
    }

    private void setCurrentTime(String currentTimeString) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeString);
        }
    }

    /**
     * statusText is stored even when the title view is missing, since it is saved in the instance
     * state and compared against the no-track message by the receiver and updatePlayerControls.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The running flag stops a second post while the blinker is already scheduled; the first
     * toggle comes after the Blinker's interval.
     */
    private void startBlinking() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Does nothing until setCurrentTime has found the label. Otherwise it removes the pending run,
     * clears the flag and leaves the label visible, whatever state the blink was in.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.handler.removeCallbacks(blinker.runnable);
                blinker.running = false;
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }
}
