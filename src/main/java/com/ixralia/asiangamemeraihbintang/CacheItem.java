package com.ixralia.asiangamemeraihbintang;

/**
 * The cache entry of one URL, held in an AudioCacheMap.
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean downloaded;
    /** The name of the downloaded file inside AudioCacheMap.getDirectory(), "" when none. */
    public String fileName = "";
    public Status status = Status.NONE;
    public int downloadCount;
    /** Where playback of the URL last stopped, in ms. */
    public int playbackPosition;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
