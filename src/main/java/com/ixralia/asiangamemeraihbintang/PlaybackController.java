package com.ixralia.asiangamemeraihbintang;

/**
 * What controls playback on the audio screen's behalf.
 */
public interface PlaybackController {
}
