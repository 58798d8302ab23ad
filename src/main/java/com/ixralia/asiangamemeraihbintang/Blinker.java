package com.ixralia.asiangamemeraihbintang;

import android.os.Handler;

/**
 * Runs a toggle every interval while running; the owner posts the first run and clears running.
 */
public class Blinker {
    public final Handler handler = new Handler();
    public final long interval = 500;
    public boolean running;
    public final Runnable runnable;

    public Blinker(final Runnable toggle) {
        runnable = new Runnable() {
            @Override
            public void run() {
                toggle.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
