package com.ixralia.asiangamemeraihbintang;

/**
 * Receives a file track's tags on the main thread; each may be null when it could not be read.
 */
public interface GetTrackInfoCallback {
    void onTrackInfo(String title, String album, String artist, String year);
}
