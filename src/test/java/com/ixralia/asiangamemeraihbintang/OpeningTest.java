package com.ixralia.asiangamemeraihbintang;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Both launcher screens open with their content, as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class OpeningTest {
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
        List<String> titles = Arrays.asList(host.app.getResources().getStringArray(R.array.Audio382714_track_titles));

        ActivityController<Audio382714> first = Robolectric.buildActivity(Audio382714.class).setup();
        host.settle();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), names(replies));
        assertEquals(titles, Host.rowTitles(first.get()));
        first.pause().stop().destroy();
        host.settle();

        replies.clear();
        Audio382714 second = Robolectric.buildActivity(Audio382714.class).setup().get();
        host.settle();
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), names(replies));
        assertEquals(titles, Host.rowTitles(second));
    }

    private static List<String> names(List<Intent> replies) {
        List<String> names = new ArrayList<>();
        for (Intent reply : replies) {
            names.add(reply.getAction().replace(MANAGER, ""));
        }
        return names;
    }
}
