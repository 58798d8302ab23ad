package com.ixralia.asiangamemeraihbintang;

/**
 * Something that reports the status changes of cached URLs.
 */
public interface CacheEventSource {

    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }
}
