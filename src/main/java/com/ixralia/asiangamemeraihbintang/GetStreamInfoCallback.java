package com.ixralia.asiangamemeraihbintang;

/**
 * Receives a stream's status on the main thread, {@link StreamInfo#empty()} when it failed.
 */
public interface GetStreamInfoCallback {
    void onStreamInfo(StreamInfo info);
}
