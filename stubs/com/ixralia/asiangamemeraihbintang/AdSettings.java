// Stands in for the ad service's settings; the app shows no ads.
package com.ixralia.asiangamemeraihbintang;

public class AdSettings {
    public enum AdPosition {
        NONE
    }
}
