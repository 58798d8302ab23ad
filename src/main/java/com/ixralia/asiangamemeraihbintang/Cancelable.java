package com.ixralia.asiangamemeraihbintang;

/**
 * A long task that another thread may ask to stop. The task polls isCancelled and ends early.
 */
public interface Cancelable {
    void cancel();

    boolean isCancelled();
}
