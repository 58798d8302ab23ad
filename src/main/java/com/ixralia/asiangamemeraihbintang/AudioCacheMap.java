package com.ixralia.asiangamemeraihbintang;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by URL. The map is used from the main thread and
 * from the saver, loader and updater threads, so every access to the entries holds this map's
 * lock. Listeners are called outside the lock, so they may call back into the map.
 */
public class AudioCacheMap {

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    /** Marks the start of a cache file; anything else is rejected as bad data. */
    private static final int MAGIC = 0x41434d31;

    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean deleted);
    }

    public volatile CacheEventSource.StatusListener statusListener;
    public volatile DeleteListener deleteListener;
    private final Map<String,CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Adds the entries of the app-private file written by save. A cancelled load adds nothing.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     * @throws IOException when the file does not hold a cache
     */
    public void load(Context context, String filename, Cancelable cancelable) throws IOException {
        Map<String,CacheItem> loaded = new HashMap<>();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            if (in.readInt() != MAGIC) {
                throw new IOException("Not a cache file: " + filename);
            }
            for (int i = in.readInt(); i > 0; --i) {
                if (cancelable.isCancelled()) {
                    return;
                }
                String url = in.readUTF();
                CacheItem item = new CacheItem();
                item.downloaded = in.readBoolean();
                item.fileName = in.readUTF();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.downloadCount = in.readInt();
                item.playbackPosition = in.readInt();
                loaded.put(url, item);
            }
        }
        catch (IllegalArgumentException ex) {
            // An unknown status name
            throw new IOException(ex);
        }
        synchronized (this) {
            items.putAll(loaded);
        }
    }

    /**
     * Writes the entries to the app-private file read by load. A temporary file is renamed over
     * it at the end, so a cancelled or failed write leaves the old file whole.
     */
    public void save(Context context, String filename, Cancelable cancelable) throws IOException {
        Map<String,CacheItem> snapshot = snapshot();
        File tmp = File.createTempFile("cache", ".tmp", context.getFilesDir());
        try {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
                out.writeInt(MAGIC);
                out.writeInt(snapshot.size());
                for (Map.Entry<String,CacheItem> entry : snapshot.entrySet()) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeBoolean(item.downloaded);
                    out.writeUTF(item.fileName);
                    out.writeUTF(item.status.name());
                    out.writeInt(item.downloadCount);
                    out.writeInt(item.playbackPosition);
                }
            }
            if (cancelable.isCancelled()) {
                return;
            }
            if (!tmp.renameTo(context.getFileStreamPath(filename))) {
                throw new IOException("Unable to write " + filename);
            }
        }
        finally {
            tmp.delete();
        }
    }

    /**
     * This map takes every entry of other. For a URL both hold, other's entry wins, except that a
     * downloaded file is never just forgotten: when only one side has it, it is kept, and when the
     * two sides have different files, the one on disk is kept (other's if both are) and the other
     * file is deleted and reported to deleteListener.
     */
    public void merge(AudioCacheMap other) {
        Map<String,CacheItem> theirs = other.snapshot();
        Map<String,String> dropped = new HashMap<>();
        synchronized (this) {
            for (Map.Entry<String,CacheItem> entry : theirs.entrySet()) {
                String url = entry.getKey();
                CacheItem item = entry.getValue();
                CacheItem mine = items.get(url);
                if (mine != null && mine.downloaded) {
                    if (!item.downloaded) {
                        item.downloaded = true;
                        item.fileName = mine.fileName;
                    }
                    else if (!item.fileName.equals(mine.fileName)) {
                        String drop = mine.fileName;
                        if (!new File(getDirectory(), item.fileName).exists()) {
                            drop = item.fileName;
                            item.fileName = mine.fileName;
                        }
                        dropped.put(url, new File(getDirectory(), drop).getPath());
                    }
                }
                items.put(url, item);
            }
        }
        for (Map.Entry<String,String> entry : dropped.entrySet()) {
            File file = new File(entry.getValue());
            DeleteListener listener = deleteListener;
            if (file.exists()) {
                boolean deleted = file.delete();
                if (listener != null) {
                    listener.onDeleted(entry.getKey(), entry.getValue(), deleted);
                }
            }
        }
    }

    public synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public void setStatus(String url, CacheItem.Status status) {
        if (url == null) {
            return;
        }
        synchronized (this) {
            item(url).status = status;
        }
        CacheEventSource.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    public synchronized void setDownloaded(String url, boolean downloaded) {
        if (url != null) {
            item(url).downloaded = downloaded;
        }
    }

    public synchronized boolean isDownloaded(String url) {
        CacheItem item = items.get(url);
        return item != null && item.downloaded;
    }

    public synchronized void setFileName(String url, String fileName) {
        if (url != null) {
            item(url).fileName = fileName;
        }
    }

    public synchronized void setDownloadCount(String url, int downloadCount) {
        if (url != null) {
            item(url).downloadCount = downloadCount;
        }
    }

    public synchronized void setPlaybackPosition(String url, int position) {
        if (url != null) {
            item(url).playbackPosition = position;
        }
    }

    /**
     * Example: "http://host/a/My Song.mp3?x=1" gives "My_Song.mp3", or "My_Song-1.mp3" when
     * another URL's entry or file already has that name. The URL's own file name is reused.
     */
    public synchronized String makeFileName(String url) {
        String name = url.replaceFirst("[?#].*", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        String extension = "";
        int dot = name.lastIndexOf('.');
        if (dot >= 0 && name.substring(dot + 1).matches("[A-Za-z0-9]{1,8}")) {
            extension = name.substring(dot);
            name = name.substring(0, dot);
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 40) {
            name = name.substring(0, 40);
        }
        if (name.isEmpty() || name.startsWith(".")) {
            name = "audio" + name;
        }
        CacheItem own = items.get(url);
        String candidate = name + extension;
        for (int n = 1; !(own != null && candidate.equals(own.fileName)) && isTaken(candidate); ++n) {
            candidate = name + "-" + n + extension;
        }
        return candidate;
    }

    /**
     * The cache folder: the app's external files folder when there is one, else its files
     * folder; "" before PrefsHelper has a context.
     */
    public String getDirectory() {
        Context context = PrefsHelper.getContext();
        if (context == null) {
            return "";
        }
        File dir = context.getExternalFilesDir("audio_cache");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "audio_cache");
        }
        return dir.getPath();
    }

    /** "" when the URL has no file name. */
    public String getPath(String url) {
        String fileName = getItem(url).fileName;
        String dir = getDirectory();
        return fileName.isEmpty() || dir.isEmpty() ? "" : new File(dir, fileName).getPath();
    }

    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    private boolean isTaken(String fileName) {
        for (CacheItem item : items.values()) {
            if (fileName.equals(item.fileName)) {
                return true;
            }
        }
        return new File(getDirectory(), fileName).exists();
    }

    private synchronized Map<String,CacheItem> snapshot() {
        Map<String,CacheItem> copy = new HashMap<>();
        for (Map.Entry<String,CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }
}
