package com.ixralia.asiangamemeraihbintang;

/**
 * The flag is set from the main thread and read by a worker, so it is volatile.
 */
public class CancelFlag implements Cancelable {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
