/*
 * Starts each launcher activity under Robolectric and checks its first content: the Html102799
 * screen's title and loaded page, and the Audio382714 screen's playlist rows. The audio tests
 * record the reply broadcasts of Audio382714_PlaylistManager through Host and compare their short
 * action names. That shows the order in which the manager reports loading, expanding and saving.
 * The last test blocks the manager's read on a named pipe so the screen can be recreated while a
 * load is running.
 */
package com.ixralia.asiangamemeraihbintang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Both launcher screens open with their content, as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class OpeningTest {
    /**
     * Common prefix of the manager's broadcast actions; names strips it, so replies compare as
     * short names such as PLAYLIST_SAVED.
     */
    private static final String MANAGER = "com.ixralia.asiangamemeraihbintang.Audio382714.PlaylistManager.broadcast.";

    @Test
    public void htmlScreenShowsTheArchiveIndex() {
        Html102799 screen = Robolectric.buildActivity(Html102799.class).setup().get();

        assertEquals("About", screen.getTitle().toString());
        WebView webView = screen.findViewById(R.id.webView1);
        assertEquals("file:///android_asset/Html102799/index.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void audioScreenBuildsItsPlaylistOnceThenLoadsTheSavedFile() {
        Host host = new Host();
        List<Intent> replies = host.record(MANAGER + "PLAYLIST_LOADED", MANAGER + "PLAYLIST_NOT_LOADED",
                MANAGER + "PLAYLIST_EXPANDED", MANAGER + "PLAYLIST_SAVED");
        // Expected row titles come from the same string array the playlist is built from.
        List<String> titles = Arrays.asList(host.app.getResources().getStringArray(R.array.Audio382714_track_titles));

        ActivityController<Audio382714> first = Robolectric.buildActivity(Audio382714.class).setup();
        host.settle();
        // With no saved file yet, the manager reports NOT_LOADED, builds the playlist from
        // resources (EXPANDED) and then saves it.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), names(replies));
        assertEquals(titles, Host.rowTitles(first.get()));
        first.pause().stop().destroy();
        host.settle();

        replies.clear();
        Audio382714 second = Robolectric.buildActivity(Audio382714.class).setup().get();
        host.settle();
        // The second start finds the file the first one saved, so it loads and saves without
        // expanding.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), names(replies));
        assertEquals(titles, Host.rowTitles(second));
    }

    @Test
    public void aScreenRecreatedWhileTheManagerLoadsShowsTheManagersPlaylist() throws Exception {
        Host host = new Host();
        List<String> titles = Arrays.asList(host.app.getResources().getStringArray(R.array.Audio382714_track_titles));
        ActivityController<Audio382714> screen = Robolectric.buildActivity(Audio382714.class).setup();
        host.settle();
        Playlist saved = Audio382714_PlaylistManager.getCurrentPlaylist();
        File file = host.app.getFileStreamPath("Audio382714_playlist.json");
        // The saved file is replaced by a FIFO, so the manager's read blocks until this test opens
        // the writing end; this needs a system with mkfifo.
        assertTrue(file.delete());
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        Audio382714_PlaylistManager manager = host.service(Audio382714_PlaylistManager.class.getName());
        // Called directly, with 99 as the start id, on the manager instance host.service returned.
        manager.onStartCommand(Audio382714_PlaylistManager.createLoadIntent(host.app, file.getName()), 0, 99);
        // The file opens once the manager reads it, so the screen is recreated while the load runs.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // Recreated while the load waits, the new screen must already show the full titles,
            // taken from the manager's current playlist.
            screen.recreate();
            assertEquals(titles, Host.rowTitles(screen.get()));
            // Writing the saved playlist into the pipe gives the blocked load its data; the stream
            // closes on leaving the try block.
            new Playlist.PlaylistLoader(saved).write(out);
        }
        // The screen saves what it shows to a plain file again.
        assertTrue(file.delete());
        host.settle();
    }

    private static List<String> names(List<Intent> replies) {
        List<String> names = new ArrayList<>();
        for (Intent reply : replies) {
            names.add(reply.getAction().replace(MANAGER, ""));
        }
        return names;
    }
}
