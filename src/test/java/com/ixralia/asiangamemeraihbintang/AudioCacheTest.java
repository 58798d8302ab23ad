/*
 * Drives AudioCacheService through the same intents and bindings the app uses, with Host standing
 * in for the Android host and a loopback HTTP server standing in for remote tracks. The server
 * always declares a 20000-byte body and sends it in two halves. A path starting with "/missing"
 * gets a 404, one ending in ".html" gets an HTML content type, and one starting with "/slow" holds
 * back the second half until the test counts down release. Each test records the local broadcasts
 * it expects and then checks their order and extras, the files on disk, and what the cache map
 * holds or saved.
 */
package com.ixralia.asiangamemeraihbintang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache's jobs through AudioCacheService's intents and the audio screen, with the
 * host's part played by Host and a loopback HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Actions and replies share this prefix: start() sends CACHE + "action." + name, replies
     * arrive as CACHE + "broadcast." + name, and names() strips them back to the bare name.
     */
    private static final String CACHE = "com.ixralia.asiangamemeraihbintang.AudioCache.";
    private static final String BROADCAST = CACHE + "broadcast.";
    private static final String EXTRA = "com.ixralia.asiangamemeraihbintang.extra.";
    /**
     * Only the length and a byte-for-byte copy of this array are checked, never its contents.
     */
    private static final byte[] SONG = new byte[20000];
    private Host host;
    /**
     * requested is counted down once the "/slow" handler has sent its first half; release lets
     * that handler finish. Each latch fires once, so only one slow request per test can be
     * coordinated.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Holds the Accept header of the most recent request, so a download test can check what the
     * downloader asked for.
     */
    private String accept;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Port 0 lets the system pick a free port; url() reads the real one back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length is always the full array, so a 404 still carries a body, and a
            // response that stops early is a short read, not a shorter file.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG, 0, 10000);
                // The flush pushes the first 10000 bytes to the client before the wait, so the
                // download is really under way when requested fires; the wait gives up after 10
                // seconds.
                if (path.startsWith("/slow")) {
                    // The rest of the body waits for the test.
                    out.flush();
                    requested.countDown();
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(SONG, 10000, 10000);
            } catch (InterruptedException ex) {
                // The handler may only throw IOException, so an interrupt while waiting is wrapped
                // in one.
                throw new IOException(ex);
            }
        });
        server.start();
        // The service is created through Host, so the instance the test inspects is the same one
        // that started intents and bindings reach.
        service = host.service(AudioCacheService.class.getName());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** The audio screen's part: it opens the shared cache file. */
    private void open() {
        // Once this file is selected, saves go to audio_cache.dat, which read() can then load
        // back.
        service.selectFile("audio_cache.dat", false);
        host.settle();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Any value that is not a String is cast to Boolean, so only these two extra types work.
     * settle() runs the command and whatever it queues to completion before returning.
     */
    private void start(String action, String extra, Object value) {
        Intent intent = new Intent(CACHE + "action." + action, null, host.app, AudioCacheService.class);
        if (value instanceof String) {
            intent.putExtra(EXTRA + extra, (String) value);
        } else {
            intent.putExtra(EXTRA + extra, (Boolean) value);
        }
        host.app.startService(intent);
        host.settle();
    }

    private static List<String> names(List<Intent> replies) {
        List<String> names = new ArrayList<>();
        for (Intent reply : replies) {
            names.add(reply.getAction().replace(BROADCAST, ""));
        }
        return names;
    }

    private AudioCacheMap read(String filename) throws Exception {
        // A fresh map with a CancelFlag that is never set, so the load reads the whole file.
        AudioCacheMap map = new AudioCacheMap(null);
        map.load(host.app, filename, new CancelFlag());
        return map;
    }

    /**
     * Pausing the IntentService's private worker looper keeps started commands queued, because
     * settle() skips paused loopers; the test unpauses it when it wants the work to run.
     */
    private Looper pause(String className) {
        Looper worker = ReflectionHelpers.getField(host.service(className), "mServiceLooper");
        shadowOf(worker).pause();
        return worker;
    }

    @Test
    public void downloadFetchesIntoTheCacheFolderAndSavesTheCache() throws Exception {
        List<Intent> replies = host.record(CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.SAVED",
                CACHE + "broadcast.ALREADY_IN_CACHE");
        open();
        String song = url("/a/My%20Song.mp3?x=1");
        // The percent escape and the query make a worked example of naming: "/a/My%20Song.mp3?x=1"
        // is expected to be stored as "My_20Song.mp3".
        start("DOWNLOAD", "FROM_URI", song);

        // The fetch is followed by a save of the cache, and nothing was in the cache yet.
        assertEquals(Arrays.asList("DOWNLOADED", "SAVED"), names(replies));
        File file = new File(replies.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(new File(host.app.getExternalFilesDir("audio_cache"), "My_20Song.mp3"), file);
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", accept);
        assertTrue(read("audio_cache.dat").isDownloaded(song));

        // A second request for the same URL fetches nothing and replies with the path already on
        // disk, so it is the third recorded broadcast.
        start("DOWNLOAD", "FROM_URI", song);
        assertEquals(CACHE + "broadcast.ALREADY_IN_CACHE", replies.get(2).getAction());
        assertEquals(file.getPath(), replies.get(2).getStringExtra(EXTRA + "TO_PATH"));
        start("DOWNLOAD", "FROM_URI", "");
        // The progress notification goes once nothing is being fetched.
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void anHttpErrorOrARefusedTypeEndsInError() {
        List<Intent> errors = host.record(CACHE + "broadcast.ERROR");
        // One case gets a 404 and the other a refused type. Each leaves an ERROR status, no file
        // at the target path, and exactly one ERROR broadcast.
        for (String path : new String[] {"/missing.mp3", "/page.html"}) {
            start("DOWNLOAD", "FROM_URI", url(path));
            assertEquals(CacheItem.Status.ERROR, service.getItem(url(path)).status);
            assertFalse(new File(service.getPath(url(path))).exists());
        }
        assertEquals(2, errors.size());
    }

    @Test
    public void cancelEndsARunningDownload() throws Exception {
        // With the downloader paused, the item can be seen while it is still QUEUED.
        Looper worker = pause(FileDownloader.class.getName());
        String song = url("/slow.mp3");
        start("DOWNLOAD", "FROM_URI", song);
        assertEquals(CacheItem.Status.QUEUED, service.getItem(song).status);
        shadowOf(worker).unPause();
        // After this, the first half has reached the downloader, so the cancel lands in the middle
        // of a running download.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        FileDownloader downloader = host.service(FileDownloader.class.getName());
        // onStartCommand is called directly on the same instance from the test thread, because the
        // worker thread is busy inside the download and a queued command would only run after it.
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", song), 0, 99);
        // The cancel is released only after it has been sent, so the resumed read is what sees it.
        release.countDown();
        host.settle();

        assertEquals(CacheItem.Status.CANCELLED, service.getItem(song).status);
        assertFalse(service.isDownloaded(song));
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        List<Intent> replies = host.record(CACHE + "broadcast.DELETED");
        String song = url("/song.mp3");
        // The entry and an empty file are set up by hand, so the delete needs no download first.
        service.currentMap.setFileName(song, "song.mp3");
        service.setDownloaded(song, true);
        File file = new File(service.getPath(song));
        assertTrue(file.createNewFile());
        start("DELETE", "FROM_URI", song);

        assertFalse(file.exists());
        assertFalse(service.isDownloaded(song));
        assertEquals(file.getPath(), replies.get(0).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void saveWritesAChangedMapThatLoadReadsBack() {
        List<Intent> replies = host.record(CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED", CACHE + "broadcast.ERROR");
        open();
        String song = "http://127.0.0.1/s.mp3";
        service.currentMap.setFileName(song, "s.mp3");
        service.setDownloaded(song, true);
        service.setDownloadCount(song, 3);
        service.setPlaybackPosition(song, 4200);
        start("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        service.setStatus(song, CacheItem.Status.PAUSED);
        start("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        // The service gets an empty map, so every value checked below has to come back from the
        // saved file.
        service.currentMap = new AudioCacheMap(null);
        start("LOAD_CACHE", "FILENAME", "audio_cache.dat");

        // No file yet; no status changed yet; saved; loaded.
        assertEquals(Arrays.asList("ERROR", "SAVED", "LOADED"), names(replies));
        CacheItem item = service.getItem(song);
        assertTrue(item.downloaded);
        assertEquals("s.mp3", item.fileName);
        assertEquals(CacheItem.Status.PAUSED, item.status);
        assertEquals(3, item.downloadCount);
        assertEquals(4200, item.playbackPosition);
    }

    @Test
    public void cancelEndsARunningLoad() throws Exception {
        // mkfifo puts a named pipe where the cache file would be; the loader's read blocks until
        // the writer opens it. The command has to exist on the machine running the tests.
        File pipe = host.app.getFileStreamPath("audio_cache.dat");
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        List<Intent> replies = host.record(CACHE + "broadcast.CANCELLED", CACHE + "broadcast.LOADED");
        AudioCacheLoader loader = host.service(AudioCacheLoader.class.getName());
        Thread writer = new Thread(() -> {
            // The pipe opens once the loader reads it, so the cancel reaches the running load.
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(pipe))) {
                // The cancel is sent only after the pipe opens, which happens when the loader is
                // already reading. The int written next then lets the blocked read go on and find
                // the cancel, so no LOADED follows.
                loader.onStartCommand(new Intent(AudioCacheLoader.ACTION_CANCEL), 0, 99);
                out.writeInt(1);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        });
        writer.start();
        start("LOAD_CACHE", "FILENAME", "audio_cache.dat");
        // The join is bounded, so a load that never reads the pipe fails the assertion instead of
        // hanging the test.
        writer.join(10000);

        assertEquals(Arrays.asList("CANCELLED"), names(replies));
    }

    @Test
    public void tearingDownTheLoaderCancelsItsRunningLoad() throws Exception {
        File pipe = host.app.getFileStreamPath("audio_cache.dat");
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        List<Intent> replies = host.record(AudioCacheLoader.BROADCAST_ACTION_CANCELLED);
        AudioCacheLoader loader = host.service(AudioCacheLoader.class.getName());
        loader.onStartCommand(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "audio_cache.dat"), 0, 1);
        // The pipe opens once the loader reads it; the host tears the loader down before data comes.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(pipe))) {
            // onDestroy runs while the load is blocked on the pipe; the write then unblocks it.
            loader.onDestroy();
            out.writeInt(1);
        }
        // Waits for the worker thread to leave the cancelled load before settle() delivers its
        // broadcast, which must arrive exactly once.
        ReflectionHelpers.<Looper>getField(loader, "mServiceLooper").getThread().join(10000);
        host.settle();

        assertEquals(1, replies.size());
    }

    @Test
    public void aCancelLeavesTheQueuedLoadsToRun() throws Exception {
        // An empty but valid file, so the queued load succeeds.
        new AudioCacheMap(null).save(host.app, "audio_cache.dat");
        List<Intent> replies = host.record(AudioCacheLoader.BROADCAST_ACTION_LOADED);
        // The load stays queued, so the cancel arrives while nothing is running.
        Looper worker = pause(AudioCacheLoader.class.getName());
        start("LOAD_CACHE", "FILENAME", "audio_cache.dat");
        AudioCacheLoader loader = host.service(AudioCacheLoader.class.getName());
        loader.onStartCommand(new Intent(AudioCacheLoader.ACTION_CANCEL), 0, 99);
        // The host would tear down a loader that stopped itself here, before the queued load.
        host.settle();
        shadowOf(worker).unPause();
        host.settle();

        // The cancel hit no running load, and the queued one still ran and reported LOADED.
        assertEquals(1, replies.size());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInIt() throws Exception {
        // The download stays queued while the screen switches files underneath it.
        Looper worker = pause(FileDownloader.class.getName());
        List<Intent> replies = host.record(CACHE + "broadcast.DOWNLOADED");
        open();
        String song = url("/song.mp3");
        start("DOWNLOAD", "FROM_URI", song);
        // The screen's part: it moves the service to another cache file while the download waits.
        service.selectFile("other.dat", false);
        shadowOf(worker).unPause();
        host.settle();

        assertEquals(1, replies.size());
        AudioCacheMap saved = read("audio_cache.dat");
        assertTrue(saved.isDownloaded(song));
        assertEquals("song.mp3", saved.getItem(song).fileName);
        // The result is written to the file that was current when the download was queued; the
        // newly selected file never gets the entry.
        assertFalse(service.contains(song));
    }

    @Test
    public void theAudioScreenBindsTheCacheMergesItsOldFileAndSyncs() throws Exception {
        // Clears any playlist left over, so the screen starts from its own.
        Audio382714_PlaylistManager.setCurrentPlaylist(null);
        String remote = "http://127.0.0.1/r.mp3";
        String track = "track_1.wav";
        // Both maps hold the remote URL with different file names; only the old map holds the
        // bundled track.
        AudioCacheMap shared = new AudioCacheMap(null);
        shared.setDownloaded(remote, true);
        shared.setFileName(remote, "r-new.mp3");
        shared.save(host.app, "audio_cache.dat");
        AudioCacheMap old = new AudioCacheMap(null);
        old.setDownloaded(remote, true);
        old.setFileName(remote, "r-old.mp3");
        old.setDownloaded(track, true);
        old.setFileName(track, "gone.mp3");
        old.save(host.app, "Audio382714_cache.dat");
        File dir = host.app.getExternalFilesDir("audio_cache");
        // Both files exist, so the deletion of the old one can be seen.
        assertTrue(new File(dir, "r-new.mp3").createNewFile() && new File(dir, "r-old.mp3").createNewFile());
        List<Intent> replies = host.record(CACHE + "broadcast.DELETED");

        // setup() creates, starts and resumes the screen; settle() then runs the bind, the loads
        // and the merge.
        ActivityController<Audio382714> screen = Robolectric.buildActivity(Audio382714.class).setup();
        host.settle();
        assertEquals("audio_cache.dat", service.currentFile);
        assertTrue(service.isDownloaded(track));
        // Both files held the remote URL's download: the shared file's stays, the other goes.
        assertEquals("r-new.mp3", service.getItem(remote).fileName);
        assertFalse(new File(dir, "r-old.mp3").exists());
        assertEquals(new File(dir, "r-old.mp3").getPath(), replies.get(0).getStringExtra(EXTRA + "TO_PATH"));
        // The old per-screen file is deleted and also marked not found.
        assertFalse(host.app.getFileStreamPath("Audio382714_cache.dat").exists());
        assertTrue(AudioCacheService.isMarkedNotFound(host.app, "Audio382714_cache.dat"));

        // Stopping the screen must unbind its cache connection.
        screen.stop();
        assertTrue(shadowOf(host.app).getUnboundServiceConnections().contains(
                ReflectionHelpers.getField(screen.get(), "cacheServiceConnection")));
        // Started again with its playlist, the screen's sync finds the track's file gone.
        screen.start();
        host.settle();
        // The sync keeps the entry but clears downloaded, because its file is gone.
        assertTrue(service.contains(track));
        assertFalse(service.isDownloaded(track));
    }
}
