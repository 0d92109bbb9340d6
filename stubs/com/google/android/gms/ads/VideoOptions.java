/*
 * Stand-in for the ad SDK's video options, as sp2 carries them.
 */
package com.google.android.gms.ads;

public final class VideoOptions {

    private final boolean startMuted;

    public VideoOptions(boolean startMuted) {
        this.startMuted = startMuted;
    }

    public boolean getStartMuted() {
        return startMuted;
    }
}
