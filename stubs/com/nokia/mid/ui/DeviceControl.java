// Stand-in for Nokia UI API com.nokia.mid.ui.DeviceControl: no device; only remembers the last vibra call for tests.
package com.nokia.mid.ui;

public class DeviceControl {
    public static int lastVibraFreq;
    public static long lastVibraMillis;

    private DeviceControl() {
    }

    /**
     * No range check, unlike Nokia's, which throws IllegalArgumentException.
     */
    public static void startVibra(int freq, long duration) {
        lastVibraFreq = freq;
        lastVibraMillis = duration;
    }

    public static void stopVibra() {
        lastVibraFreq = 0;
        lastVibraMillis = 0;
    }
}
