/*
 * Exercises playback end to end. The Audio382714 screen's rows, buttons, menu and seek bar are
 * used, and both the AudioService instance from Host and the screen's views are asserted.
 * ShadowMediaPlayer reports every data source as 75000 ms long, so advancing the main looper in
 * play stands for playback time. reset clears the manager's static current playlist before each
 * test, and every action helper ends with host.settle before the asserts read any state.
 */
package com.ixralia.asiangamemeraihbintang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Playback from the audio screen through AudioService; each bundled track lasts 1:15.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final Host host = new Host();
    /**
     * The service object is fetched once per test and asserted directly, not through the screen.
     */
    private final AudioService service = host.service(AudioService.class.getName());
    private ActivityController<Audio382714> controller;
    private Audio382714 screen;

    @Before
    public void reset() {
        // 75000 ms is 1:15, the length the total-time label shows.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(75000, 0));
        // The static current playlist would otherwise outlive a test, so it is cleared and each
        // screen starts fresh.
        Audio382714_PlaylistManager.setCurrentPlaylist(null);
    }

    private void open() {
        controller = Robolectric.buildActivity(Audio382714.class).setup();
        screen = controller.get();
        host.settle();
    }

    private Playlist playlist() {
        // The adapter's playlist, the object asserted to be shared with the service once playing
        // starts.
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }

    private void tapRow(int row) {
        // The returned titles are unused; getChildAt below needs the rows present as child views.
        Host.rowTitles(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
        host.settle();
    }

    private void play(long millis) {
        // Advancing the main looper by millis moves the shadow player's position by the same
        // amount.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private int repeatIcon() {
        // Icons are compared by the resource their drawable was created from.
        return shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        open();
        // Recording starts after open, so only the tap's broadcasts are listed.
        List<Intent> sent = host.record(AudioService.BROADCAST_STATE_CHANGED,
                AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.BROADCAST_TRACK_CHANGED);
        tapRow(1);
        List<String> got = new ArrayList<>();
        for (Intent broadcast : sent) {
            // Keeps the last dot-separated part of the action plus the state extra, e.g.
            // STATE_CHANGED Playing.
            got.add(broadcast.getAction().replaceAll(".*\\.", "") + " " + broadcast.getStringExtra(AudioService.EXTRA_STATE));
        }
        // 10500 ms of playback displays as 0:10, the whole seconds.
        play(10500);

        // Text and track changes come first, then the player prepares and plays.
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED null", "TRACK_CHANGED null",
                "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), got);
        // assertSame: the service plays the screen's own playlist object.
        assertSame(playlist(), service.getPlaylist());
        // Row 1 is the second track, track_2.wav.
        assertEquals("track_2.wav", service.getCurrentTrack().uri);
        assertEquals("Middle Tone", text(R.id.track_title));
        assertEquals("1:15", text(R.id.time_total));
        assertEquals("0:10", text(R.id.time_current));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(75000, seekBar.getMax());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        Host.rowTitles(screen);
        RecyclerView rows = screen.findViewById(R.id.recycler);
        // The playing row gets opaque light blue 0xFFBBDEFB; the other rows have colour 0, fully
        // transparent.
        assertEquals(0xFFBBDEFB, ((ColorDrawable) rows.getChildAt(1).getBackground()).getColor());
        assertEquals(0, ((ColorDrawable) rows.getChildAt(0).getBackground()).getColor());
    }

    @Test
    public void pausedPlaybackBlinksAndResumesWhereItPaused() {
        open();
        tapRow(0);
        play(5000);
        tap(R.id.pause);
        int paused = service.getPosition();
        play(600);
        assertTrue(service.isPaused());
        // About 600 ms after the pause the current time is hidden, the off phase of the blink.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        play(10000);
        tap(R.id.play);

        assertTrue(service.isPlaying());
        assertEquals("track_1.wav", service.getCurrentTrack().uri);
        // Within 100 ms of where it paused: ten seconds spent paused do not move the position.
        assertEquals(paused, service.getPosition(), 100);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        assertEquals("0:05", text(R.id.time_current));
    }

    @Test
    public void stopFromTheMenuClearsTheControlBar() {
        open();
        tapRow(0);
        play(5500);
        menu(R.id.stop);

        assertTrue(service.isStopped());
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void previousAndNextMoveTheServiceOrElseOnlyTheCursor() {
        open();
        tapRow(0);
        tap(R.id.next);
        assertEquals("Middle Tone", text(R.id.track_title));
        tap(R.id.prev);
        tap(R.id.prev);
        // Tracks go Low, Middle, High at indices 0 to 2. next moves from 0 to 1, and two prev
        // steps go 1 to 0 and then wrap to 2, High Tone.
        assertEquals("High Tone", text(R.id.track_title));
        assertEquals(2, playlist().getCurrentIndex());

        // Another screen's playlist in the service: only this playlist's cursor moves.
        Playlist other = new Playlist.Builder("other", null).build(new String[] {"x.wav"},
                new String[] {"X"}, new String[] {""}, new String[] {"FILE"}).build();
        // With a foreign playlist in the service, next moves only this playlist's cursor, wrapping
        // it from 2 to 0, while the service keeps track_3.wav.
        service.setPlaylist(other);
        tap(R.id.next);
        assertEquals(0, playlist().getCurrentIndex());
        assertSame(other, service.getPlaylist());
        assertEquals("track_3.wav", service.getCurrentTrack().uri);
    }

    @Test
    public void draggingTheSeekBarSeeksTheService() {
        open();
        tapRow(0);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // fromUser true marks a drag, which the screen turns into a seek to 30000 ms, shown as
        // 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.settle();

        assertEquals(30000, service.getPosition());
        assertEquals(30000, seekBar.getProgress());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void indicatorsCycleTheModesWithToastsAndIcons() {
        open();
        // Repeat cycles ONE_TRACK, ALL_TRACKS, then OFF, and shuffle toggles on and off. Each step
        // toasts, and each repeat step also sets a new icon.
        tap(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        tap(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        tap(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void menuModesAreKeptAcrossStarts() {
        open();
        menu(R.id.repeat_mode_single);
        menu(R.id.shuffle_mode_on);
        // The screen is destroyed and a new one opened; the menu choices must come back on its
        // playlist and its repeat icon.
        controller.pause().stop().destroy();
        host.settle();
        open();

        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist().shuffleMode);
        // The reopened screen's playlist is the very object the service holds.
        assertSame(playlist(), service.getPlaylist());
    }

    @Test
    public void atATracksEndTheServiceFollowsTheRepeatAndShuffleModes() {
        // Half-second tracks let each play(500) reach a track's end.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        open();
        tapRow(1);
        play(500);
        assertEquals("OFF goes on", "High Tone", text(R.id.track_title));
        play(500);
        // With repeat OFF, Middle Tone ends into High Tone, and High Tone, the last, ends in a
        // stop.
        assertTrue("OFF stops after the last track", service.isStopped());

        menu(R.id.repeat_mode_all);
        tapRow(2);
        play(500);
        assertEquals("ALL_TRACKS wraps", "Low Tone", text(R.id.track_title));

        menu(R.id.repeat_mode_single);
        play(500);
        assertEquals("ONE_TRACK repeats", "Low Tone", text(R.id.track_title));
        assertTrue(service.isPlaying());

        menu(R.id.repeat_mode_off);
        menu(R.id.shuffle_mode_on);
        // shuffleSteps lists the play order. From its first entry each track end moves to the next
        // entry, and after the third the service stops because repeat is off.
        List<Integer> steps = playlist().shuffleSteps;
        tapRow(steps.get(0));
        play(500);
        assertEquals(steps.get(1).intValue(), playlist().getCurrentIndex());
        play(500);
        assertEquals(steps.get(2).intValue(), playlist().getCurrentIndex());
        play(500);
        assertTrue(service.isStopped());
    }

    private void manager(String action) {
        // The manager gets the file name and the four resource arrays it expands a playlist from.
        host.app.startService(new Intent(action, null, host.app, Audio382714_PlaylistManager.class)
                .putExtra(Audio382714_PlaylistManager.EXTRA_FILENAME, "Audio382714_playlist.json")
                .putExtra(Audio382714_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio382714_track_files)
                .putExtra(Audio382714_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio382714_track_titles)
                .putExtra(Audio382714_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio382714_track_descriptions)
                .putExtra(Audio382714_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio382714_track_types));
        host.settle();
    }

    private void command(String action) {
        host.app.startService(new Intent(action, null, host.app, AudioService.class));
        host.settle();
    }

    @Test
    public void aStoppedServiceTakesTheManagersPlaylists() {
        open();
        controller.pause().stop().destroy();
        // A service with no playlist is the first case: it takes the one the load makes.
        service.setPlaylist(null);
        manager(Audio382714_PlaylistManager.ACTION_LOAD);
        Playlist loaded = Audio382714_PlaylistManager.getCurrentPlaylist();
        assertSame("a service without a playlist takes it", loaded, service.getPlaylist());
        manager(Audio382714_PlaylistManager.ACTION_LOAD);
        // Each load makes a new Playlist object.
        assertNotSame(loaded, Audio382714_PlaylistManager.getCurrentPlaylist());
        loaded = Audio382714_PlaylistManager.getCurrentPlaylist();
        assertSame("stopped on the same playlist it takes it", loaded, service.getPlaylist());

        // While the service is playing, neither the load nor the expand changes its playlist.
        command(AudioService.ACTION_PLAY);
        manager(Audio382714_PlaylistManager.ACTION_LOAD);
        Audio382714_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(screen).build());
        manager(Audio382714_PlaylistManager.ACTION_EXPAND);
        assertSame("playing it keeps its own", loaded, service.getPlaylist());
        command(AudioService.ACTION_STOP);
        Audio382714_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(screen).build());
        // Once stopped, the expand leaves the service with no playlist at all.
        manager(Audio382714_PlaylistManager.ACTION_EXPAND);
        assertNull("stopped on the expanded playlist it lets its copy go", service.getPlaylist());
    }

    @Test
    public void anUnplayableTrackShowsTheError() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(75000, 0);
            // An error scheduled 1 ms into playback makes the track fail just after starting.
            info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
            return info;
        });
        open();
        List<Intent> errors = host.record(AudioService.BROADCAST_ERROR);
        tapRow(0);
        play(10);

        // The failure gives exactly one error broadcast, a stopped service, the failure message as
        // the title and the play button shown again.
        assertEquals(1, errors.size());
        assertTrue(service.isStopped());
        assertEquals("Unable to play Low Tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }
}
