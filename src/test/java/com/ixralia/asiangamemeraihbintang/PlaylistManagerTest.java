/*
 * Tests the load, cancel and save paths of Audio382714_PlaylistManager. Each test writes playlist
 * files directly, starts the service with intents and reads the replies recorded, in order, since
 * the test object was built. playlist builds a three-track playlist with the given timestamp.
 * write stores it in the format PlaylistLoader writes, which the manager's load reads back.
 */
package com.ixralia.asiangamemeraihbintang;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.util.List;

/**
 * The playlist manager's outcomes other than the screen's first opening.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String FILE = "Audio382714_playlist.json";
    private final Host host = new Host();
    /**
     * Recording starts with the test object, so replies holds the test's replies in arrival order.
     */
    private final List<Intent> replies = host.record(Audio382714_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
            Audio382714_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
            Audio382714_PlaylistManager.BROADCAST_PLAYLIST_SAVED, Audio382714_PlaylistManager.BROADCAST_ERROR);

    private Playlist playlist(long timestamp) {
        Playlist.Builder builder = new Playlist.Builder("screen", "songs");
        builder.build(new String[] {"a.wav", "http://example.com/b.mp3", "http://example.com:8000/live"},
                new String[] {"A", "B", "Live"}, new String[] {"", "", ""}, new String[] {"FILE", "FILE", "STREAM"});
        // The max-age check compares against this timestamp.
        builder.timestamp = timestamp;
        builder.folder = "Audio382714/playlist_845426_450419_382714";
        return builder.build();
    }

    private void write(Playlist playlist) throws Exception {
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(FILE, Context.MODE_PRIVATE))) {
            new Playlist.PlaylistLoader(playlist).write(out);
        }
    }

    private Intent load(long maxAge) {
        return new Intent(Audio382714_PlaylistManager.ACTION_LOAD, null, host.app, Audio382714_PlaylistManager.class)
                .putExtra(Audio382714_PlaylistManager.EXTRA_FILENAME, FILE)
                .putExtra(Audio382714_PlaylistManager.EXTRA_MAX_AGE, maxAge);
    }

    @Test
    public void aStaleOrUnreadableFileIsNotLoaded() throws Exception {
        // Two days old against a one-day limit of 86400000 ms, so the first reply is NOT_LOADED
        // with status STALE.
        write(playlist(System.currentTimeMillis() - 2 * 86400000L));
        host.app.startService(load(86400000L));
        host.settle();
        // A truncated JSON object, so parsing the file fails.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(FILE, Context.MODE_PRIVATE))) {
            out.writeBytes("{\"id\":");
        }
        // A max age of 0 does not reject a fresh file (the save test loads with it), so here the
        // error comes from the content.
        host.app.startService(load(0));
        host.settle();

        assertEquals(Audio382714_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, replies.get(0).getAction());
        assertEquals("STALE", replies.get(0).getStringExtra(Audio382714_PlaylistManager.EXTRA_STATUS));
        assertEquals(Audio382714_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, replies.get(1).getAction());
        assertEquals("ERROR_LOADING", replies.get(1).getStringExtra(Audio382714_PlaylistManager.EXTRA_STATUS));
        // The last failure is also kept as the manager's status.
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio382714_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void cancelEndsARunningLoad() throws Exception {
        write(playlist(System.currentTimeMillis()));
        Audio382714_PlaylistManager manager = host.service(Audio382714_PlaylistManager.class.getName());
        // The worker looper is read by its field name; pausing it keeps the queued load from
        // running.
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        shadowOf(worker).pause();
        host.app.startService(load(0));
        host.settle();
        // The cancel reaches the service while its worker holds the load.
        manager.onStartCommand(new Intent(Audio382714_PlaylistManager.ACTION_CANCEL, null, host.app,
                Audio382714_PlaylistManager.class), 0, 99);
        // Unpausing lets the held load run after the cancel, and its first reply is
        // BROADCAST_ERROR with CANCELLED_LOADING.
        shadowOf(worker).unPause();
        host.settle();

        assertEquals(Audio382714_PlaylistManager.BROADCAST_ERROR, replies.get(0).getAction());
        assertEquals("CANCELLED_LOADING", replies.get(0).getStringExtra(Audio382714_PlaylistManager.EXTRA_STATUS));
    }

    @Test
    public void saveWritesWhatLoadReadsBack() {
        Playlist saved = playlist(System.currentTimeMillis());
        // Modes, index and shuffle order are set away from their defaults so the round trip shows
        // each field survives.
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.setCurrentIndex(2);
        saved.shuffle();
        Audio382714_PlaylistManager.setCurrentPlaylist(saved);
        host.app.startService(new Intent(Audio382714_PlaylistManager.ACTION_SAVE, null, host.app,
                Audio382714_PlaylistManager.class).putExtra(Audio382714_PlaylistManager.EXTRA_FILENAME, FILE));
        host.settle();
        // Cleared so the later getCurrentPlaylist can only return what the load read from the
        // file.
        Audio382714_PlaylistManager.setCurrentPlaylist(null);
        host.app.startService(load(0));
        host.settle();

        assertEquals(Audio382714_PlaylistManager.BROADCAST_PLAYLIST_SAVED, replies.get(0).getAction());
        assertEquals(Audio382714_PlaylistManager.BROADCAST_PLAYLIST_LOADED, replies.get(1).getAction());
        Playlist loaded = Audio382714_PlaylistManager.getCurrentPlaylist();
        assertEquals(saved.tracks, loaded.tracks);
        assertEquals(saved.shuffleSteps, loaded.shuffleSteps);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(2, loaded.getCurrentIndex());
    }
}
