package com.ixralia.asiangamemeraihbintang;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by URL. The map is used from the main thread and
 * from the saver, loader, updater and sync threads, so every access to the entries holds this
 * map's lock; listeners are called outside it.
 */
public class AudioCacheMap {

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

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
     * Adds the entries of the app-private file written by save, until cancelled.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    public synchronized void load(Context context, String filename, Cancelable cancelable) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            for (int i = in.readInt(); i > 0 && !cancelable.isCancelled(); --i) {
                CacheItem item = item(in.readUTF());
                item.downloaded = in.readBoolean();
                item.fileName = in.readUTF();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.downloadCount = in.readInt();
                item.playbackPosition = in.readInt();
            }
        }
    }

    /** Holding the lock keeps the entries still while they are written. */
    public synchronized void save(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(items.size());
            for (Map.Entry<String,CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.fileName);
                out.writeUTF(item.status.name());
                out.writeInt(item.downloadCount);
                out.writeInt(item.playbackPosition);
            }
        }
    }

    /**
     * This map takes every entry of other; other's wins, but a downloaded file is not forgotten:
     * when only this map has one, it is kept, and when both have different files, this map's
     * file is deleted and reported to deleteListener.
     */
    public void merge(AudioCacheMap other) {
        Map<String,CacheItem> theirs;
        synchronized (other) {
            theirs = new HashMap<>(other.items);
        }
        Map<String,String> dropped = new HashMap<>();
        synchronized (this) {
            for (Map.Entry<String,CacheItem> entry : theirs.entrySet()) {
                CacheItem item = entry.getValue();
                CacheItem mine = items.put(entry.getKey(), item);
                if (mine != null && mine.downloaded) {
                    if (!item.downloaded) {
                        item.downloaded = true;
                        item.fileName = mine.fileName;
                    }
                    else if (!item.fileName.equals(mine.fileName)) {
                        dropped.put(entry.getKey(), new File(getDirectory(), mine.fileName).getPath());
                    }
                }
            }
        }
        DeleteListener listener = deleteListener;
        for (Map.Entry<String,String> entry : dropped.entrySet()) {
            boolean deleted = new File(entry.getValue()).delete();
            if (listener != null) {
                listener.onDeleted(entry.getKey(), entry.getValue(), deleted);
            }
        }
    }

    public synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String url) {
        return getItem(url).status;
    }

    public void setStatus(String url, CacheItem.Status status) {
        synchronized (this) {
            item(url).status = status;
        }
        CacheEventSource.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    public synchronized void setDownloaded(String url, boolean downloaded) {
        item(url).downloaded = downloaded;
    }

    public boolean isDownloaded(String url) {
        return getItem(url).downloaded;
    }

    public synchronized void setFileName(String url, String fileName) {
        item(url).fileName = fileName;
    }

    public synchronized void setDownloadCount(String url, int downloadCount) {
        item(url).downloadCount = downloadCount;
    }

    public synchronized void setPlaybackPosition(String url, int position) {
        item(url).playbackPosition = position;
    }

    /**
     * The URL's own file name made safe ("http://host/My%20Song.mp3?x=1" gives "My_20Song.mp3"),
     * numbered ("1-My_20Song.mp3") while another URL's entry has it.
     */
    public synchronized String makeFileName(String url) {
        String name = url.replaceFirst("[?#].*", "").replaceFirst(".*/", "").replaceAll("[^A-Za-z0-9.-]", "_");
        if (name.matches("\\.*")) {
            name = "audio" + name;
        }
        String candidate = name;
        for (int n = 1; isTaken(candidate, url); ++n) {
            candidate = n + "-" + name;
        }
        return candidate;
    }

    /** The app's external "audio_cache" folder; "" while there is none or no context yet. */
    public String getDirectory() {
        Context context = PrefsHelper.getContext();
        File dir = context != null ? context.getExternalFilesDir("audio_cache") : null;
        return dir != null ? dir.getPath() : "";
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

    private boolean isTaken(String fileName, String url) {
        for (Map.Entry<String,CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(url) && fileName.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }
}
