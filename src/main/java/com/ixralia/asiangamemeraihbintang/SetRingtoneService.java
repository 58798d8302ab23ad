package com.ixralia.asiangamemeraihbintang;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a track as the default ringtone, notification sound or alarm: the track is added to
 * MediaStore in the shared folder of that kind of sound, flagged as such, copied there, and made
 * the default. Broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String BASE = "com.ixralia.asiangamemeraihbintang.SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = BASE + ".RINGTONE_SET";

        try {
            setSound((AudioItem) intent.getParcelableExtra(BASE + ".AUDIO_ITEM"),
                    intent.getStringExtra(BASE + ".AUDIO_FOLDER"),
                    intent.getIntExtra(BASE + ".RINGTONE_TYPE", -1));
        } catch (IOException | RuntimeException e) {
            // Includes MediaStore's refusals and the SecurityException of a missing
            // write-settings permission.
            e.printStackTrace();
            action = BASE + ".ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        ContentValues values = new ContentValues();

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                values.put(MediaStore.Audio.Media.IS_ALARM, true);
                break;
            default:
                throw new IllegalArgumentException("unknown ringtone type " + type);
        }

        // The file keeps the track's own name, e.g. "Music/a.mp3" or "http://host/a.mp3" give "a.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Since Android 10 MediaStore picks the file itself and refuses a path.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            // Before it, MediaStore is told the path, and writing there needs the folder.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
        }

        // The track is opened first, so one that cannot be read leaves no empty entry behind.
        ContentResolver resolver = getContentResolver();
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
                : new URL(item.uri).openStream()) {
            Uri inserted = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (inserted == null) {
                throw new IOException("MediaStore refused " + name);
            }
            try (OutputStream out = resolver.openOutputStream(inserted)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, inserted);
        }
    }
}
