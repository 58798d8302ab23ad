package com.ixralia.asiangamemeraihbintang;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a track as the default ringtone, notification sound or alarm: the track is copied to the
 * shared folder of that kind of sound, added to MediaStore flagged as such, and made the default.
 * Broadcasts RINGTONE_SET, or ERROR when any step fails, each with the request's extras.
 */
public class SetRingtoneService extends IntentService {

    private static final String BASE = "com.ixralia.asiangamemeraihbintang.SetRingtoneService";
    private static final String EXTRA_AUDIO_ITEM = BASE + ".AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = BASE + ".AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = BASE + ".RINGTONE_TYPE";
    private static final String BROADCAST_ACTION_RINGTONE_SET = BASE + ".RINGTONE_SET";
    private static final String BROADCAST_ACTION_ERROR = BASE + ".ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = BROADCAST_ACTION_ERROR;
        Intent reply = new Intent();

        if (intent != null) {
            try {
                setSound((AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM),
                        intent.getStringExtra(EXTRA_AUDIO_FOLDER),
                        intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1));
                action = BROADCAST_ACTION_RINGTONE_SET;
            } catch (IOException | RuntimeException e) {
                // Includes the SecurityException of a missing write-settings permission.
                e.printStackTrace();
            }
            if (intent.getExtras() != null) {
                reply.putExtras(intent.getExtras());
            }
        }
        reply.setAction(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flag;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.Media.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                throw new IllegalArgumentException("unknown ringtone type " + type);
        }

        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // The file keeps the track's own name, e.g. "Music/a.mp3" or "http://host/a.mp3" give "a.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null) {
            throw new IOException("no file name in " + item.uri);
        }
        File file = new File(dir, name);

        try (InputStream in = item.isAsset()
                ? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
                : new URL(item.uri).openStream();
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }

        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        values.put(flag, true);

        Uri inserted = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (inserted == null) {
            throw new IOException("MediaStore refused " + file);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, inserted);
    }
}
