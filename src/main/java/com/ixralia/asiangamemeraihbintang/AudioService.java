/*
 * Plays a playlist's tracks through one MediaPlayer at a time, driven by start intents
 * (onStartCommand) and by calls from bound clients through the ServiceBinder. Each track runs
 * through startTrack, which releases the old player, sets a new data source and prepares
 * asynchronously; onPrepared then starts playback, and onCompletion or onError moves to the next
 * track or stops. Every change of state, track, title, seek position or error goes out as a local
 * broadcast with CATEGORY_DEFAULT. The playlist is shared with the playlist manager's worker
 * thread through the static runningService, and both notify methods lock the service while they
 * swap it.
 */
package com.ixralia.asiangamemeraihbintang;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer: bundled assets (the playlist's folder plus the
 * track's URI) and remote files or streams. Clients bind to it and start it with the actions
 * below; it reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum ServiceState { Stopped, Preparing, Playing, Paused }

    private static final String PACKAGE_NAME = "com.ixralia.asiangamemeraihbintang";
    private static final String ACTION_BASE = PACKAGE_NAME + ".audio.action.";
    public static final String ACTION_START = ACTION_BASE + "START";
    public static final String ACTION_PLAY = ACTION_BASE + "PLAY";
    public static final String ACTION_PAUSE = ACTION_BASE + "PAUSE";
    public static final String ACTION_STOP = ACTION_BASE + "STOP";
    public static final String ACTION_PREVIOUS = ACTION_BASE + "PREVIOUS";
    public static final String ACTION_NEXT = ACTION_BASE + "NEXT";
    public static final String EXTRA_TRACK_INDEX = PACKAGE_NAME + ".extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PACKAGE_NAME + ".extra.PLAYER_TYPE";
    public static final String EXTRA_STATE = PACKAGE_NAME + ".extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE_NAME + ".extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = PACKAGE_NAME + ".extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PACKAGE_NAME + ".extra.ERROR_MESSAGE";
    public static final String BROADCAST_STATE_CHANGED = PACKAGE_NAME + ".broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE_NAME + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PACKAGE_NAME + ".broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PACKAGE_NAME + ".broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PACKAGE_NAME + ".broadcast.ERROR";

    /**
     * The running service, for the playlist manager's notices from its worker thread.
     */
    private static volatile AudioService runningService;

    /**
     * Where a resumed track starts, in ms; used once when resumePlayback is set.
     */
    public int resumePosition;
    private boolean resumePlayback;
    private Playlist playlist;
    private MediaPlayer player;
    private ServiceState state = ServiceState.Stopped;
    private AudioItem currentTrack;
    private String nowPlayingText = "";
    private LocalBroadcastManager broadcaster;

    /**
     * A running service with no playlist, or stopped on one with the same id, takes the loaded one.
     */
    static void notifyPlaylistLoaded(Playlist loaded) {
        AudioService service = runningService;
        if (service != null && loaded != null) {
            synchronized (service) {
                // A playing or paused service keeps its playlist, so a reload cannot change the
                // tracks under the current player.
                if (service.playlist == null
                        || (service.state == ServiceState.Stopped && service.playlist.isSamePlaylist(loaded))) {
                    service.playlist = loaded;
                }
            }
        }
    }

    /**
     * A running service stopped on the expanded playlist lets its copy go, so the screen hands it
     * the expanded one.
     */
    static void notifyPlaylistExpanded(Playlist template) {
        AudioService service = runningService;
        if (service != null && template != null) {
            synchronized (service) {
                // Only a stopped service lets its copy go; getPlaylist then returns null until the
                // screen sets the expanded playlist.
                if (service.state == ServiceState.Stopped && template.isSamePlaylist(service.playlist)) {
                    service.playlist = null;
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        runningService = this;
    }

    @Override
    public void onDestroy() {
        runningService = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system may restart a service with a null intent, so the action is read defensively;
        // ACTION_START and any unknown action only keep the service started.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // A missing index gives -1, which play treats as invalid and so falls back to the
            // current or first track.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // previous() and next() report whether the playlist moved, and only then is a new
            // track started; otherwise the current player keeps going.
            if (playlist != null && playlist.previous()) {
                startTrack(playlist.getCurrentTrack());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceTrigger.MANUAL)) {
                startTrack(playlist.getCurrentTrack());
            }
        }
        // The service is not recreated with a null intent after the process is killed.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public synchronized Playlist getPlaylist() {
        return playlist;
    }

    public synchronized void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setResumePlayback(boolean resumePlayback) {
        this.resumePlayback = resumePlayback;
    }

    public ServiceState getState() {
        return state;
    }

    public boolean isActive() {
        return state != ServiceState.Stopped;
    }

    public boolean isPlaying() {
        return state == ServiceState.Playing;
    }

    public boolean isPaused() {
        return state == ServiceState.Paused;
    }

    public boolean isStopped() {
        return state == ServiceState.Stopped;
    }

    /**
     * A remote track is streamed: it plays from the network, not from a file of the app.
     */
    public boolean isStreaming() {
        // Only while Playing, so a paused or preparing remote track is not reported as streaming.
        return isPlaying() && currentTrack != null && currentTrack.isRemote();
    }

    public AudioItem getCurrentTrack() {
        return currentTrack;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The track's length in ms, or -1 before it is prepared.
     */
    public int getDuration() {
        // The player exists and is prepared only in Playing or Paused; in Preparing or Stopped it
        // is either unprepared or null, hence the -1.
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    /**
     * The playing position in ms, or -1 before the track is prepared.
     */
    public int getPosition() {
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /**
     * Seeks are ignored until the track is prepared, and each seek that happens is broadcast so
     * the screen can move its progress bar.
     */
    public void seekTo(int position) {
        if (isPlaying() || isPaused()) {
            player.seekTo(position);
            Intent intent = broadcastIntent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * A paused track resumes when it is the one asked for; any other index starts that track, and
     * an invalid one the playlist's current track or its first.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // For example, with three tracks, current index 1 and index -1, the index becomes 1; with
        // no valid current index it becomes 0.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // Comparison is by normalized URI, so a paused track resumes at its own position rather
        // than restarting from zero.
        if (isPaused() && AudioItem.same(currentTrack, playlist.getTrack(index))) {
            player.start();
            setState(ServiceState.Playing);
            return;
        }
        playlist.setCurrentIndex(index);
        startTrack(playlist.getCurrentTrack());
    }

    private void pause() {
        if (isPlaying()) {
            player.pause();
            setState(ServiceState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentTrack = null;
        setState(ServiceState.Stopped);
    }

    /**
     * Releasing first keeps at most one MediaPlayer alive; currentTrack is set before the null
     * check, and stop then clears it again.
     */
    private void startTrack(AudioItem track) {
        releasePlayer();
        currentTrack = track;
        if (track == null) {
            stop();
            return;
        }
        // An empty or missing title falls back to the URI, so the screen always has something to
        // show.
        setNowPlayingText(track.title != null && track.title.length() > 0 ? track.title : track.uri);
        broadcaster.sendBroadcast(broadcastIntent(BROADCAST_TRACK_CHANGED));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // An asset path is joined to the playlist's folder: folder "music" with uri "a.mp3"
            // opens "music/a.mp3", and an empty folder uses the uri as it is.
            if (track.isAsset()) {
                String folder = playlist.folder;
                String path = folder == null || folder.length() == 0 ? track.uri : folder + "/" + track.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // MediaPlayer takes its own reference to the descriptor during setDataSource,
                    // so closing it right after is allowed and does not cut off playback.
                    fd.close();
                }
            } else {
                player.setDataSource(track.uri);
            }
            // Preparing is set before prepareAsync, so onPrepared, which sets Playing, always
            // comes after it.
            setState(ServiceState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException ex) {
            // A failed open, a missing asset or a bad URI stops playback and reports the track's
            // title, or its URI when it has none.
            fail(track);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The saved position is applied once: resumePlayback is cleared here, so later tracks
        // start from zero.
        if (resumePlayback && resumePosition > 0) {
            mp.seekTo(resumePosition);
        }
        resumePlayback = false;
        mp.start();
        setState(ServiceState.Playing);
    }

    /**
     * At a track's end the playlist moves on by its repeat and shuffle modes, or playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceTrigger.TRACK_END)) {
            startTrack(playlist.getCurrentTrack());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(currentTrack);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and skip to the next track.
        return true;
    }

    /**
     * Stops first, so the error message the screen shows is not cleared by the stop.
     */
    private void fail(AudioItem track) {
        // The track is passed in because stop clears currentTrack before the message is built.
        stop();
        Intent intent = broadcastIntent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track,
                track.title != null ? track.title : track.uri));
        broadcaster.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = broadcastIntent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcaster.sendBroadcast(intent);
    }

    private void setState(ServiceState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist mirrors the player's state, which notifyPlaylistLoaded and
            // notifyPlaylistExpanded check through the service's own state.
            playlist.playerState = newState;
        }
        Intent intent = broadcastIntent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcaster.sendBroadcast(intent);
    }

    private static Intent broadcastIntent(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
