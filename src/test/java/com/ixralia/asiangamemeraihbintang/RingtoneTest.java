/*
 * Drives the audio screen's context menu under Robolectric to set a bundled, saved-playlist or
 * remote track as the default ringtone, notification or alarm sound. Each test opens the screen
 * with open(), picks a row and menu group with choose() (group 1 ringtone, 2 notification, 3
 * alarm), and answers any dialog, settings screen or permission request itself. It then checks the
 * service's reply and the MediaStore entry and bytes behind the new default. allowAll grants
 * everything before each test, so a test revokes only what it probes, and playlist() must run
 * before open() for the screen to load those tracks instead of the bundle.
 */
package com.ixralia.asiangamemeraihbintang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;

/**
 * A track set as ringtone, notification sound or alarm from the audio screen's context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix of the two reply actions recorded below, RINGTONE_SET on success and ERROR on
     * failure.
     */
    private static final String SERVICE = "com.ixralia.asiangamemeraihbintang.SetRingtoneService.";
    private static final String FOLDER = "Audio382714/playlist_845426_450419_382714";
    /**
     * JUnit builds a new instance for each test, so each test gets its own host and an empty
     * replies list.
     */
    private final Host host = new Host();
    private final List<Intent> replies = host.record(SERVICE + "RINGTONE_SET", SERVICE + "ERROR");
    private Audio382714 screen;

    @Before
    public void allowAll() {
        // Mounted storage, the storage grant and write-settings together let a request go straight
        // through; tests undo one of them after this runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        writeSettings(AppOpsManager.MODE_ALLOWED);
    }

    /** What the system's write-settings screen changes. */
    private void writeSettings(int mode) {
        // MODE_ERRORED stands for the app being refused write-settings, MODE_ALLOWED for it being
        // granted, both for this uid and package only.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), mode);
    }

    /** The playlist file the screen's LOAD reads, for tracks the bundle does not hold. */
    private void playlist(String[] files, String[] types) throws Exception {
        Playlist.Builder builder = new Playlist.Builder(Audio382714.class.getName(), null);
        builder.build(files, files, new String[files.length], types);
        // The folder is set after the tracks are built and before build(), so the saved playlist
        // points at the asset folder that assertDefault reads the expected bytes from.
        builder.folder = FOLDER;
        // MODE_PRIVATE replaces any earlier file, and try-with-resources closes it before open()
        // builds the screen that reads it.
        try (DataOutputStream out = new DataOutputStream(
                host.app.openFileOutput("Audio382714_playlist.json", Context.MODE_PRIVATE))) {
            new Playlist.PlaylistLoader(builder.build()).write(out);
        }
    }

    private void open() {
        screen = Robolectric.buildActivity(Audio382714.class).setup().get();
        host.settle();
        Host.rowTitles(screen);
    }

    /** The item of this group in the context menu a long press on the row builds; null if not offered. */
    private MenuItem item(int row, int group) {
        // The menu is built by calling createContextMenu on the row view directly, with no long
        // press, so the tests see exactly what the row offers.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        // Returns the first item of the group, which lets a test check that a group is absent.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void choose(int row, int group) {
        screen.onContextItemSelected(item(row, group));
        host.settle();
    }

    private void answerDialog(int button) {
        // Clicks a button such as BUTTON_POSITIVE on the newest alert dialog, then lets the work
        // it starts finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        host.settle();
    }

    /** The default of the type is a MediaStore entry flagged as that sound, holding the track. */
    private void assertDefault(int type, String flag, String track) throws Exception {
        // Only the first reply is checked, so a success must have been preceded by no other reply
        // in the test.
        assertEquals(SERVICE + "RINGTONE_SET", replies.get(0).getAction());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        // The flag column of the new default's row is read, and its content is compared with the
        // asset it was made from.
        try (Cursor row = host.app.getContentResolver().query(sound, new String[] {flag}, null, null, null);
             InputStream in = host.app.getContentResolver().openInputStream(sound);
             InputStream bundled = host.app.getAssets().open(FOLDER + "/" + track)) {
            row.moveToFirst();
            // A value of 1 means the entry is flagged as that kind of sound.
            assertEquals(1, row.getInt(0));
            // Byte-for-byte equality shows the whole track was copied, not just an entry created.
            assertArrayEquals(ByteStreams.toByteArray(bundled), ByteStreams.toByteArray(in));
        }
    }

    @Test
    public void setsTheRingtone() throws Exception {
        open();
        // With no saved playlist the rows are the bundled tracks in order, so row 0 holds
        // track_1.wav.
        choose(0, 1);
        assertDefault(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE, "track_1.wav");
    }

    @Test
    public void setsTheNotificationSound() throws Exception {
        open();
        choose(1, 2);
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION, "track_2.wav");
    }

    @Test
    public void setsTheAlarmSound() throws Exception {
        open();
        choose(2, 3);
        assertDefault(RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM, "track_3.wav");
    }

    @Test
    public void withoutWriteSettingsTheSystemScreenDecides() throws Exception {
        // Write-settings is refused before the screen opens, so the notification request needs the
        // system screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        open();
        choose(1, 2);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + host.app.getPackageName(), settings.intent.getDataString());
        // The screen sends the user to its own package's write-settings page under request code
        // 50, which receiveResult must match.
        assertEquals(50, settings.requestCode);

        // Back without the permission: the request is dropped, so a later return sets nothing.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // The grant now arrives after the request was dropped, so a second return from the same
        // screen still sets nothing.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        host.settle();
        assertTrue(replies.isEmpty());

        // Second round: this time the grant happens before the return, so even a RESULT_CANCELED
        // result completes the request; the permission as it stands decides, not the result code.
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(1, 2);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        settings = shadowOf(screen).getNextStartedActivityForResult();
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        host.settle();
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION, "track_2.wav");
    }

    @Test
    public void withoutStorageAccessItIsAskedForAndAGrantFinishesTheRequest() throws Exception {
        // Only storage is denied; write-settings stays allowed from allowAll.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        choose(2, 3);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Nothing is set or replied while the storage request is pending.
        assertTrue(replies.isEmpty());

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is delivered by hand with the same request code and a grant, which resumes
        // the alarm request for row 2.
        screen.onRequestPermissionsResult(3, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertDefault(RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM, "track_3.wav");
    }

    @Test
    public void refusalsAreToldAndSetNothing() throws Exception {
        // Row 0 is a bundled file and row 1 a live stream; the stream is refused before any
        // connection is tried.
        playlist(new String[] {"track_1.wav", "http://127.0.0.1:9/live"}, new String[] {"FILE", "STREAM"});
        // PHONE_TYPE_NONE makes the device count as having no phone radio.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        open();

        // Without a phone radio the menu offers no ringtone, and a ringtone asked for is refused.
        assertNull(item(0, 1));
        // item() found no ringtone entry, so a hand-made item of group 1 sends the request the
        // menu no longer offers.
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        screen.onContextItemSelected(ringtone);
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());

        choose(1, 2);
        assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());

        // Storage is unmounted only now, so the first two refusals are checked with storage
        // available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(0, 3);
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        // Settling after the three refusals shows none of them led to a broadcast.
        host.settle();
        assertTrue(replies.isEmpty());
    }

    @Test
    public void aRemoteTrackIsFetchedAndOneThatCannotBeEndsInError() throws Exception {
        // Port 0 lets the system choose a free port, read back through getAddress() below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves track_2.wav for /tone.wav and a 404 with no body (length -1) for any other path,
        // so one remote track can be fetched and the other cannot.
        server.createContext("/", exchange -> {
            byte[] body = ByteStreams.toByteArray(host.app.getAssets().open(FOLDER + "/track_2.wav"));
            boolean found = exchange.getRequestURI().getPath().equals("/tone.wav");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            playlist(new String[] {base + "/tone.wav", base + "/gone.wav"}, new String[] {"FILE", "FILE"});
            open();
            // Row 0 fetches /tone.wav, so the notification must equal track_2.wav, the bytes the
            // server sent.
            choose(0, 2);
            assertDefault(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION, "track_2.wav");

            choose(1, 3);
            // The ERROR reply is second, after the notification's RINGTONE_SET.
            assertEquals(SERVICE + "ERROR", replies.get(1).getAction());
            // The failed fetch leaves no alarm default and no MediaStore row flagged as alarm.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
            try (Cursor alarms = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    null, MediaStore.Audio.Media.IS_ALARM + "=1", null, null)) {
                assertEquals(0, alarms.getCount());
            }
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
