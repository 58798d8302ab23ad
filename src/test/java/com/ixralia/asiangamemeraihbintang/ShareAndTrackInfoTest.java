/*
 * Checks the audio screen's share actions and its track info dialog against a saved four-track
 * playlist: a bundled asset, a missing asset, a remote file and a stream on a local HTTP server.
 * Unlike the ringtone tests, menu items are picked through a real long press and the dialog it
 * shows. info() follows the screen's dialog ids, 3 for the progress shown while a track is read
 * and 2 for the info dialog. The server's /7.html page feeds the stream's status block, and a test
 * can change statusPage between reads because the handler reads the field at each request.
 */
package com.ixralia.asiangamemeraihbintang;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The audio screen's share items and its track info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareAndTrackInfoTest {
    private static final String FOLDER = "Audio382714/playlist_845426_450419_382714";
    private final Host host = new Host();
    private HttpServer server;
    private String base;
    /**
     * Comma-separated status fields: from the stream test, 3 becomes "Listeners: 3 (2 unique)"
     * with 2, 1 becomes "Status: online", 9 the peak, 100 the maximum, 128 the bitrate, and "Tune,
     * live" is added under the title, keeping its own comma.
     */
    private String statusPage = "<html><body>3,1,9,100,2,128,Tune, live</body></html>";

    @Before
    public void setUp() throws Exception {
        // The current playlist is held statically, so clearing it keeps one test's playlist from
        // reaching the next.
        Audio382714_PlaylistManager.setCurrentPlaylist(null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The stream's status comes from this path; other paths, such as /song.mp3, find no
        // context on this server.
        server.createContext("/7.html", exchange -> {
            byte[] body = statusPage.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The track URIs and the expected share texts both include this base, which depends on the
        // port chosen.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static AudioItem track(String uri, String title, String album, String artist, String year, AudioItem.Type type) {
        AudioItem.Builder item = new AudioItem.Builder();
        item.uri = uri;
        item.title = title;
        item.album = album;
        item.artist = artist;
        item.year = year;
        item.type = type;
        return item.build();
    }

    /**
     * Opens the screen on a saved playlist of an asset, a missing asset, a remote file and a stream.
     */
    private Audio382714 open(int current) throws Exception {
        Playlist.Builder builder = new Playlist.Builder(Audio382714.class.getName(), null);
        // The four rows in order: asset with artist and year, missing asset with only a title,
        // remote file with full tags, and a stream.
        builder.tracks = new ArrayList<>(Arrays.asList(
                track("track_1.wav", "Tone", null, "Band", "1999", AudioItem.Type.FILE),
                track("missing.wav", "Lost", null, null, null, AudioItem.Type.FILE),
                track(base + "/song.mp3", "Remote", "Album", "Artist", "2001", AudioItem.Type.FILE),
                track(base + "/live", "Live", null, null, null, AudioItem.Type.STREAM)));
        builder.folder = FOLDER;
        builder.timestamp = System.currentTimeMillis();
        // -1 leaves no track current, so menu sharing falls back to the app; 2 makes the remote
        // track current.
        builder.currentIndex = current;
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio382714_playlist.json", Context.MODE_PRIVATE))) {
            new Playlist.PlaylistLoader(builder.build()).write(out);
        }
        Audio382714 screen = Robolectric.buildActivity(Audio382714.class).setup().get();
        host.settle();
        return screen;
    }

    private static View row(Audio382714 screen, int row) {
        Host.rowTitles(screen);
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row);
    }

    /**
     * Long-presses the row and picks the context menu's item of that group.
     */
    private void choose(Audio382714 screen, int row, int group) {
        // The long press shows the context menu as an alert dialog whose list items are the menu
        // items.
        row(screen, row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        // There is no break, so every item of the group is clicked; with none, nothing happens.
        for (int item = 0; item < items.getCount(); item++) {
            if (((MenuItem) items.getItem(item)).getGroupId() == group) {
                shadowOf(menu).clickOnItem(item);
            }
        }
    }

    private static String shared(Audio382714 screen) {
        // Takes the next started activity off the queue, so each call sees only the intent from
        // the latest share.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String shareFromMenu(Audio382714 screen) {
        shadowOf(screen).clickMenuItem(R.id.share);
        return shared(screen);
    }

    /**
     * Shows the track's info as the screen does: progress while it is read, then the info dialog,
     * whose title, artist, album, year and stream block it returns, null where hidden. Robolectric
     * prepares a managed dialog only when it creates it (Android does at each show), so the last
     * info dialog goes first; and its removeDialog forgets a dialog without dismissing it.
     */
    private List<String> info(Audio382714 screen, int row) {
        screen.removeDialog(2);
        choose(screen, row, 6);
        // While the track is read, only the progress dialog exists.
        assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
        assertNull(shadowOf(screen).getDialogById(2));
        host.settle();
        // After settling, the progress is gone and the info dialog has taken its place.
        assertNull(shadowOf(screen).getDialogById(3));
        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        List<String> fields = new ArrayList<>();
        // Field order matches the expected lists: title, artist, album, year, stream block.
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
            TextView text = info.findViewById(id);
            fields.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : null);
        }
        return fields;
    }

    @Test
    public void menuShareNamesWhatPlaysElseTheCurrentTrackElseTheApp() throws Exception {
        // Every source reports a 60000 ms duration, so the remote track can start playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Audio382714 screen = open(-1);
        assertEquals("Listening to Asian Game Meraih Bintang", shareFromMenu(screen));

        // While row 2 plays, the share names its title and URL only; after stop, the current track
        // is shared with album, artist and year in parentheses.
        row(screen, 2).performClick();
        host.settle();
        assertEquals("Listening to Remote " + base + "/song.mp3", shareFromMenu(screen));

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        assertEquals("Listening to Remote (Album, Artist, 2001) " + base + "/song.mp3", shareFromMenu(screen));
    }

    @Test
    public void trackMenuSharesThatTrack() throws Exception {
        Audio382714 screen = open(2);
        // Row 0 is shared although row 2 is current, so the track menu shares its own row.
        choose(screen, 0, 4);
        assertEquals("Listening to Tone (Band, 1999)", shared(screen));
    }

    @Test
    public void fileInfoShowsTheTagsReadElseThePlaylistTitle() throws Exception {
        // The retriever knows an asset by its offset in the package, as the screen opens it anew.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The key is built from the asset's start offset, so it matches the "asset@" key the
        // transform gives when the screen opens the asset again.
        AssetFileDescriptor asset = host.app.getAssets().openFd(FOLDER + "/track_1.wav");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Tagged");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Tag Band");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2020");
        // The remote file is keyed by its URL and gets only an album tag.
        ShadowMediaMetadataRetriever.addMetadata(base + "/song.mp3", METADATA_KEY_ALBUM, "Tag Album");
        Audio382714 screen = open(-1);

        assertEquals(Arrays.asList("Tagged", "Tag Band", null, "2020", null), info(screen, 0));
        // Row 2 keeps the playlist title but shows neither the playlist's artist nor its year, so
        // only the title falls back to the playlist; the other fields come from the tags read.
        assertEquals(Arrays.asList("Remote", null, "Tag Album", null, null), info(screen, 2));
        // An asset that can't be opened.
        assertEquals(Arrays.asList("Lost", null, null, null, null), info(screen, 1));
    }

    @Test
    public void streamInfoShowsTheStatusLineAndNoBlockWithoutOne() throws Exception {
        Audio382714 screen = open(-1);
        // Lines in the info text are joined with the platform separator, so the expected strings
        // use it too.
        String nl = System.lineSeparator();
        assertEquals(Arrays.asList("Live" + nl + nl + "Tune, live", null, null, null,
                "Status: online" + nl + "Listeners: 3 (2 unique)" + nl + "Peak listeners: 9" + nl
                        + "Max listeners: 100" + nl + "Bitrate: 128 kbps"), info(screen, 3));

        // A page without the comma fields gives no status block and adds nothing to the title.
        statusPage = "<html><body>off air</body></html>";
        assertEquals(Arrays.asList("Live", null, null, null, null), info(screen, 3));
    }

    @Test
    public void cancellingTheProgressCancelsTheRead() throws Exception {
        Audio382714 screen = open(-1);
        choose(screen, 3, 6);
        // The progress is cancelled before the read finishes, so settling afterwards shows no info
        // dialog.
        shadowOf(screen).getDialogById(3).cancel();
        host.settle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
    }
}
