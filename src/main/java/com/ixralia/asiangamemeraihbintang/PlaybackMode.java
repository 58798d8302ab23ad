package com.ixralia.asiangamemeraihbintang;

/**
 * How remote tracks are played.
 */
public enum PlaybackMode {
    STREAM
}
